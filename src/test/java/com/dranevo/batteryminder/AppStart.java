/*
 * Drives one full app start under Robolectric and prints what a user would see: the settings
 * titles, the scheduled alarms and the notification lines. It also saves a PNG of the settings
 * window. It fakes the battery through Device and launches whatever activity the package's
 * launcher intent resolves to. It then lets queued main-thread work run and fires the alarms so
 * the service posts its notification. The steps come in this order because each one reads what the
 * previous one left.
 */
package com.dranevo.batteryminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Starts the app under Robolectric as the device would: a battery reading, the launcher activity,
 * then the broadcasts and alarms the app set, which start the service. Run it with
 * mvn -B test -Dtest=AppStart -Dlevel=57 -Dplugged=0 (the name keeps it out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        // Level, plug state and temperature come from -D system properties. They default to 57%,
        // unplugged and 315 tenths of a degree, which is 31.5 °C.
        Device.battery(Integer.getInteger("level", 57), Integer.getInteger("plugged", 0), Integer.getInteger("temperature", 315));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Device.app().getPackageName());
        // Takes the first activity that matches the launcher intent; get(0) throws if none
        // matches.
        ResolveInfo info = Device.app().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, so the window has
        // a size when it is drawn below.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        // Delivers the broadcasts and posted work queued during startup, so alarms set through
        // them exist before they are listed.
        Device.idle();

        System.out.println("Settings screen:");
        // The cast assumes the launcher activity is Settings and fails otherwise.
        printTitles(((Settings)activity).getPreferenceScreen(), "  ");

        System.out.println("Alarms:");
        for (ShadowAlarmManager.ScheduledAlarm alarm : Device.alarms())
            System.out.println("  type " + alarm.type + ", every " + alarm.interval + " ms, starts "
                + shadowOf(alarm.operation).getSavedIntent().getAction());
        // Runs the service once for each alarm, which posts the notification read next.
        Device.fireAlarms();

        for (Notification notification : shadowOf(Device.notificationManager()).getAllNotifications())
        {
            String[] lines = Device.notificationLines(notification);
            System.out.println("Notification: " + lines[0]);
            System.out.println("              " + lines[1]);
        }

        View decor = activity.getWindow().getDecorView();
        // The bitmap has the decor view's size; the NATIVE graphics mode lets drawing produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        // A relative path, so the file lands under target in the working directory.
        File picture = new File("target/settings.png");
        try (FileOutputStream out = new FileOutputStream(picture))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + picture.getAbsolutePath());
    }

    /**
     * Prints each preference's title and, if set, its summary. It recurses into categories and
     * sub-screens with two more spaces of indent per level.
     */
    private static void printTitles(PreferenceGroup group, String indent)
    {
        for (int i = 0; i < group.getPreferenceCount(); i++)
        {
            Preference preference = group.getPreference(i);
            System.out.println(indent + preference.getTitle() + (preference.getSummary() != null ? " - " + preference.getSummary() : ""));
            if (preference instanceof PreferenceGroup)
                printTitles((PreferenceGroup)preference, indent + "  ");
        }
    }
}
