package com.dranevo.batteryminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the Batteryminder service as soon as power is connected or disconnected, so the
 * notification and the stored state follow the plug without waiting for the next alarm. Settings
 * enables and disables this receiver with the "activated" setting.
 */
public class ActionReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()) || Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction()))
            context.startService(new Intent(context, Batteryminder.class));
    }
}
