/*
 * Counts repeated 180-degree turns of the display and notifies a listener once when enough come
 * quickly. Accelerometer events serve only as a frequent tick. Each tick reads the current display
 * rotation and compares it with the previous one. initManager must be called before any other
 * method, since it sets the context and sensor manager that checkOrientation and onDestroy use.
 */
package com.seldalor.dlhm_logcatcol.logic;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.seldalor.base_api.statistic.IStatisticProvider;
import com.seldalor.base_api.statistic.StatisticEvent;
import com.seldalor.common_utils.HmLogUtils;
import com.seldalor.dlhm_base.AssembleEnter;

public class PhoneSensorManager implements SensorEventListener {

    private Context mContext;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    /**
     * Sentinel far outside the 0 to 3 rotation range, so the first reading never counts as a flip.
     */
    private int mLastRotation = -10;
    private int mRotationCount = 0;
    /**
     * Time of the first counted flip in the current window.
     */
    private long mStartRotationTime = 0;
    private boolean mIsBackground = false;

    private OnSensorDebugListener mSensorDebugListener;

    public void initManager(Context context, OnSensorDebugListener listener) {
        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorDebugListener = listener;
    }

    /**
     * Once true, checkOrientation returns at once for the life of this instance.
     */
    private boolean mHasReported = false;

    private void checkOrientation() {
        if (mHasReported) return;
        int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // A difference of 2 is a 180-degree turn, such as 0 to 2 or 1 to 3; a 90-degree turn like
        // 0 to 1 is not counted. Because mLastRotation is updated on each tick, holding the device
        // still adds no further counts.
        if (Math.abs(rotation - mLastRotation) == 2) {
            mRotationCount++;
            if (mRotationCount == 1) {
                mStartRotationTime = System.currentTimeMillis();
            }
            // Flips are timed from the first one. A flip more than 6000 ms after it clears the
            // count instead of adding to it.
            if (System.currentTimeMillis() - mStartRotationTime > 6000) {
                mRotationCount = 0;
                mStartRotationTime = System.currentTimeMillis();
                HmLogUtils.d("checkOrientation timeout");
                return;
            } else {
                HmLogUtils.d("checkOrientation: " + mRotationCount);
                // Five flips within six seconds fire once. mHasReported then blocks this instance
                // for good, though onCreate builds a new instance for each activity.
                if (mRotationCount >= 5) {
                    mRotationCount = 0;
                    mStartRotationTime = System.currentTimeMillis();
                    ((IStatisticProvider) AssembleEnter.share().getSystemServiceName("statistic_assemble"))
                            .addEvent(new StatisticEvent("orientation_to_debug_mode", null, false));
                    mHasReported = true;
                    if (mSensorDebugListener != null) {
                        mSensorDebugListener.onSensorDebug();
                    }
                }
            }
        }
        mLastRotation = rotation;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Ticks while in the background are dropped, so they cannot add flips.
        if (mIsBackground) return;
        checkOrientation();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Unregisters from the sensor service. This needs initManager to have run first, or
     * mSensorManager is null.
     */
    public void onDestroy() {
        mSensorManager.unregisterListener(this);
    }

    public void setBackground(boolean background) {
        this.mIsBackground = background;
    }

    public interface OnSensorDebugListener {
        void onSensorDebug();
    }
}
