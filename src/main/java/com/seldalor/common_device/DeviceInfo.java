/*
 * Collects device identifiers and environment readings into one flat map keyed by snake_case
 * names. getInstance creates the singleton, and onCreate runs init, which seeds the shared
 * HardwareWrapper cache, keeps the application context, user agent, root flag and inner IP, and
 * starts the asynchronous OAID lookup. onCreate then creates the DynamicInfo whose sensor and
 * battery fields are read later. getCommonDeviceData gathers StaticInfo, DeviceStatus and
 * DynamicInfo values with these cached fields, so it needs onCreate to have run first.
 */
package com.seldalor.common_device;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.seldalor.base_api.base.common.AbsBaseLifeCycle;
import com.seldalor.base_api.device.IDeviceNeed;
import com.seldalor.base_api.device.IDeviceProvider;
import com.seldalor.common_device.common.DeviceStatus;
import com.seldalor.common_device.common.DynamicInfo;
import com.seldalor.common_device.common.OaidManage;
import com.seldalor.common_device.interfaces.IOaidCallback;
import com.seldalor.common_device.logic.HardwareWrapper;
import com.seldalor.common_device.logic.StaticInfo;
import com.seldalor.common_device.utils.DeviceUtil;
import com.seldalor.common_utils.NetworkUtils;

import java.util.HashMap;
import java.util.Locale;

public class DeviceInfo extends AbsBaseLifeCycle implements IDeviceProvider {

    /**
     * Set only by getInstance; init does nothing while it is null.
     */
    private static DeviceInfo sInstance;
    /**
     * Consulted by getVirtualCode and getSdkVersion only when no non-empty value is cached; null
     * until registerDeviceProvider runs.
     */
    private IDeviceNeed mDeviceProvider;
    private Context mContext;
    private DynamicInfo mDynamicInfo;
    private String mWebUserAgent = "";
    private int mIsRoot = 0;
    private String mInnerIp = "";
    /**
     * Written by the OAID callback, so it stays empty until that callback fires.
     */
    private String mOaid = "";
    private String mVirtualCode = "";
    public String mSdkVersion = "";

    /**
     * Stores raw DeviceUtil results in HardwareWrapper even when they are empty; its getters treat
     * empty entries as not yet fetched, so seeding never blocks a later query. Returns null and
     * sets no fields when no singleton exists.
     */
    private DeviceInfo init(Context context) {
        if (sInstance != null) {
            HardwareWrapper.getInstance().put(HardwareWrapper.ADDRESS_MAC,
                    DeviceUtil.getAddressMac(context));
            HardwareWrapper.getInstance().put(HardwareWrapper.ANDROID_ID,
                    DeviceUtil.getAndroidId(context));
            HardwareWrapper.getInstance().put(HardwareWrapper.IMEI_1,
                    DeviceUtil.getImei(context));
            HardwareWrapper.getInstance().put(HardwareWrapper.IMEI_2,
                    DeviceUtil.getImei2(context));
            HardwareWrapper.getInstance().put(HardwareWrapper.IMSI,
                    DeviceUtil.getImsi(context));
            HardwareWrapper.getInstance().put(HardwareWrapper.WIFI_NAME,
                    DeviceUtil.getWifiName(context));
            HardwareWrapper.getInstance().put(HardwareWrapper.SIM_SERIAL_NUMBER,
                    DeviceUtil.getSimSerialNumber(context));

            // The application context is stored instead of the activity, so the reference does not
            // depend on the activity passed to onCreate.
            mContext = context.getApplicationContext();
            // Android requires a WebView to be created on the UI thread, so init must run there.
            mWebUserAgent = new WebView(mContext).getSettings().getUserAgentString();
            mIsRoot = StaticInfo.isRoot();
            mInnerIp = StaticInfo.getInnerIp();

            OaidManage.initOaid(mContext, new IOaidCallback() {
                @Override
                public void onOaidCallback(String oaid) {
                    mOaid=oaid;
                }
            });

            return sInstance;
        } else {
            return null;
        }
    }

    @Override
    public void onCreate(Activity activity) {
        init(activity);
        mDynamicInfo = new DynamicInfo();
        mDynamicInfo.onCreate(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        if (mDynamicInfo != null) {
            mDynamicInfo.onDestroy();
        }
    }

    public static DeviceInfo getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceInfo();
        }
        return sInstance;
    }

    /**
     * Builds a new map on every call. Battery, network, charge and sensor entries reflect the
     * moment of the call, while user agent, root flag and inner IP are the values captured in
     * init. is_root, charge and usb are ints, and baseband is null when its reflective read fails.
     */
    public HashMap<String, Object> getCommonDeviceData() {
        HashMap<String, Object> otherParams = new HashMap<>();
        otherParams.put("screen_height", "" + StaticInfo.getDisplay(mContext).y);
        otherParams.put("screen_width", "" + StaticInfo.getDisplay(mContext).x);
        otherParams.put("device_id", StaticInfo.getDeviceUUID(mContext));
        otherParams.put("android_imei", StaticInfo.getIMEI(mContext));
        // The advertising ID and IDFA entries are always empty strings.
        otherParams.put("android_adv_id", "");
        otherParams.put("android_id", StaticInfo.getAndroidId(mContext));
        otherParams.put("device_name",
                StaticInfo.getDeviceName());
        otherParams.put("os_ver", "" + Build.VERSION.SDK_INT);
        otherParams.put("sdk_ver", getSdkVersion());
        otherParams.put("package_name", mContext.getPackageName());
        otherParams.put("os_type", "android");
        otherParams.put("net_type", NetworkUtils
                .getCurrentNetworkType(mContext));
        // Concatenation stores the text null, not a null entry, when the user agent is null.
        otherParams.put("user_agent", "" + mWebUserAgent);
        otherParams.put("imsi", StaticInfo.getIMSI(mContext));
        otherParams.put("model", "" + StaticInfo.getDeviceModel());
        otherParams.put("brand", "" + StaticInfo.getDiviceBrand());
        otherParams.put("wifi_name", StaticInfo.getWifiName(mContext));
        otherParams.put("bluetooth", StaticInfo.getBlueToothAddr(mContext));
        otherParams.put("mac", StaticInfo.getMacAddr(mContext));
        otherParams.put("battery_level", getBatteryLevel());
        otherParams.put("screen_brightness", StaticInfo.getScreenBrightness(mContext));
        otherParams.put("android_imei2", StaticInfo.getImei2(mContext));
        otherParams.put("charge", DeviceStatus.isCharge(mContext));
        otherParams.put("usb", DeviceStatus.isOpenUsb(mContext));
        otherParams.put("baseband", DeviceStatus.getBaseBrand(mContext));
        otherParams.put("gravity_sensor", mDynamicInfo.mAccelerometeSensor);
        otherParams.put("ios_idfa", "");
        otherParams.put("cpu_type", StaticInfo.getCpuType());
        otherParams.put("inner_ip", mInnerIp);
        otherParams.put("is_root", mIsRoot);
        otherParams.put("orientation_sensor", mDynamicInfo.mOrientationSensor);
        otherParams.put("virtual_code", getVirtualCode());
        otherParams.put("oaid", getOaid(mContext));
        otherParams.put("is_light_sensor", StaticInfo.notHasLightSensorManager(mContext));
        otherParams.put("language", Locale.getDefault().getLanguage());
        return otherParams;
    }

    @Override
    public void registerDeviceProvider(IDeviceNeed provider) {
        this.mDeviceProvider = provider;
    }

    /**
     * A non-empty cached or appended value wins. Otherwise the provider is asked again on each
     * call, so an empty or null answer is retried next time. With no provider, the current value
     * is returned as it is.
     */
    public String getVirtualCode() {
        if (!TextUtils.isEmpty(mVirtualCode)) {
            return mVirtualCode;
        } else {
            if (mDeviceProvider != null) {
                mVirtualCode = mDeviceProvider.getVirtualCode();
            }
            return mVirtualCode;
        }
    }

    public String getSdkVersion() {
        if (!TextUtils.isEmpty(mSdkVersion)) {
            return mSdkVersion;
        } else {
            if (mDeviceProvider != null) {
                mSdkVersion = mDeviceProvider.getSdkVersion();
            }
            return mSdkVersion;
        }
    }

    /**
     * Takes priority over the provider and returns this for chaining; an empty argument lets the
     * provider be asked again.
     */
    public DeviceInfo appendSdkVersion(String sdkVersion) {
        this.mSdkVersion = sdkVersion;
        return this;
    }

    public DeviceInfo appendVirtualCode(String virtualCode) {
        this.mVirtualCode = virtualCode;
        return this;
    }

    /**
     * Reads the battery field of the current DynamicInfo at call time.
     */
    public String getBatteryLevel() {
        return mDynamicInfo.mBatteryLevel + "";
    }

    public String getOaid(Context context) {
        return mOaid;
    }
}
