package com.dranevo.batteryminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Plays the device's part for the tests and the start runner: the battery, the alarms and the services they start. */
final class Device
{
    private Device() {}

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Sends the sticky ACTION_BATTERY_CHANGED that the service reads; temperature in tenths of a degree. */
    static void battery(int level, int plugged, int temperature)
    {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
    }

    static void battery(int level, int plugged)
    {
        battery(level, plugged, 315);
    }

    /** Delivers what the app has queued on the main thread: broadcasts, toasts, posted work. */
    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms()
    {
        return shadowOf((AlarmManager)app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Fires each alarm that is set: starts the service its PendingIntent names and waits for its work. */
    static void fireAlarms()
    {
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms()))
            runService(shadowOf(alarm.operation).getSavedIntent());
    }

    /** Starts the Batteryminder service with the intent as the system would and waits until it stops itself. */
    static Batteryminder runService(Intent intent)
    {
        ServiceController<Batteryminder> controller = Robolectric.buildService(Batteryminder.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end)
        {
            idle();
            SystemClock.sleep(0);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        if (!shadowOf(controller.get()).isStoppedBySelf())
            throw new AssertionError("the service did not finish its work");
        idle();
        controller.destroy();
        return controller.get();
    }

    static NotificationManager notificationManager()
    {
        return (NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The battery notification, or null when none is posted. */
    static Notification notification()
    {
        return shadowOf(notificationManager()).getNotification(1);
    }

    /** The title and the text that the notification shows. */
    static String[] notificationLines(Notification notification)
    {
        View view = notification.contentView.apply(app(), new FrameLayout(app()));
        return new String[] { ((TextView)view.findViewById(R.id.title)).getText().toString(), ((TextView)view.findViewById(R.id.text)).getText().toString() };
    }

    /** Types the unlock code into Settings: a letter for the last digit of each part of the version name, then the version code's last digit. */
    static void typeProCode(Settings settings) throws Exception
    {
        android.content.pm.PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
        List<Integer> keys = new ArrayList<Integer>();
        for (String part : info.versionName.split("\\."))
            keys.add(android.view.KeyEvent.KEYCODE_A + Integer.parseInt(part) % 10);
        keys.add(android.view.KeyEvent.KEYCODE_0 + info.versionCode % 10);
        for (int key : keys)
            settings.onKeyUp(key, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, key));
    }

    /**
     * Opens Settings as the device does at the app's start (the service's first start comes with it), types the
     * unlock code as a user reaches the pro features, and opens Settings again on the pro screen.
     */
    static Settings unlockPro() throws Exception
    {
        ActivityController<Settings> first = Robolectric.buildActivity(Settings.class).setup();
        battery(50, 0);
        idle();
        fireAlarms();
        typeProCode(first.get());
        first.pause().stop().destroy();
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    /** A start by the wake-up alarm with the battery at level and plugged. */
    static void run(int level, int plugged)
    {
        battery(level, plugged);
        runService(new Intent(app(), Batteryminder.class).setAction("batteryminder.intent.action.WAKEUP_ALARM"));
    }

    /** The last broadcast the app sent to the component, or null. */
    static Intent broadcastTo(Class<?> component)
    {
        Intent found = null;
        for (Intent intent : shadowOf(app()).getBroadcastIntents())
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(component.getName()))
                found = intent;
        return found;
    }

    /** The next service start the app asked for, or null. */
    static Intent nextStartedService()
    {
        return shadowOf(app()).getNextStartedService();
    }
}
