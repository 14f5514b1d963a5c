package com.dranevo.batteryminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest
{
    @Test
    public void bootWhileActivatedSetsBothUpdateAlarms()
    {
        Device.prefs().edit().putBoolean("activated", true).commit();
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle();
        assertEquals(2, Device.alarms().size());
    }

    @Test
    public void bootWhileNotActivatedSetsNoAlarm()
    {
        Device.prefs().edit().putBoolean("activated", false).commit();
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle();
        assertEquals(0, Device.alarms().size());
    }

    @Test
    public void powerConnectedStartsTheService()
    {
        assertNull(Device.nextStartedService());
        Device.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Device.idle();
        Intent started = Device.nextStartedService();
        assertNotNull(started);
        assertEquals(Batteryminder.class.getName(), started.getComponent().getClassName());
    }
}
