/*
 * Reads the live charging state, the USB debugging setting and the baseband version, each as a
 * standalone static lookup on the given context.
 */
package com.seldalor.common_device.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

public class DeviceStatus {

    /**
     * 判断是否正在充电
     */
    public static int isCharge(Context context) {
        if (context == null) {
            return 0;
        }
        // A null receiver registers nothing and returns the last sticky battery intent, or null if
        // none exists.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return 0;
        }
        // EXTRA_PLUGGED is nonzero for any power source, so AC, USB and wireless all count as
        // charging.
        boolean isCharging = batteryStatus.getIntExtra(
                BatteryManager.EXTRA_PLUGGED, 0) != 0;
        Log.d("DeviceVerify","是否正在充电"+isCharging);
        return isCharging?1:0;
    }

    /**
     * 判断是否打开了usb调试
     */
    public static int isOpenUsb(Context context) {
        ContentResolver cv = context.getContentResolver();
        // Falls back to 0 when the setting is absent, giving 0 rather than an error.
        int state = Settings.Secure.getInt(cv, Settings.Secure.ADB_ENABLED, 0);
        Log.d("DeviceVerify","是否开启usb调试"+(state>0));
        return state>0?1:0;
    }

    /**
     * 获取基带版本
     */
    public static String getBaseBrand(Context context) {
        // Calls the hidden SystemProperties.get through reflection. It returns the empty string
        // for a null result and null when any step throws.
        try {
            Class<?> cl = Class.forName("android.os.SystemProperties");
            Method m = cl.getMethod("get", String.class);
            Object result = m.invoke(null, "gsm.version.baseband");
            return result != null?(String)result:"";
        } catch (Exception e) {
            return null;
        }
    }

}
