/*
 * Robolectric tests for the basic and pro home-screen widget providers. Each test writes battery
 * values and flags into Device.prefs(), sends a provider a broadcast through tell, then reads the
 * drawn widget through the shadow AppWidgetManager and checks drawable ids, visibility and text.
 * place creates an instance, enables its provider and stores the instance's view in the shared
 * view field that image and text read, so place must run before those helpers. Tests also check
 * the "widget_enabled" flag, the broadcast to UpdateManager and the activity each tap starts.
 */
package com.dranevo.batteryminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
    /**
     * View of the widget last created by place; the tests read it after later broadcasts and
     * expect it to show the newest drawing.
     */
    private View view;

    private ShadowAppWidgetManager widgets()
    {
        // The shadow lets a test create widget instances and read their views without a launcher.
        return shadowOf(AppWidgetManager.getInstance(Device.app()));
    }

    /** The launcher places the widget: enables the provider, then updates it. */
    private int place(Class<? extends AppWidgetProvider> provider, int layout)
    {
        // The view is fetched only after the ENABLED broadcast, so it holds what the provider drew
        // on enabling.
        int id = widgets().createWidget(provider, layout);
        tell(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        view = widgets().getViewFor(id);
        return id;
    }

    private void tell(Class<? extends AppWidgetProvider> provider, Intent intent)
    {
        // setClass makes the intent explicit, so even an intent with no action reaches just this
        // provider; Device.idle() runs the queued work before any assertion.
        Device.app().sendBroadcast(intent.setClass(Device.app(), provider));
        Device.idle();
    }

    private int image(int id)
    {
        // ImageView has no public getter for its resource id, so the id is read from its private
        // mResource field by reflection.
        return (Integer)ReflectionHelpers.getField(view.findViewById(id), "mResource");
    }

    private String text(int id)
    {
        return ((TextView)view.findViewById(id)).getText().toString();
    }


    /**
     * Also sets activated to true, so each case draws values rather than the unset image; plugged
     * 0 leaves the plug icon hidden in the pro test.
     */
    private void level(int level, int plugged)
    {
        Device.prefs().edit().putBoolean("activated", true).putInt("batterylevel", level).putInt("plugged", plugged).commit();
    }

    @Test
    public void placedBasicWidgetIsClearedMarkedAndAsksForValues()
    {
        // Activated before placing so the enabled provider draws values; re-sending ENABLED after
        // switching it off must redraw the unset image.
        Device.prefs().edit().putBoolean("activated", true).commit();
        place(Widget.class, R.layout.widget);
        assertTrue(Device.prefs().getBoolean("widget_enabled", false));
        assertTrue(Device.broadcastTo(UpdateManager.class) != null);
        Device.prefs().edit().putBoolean("activated", false).commit();
        tell(Widget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertEquals(R.drawable.widget_unset, image(R.id.widget));
    }

    @Test
    public void basicWidgetShowsTheLevelAsTwoDigits()
    {
        place(Widget.class, R.layout.widget);
        // {level, background, tens, ones}
        int[][] cases = { { 47, R.drawable.widget_bg, R.drawable.widget_4, R.drawable.widget_7 },
            { 7, R.drawable.widget_bg, R.drawable.nothing, R.drawable.widget_7 },
            { 100, R.drawable.widget_100, R.drawable.nothing, R.drawable.nothing } };
        // 47 splits into tens 4 and ones 7; 7 has no tens digit, so that slot shows nothing; 100
        // swaps the background and blanks both digits.
        for (int[] c : cases)
        {
            level(c[0], 0);
            tell(Widget.class, new Intent());
            assertEquals(c[1], image(R.id.widget));
            assertEquals(c[2], image(R.id.widget_1st_digit));
            assertEquals(c[3], image(R.id.widget_2nd_digit));
        }
        Device.prefs().edit().putBoolean("activated", false).commit();
        tell(Widget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        assertEquals(R.drawable.widget_unset, image(R.id.widget));
    }

    @Test
    public void tapOpensWhatOnClickSays() throws Exception
    {
        Device.unlockPro();
        place(Widget.class, R.layout.widget);
        int proId = widgets().createWidget(WidgetPro.class, R.layout.widget_pro);
        View basic = view;
        // onclickintent 0 opens Settings, 1 the system power usage summary, 2 TaskManager; only
        // for 0 and 2 are component and action checked.
        for (int onClick = 0; onClick < 3; onClick++)
        {
            Device.prefs().edit().putString("onclickintent", Integer.toString(onClick)).commit();
            for (Class<? extends AppWidgetProvider> provider : java.util.Arrays.asList(Widget.class, WidgetPro.class))
            {
                tell(provider, new Intent());
                (provider == Widget.class ? basic : widgets().getViewFor(proId)).findViewById(R.id.widget).performClick();
                Intent tap = shadowOf(Device.app()).getNextStartedActivity();
                String action = provider == Widget.class ? Settings.ACTION_WIDGET_CLICK : Settings.ACTION_WIDGET_PRO_CLICK;
                if (onClick == 1)
                    assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, tap.getAction());
                else
                {
                    assertEquals((onClick == 0 ? Settings.class : TaskManager.class).getName(), tap.getComponent().getClassName());
                    assertEquals(action, tap.getAction());
                }
            }
        }
    }

    @Test
    public void removingTheLastWidgetUnmarksIt() throws Exception
    {
        Device.unlockPro();
        for (Class<? extends AppWidgetProvider> provider : java.util.Arrays.asList(Widget.class, WidgetPro.class))
        {
            // the launcher has no instance left when it disables the provider
            tell(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
            assertTrue(Device.prefs().getBoolean("widget_enabled", false));
            tell(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
            assertFalse(Device.prefs().getBoolean("widget_enabled", true));
        }
    }

    @Test
    public void proWidgetShowsMeterDigitsPlugHeatAndTimeLeft() throws Exception
    {
        Device.unlockPro();
        Device.prefs().edit().putBoolean("activated", true).commit();
        place(WidgetPro.class, R.layout.widget_pro);
        assertTrue(Device.prefs().getBoolean("widget_enabled", false));
        assertTrue(Device.broadcastTo(UpdateManager.class) != null);

        // {level, bars shown, hundreds, tens, ones}
        int[][] cases = { { 57, 8, R.drawable.nothing, R.drawable.widget_pro_5, R.drawable.widget_pro_7 },
            { 100, 14, R.drawable.widget_pro_1, R.drawable.widget_pro_0, R.drawable.widget_pro_0 },
            { 3, 0, R.drawable.nothing, R.drawable.nothing, R.drawable.widget_pro_3 } };
        for (int[] c : cases)
        {
            level(c[0], 0);
            tell(WidgetPro.class, new Intent());
            int bars = 0;
            // Bars are found by name, widget_level_bar_0 to widget_level_bar_13, and the visible
            // ones counted.
            for (int i = 0; i < 14; i++)
                if (view.findViewById(Device.app().getResources().getIdentifier("widget_level_bar_" + i, "id", Device.app().getPackageName())).getVisibility() == View.VISIBLE)
                    bars++;
            assertEquals(c[1], bars);
            assertEquals(c[2], image(R.id.widget_100s));
            assertEquals(c[3], image(R.id.widget_10s));
            assertEquals(c[4], image(R.id.widget_1s));
            assertEquals(R.drawable.widget_pro_percentage, image(R.id.widget_percentage));
            assertEquals(View.GONE, view.findViewById(R.id.widget_plugged).getVisibility());
        }

        // Plugged, so the charge estimate is shown: 93784 s is 86400 + 7200 + 180 + 4, shown as
        // "1d 2h 3min" with seconds dropped.
        level(60, 1);
        // Temperature is in tenths of a degree: 500 reads as "50.0°C" and shows the
        // high-temperature mark.
        Device.prefs().edit().putInt("batterytemperature", 500).commit();
        tell(WidgetPro.class, new Intent().putExtra(Batteryminder.EXTRA_REMAINING_TIME_ESTIMATE, 200L).putExtra(Batteryminder.EXTRA_REMAINING_CHARGE_TIME_ESTIMATE, 93784L));
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_plugged).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_temp_high).getVisibility());
        assertEquals("50.0°C", text(R.id.widget_temp));
        assertEquals("1d 2h 3min", text(R.id.widget_remaining_time));

        level(60, 0);
        // 499 is 49.9°C, and 49.9 × 9/5 + 32 = 121.82, shown as "121.8°F"; the high mark is hidden
        // at this value.
        Device.prefs().edit().putInt("batterytemperature", 499).putBoolean("fahrenheitdegrees", true).commit();
        // Unplugged, so the 200 s discharge estimate is used, shown as "<5min".
        tell(WidgetPro.class, new Intent().putExtra(Batteryminder.EXTRA_REMAINING_TIME_ESTIMATE, 200L).putExtra(Batteryminder.EXTRA_REMAINING_CHARGE_TIME_ESTIMATE, 93784L));
        assertEquals(View.GONE, view.findViewById(R.id.widget_temp_high).getVisibility());
        assertEquals("121.8°F", text(R.id.widget_temp));
        assertEquals("<5min", text(R.id.widget_remaining_time));

        // With no estimate extras the remaining-time text is empty.
        tell(WidgetPro.class, new Intent());
        assertEquals("", text(R.id.widget_remaining_time));

        // Once deactivated, the ones digit and percent sign are blanked.
        Device.prefs().edit().putBoolean("activated", false).commit();
        tell(WidgetPro.class, new Intent());
        assertEquals(R.drawable.nothing, image(R.id.widget_1s));
        assertEquals(R.drawable.nothing, image(R.id.widget_percentage));
    }

    @Test
    public void activatedSwitchInSettingsRedrawsTheBasicWidget()
    {
        // Settings is built first so its activated checkbox exists; toggling it and idling must
        // redraw the placed basic widget, unset then showing tens digit 4 for level 47.
        Settings settings = org.robolectric.Robolectric.buildActivity(Settings.class).setup().get();
        level(47, 0);
        place(Widget.class, R.layout.widget);
        android.preference.CheckBoxPreference activated = (android.preference.CheckBoxPreference)settings.findPreference("activated");
        activated.setChecked(false);
        Device.idle();
        assertEquals(R.drawable.widget_unset, image(R.id.widget));
        activated.setChecked(true);
        Device.idle();
        assertEquals(R.drawable.widget_4, image(R.id.widget_1st_digit));
    }
}
