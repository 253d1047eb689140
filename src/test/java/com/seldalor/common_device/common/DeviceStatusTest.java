/*
 * Robolectric tests that pin how DeviceStatus reports charging, USB debugging and the baseband.
 * isCharge and isOpenUsb answer with the ints 0 or 1, and the tests set device state through
 * sticky broadcasts and Settings.Secure writes in the Robolectric environment.
 */
package com.seldalor.common_device.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void isChargeFollowsTheStickyBatteryIntent() {
        // A null context and a context with no sticky battery intent must both give 0 rather than
        // throw.
        assertEquals(0, DeviceStatus.isCharge(null));
        assertEquals(0, DeviceStatus.isCharge(context));
        // Any nonzero EXTRA_PLUGGED counts as charging; USB is used here as one such value.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals(1, DeviceStatus.isCharge(context));
        // A new sticky broadcast replaces the previous one, so plugged 0 turns the answer back to
        // 0.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        assertEquals(0, DeviceStatus.isCharge(context));
    }

    @Test
    public void isOpenUsbFollowsAdbEnabled() {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
        assertEquals(0, DeviceStatus.isOpenUsb(context));
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        assertEquals(1, DeviceStatus.isOpenUsb(context));
    }

    @Test
    public void getBaseBrandReadsTheBasebandProperty() {
        // Only a non-null result is asserted; the value itself is not pinned.
        assertNotNull(DeviceStatus.getBaseBrand(context));
    }
}
