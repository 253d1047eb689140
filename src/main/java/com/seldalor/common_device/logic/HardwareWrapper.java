/*
 * Caches device identifiers process-wide in one map, so each is fetched from DeviceUtil as rarely
 * as possible. Failed lookups are stored as a first marker, retried once after READ_PHONE_STATE is
 * granted, and then stored as a second marker that is never retried. Getters turn both markers
 * into the empty string. Each put and get is synchronized on its own, but a getter's read, fetch
 * and store steps are not one atomic step.
 */
package com.seldalor.common_device.logic;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.seldalor.common_device.utils.DeviceUtil;
import com.seldalor.common_utils.PermissinUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 统一对硬件信息进行缓存管理。获取不到的设备数据在本地用默认值标记：
 * 1. 第一次获取不到时记为DEFAULT_VALUE_FIRST
 * 2. 获取READ_PHONE_STATE权限后再次获取仍然失败时记为DEFAULT_VALUE_SECOND
 * 对外返回时，这两种默认值都转换为空字符串
 */
public class HardwareWrapper {

    /**
     * Keys for put and get, stored as their decimal strings.
     */
    public static final int ADDRESS_MAC = 0;
    public static final int ANDROID_ID = 1;
    public static final int DEVICE_UUID = 2;
    public static final int IMSI = 3;
    public static final int IMEI_1 = 4;
    public static final int IMEI_2 = 5;
    public static final int WIFI_NAME = 6;
    public static final int SIM_SERIAL_NUMBER = 7;

    private static final String DEFAULT_VALUE_FIRST = "dlhm_0";
    private static final String DEFAULT_VALUE_SECOND = "dlhm_-1";
    /**
     * Placeholder for getWifiName; unlike the two markers, it is returned to callers unchanged.
     */
    private static final String DEFAULT_VALUE_FOR_WIFI_NAME = "<unknown ssid>";

    private Map<String, String> mMap = new HashMap<>();

    public void put(int what, String value) {
        synchronized (this) {
            mMap.put(String.valueOf(what), value);
        }
    }

    public String get(int what) {
        synchronized (this) {
            return mMap.get(String.valueOf(what));
        }
    }

    /**
     * True only for the first-failure marker and only with permission granted, so the second
     * marker stays final.
     */
    private boolean tryAgainAfterGetReadPhoneStatePermission(Context context, String value) {
        // 如果之前没有读取到相应的设备信息，而现在READ_PHONE_STATE已经获取的话，
        // 再次尝试调用Android API获取相应的设备信息
        return DEFAULT_VALUE_FIRST.equals(value)
                && PermissinUtils.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Example: the first call fails, so it stores the first marker and returns the empty string.
     * After the permission is granted, the next call retries; if that fails too, it stores the
     * second marker, and later calls return the empty string without calling DeviceUtil.
     */
    public String getAddressMac(Context context) {
        String value = get(ADDRESS_MAC);
        if (!checkEmpty(value)) {
            return value;
        }
        if (TextUtils.isEmpty(value)) {
            value = DeviceUtil.getAddressMac(context);
            if (TextUtils.isEmpty(value)) {
                value = DEFAULT_VALUE_FIRST;
            }
            put(ADDRESS_MAC, value);
        } else {
            if (tryAgainAfterGetReadPhoneStatePermission(context, value)) {
                value = DeviceUtil.getAddressMac(context);
                if (TextUtils.isEmpty(value)) {
                    value = DEFAULT_VALUE_SECOND;
                }
                put(ADDRESS_MAC, value);
            }
        }

        return transformValue(value);
    }

    /**
     * No markers apply, so an empty result is fetched again on every call.
     */
    public String getAndroidId(Context context) {
        String value = get(ANDROID_ID);
        if (TextUtils.isEmpty(value)) {
            value = DeviceUtil.getAndroidId(context);
            put(ANDROID_ID, value);
        }
        return value;
    }

    /**
     * Rebuilt on every call while READ_PHONE_STATE is granted, so the identifiers can be
     * re-fetched and folded in.
     */
    public String getDeviceUuid(Context context) {
        String value = get(DEVICE_UUID);
        if (TextUtils.isEmpty(value) || PermissinUtils.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // The mask keeps a negative SIM hash from sign-extending. For example, a hash of -1
            // becomes 0x00000000FFFFFFFF instead of all ones, which would wipe the IMEI half when
            // ORed.
            UUID uuid = new UUID((long) getAndroidId(context).hashCode(),
                    ((long) getImei(context).hashCode() << 32) | ((long) getSimSerialNumber(context).hashCode() & 0xffffffffL));
            value = uuid.toString();
            put(DEVICE_UUID, value);
        }
        return value;
    }

    public String getImsi(Context context) {
        String value = get(IMSI);
        if (!checkEmpty(value)) {
            return value;
        }
        if (TextUtils.isEmpty(value)) {
            value = DeviceUtil.getImsi(context);
            if (TextUtils.isEmpty(value)) {
                value = DEFAULT_VALUE_FIRST;
            }
            put(IMSI, value);
        } else {
            if (tryAgainAfterGetReadPhoneStatePermission(context, value)) {
                value = DeviceUtil.getImsi(context);
                if (TextUtils.isEmpty(value)) {
                    value = DEFAULT_VALUE_SECOND;
                }
                put(IMSI, value);
            }
        }
        return transformValue(value);
    }

    public String getImei(Context context) {
        String value = get(IMEI_1);
        if (!checkEmpty(value)) {
            return value;
        }
        if (TextUtils.isEmpty(value)) {
            value = DeviceUtil.getImei(context);
            if (TextUtils.isEmpty(value)) {
                // Falls back to the older IMEI lookup before giving up.
                value = DeviceUtil.getOldIMEI(context);
            }
            if (TextUtils.isEmpty(value)) {
                value = DEFAULT_VALUE_FIRST;
            }
            put(IMEI_1, value);
        } else {
            if (tryAgainAfterGetReadPhoneStatePermission(context, value)) {
                value = DeviceUtil.getImei(context);
                if (TextUtils.isEmpty(value)) {
                    value = DeviceUtil.getOldIMEI(context);
                }
                if (TextUtils.isEmpty(value)) {
                    value = DEFAULT_VALUE_SECOND;
                }
                put(IMEI_1, value);
            }
        }
        return transformValue(value);
    }

    public String getImei2(Context context) {
        String value = get(IMEI_2);
        if (!checkEmpty(value)) {
            return value;
        }
        if (TextUtils.isEmpty(value)) {
            // The same older IMEI fallback as getImei applies here, so both slots can end up
            // holding the same value.
            value = DeviceUtil.getImei2(context);
            if (TextUtils.isEmpty(value)) {
                value = DeviceUtil.getOldIMEI(context);
            }
            if (TextUtils.isEmpty(value)) {
                value = DEFAULT_VALUE_FIRST;
            }
            put(IMEI_2, value);
        } else {
            if (tryAgainAfterGetReadPhoneStatePermission(context, value)) {
                value = DeviceUtil.getImei2(context);
                if (TextUtils.isEmpty(value)) {
                    value = DeviceUtil.getOldIMEI(context);
                }
                if (TextUtils.isEmpty(value)) {
                    value = DEFAULT_VALUE_SECOND;
                }
                put(IMEI_2, value);
            }
        }
        return transformValue(value);
    }

    /**
     * Any non-empty value, including the placeholder, is final, so it is never looked up again.
     */
    public String getWifiName(Context context) {
        String value = get(WIFI_NAME);
        if (TextUtils.isEmpty(value)) {
            value = DeviceUtil.getWifiName(context);
            if (TextUtils.isEmpty(value)) {
                value = DEFAULT_VALUE_FOR_WIFI_NAME;
            }
            put(WIFI_NAME, value);
        }
        return value;
    }

    public String getSimSerialNumber(Context context) {
        String value = get(SIM_SERIAL_NUMBER);
        if (!checkEmpty(value)) {
            return value;
        }
        if (TextUtils.isEmpty(value)) {
            value = DeviceUtil.getSimSerialNumber(context);
            if (TextUtils.isEmpty(value)) {
                value = DEFAULT_VALUE_FIRST;
            }
            put(SIM_SERIAL_NUMBER, value);
        } else {
            if (tryAgainAfterGetReadPhoneStatePermission(context, value)) {
                value = DeviceUtil.getSimSerialNumber(context);
                if (TextUtils.isEmpty(value)) {
                    value = DEFAULT_VALUE_SECOND;
                }
                put(SIM_SERIAL_NUMBER, value);
            }
        }
        return transformValue(value);
    }

    /**
     * True for either marker or empty text, meaning no real value is cached yet.
     */
    private boolean checkEmpty(String target) {
        return DEFAULT_VALUE_FIRST.equals(target)
                || DEFAULT_VALUE_SECOND.equals(target)
                || TextUtils.isEmpty(target);
    }

    public static HardwareWrapper getInstance() {
        return HardwareWrapperHolder.INSTANCE;
    }

    private String transformValue(String target) {
        return transformValue(target, "");
    }

    /**
     * Replaces either marker with the given value and passes any other text through.
     */
    private String transformValue(String target, String value) {
        return DEFAULT_VALUE_FIRST.equals(target)
                || DEFAULT_VALUE_SECOND.equals(target) ? value : target;
    }

    /**
     * The holder class loads on the first getInstance call, and JVM class initialization creates
     * the single instance exactly once.
     */
    private static class HardwareWrapperHolder {
        private static final HardwareWrapper INSTANCE = new HardwareWrapper();
    }
}
