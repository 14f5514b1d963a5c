/*
 * Robolectric tests that drive the Settings preference activity through its preferences, options
 * menu and back key, and then check what the code can observe: preference summaries, stored shared
 * preferences, component enabled states, scheduled alarms, notifications, started activities and
 * services, dialogs and toasts. Each test starts from a fresh activity built by open(). The
 * helpers click, check and choose each change one preference by key and then call Device.idle()
 * before any assertion runs. reopen() tears the activity down and builds a new one, so a test can
 * check what a restart reads back from stored preferences.
 */
package com.dranevo.batteryminder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /**
     * Kept next to the activity so reopen() can drive its lifecycle down before open() builds a
     * new one.
     */
    private ActivityController<Settings> controller;
    private Settings settings;

    @Before
    public void open()
    {
        // setup() runs the activity through create, start and resume, so its preferences already
        // exist when tests look them up by key.
        controller = Robolectric.buildActivity(Settings.class).setup();
        settings = controller.get();
        Device.idle();
    }

    /**
     * Returns null when no preference has the key, and the opening test relies on that for the
     * wifi entry.
     */
    private Preference pref(String key)
    {
        return settings.findPreference(key);
    }

    private void click(String key)
    {
        // This goes through the preference's own click handling rather than changing its value, so
        // click listeners set by Settings run as on a tap.
        pref(key).performClick(settings.getPreferenceScreen());
        Device.idle();
    }

    /**
     * Sets the checkbox value directly instead of clicking it, so the change reaches storage as a
     * plain value update.
     */
    private void check(String key, boolean checked)
    {
        ((CheckBoxPreference)pref(key)).setChecked(checked);
        Device.idle();
    }

    /**
     * Stores the raw list value, for example "2" for refreshmode, not the displayed entry text.
     */
    private void choose(String key, String value)
    {
        ((ListPreference)pref(key)).setValue(value);
        Device.idle();
    }

    /**
     * Reads the state the package manager holds for one of this app's components, compared against
     * the enabled and disabled constants below.
     */
    private int enabledSetting(Class<?> component)
    {
        return Device.app().getPackageManager().getComponentEnabledSetting(new ComponentName(Device.app(), component));
    }

    private NotificationManager notifications()
    {
        return (NotificationManager)Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Intent nextStarted()
    {
        // The shadow hands out recorded activity starts oldest first and removes each one, so
        // consecutive calls see successive starts; the assertion fails the test when nothing was
        // started.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private void reopen()
    {
        // The old activity is taken through pause, stop and destroy first, so it does not stay
        // alive next to the one open() builds.
        controller.pause().stop().destroy();
        open();
    }

    @Test
    public void openShowsTheFreeScreenWithItsSummaries()
    {
        // On the free screen the pro widget component is disabled, the pro-version entry is
        // present and the wifi entry is absent.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledSetting(WidgetPro.class));
        assertNotNull(pref("proversion"));
        assertNull(pref("wifi"));
        assertEquals("Normal", pref("refreshmode").getSummary());
        assertEquals("Alert at 15 percent and below", pref("quickmessage_threshold_setting").getSummary());
        assertEquals("Alert again every 5 percent", pref("quickmessage_interval_setting").getSummary());
        assertEquals("No ringtone", pref("quickmessage_ringtone").getSummary());
        assertEquals("No ringtone", pref("fullychargedalert_ringtone").getSummary());

        // Raw list values are written straight to storage, and only the reopened activity builds
        // summaries from them: onclickintent 1 becomes Battery use and refreshmode 2 becomes
        // Economy.
        Device.prefs().edit().putString("onclickintent", "1").putString("refreshmode", "2").commit();
        reopen();
        assertEquals("Battery use", pref("onclickintent").getSummary());
        assertEquals("Economy", pref("refreshmode").getSummary());
    }

    @Test
    public void activatedOffStopsEverythingAndOnStartsItAgain()
    {
        // Two alarms are already scheduled once the activity has opened.
        assertEquals(2, Device.alarms().size());
        // A notification is posted first so that turning activation off has something to cancel.
        notifications().notify(1, new Notification());
        check("activated", false);
        assertEquals(0, Device.alarms().size());
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledSetting(ActionReceiver.class));

        // Stale timestamps and a missing levelrealtime let the test see reactivation reset both
        // timestamps to 0 and store levelrealtime again.
        Device.prefs().edit().putLong("unpluggedsince", 5).putLong("fullychargedsince", 5).remove("levelrealtime").commit();
        check("activated", true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledSetting(ActionReceiver.class));
        assertTrue(Device.prefs().contains("levelrealtime"));
        assertEquals(0, Device.prefs().getLong("unpluggedsince", -1));
        assertEquals(0, Device.prefs().getLong("fullychargedsince", -1));
        assertEquals(2, Device.alarms().size());
    }

    @Test
    public void refreshModeSetsTheAlarmIntervals()
    {
        // Rows are indexed by mode value, and each pair holds the interval of the ELAPSED_REALTIME
        // alarm first and then the other alarm; mode 1, Normal, expects 45000 and 1800000 ms.
        long[][] expected = { { 7500, 300000 }, { 45000, 1800000 }, { 135000, 5400000 } };
        String[] names = { "Aggressive", "Normal", "Economy" };
        // With the order 0, 2, 1, each choice differs from the value before it, including the
        // opening Normal value.
        for (int mode : new int[] { 0, 2, 1 })
        {
            choose("refreshmode", Integer.toString(mode));
            assertEquals(names[mode], pref("refreshmode").getSummary());
            long[] intervals = new long[2];
            for (ShadowAlarmManager.ScheduledAlarm alarm : Device.alarms())
                intervals[alarm.type == android.app.AlarmManager.ELAPSED_REALTIME ? 0 : 1] = alarm.interval;
            assertArrayEquals(expected[mode], intervals);
        }
    }

    @Test
    public void autostartEnablesAndDisablesTheBootReceiver()
    {
        // Turning autostart off and on must switch the boot receiver component between disabled
        // and enabled.
        check("autostart", false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledSetting(BootReceiver.class));
        check("autostart", true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledSetting(BootReceiver.class));
    }

    @Test
    public void statusBarIconOffCancelsTheNotification()
    {
        // A notification is posted first so the count of 0 shows the switch cancelled it.
        notifications().notify(1, new Notification());
        check("statusbaricon", false);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void momentaryEstimatesAskForARecalculation()
    {
        // The flag is cleared first, so the assertion can pass only if turning momentary estimates
        // on sets it.
        Device.prefs().edit().putBoolean("recalculate", false).commit();
        check("momentaryestimates", true);
        assertTrue(Device.prefs().getBoolean("recalculate", false));
    }

    @Test
    public void lowBatteryAlertSettingsRearmTheAlertLevel()
    {
        // Each block lowers lowbatteryalert_level to 10 and then expects the change to put it back
        // at 100, whether the change is the alert switch, the threshold or the interval.
        Device.prefs().edit().putInt("lowbatteryalert_level", 10).commit();
        check("lowbatteryalert", true);
        assertEquals(100, Device.prefs().getInt("lowbatteryalert_level", 0));

        Device.prefs().edit().putInt("lowbatteryalert_level", 10).commit();
        choose("quickmessage_threshold_setting", "20");
        assertEquals("Alert at 20 percent and below", pref("quickmessage_threshold_setting").getSummary());
        assertEquals(100, Device.prefs().getInt("lowbatteryalert_level", 0));

        Device.prefs().edit().putInt("lowbatteryalert_level", 10).commit();
        choose("quickmessage_interval_setting", "2");
        assertEquals("Alert again every 2 percent", pref("quickmessage_interval_setting").getSummary());
        assertEquals(100, Device.prefs().getInt("lowbatteryalert_level", 0));
    }

    @Test
    public void switchingVibrationOnGivesAPreview()
    {
        Vibrator vibrator = (Vibrator)Device.app().getSystemService(Context.VIBRATOR_SERVICE);
        for (String key : new String[] { "lowbatteryalert_vibrate", "fullychargedalert_vibrate" })
        {
            // The vibrator shadow is reset for each key, so the pattern checked comes from that
            // key's preview and not from the previous one.
            org.robolectric.shadows.ShadowVibrator.reset();
            check(key, true);
            assertArrayEquals(Settings.VIBRATE_PATTERN, shadowOf(vibrator).getPattern());
        }
    }

    @Test
    public void fullyChargedAlertArmsAndDisarms()
    {
        check("fullychargedalert", true);
        assertTrue(Device.prefs().getBoolean("fullychargedalert_armed", false));
        check("fullychargedalert", false);
        assertFalse(Device.prefs().getBoolean("fullychargedalert_armed", true));
    }

    @Test
    public void chosenRingtoneIsStoredAndNamed()
    {
        // Gives the media player shadow a 1000 ms entry with no preparation delay for this URI.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Device.app(), tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        check("lowbatteryalert", true);
        click("quickmessage_ringtone");
        // The picker is started for a result, so it is read from the for-result queue and answered
        // with receiveResult, which reaches Settings' result handling.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), Device.prefs().getString("quickmessage_ringtone", null));
        // The summary must be the title RingtoneManager reports for the chosen URI.
        assertEquals(RingtoneManager.getRingtone(settings, tone).getTitle(settings), pref("quickmessage_ringtone").getSummary());

        click("quickmessage_ringtone");
        picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // A null picked URI is stored as an empty string and is summarised as No ringtone.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri)null));
        assertEquals("", Device.prefs().getString("quickmessage_ringtone", null));
        assertEquals("No ringtone", pref("quickmessage_ringtone").getSummary());
    }

    @Test
    public void shareOffersAChooserForPlainText()
    {
        click("share");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The subject must match the app's share subject string resource.
        assertEquals(settings.getString(R.string.settings_miscellaneous_share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void batteryUseOpensThePowerUsageScreenOrTellsItIsMissing()
    {
        click("batteryuse");
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, nextStarted().getAction());

        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, and Settings answers it with the unavailability toast.
        shadowOf(Device.app()).checkActivities(true);
        click("batteryuse");
        assertEquals(settings.getString(R.string.settings_miscellaneous_batteryuse_availability), ShadowToast.getTextOfLatestToast());
    }

    private long batteryRows()
    {
        // Opens the app's own database helper, and the finally block closes it after each count.
        SQLiteDatabase db = new Batteryminder.DatabaseHelper(Device.app()).getReadableDatabase();
        try
        {
            return DatabaseUtils.queryNumEntries(db, "battery");
        }
        finally
        {
            db.close();
        }
    }

    @Test
    public void clearCacheAsksThenEmptiesTheHistory()
    {
        // Runs the monitoring service once at level 80 and once at 79, so the battery table holds
        // rows to clear.
        for (int level = 80; level >= 79; level--)
        {
            Device.battery(level, 0);
            Device.runService(new Intent(Device.app(), Batteryminder.class));
        }
        long rows = batteryRows();
        assertTrue(rows > 0);
        // Activation is stored as on, and the positive branch is then expected to start the
        // Batteryminder service.
        Device.prefs().edit().putBoolean("activated", true).commit();

        click("clearcache");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling must leave both the row count and the stored remaining time as they were.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertEquals(rows, batteryRows());
        assertTrue(Device.prefs().contains("remainingtime"));

        // Drains every service started so far, so the next one seen is the one that clearing the
        // cache starts.
        while (Device.nextStartedService() != null) {}
        click("clearcache");
        // Confirming empties the battery table, removes the three cached time values and ends with
        // the success toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(0, batteryRows());
        assertFalse(Device.prefs().contains("levelrealtime"));
        assertFalse(Device.prefs().contains("remainingtime"));
        assertFalse(Device.prefs().contains("remainingchargetime"));
        assertEquals(Batteryminder.class.getName(), Device.nextStartedService().getComponent().getClassName());
        assertEquals(settings.getString(R.string.settings_miscellaneous_clearcache_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void proVersionOpensTheMarketPage()
    {
        click("proversion");
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market URI names the donate package id.
        assertEquals("market://details?id=com.dranevo.batteryminder.donate", market.getDataString());
    }

    @Test
    public void exitTeasesProOnceThenJustFinishes()
    {
        // The first exit shows the teaser dialog and stores proteaser_shown, which the later half
        // of the test uses to prove that the teaser appears only once.
        shadowOf(settings).clickMenuItem(R.id.exit);
        AlertDialog teaser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(teaser.isShowing());
        assertTrue(Device.prefs().getBoolean("proteaser_shown", false));
        // The negative button opens the market page and the positive one finishes the activity;
        // both are pressed on the same dialog.
        teaser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertEquals("market://details?id=com.dranevo.batteryminder.donate", nextStarted().getDataString());
        teaser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(settings.isFinishing());

        reopen();
        // Resetting the dialog shadow makes a null latest dialog prove that back showed nothing.
        ShadowAlertDialog.reset();
        // On the reopened activity, back shows no teaser because proteaser_shown is already
        // stored, and the exit item then finishes at once.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(settings).clickMenuItem(R.id.exit);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void backTeasesProTheFirstTime()
    {
        // onKeyDown returns true, so back is consumed, and the activity stays open while the
        // teaser shows.
        assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void iconThemePickerStoresTheTappedTheme()
    {
        click("statusbaricon_theme");
        Intent intent = nextStarted();
        assertEquals(IconThemeSelector.class.getName(), intent.getComponent().getClassName());

        // The intent captured from Settings is given to a separately built IconThemeSelector,
        // which shows its themes as a grid inside an alert dialog.
        IconThemeSelector picker = Robolectric.buildActivity(IconThemeSelector.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        GridView grid = (GridView)shadowOf(dialog).getView();
        // The grid offers 10 themes, and the cell at position 3 shows its label in its second
        // child.
        assertEquals(10, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(3, null, grid);
        assertEquals("Plain text", ((TextView)((LinearLayout)cell).getChildAt(1)).getText());
        // Tapping position 3 stores the string "3", finishes the selector and dismisses its
        // dialog.
        grid.performItemClick(cell, 3, 0);
        assertEquals("3", Device.prefs().getString("statusbaricon_theme", null));
        assertTrue(picker.isFinishing());
        assertFalse(dialog.isShowing());

        // A pause and resume is enough for Settings to show the new theme's name as the summary.
        controller.pause().resume();
        assertEquals("Plain text", pref("statusbaricon_theme").getSummary());

        picker = Robolectric.buildActivity(IconThemeSelector.class, intent).setup().get();
        // Cancelling a second picker finishes it and leaves the stored theme at "3".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertTrue(picker.isFinishing());
        assertEquals("3", Device.prefs().getString("statusbaricon_theme", null));
    }

    @Test
    public void changesEntryShowsTheChangesFile() throws Exception
    {
        click("changes");
        Intent intent = nextStarted();
        assertEquals(Settings.ACTION_VIEW_CHANGES, intent.getAction());
        // The intent carries only an action, so the package manager resolves it to find the
        // handling activity.
        intent.setComponent(Device.app().getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        assertEquals(ViewChanges.class.getName(), intent.getComponent().getClassName());

        ViewChanges changes = Robolectric.buildActivity(ViewChanges.class, intent).setup().get();
        String text = ((TextView)changes.findViewById(R.id.changes)).getText().toString();
        // The text shown must equal the changes.txt asset decoded with the default charset, and
        // the asset must not be empty.
        assertEquals(new String(Device.app().getAssets().open("changes.txt").readAllBytes()), text);
        assertTrue(text.length() > 0);
    }

    @Test
    public void handledChangesAskForUpdatesOnlyWhileActivated()
    {
        // Broadcasts are cleared before each change, so only the broadcast that change causes can
        // be found.
        shadowOf(Device.app()).clearBroadcastIntents();
        check("invertedtext", true);
        assertTrue(Device.broadcastTo(UpdateManager.class) != null);

        // Once activation is off, the same kind of change sends nothing to UpdateManager.
        check("activated", false);
        shadowOf(Device.app()).clearBroadcastIntents();
        check("invertedtext", false);
        assertFalse(Device.broadcastTo(UpdateManager.class) != null);
    }

}
