/*
 * Tests the Batteryminder service end to end, mostly through Device.run. It covers what a start
 * stores, how history records are opened, closed and pruned, and how the estimates come from
 * defaults or history within bounds. It also covers the notification's text, icon, colours and tap
 * target, the low-battery and fully-charged alerts, and the migrations. Tests seed history
 * straight into the service's SQLite database and then start the service at a chosen level and
 * plug state. The expected numbers follow from defaults of 792 s a level on battery (45144 s at
 * 57%) and 72 s a level on AC.
 */
package com.dranevo.batteryminder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dranevo.batteryminder.Device.run;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest
{
    /**
     * Plug values as in EXTRA_PLUGGED; 0 means on battery.
     */
    private static final int AC = BatteryManager.BATTERY_PLUGGED_AC;
    private static final int USB = BatteryManager.BATTERY_PLUGGED_USB;

    @Before
    public void installed()
    {
        // The stored version is this one's, so no start drops the preferences a test sets.
        Device.prefs().edit().putInt("versioncode", 34).commit();
    }

    /**
     * Opens the database through the service's own helper, so the first call creates or upgrades
     * the schema. Each caller closes what it opens.
     */
    private static SQLiteDatabase db()
    {
        return new Batteryminder.DatabaseHelper(Device.app()).getWritableDatabase();
    }

    /** A closed history record: duration seconds a level, opened secondsAgo. */
    private static void record(int level, long secondsAgo, int duration, String drainers, int charger)
    {
        SQLiteDatabase db = db();
        // time holds epoch seconds from SQLite, so secondsAgo sets when the record opened. temp is
        // fixed at 300.
        db.execSQL("insert into battery (level,time,duration,drainers,charger,temp) values (?,strftime('%s','now')-?,?,?,?,300)",
            new Object[] { level, secondsAgo, duration, drainers, charger });
        db.close();
    }

    private static void records(int firstLevel, int count, int duration, String drainers, int charger)
    {
        // Adds one record per level from firstLevel upward, all opened three hours ago. For
        // example, records(50, 5, ...) fills levels 50 to 54.
        for (int level = firstLevel; level < firstLevel + count; level++)
            record(level, 3 * 3600, duration, drainers, charger);
    }

    private static void clearHistory()
    {
        SQLiteDatabase db = db();
        db.execSQL(Batteryminder.DatabaseHelper.DB_QUERY_DELETE_TABLE);
        db.close();
        // Setting recalculate makes the next start recompute the estimate from the now empty
        // table.
        Device.prefs().edit().putBoolean("recalculate", true).commit();
    }

    private static String[] lines()
    {
        return Device.notificationLines(Device.notification());
    }

    private static void wifiConnected()
    {
        WifiManager wifi = (WifiManager)Device.app().getSystemService(Context.WIFI_SERVICE);
        // Wifi on with a loopback address counts as connected, which the service records as the
        // wifi drainer.
        wifi.setWifiEnabled(true);
        WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void eachStartStoresTheBatteryState()
    {
        // Level 151 of scale 200 with no plug extra. The service stores 151 * 100 / 200 = 75.5,
        // truncated to 75, and plugged 0.
        Device.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 151)
            .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_TEMPERATURE, 287));
        Device.runService(new Intent(Device.app(), Batteryminder.class));
        assertEquals(75, Device.prefs().getInt("batterylevel", 0));
        assertEquals(0, Device.prefs().getInt("plugged", -1));
        assertEquals(287, Device.prefs().getInt("batterytemperature", 0));
        assertEquals("", Device.prefs().getString("drainers", null));
        long changed = Device.prefs().getLong("levelrealtime", 0);
        // levelrealtime stamps, in elapsed realtime, when the level last changed.
        assertEquals(SystemClock.elapsedRealtime(), changed);

        // Three minutes later at the same level, the stamp is kept, while bluetooth and wifi now
        // show as drainers joined as "bt,wifi".
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        wifiConnected();
        android.provider.Settings.Secure.putInt(Device.app().getContentResolver(), android.provider.Settings.Secure.BLUETOOTH_ON, 1);
        run(75, 0);
        assertEquals(changed, Device.prefs().getLong("levelrealtime", 0));
        assertEquals("bt,wifi", Device.prefs().getString("drainers", null));

        // With flight mode on and AC plugged, the drainer list is empty. The plug change restamps
        // levelrealtime and sets unpluggedsince.
        android.provider.Settings.System.putInt(Device.app().getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 1);
        run(75, AC);
        assertEquals("", Device.prefs().getString("drainers", null));
        assertEquals(SystemClock.elapsedRealtime(), Device.prefs().getLong("levelrealtime", 0));
        assertTrue(Device.prefs().getLong("unpluggedsince", 0) > 0);
        assertEquals(AC, Device.prefs().getInt("plugged", 0));

        // A non-zero fullychargedsince goes back to 0 once the battery runs unplugged below 100.
        Device.prefs().edit().putLong("fullychargedsince", 5).commit();
        run(99, 0);
        assertEquals(0, Device.prefs().getLong("fullychargedsince", -1));
    }

    @Test
    public void historyClosesOpenRecordsOnAFallAndRestartsOnAChange()
    {
        // Each start at a new level opens a record with duration 0.
        run(80, 0);
        run(79, 0);
        SQLiteDatabase db = db();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "battery", "duration=0 and level=79"));
        db.close();
        // Backdates the open record so closing it spans 600 s. The 85% record, 61 days old, must
        // be gone after the next start.
        openedTenMinutesAgo();
        record(85, 61L * 24 * 3600, 100, "", 0);

        run(77, 0);
        db = db();
        // Falling from 79 to 77 after 600 s closes the 79 record at 600 / 2 = 300 s a level and
        // opens one for 77.
        assertEquals(300, DatabaseUtils.longForQuery(db, "select duration from battery where level=79", null));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "battery", "duration=0 and level=77"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "battery", "level=85"));
        db.close();

        // At the same level with a new drainer set, the count stays at two, and the open 77 record
        // now carries wifi.
        wifiConnected();
        run(77, 0);
        db = db();
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "battery"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "battery", "duration=0 and level=77 and drainers='wifi'"));
        db.close();

        // Charging works the same way: 78 to 80 on AC over 600 s closes the 78 record at 300 s and
        // opens an AC record at 80.
        run(78, AC);
        openedTenMinutesAgo();
        run(80, AC);
        db = db();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "battery", "duration=0 and level=80 and charger=" + AC));
        assertEquals(300, DatabaseUtils.longForQuery(db, "select duration from battery where level=78 and charger=" + AC, null));
        db.close();
    }

    private static void openedTenMinutesAgo()
    {
        SQLiteDatabase db = db();
        // Only open records, those with duration 0, are moved 600 s back.
        db.execSQL("update battery set time=time-? where duration=0", new Object[] { 600 });
        db.close();
    }

    @Test
    public void timeLeftComesFromTheDefaultOrTheHistoryWithinItsBounds()
    {
        run(57, 0);
        // With no history, 57 levels at the default 792 s give 45144 s, and the first start clears
        // recalculate.
        assertEquals(45144, Device.prefs().getLong("remainingtime", 0));
        assertFalse(Device.prefs().getBoolean("recalculate", true));

        // {records, seconds a level, expected}: 5 records at 600 s give 5 * 600 + 52 * 600; four are too few;
        // a quarter and four times the default bound the estimate
        int[][] cases = { { 5, 600, 34200 }, { 4, 600, 45144 }, { 5, 60, 11286 }, { 5, 5000, 180576 } };
        for (int[] c : cases)
        {
            // Each case starts from an empty history so that records from the previous case don't
            // count.
            clearHistory();
            records(50, c[0], c[1], "", 0);
            run(57, 0);
            // For example, five records at 60 s would give 3420 s, below the quarter bound 57 *
            // 198 = 11286. At 5000 s they would give 285000 s, above the four-times bound 57 *
            // 3168 = 180576.
            assertEquals(c[2], Device.prefs().getLong("remainingtime", 0));
        }

        clearHistory();
        // With momentary estimates on, the wifi-tagged records leave the default in place while no
        // drainer is active. The five drainer-free records at 1000 s then give 57 * 1000 = 57000.
        Device.prefs().edit().putBoolean("momentaryestimates", true).commit();
        records(50, 5, 600, "wifi", 0);
        run(57, 0);
        assertEquals(45144, Device.prefs().getLong("remainingtime", 0));
        records(40, 5, 1000, "", 0);
        Device.prefs().edit().putBoolean("recalculate", true).commit();
        run(57, 0);
        assertEquals(57000, Device.prefs().getLong("remainingtime", 0));
    }

    @Test
    public void timeToFullComesFromTheChargerDefaultOrItsHistory()
    {
        run(50, AC);
        // Defaults: 50 levels to full at 72 s a level on AC make 3600 s, and at 144 s a level on
        // USB make 7200 s.
        assertEquals(3600, Device.prefs().getLong("remainingchargetime", 0));
        run(50, USB);
        assertEquals(7200, Device.prefs().getLong("remainingchargetime", 0));

        // 5 records at 100 s give 5 * 100 + 45 * 100; an eighth and eight times the AC default bound it
        int[][] cases = { { 100, 5000 }, { 1, 450 }, { 1000, 28800 } };
        for (int[] c : cases)
        {
            clearHistory();
            // USB records at the same levels with 7 s a level leave the AC estimate unchanged, so
            // only that charger's history counts.
            records(50, 5, c[0], "", AC);
            records(50, 5, 7, "", USB);
            run(50, AC);
            // 50 levels at 100 s give 5000. At 1 s the eighth bound, 50 * 9 = 450, applies. At
            // 1000 s the eight-times bound, 50 * 576 = 28800, applies.
            assertEquals(c[1], Device.prefs().getLong("remainingchargetime", 0));
        }
    }

    @Test
    public void aHistoryThatCannotOpenLeavesTheStoredEstimateShown()
    {
        Device.prefs().edit().putLong("remainingtime", 3600).commit();
        // A directory at the database file's path makes opening the database fail.
        assertTrue(Device.app().getDatabasePath(Batteryminder.DatabaseHelper.DATABASE_NAME).mkdirs());
        run(57, 0);
        // The stored 3600 s is shown as 1h 0min.
        assertEquals("1h 0min (57%) remaining", lines()[0]);
    }

    @Test
    public void dischargeRateIsMeasuredOverTheLastHour()
    {
        run(54, 0);
        // A single reading gives no rate, so nothing is stored.
        assertFalse(Device.prefs().contains("dischargerate"));
        // The records opened 1800 s and 600 s ago fall inside the hour, and the one opened 7200 s
        // ago does not. 60 to 55 over those 1200 s is 15 levels an hour.
        record(60, 1800, 100, "", 0);
        record(55, 600, 100, "", 0);
        record(40, 7200, 100, "", 0);
        run(53, 0);
        assertEquals(15.0f, Device.prefs().getFloat("dischargerate", 0), 0.001f);
    }

    @Test
    public void notificationShowsTimeLeftLevelPlugStateAndTemperature()
    {
        Device.prefs().edit().putBoolean("activated", true).commit();
        // With activated set, the broadcast to UpdateManager sets the alarms; firing them runs the
        // service as the alarm would.
        Device.app().sendBroadcast(new Intent(Device.app(), UpdateManager.class));
        Device.idle();
        Device.battery(57, 0);
        Device.fireAlarms();
        Notification notification = Device.notification();
        // The battery notification stays in the bar and can't be cleared.
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, notification.flags);
        assertEquals(R.drawable.statusbar_icon_classic, notification.icon);
        assertEquals(57, notification.iconLevel);
        // 31.5 °C comes from the 315 tenths that Device.battery sends.
        assertArrayEquals(new String[] { "12h 32min (57%) remaining", "Unplugged since unknown. 31.5 °C." }, lines());

        // the time left falls with the time since the level changed, by five levels' worth at most
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // An hour at the same level takes an hour off: 45144 - 3600 = 41544 s, shown as 11h 32min.
        run(57, 0);
        assertEquals("11h 32min (57%) remaining", lines()[0]);
        ShadowSystemClock.advanceBy(Duration.ofHours(10));
        run(57, 0);
        // After eleven hours, the cut is capped at 5 * 792 = 3960 s, leaving 41184 s, shown as 11h
        // 26min.
        assertEquals("11h 26min (57%) remaining", lines()[0]);

        // 31.5 °C is 88.7 °F, and theme "9" picks the gingerbread status bar icon.
        Device.prefs().edit().putBoolean("fahrenheitdegrees", true).putString("statusbaricon_theme", "9").commit();
        run(57, AC);
        assertEquals("Charging. 88.7 °F.", lines()[1]);
        assertEquals(R.drawable.ic_stat_notify_gingerbread, Device.notification().icon);
        run(100, AC);
        assertEquals("Charged. 88.7 °F.", lines()[1]);
        run(99, 0);
        // Unplugging after a full charge gives a known unplugged-since time.
        assertTrue(lines()[1].startsWith("Unplugged since "));
        assertFalse(lines()[1].contains("unknown"));
        // "Health: Good" comes from the BATTERY_HEALTH_GOOD extra that Device.battery sends.
        Device.prefs().edit().putBoolean("batteryhealth", true).putBoolean("fahrenheitdegrees", false).commit();
        run(98, 0);
        assertEquals("Health: Good. 31.5 °C.", lines()[1]);
    }

    @Test
    public void notificationTextColoursFollowInvertedText()
    {
        for (boolean inverted : new boolean[] { false, true })
        {
            Device.prefs().edit().putBoolean("invertedtext", inverted).commit();
            run(inverted ? 50 : 51, 0);
            TextView title = (TextView)Device.notification().contentView.apply(Device.app(), new FrameLayout(Device.app())).findViewById(R.id.title);
            // Inverted text takes the dark theme's primary text colour; otherwise the light
            // theme's is used.
            assertEquals(Device.app().getResources().getColor(inverted ? android.R.color.primary_text_dark : android.R.color.primary_text_light), title.getCurrentTextColor());
        }
    }

    @Test
    public void noNotificationWhenDeactivatedOrTheIconIsOff()
    {
        Device.prefs().edit().putBoolean("activated", false).commit();
        // Deactivated, the service posts no battery notification; the same holds with the status
        // bar icon switched off.
        run(57, 0);
        assertNull(Device.notification());
        Device.prefs().edit().putBoolean("activated", true).putBoolean("statusbaricon", false).commit();
        run(56, 0);
        assertNull(Device.notification());
    }

    @Test
    public void notificationTapOpensWhatOnClickSays()
    {
        // Tap targets for onclickintent 0, 1 and 2. Target 1 is checked by its action, since it
        // names no component.
        String[] expected = { Settings.class.getName(), Intent.ACTION_POWER_USAGE_SUMMARY, TaskManager.class.getName() };
        for (int onClick = 0; onClick < 3; onClick++)
        {
            Device.prefs().edit().putString("onclickintent", Integer.toString(onClick)).commit();
            run(60 - onClick, 0);
            Intent tap = shadowOf(Device.notification().contentIntent).getSavedIntent();
            assertEquals(expected[onClick], onClick == 1 ? tap.getAction() : tap.getComponent().getClassName());
        }
    }

    @Test
    public void lowBatteryAlertComesOncePerIntervalBelowTheThreshold()
    {
        // A first reading taken before the alert settings exist.
        run(18, 0);
        // as Settings leaves them when the alert is switched on
        Device.prefs().edit().putBoolean("lowbatteryalert", true).putInt("lowbatteryalert_level", 100).putString("quickmessage_threshold_setting", "15")
            .putString("quickmessage_interval_setting", "5").putString("quickmessage_ringtone", "content://media/internal/audio/media/7")
            .putBoolean("lowbatteryalert_vibrate", true).putBoolean("lowbatteryalert_led", true).commit();
        // 100 is stored as lowbatteryalert_level; 17 and 16 stay above the threshold of 15, so no
        // toast appears.
        run(17, 0);
        run(16, 0);
        assertEquals(0, ShadowToast.shownToastCount());

        // At the threshold, a toast appears along with a notification carrying the chosen sound,
        // the vibration and a red light.
        run(15, 0);
        assertEquals("Low battery: 15%", ShadowToast.getTextOfLatestToast());
        Notification alert = Device.notification();
        assertEquals("content://media/internal/audio/media/7", alert.sound.toString());
        assertArrayEquals(Settings.VIBRATE_PATTERN, alert.vibrate);
        assertTrue((alert.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        assertEquals(Color.RED, alert.ledARGB);
        assertEquals(15, Device.prefs().getInt("lowbatteryalert_level", 0));

        // 12 lies within the 5-level interval below 15, so no new alert comes and the notification
        // is back without vibration.
        run(12, 0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(Device.notification().vibrate);

        Device.prefs().edit().putBoolean("lowbatteryalert_vibrate", false).commit();
        // 10 is 15 minus the interval, so a second alert comes, without vibration now that it is
        // off, and 10 is recorded.
        run(10, 0);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(Device.notification().vibrate);
        assertEquals(10, Device.prefs().getInt("lowbatteryalert_level", 0));

        // A rise to 12 sets the recorded level back to the threshold, 15.
        run(12, 0);
        assertEquals(15, Device.prefs().getInt("lowbatteryalert_level", 0));
    }

    @Test
    public void fullyChargedAlertComesOnceUntilTheBatteryIsUsedAgain()
    {
        Device.prefs().edit().putBoolean("fullychargedalert", true).putBoolean("fullychargedalert_vibrate", true).commit();
        // 99 then 100 on AC gives one fully-charged alert, vibrating but without the light, and
        // disarms it.
        run(99, AC);
        run(100, AC);
        assertEquals("Battery fully charged", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Settings.VIBRATE_PATTERN, Device.notification().vibrate);
        assertEquals(0, Device.notification().flags & Notification.FLAG_SHOW_LIGHTS);
        assertFalse(Device.prefs().getBoolean("fullychargedalert_armed", true));
        assertTrue(Device.prefs().getLong("fullychargedsince", 0) > 0);

        // Still on the charger, reaching 100 again gives no new toast.
        run(99, AC);
        run(100, AC);
        assertEquals(1, ShadowToast.shownToastCount());

        Device.prefs().edit().putBoolean("fullychargedalert_vibrate", false).commit();
        // Running on battery below 100 re-arms the alert, so the next full charge alerts again,
        // now without vibration.
        run(99, 0);
        assertTrue(Device.prefs().getBoolean("fullychargedalert_armed", false));
        run(100, AC);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(Device.notification().vibrate);
    }

    @Test
    public void aNewVersionMigratesThePreferencesOnce()
    {
        // With a stored version of 10, lowbatteryalert is dropped, pro and the teaser are reset,
        // recalculation is requested and 34 is stored.
        Device.prefs().edit().putInt("versioncode", 10).putBoolean("lowbatteryalert", true).putBoolean("proteaser_shown", true).commit();
        Robolectric.buildService(Batteryminder.class).create();
        assertFalse(Device.prefs().contains("lowbatteryalert"));
        assertEquals(34, Device.prefs().getInt("versioncode", 0));
        assertFalse(Device.prefs().getBoolean("profeatures_enabled", true));
        assertFalse(Device.prefs().getBoolean("proteaser_shown", true));
        assertTrue(Device.prefs().getBoolean("recalculate", false));

        // From version 20, lowbatteryalert is kept, and pro stays off since it was absent.
        Device.prefs().edit().putInt("versioncode", 20).putBoolean("lowbatteryalert", true).remove("profeatures_enabled").commit();
        Robolectric.buildService(Batteryminder.class).create();
        assertTrue(Device.prefs().getBoolean("lowbatteryalert", false));
        assertFalse(Device.prefs().getBoolean("profeatures_enabled", true));

        // With the stored version already 34, a start leaves these preferences alone.
        Device.prefs().edit().putBoolean("proteaser_shown", true).putBoolean("recalculate", false).commit();
        Robolectric.buildService(Batteryminder.class).create();
        assertTrue(Device.prefs().getBoolean("proteaser_shown", false));
        assertFalse(Device.prefs().getBoolean("recalculate", true));
    }

    @Test
    public void databaseVersionOneGainsTheTemperatureColumnAndChargerIndex()
    {
        // Builds a version-1 table by hand, without the temp column, at the path the helper uses.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(Device.app().getDatabasePath("batteryminder.db"), null);
        old.execSQL("create table battery (id integer primary key,level integer,time integer,duration integer,drainers text,charger integer)");
        old.setVersion(1);
        old.close();

        // Opening through the helper upgrades the database to version 2, adding temp and the
        // chargers index.
        SQLiteDatabase db = db();
        assertEquals(2, db.getVersion());
        Cursor columns = db.rawQuery("select * from battery", null);
        assertTrue(columns.getColumnIndex("temp") >= 0);
        columns.close();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "sqlite_master", "type='index' and name='chargers'"));
        db.close();
    }

    @Test
    public void widgetsAreToldWithBothEstimates()
    {
        run(57, 0);
        // No widget broadcast is sent until widget_enabled is set.
        assertNull(Device.broadcastTo(Widget.class));
        Device.prefs().edit().putBoolean("widget_enabled", true).commit();
        run(56, AC);
        assertNotNull(Device.broadcastTo(Widget.class));
        Intent pro = Device.broadcastTo(WidgetPro.class);
        assertEquals(Device.prefs().getLong("remainingtime", 0), pro.getLongExtra(Batteryminder.EXTRA_REMAINING_TIME_ESTIMATE, -1));
        // At 56 on AC, 44 levels to full at 72 s make 3168 s, and the pro widget also gets the
        // discharge estimate.
        assertEquals(3168, pro.getLongExtra(Batteryminder.EXTRA_REMAINING_CHARGE_TIME_ESTIMATE, -1));
    }
}
