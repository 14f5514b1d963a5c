/*
 * Schedules the two repeating alarms that start the Batteryminder service, with intervals scaled
 * by the "refreshmode" preference, and cancels them on request. onReceive registers an activity
 * alarm that does not wake the device and a wakeup alarm that does. cancelUpdates builds matching
 * PendingIntents so that the same alarms are removed.
 */
package com.dranevo.batteryminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class UpdateManager extends BroadcastReceiver
{
    /**
     * Base intervals in milliseconds: 45 s for the activity alarm and 30 minutes for the wakeup
     * alarm.
     */
    private static final int DEFAULT_UPDATE_INTERVAL_ACTIVITY_ALARM = 45000;
    private static final int DEFAULT_UPDATE_INTERVAL_WAKEUP_ALARM = 30 * 60 * 1000;
    private static final String ACTION_ACTIVITY_ALARM = "batteryminder.intent.action.ACTIVITY_ALARM";
    private static final String ACTION_WAKEUP_ALARM = "batteryminder.intent.action.WAKEUP_ALARM";
    /**
     * Aggressive mode divides the intervals by six and economy mode triples them, so the wakeup
     * alarm becomes 300,000 ms or 5,400,000 ms.
     */
    private static final float AGGRESSIVE_UPDATE_INTERVAL_FACTOR = 1.0f/6.0f;
    private static final float ECONOMY_UPDATE_INTERVAL_FACTOR = 3.0f;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float refreshModeFactor = 1.0f;
        // The mode is stored as a decimal string; a value that matches no case keeps the factor at
        // 1.0.
        switch (new Integer(prefs.getString("refreshmode", Integer.toString(Settings.REFRESHMODE_NORMAL))).intValue())
        {
            case Settings.REFRESHMODE_AGGRESSIVE :
                refreshModeFactor = AGGRESSIVE_UPDATE_INTERVAL_FACTOR;
                break;
            case Settings.REFRESHMODE_NORMAL :
                refreshModeFactor = 1.0f;
                break;
            case Settings.REFRESHMODE_ECONOMY :
                refreshModeFactor = ECONOMY_UPDATE_INTERVAL_FACTOR;
                break;
        }
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = PendingIntent.getService(context, 0,
            new Intent(context, Batteryminder.class).setAction(ACTION_ACTIVITY_ALARM),
            PendingIntent.FLAG_CANCEL_CURRENT);
        // A trigger time of 0 is already past on the elapsed clock, so the first run comes at
        // once. Normal mode then repeats about every 45,000 ms, and aggressive mode every 7,500
        // ms.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0,
            (long)(DEFAULT_UPDATE_INTERVAL_ACTIVITY_ALARM * refreshModeFactor), operation);
        operation = PendingIntent.getService(context, 0,
            new Intent(context, Batteryminder.class).setAction(ACTION_WAKEUP_ALARM),
            PendingIntent.FLAG_CANCEL_CURRENT);
        // The wakeup alarm first fires one interval from now, then repeats at that interval.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            (long)(SystemClock.elapsedRealtime() + DEFAULT_UPDATE_INTERVAL_WAKEUP_ALARM * refreshModeFactor),
            (long)(DEFAULT_UPDATE_INTERVAL_WAKEUP_ALARM * refreshModeFactor), operation);

    }

    public static void cancelUpdates(Context context)
    {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Rebuilt with the same service class and action as in onReceive, so AlarmManager matches
        // and cancels those alarms.
        PendingIntent operation = PendingIntent.getService(context, 0,
            new Intent(context, Batteryminder.class).setAction(ACTION_ACTIVITY_ALARM),
            PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(operation);
        operation = PendingIntent.getService(context, 0,
            new Intent(context, Batteryminder.class).setAction(ACTION_WAKEUP_ALARM),
            PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(operation);
    }
}
