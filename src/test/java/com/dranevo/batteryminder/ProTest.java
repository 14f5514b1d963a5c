/*
 * Checks the pro features of the settings screen and their effect on the service. It covers the
 * key sequence that toggles them, which preferences the pro screen holds and the multi-select
 * notification content. It also covers the wifi, flight-mode and brightness life savers and the
 * context menus. Most tests start from Device.unlockPro, which opens Settings, lets the service
 * run once, types the code and returns a fresh Settings on the pro screen. run then restarts the
 * service at a new battery level so the notification can be read.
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

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProTest
{
    /**
     * Sends key-up events the same way Device.typeProCode does, so a test can type sequences other
     * than the right code.
     */
    private static void type(Settings settings, int... keys)
    {
        for (int key : keys)
            settings.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    private static boolean pro()
    {
        // Reads the flag the code toggles; an absent flag counts as off.
        return Device.prefs().getBoolean("profeatures_enabled", false);
    }

    @Test
    public void theUnlockCodeTogglesProFeatures() throws Exception
    {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Set beforehand so the test can see unlocking clear it.
        Device.prefs().edit().putBoolean("proteaser_shown", true).commit();
        Device.typeProCode(settings);
        assertTrue(pro());
        assertFalse(Device.prefs().getBoolean("proteaser_shown", true));
        assertEquals("Pro features: enabled", ShadowToast.getTextOfLatestToast());
        // Unlocking also finishes the activity, so a new Settings is built before the code is
        // typed again.
        assertTrue(settings.isFinishing());

        settings = Robolectric.buildActivity(Settings.class).setup().get();
        Device.typeProCode(settings);
        assertFalse(pro());
        assertEquals("Pro features: disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongKeyStartsTheCodeAgain()
    {
        // the code of version 1.6.4 (34) is b g e 4
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // A stray X in the middle of the code leaves pro off.
        type(settings, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_4);
        assertFalse(pro());
        // A doubled b and a wrong last digit (5 where version code 34 needs 4) also leave pro off.
        type(settings, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_5);
        assertFalse(pro());
        // After those failures, a clean b g e 4 still switches pro on.
        type(settings, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_4);
        assertTrue(pro());
    }

    @Test
    public void proScreenHasTheProEntriesAndNoTeaser() throws Exception
    {
        Settings settings = Device.unlockPro();
        // Unlocking enables the pro widget's component in the package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, Device.app().getPackageManager()
            .getComponentEnabledSetting(new ComponentName(Device.app(), WidgetPro.class)));
        // Every pro preference key must be found on the screen.
        for (String key : new String[] { "notificationcontent", "fahrenheitdegrees", "wifi", "2gonly", "flightmode", "brightness", "taskmanager", "clearcache" })
            assertNotNull(key, settings.findPreference(key));
        // The pro-version teaser and the health checkbox are absent from the pro screen.
        assertNull(settings.findPreference("proversion"));
        assertNull(settings.findPreference("batteryhealth"));
        assertTrue(settings.findPreference("notificationcontent") instanceof ListPreferenceMultiSelect);
        // Pro offers a third tap action, the task manager, which the next test selects as "2".
        assertEquals(3, ((ListPreference)settings.findPreference("onclickintent")).getEntries().length);

        // With pro on, Exit finishes at once without a confirmation dialog.
        shadowOf(settings).clickMenuItem(R.id.exit);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void taskManagerOnClickOutlivesSwitchingProOff() throws Exception
    {
        Settings settings = Device.unlockPro();
        ((ListPreference)settings.findPreference("onclickintent")).setValue("2");
        // Typing the code again switches pro off; the stored tap choice stays.
        Device.typeProCode(settings);
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Without pro, the summary falls back to the generic string, yet the service still opens
        // TaskManager for the stored "2".
        assertEquals(settings.getString(R.string.settings_general_onclickintent_summary), settings.findPreference("onclickintent").getSummary());
        run(50, 0);
        assertEquals(TaskManager.class.getName(), shadowOf(Device.notification().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notificationContentFollowsTheTickedFieldsInTheirOrder() throws Exception
    {
        Settings settings = Device.unlockPro();
        run(57, 0);
        assertArrayEquals(new String[] { "12h 32min (57%) remaining", "Unplugged since unknown." }, Device.notificationLines(Device.notification()));

        Preference content = settings.findPreference("notificationcontent");
        // Opening the preference builds the multi-choice dialog through
        // ListPreferenceMultiSelect.onPrepareDialogBuilder.
        content.performClick(settings.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Ticks the entries at positions 1 and 5, then confirms. The saved string lists their
        // values joined by commas.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(dialog).clickOnItem(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click queued on the main thread before the preference is read.
        Device.idle();
        assertEquals("1,5", Device.prefs().getString("notificationcontent", null));
        run(56, 0);
        // With those two fields, the title drops the level and the text holds only the
        // temperature. 56 levels at the default 792 s a level give 44352 s, shown as 12h 19min.
        assertArrayEquals(new String[] { "12h 19min remaining", "31.5 °C." }, Device.notificationLines(Device.notification()));

        // Written directly, bypassing the dialog, so the stored order is the one typed here.
        Device.prefs().edit().putString("notificationcontent", "9,7,8,6,0,3").commit();
        run(55, 0);
        assertArrayEquals(new String[] { "55% remaining", "Discharge rate 4 %/h. Health: Good. 4,100 mV. 88.7 °F. Unplugged since unknown." },
            Device.notificationLines(Device.notification()));

        Device.prefs().edit().putString("notificationcontent", "4,1,0").commit();
        // On AC, 55 levels at 792 s leave 43560 s, shown as 12h 6min. The 45 levels to full at the
        // AC default of 72 s a level give 3240 s, the 54min shown.
        run(55, BatteryManager.BATTERY_PLUGGED_AC);
        assertArrayEquals(new String[] { "12h 6min (55%) remaining", "Fully charged in 54min." }, Device.notificationLines(Device.notification()));
        // At 100% on the charger, the charge field turns into the time since the battery became
        // full.
        run(100, BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(Device.notificationLines(Device.notification())[1].startsWith("Fully charged since "));
    }

    @Test
    public void wifiLifeSaverSwitchesAndFollowsWifi() throws Exception
    {
        Settings settings = Device.unlockPro();
        WifiManager wifi = (WifiManager)Device.app().getSystemService(Context.WIFI_SERVICE);
        CheckBoxPreference box = (CheckBoxPreference)settings.findPreference("wifi");
        // Ticking the box turns wifi on and unticking turns it off, through WifiManager.
        box.setChecked(true);
        assertTrue(wifi.isWifiEnabled());
        box.setChecked(false);
        assertFalse(wifi.isWifiEnabled());

        // A wifi change made outside the screen is picked up when the window regains focus.
        wifi.setWifiEnabled(true);
        settings.onWindowFocusChanged(true);
        assertTrue(box.isChecked());

        // While wifi is enabling, the box is greyed out; the ENABLED broadcast makes it usable
        // again.
        Device.app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING));
        Device.idle();
        assertFalse(box.isEnabled());
        Device.app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        Device.idle();
        assertTrue(box.isEnabled());
    }

    @Test
    public void flightModeWritesTheSettingAndFollowsItsBroadcast() throws Exception
    {
        Settings settings = Device.unlockPro();
        CheckBoxPreference box = (CheckBoxPreference)settings.findPreference("flightmode");
        // Clears earlier broadcasts so that index 0 below is the one the tick sends.
        shadowOf(Device.app()).clearBroadcastIntents();
        box.setChecked(true);
        // Ticking writes airplane_mode_on and announces it with a broadcast whose state extra is
        // true.
        assertEquals(1, android.provider.Settings.System.getInt(Device.app().getContentResolver(), "airplane_mode_on", 0));
        Intent sent = shadowOf(Device.app()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, sent.getAction());
        assertTrue(sent.getBooleanExtra("state", false));

        // A flight-mode broadcast from elsewhere unticks the box and writes 0 back to the setting.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        Device.idle();
        assertFalse(box.isChecked());
        assertEquals(0, android.provider.Settings.System.getInt(Device.app().getContentResolver(), "airplane_mode_on", 1));
    }

    @Test
    public void brightnessSetsTheScreenOrGivesWayToAutomatic() throws Exception
    {
        Settings settings = Device.unlockPro();
        ListPreference brightness = (ListPreference)settings.findPreference("brightness");
        assertTrue(brightness.isEnabled());
        // 50 percent becomes 128 on the 0 to 255 system scale and 0.5 for this window.
        brightness.setValue("50");
        assertEquals(128, android.provider.Settings.System.getInt(Device.app().getContentResolver(), "screen_brightness", 0));
        assertEquals(0.5f, settings.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("50 percent", brightness.getSummary());

        // Mode 1 is automatic brightness. A new Settings is built because the mode is read when
        // the screen is set up.
        android.provider.Settings.System.putInt(Device.app().getContentResolver(), "screen_brightness_mode", 1);
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        brightness = (ListPreference)settings.findPreference("brightness");
        // Under automatic brightness, the entry is disabled and its summary says so.
        assertFalse(brightness.isEnabled());
        assertEquals(settings.getString(R.string.settings_lifesavers_brightness_auto_summary), brightness.getSummary());
    }

    @Test
    public void twoGOnlyAndTaskManagerOpenTheirScreens() throws Exception
    {
        Settings settings = Device.unlockPro();
        // The 2G-only entry opens the phone app's settings activity by class name.
        settings.findPreference("2gonly").performClick(settings.getPreferenceScreen());
        assertEquals("com.android.phone.Settings", shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findPreference("taskmanager").performClick(settings.getPreferenceScreen());
        assertEquals(TaskManager.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds the context menu that Settings shows for the row of the preference with this key. It
     * finds that row in the list adapter and passes its index as both position and id. The test
     * fails if the key has no row.
     */
    private static ContextMenuBuilder contextMenu(Settings settings, String key)
    {
        ListAdapter adapter = settings.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == settings.findPreference(key))
            {
                ContextMenuBuilder menu = new ContextMenuBuilder(settings);
                settings.onCreateContextMenu(menu, settings.getListView(), new AdapterView.AdapterContextMenuInfo(null, i, i));
                return menu;
            }
        throw new AssertionError(key);
    }

    @Test
    public void contextMenusOfferSettingsAndTheWifiStatus() throws Exception
    {
        Settings settings = Device.unlockPro();
        ContextMenuBuilder menu = contextMenu(settings, "wifi");
        // The wifi row offers two items: wifi settings and connection status.
        assertEquals(2, menu.size());
        settings.onContextItemSelected(new RoboMenuItem(R.string.settings_lifesavers_wifi_contextmenu_settings));
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        WifiManager wifi = (WifiManager)Device.app().getSystemService(Context.WIFI_SERVICE);
        // A connection with the loopback address and 54 Mbps, so the status dialog's lines can be
        // matched exactly.
        WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(info).setLinkSpeed(54);
        shadowOf(wifi).setConnectionInfo(info);
        settings.onContextItemSelected(new RoboMenuItem(R.string.settings_lifesavers_wifi_contextmenu_status));
        String status = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(status, status.contains("Link speed: 54 Mbps\nIP address: 127.0.0.1\n"));

        // Brightness has one item, which opens display settings; clear cache has none.
        assertEquals(1, contextMenu(settings, "brightness").size());
        settings.onContextItemSelected(new RoboMenuItem(R.string.settings_lifesavers_brightness_contextmenu));
        assertEquals(android.provider.Settings.ACTION_DISPLAY_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        assertEquals(0, contextMenu(settings, "clearcache").size());
    }
}
