/*
 * Starts a two-minute logcat recording when any of three debug triggers fires, and reports
 * finished recordings to the statistic service. The triggers are a remote config flag fetched
 * through registerAssemble, a burst of taps in a small zone at the top centre of the screen before
 * login, and five quick 180-degree rotations seen by PhoneSensorManager. The single shared
 * instance receives app and activity lifecycle calls. onApplicationCreate must run first, because
 * it sets the mContext and mHandler that every recording start uses. A preference flag stays true
 * while recording, so a restarted process resumes the recording.
 */
package com.seldalor.dlhm_logcatcol;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.seldalor.base_api.base.common.AbsBaseLifeCycle;
import com.seldalor.base_api.bean.SdkUserInfo;
import com.seldalor.base_api.logcatcol.ILogCollector;
import com.seldalor.base_api.netmonitor.INetMonitor;
import com.seldalor.base_api.statistic.IStatisticProvider;
import com.seldalor.base_api.statistic.StatisticEvent;
import com.seldalor.common_device.logic.StaticInfo;
import com.seldalor.common_utils.HmLogUtils;
import com.seldalor.common_utils.PreferenceUtil;
import com.seldalor.dlhm_base.AssembleEnter;
import com.seldalor.dlhm_base.utils.UiUtil;
import com.seldalor.dlhm_logcatcol.interfaces.IRecodeCallback;
import com.seldalor.dlhm_logcatcol.logic.LogReader;
import com.seldalor.dlhm_logcatcol.logic.PhoneSensorManager;
import com.seldalor.http_common.BHttpUtil;
import com.seldalor.http_common.callback.SdkCallback;

import org.json.JSONObject;

public class LogCollector extends AbsBaseLifeCycle implements ILogCollector, PhoneSensorManager.OnSensorDebugListener {

    /**
     * 120000 ms. This is the delay before the posted task stops the reader and clears the
     * preference flag.
     */
    private static final int RECODE_LOG_TIME = 2 * 60 * 1000;
    public static final String DEBUG_RECODE_MODE_OPEN = "debug_recode_mode_open";

    private static LogCollector mCollector = null;

    private LogReader mLogReader;
    private PhoneSensorManager mSensorManager;
    private Context mContext;
    private int mClickCount = 0;
    private Handler mHandler;
    private long lastClickTime = 0;
    private boolean mMonitorScreen = true; // 监听屏幕信号，登录后取消

    private final static int MAX_CLICK_COUNT = 8;
    /**
     * Half-width and full height, in pixels, of the tap zone. On a 1080-pixel-wide screen the zone
     * covers x from 440 to 640 and y up to 100.
     */
    private int mDebugArea = 100;

    private LogCollector() {
        mLogReader = new LogReader();
    }

    /**
     * Creation happens while holding the class lock, so concurrent first calls still produce one
     * instance.
     */
    public static LogCollector getInstance() {
        synchronized (LogCollector.class) {
            if (mCollector == null) {
                synchronized (LogCollector.class) {
                    mCollector = new LogCollector();
                }
            }
        }
        return mCollector;
    }

    @Override
    public void onApplicationCreate(Application application) {
        super.onApplicationCreate(application);
        mContext = application.getApplicationContext();
        // Main-looper handler, so the delayed stop runs on the UI thread whichever thread started
        // the recording.
        mHandler = new Handler(Looper.getMainLooper());
        // 再次打开，应该还需要进行2分钟日志录制
        if (PreferenceUtil.getBoolean(mContext, DEBUG_RECODE_MODE_OPEN)) {
            // The flag is still true only if the process ended before the two-minute stop cleared
            // it. In that case reopen=true is passed on to LogReader.
            startRecodeLogcat(true);
        }
    }

    @Override
    public void onCreate(Activity act) {
        super.onCreate(act);
        // Each created activity gets a fresh sensor manager, and the field then points at the
        // newest one. onStart, onStop and onDestroy all act on that newest instance.
        mSensorManager = new PhoneSensorManager();
        mSensorManager.initManager(act, this);
        startMonitorScreen(act);
    }

    @Override
    public void onStart(Activity act) {
        super.onStart(act);
        if (mSensorManager != null) {
            // Back in the foreground, so rotation checks resume. onStop sets the opposite, and
            // sensor ticks are then ignored.
            mSensorManager.setBackground(false);
        }
    }

    @Override
    public void onStop(Activity act) {
        super.onStop(act);
        if (mSensorManager != null) {
            mSensorManager.setBackground(true);
        }
    }

    @Override
    public void onLoginRep(SdkUserInfo userInfo) {
        super.onLoginRep(userInfo);
        // 登录后取消监听屏幕
        stopMonitorScreen();
    }

    /**
     * Does nothing while a recording is running, so repeated triggers neither restart it nor post
     * another stop task. Otherwise the flag is written true before recording begins. One task
     * posted on mHandler then clears the flag and stops the reader after RECODE_LOG_TIME.
     */
    private void startRecodeLogcat(boolean reopen) {
        // now recoding
        if (mLogReader.isRecording()) {
            HmLogUtils.e("logcat is recording ...");
            return;
        }
        PreferenceUtil.putBoolean(mContext, DEBUG_RECODE_MODE_OPEN, true);
        mLogReader.startRecord(mContext, reopen, new IRecodeCallback() {
            // When the reader finishes, its time string is sent as a statistic event.
            @Override
            public void onRecodeFinish(String timeStr) {
                ((IStatisticProvider) AssembleEnter.share().getSystemServiceName("statistic_assemble"))
                        .addEvent(new StatisticEvent(timeStr, false, true));
            }
        });
        // 两分钟之后停止记录日志
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PreferenceUtil.putBoolean(mContext, DEBUG_RECODE_MODE_OPEN, false);
                mLogReader.stop();
            }
        }, RECODE_LOG_TIME);
    }

    @Override
    public void onDestroy(Activity act) {
        super.onDestroy(act);
        // This assumes onCreate ran for this activity first, otherwise mSensorManager is null.
        mSensorManager.onDestroy();
    }

    /**
     * Posts to the config URL with no parameters and reads the content object. is_debug starts
     * recording, while ping and mtr are comma-separated target lists handed to the net monitor;
     * for example "a,b" becomes ["a", "b"]. Without a content object nothing happens.
     */
    private void requestDebugSwitch(String configJsonUrl) {
        BHttpUtil.post(configJsonUrl, null, new SdkCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                HmLogUtils.d("requestDebugMode:" + json.toString());
                JSONObject jsonObject = json.optJSONObject("content");
                if (jsonObject == null) {
                    return;
                }
                boolean isDebug = jsonObject.optBoolean("is_debug");
                String ping = jsonObject.optString("ping");
                String mtr = jsonObject.optString("mtr");
                // Recording starts before the net monitor lookup, so a missing monitor still
                // leaves recording on.
                if (isDebug) {
                    getInstance().startRecodeLogcat();
                }
                INetMonitor iNetMonitor = (INetMonitor) AssembleEnter.share().getSystemServiceName("netmonitor_assemble");
                if (iNetMonitor == null) {
                    HmLogUtils.d("no net monitor ...");
                    return;
                }
                if (!TextUtils.isEmpty(ping)) {
                    String[] pingArray = ping.split(",");
                    iNetMonitor.startCollectPing(pingArray);
                }
                if (!TextUtils.isEmpty(mtr)) {
                    String[] mtrArray = mtr.split(",");
                    iNetMonitor.startCollectMtr(mtrArray);
                }
            }

            @Override
            public void onFail(int errorCode, String message) {
                HmLogUtils.d("requestDebugMode:" + message);
            }

        });
    }

    private void startMonitorScreen(Activity act) {
        // Watches only ACTION_UP on the window's root view and always returns false. The touch is
        // never consumed, so normal handling continues.
        act.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                if (!mMonitorScreen) return false;
                // only taps within one second of the previous one are counted
                if (System.currentTimeMillis() - lastClickTime > 1000) {
                    // A tap after a gap longer than one second only starts a new burst and is not
                    // counted. So with every tap in the zone, the ninth tap of a burst is the one
                    // that brings the count to 8.
                    lastClickTime = System.currentTimeMillis();
                    mClickCount = 0;
                    return false;
                }
                // Any tap within the second keeps the burst alive, even outside the zone, but only
                // taps inside the zone raise the count.
                lastClickTime = System.currentTimeMillis();
                Point point = StaticInfo.getDisplay(act);
                int screenWidth = point.x;
                // debug area
                if (event.getX() >= ((double) screenWidth / 2 - mDebugArea)
                        && event.getX() <= ((double) screenWidth / 2 + mDebugArea)
                        && event.getY() <= mDebugArea) {
                    HmLogUtils.d("testClickCode event.getX(): " + event.getX() + " event.getY():" + event.getY() + " screenWidth:" + screenWidth);
                    HmLogUtils.d("testClickCode debug area clicked");
                    mClickCount++;
                }

                // A slower tap resets mClickCount, so 8 counted taps must come in one burst.
                if (mClickCount >= MAX_CLICK_COUNT) {
                    UiUtil.showShortToast(act, "开启debug模式");
                    HmLogUtils.d("testClickCode 开启debug模式" + event);
                    // Reset so that another trigger needs a full new burst. Taps made while a
                    // recording is running are absorbed by the startRecodeLogcat guard.
                    mClickCount = 0;
                    ((IStatisticProvider) AssembleEnter.share().getSystemServiceName("statistic_assemble")).addEvent(new StatisticEvent("screen_monitor_debug_mode", null, false));
                    startRecodeLogcat();
                }
                return false;
            }
        });
    }

    private void stopMonitorScreen() {
        mMonitorScreen = false;
    }

    @Override
    public void onSensorDebug() {
        startRecodeLogcat();
    }

    @Override
    public void registerAssemble(String configJsonUrl) {
        requestDebugSwitch(configJsonUrl);
    }

    @Override
    public void startRecodeLogcat() {
        startRecodeLogcat(false);
    }
}
