package com.dranevo.batteryminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Schedules the updates after the device has started, when Batteryminder is activated. Settings
 * enables and disables this receiver with the "autostart" setting.
 */
public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
            && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("activated", false))
            context.sendBroadcast(new Intent(context, UpdateManager.class));
    }
}
