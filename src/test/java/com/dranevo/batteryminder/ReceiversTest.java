/*
 * Checks the two manifest receivers: boot schedules the update alarms only while activated, and a
 * power change starts the Batteryminder service.
 */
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
    public void bootSetsBothUpdateAlarmsOnlyWhileActivated()
    {
        // The false pass runs first, so the two alarms counted in the true pass come only from
        // that boot.
        for (boolean activated : new boolean[] { false, true })
        {
            Device.prefs().edit().putBoolean("activated", activated).commit();
            Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            Device.idle();
            assertEquals(activated ? 2 : 0, Device.alarms().size());
        }
    }

    @Test
    public void powerConnectedStartsTheService()
    {
        // No service start is queued before the broadcast, so the start found afterwards comes
        // from it.
        assertNull(Device.nextStartedService());
        Device.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Device.idle();
        Intent started = Device.nextStartedService();
        assertNotNull(started);
        assertEquals(Batteryminder.class.getName(), started.getComponent().getClassName());
    }
}
