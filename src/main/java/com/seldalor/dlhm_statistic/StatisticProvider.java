/*
 * Acts as the process-wide statistics entry point. A single lazily created instance routes each
 * incoming event to one DlStatic and asks it to flush cached events whenever an activity resumes
 * or stops. DlStatic is built with the application context captured in onApplicationCreate. If it
 * is built before that callback has run, it receives a null context.
 */
package com.seldalor.dlhm_statistic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.seldalor.base_api.base.common.AbsBaseLifeCycle;
import com.seldalor.base_api.statistic.IStatisticProvider;
import com.seldalor.base_api.statistic.StatisticEvent;
import com.seldalor.common_utils.HmLogUtils;
import com.seldalor.dlhm_statistic.http.StatisticHttpHelper;
import com.seldalor.dlhm_statistic.product.DlStatic;
import com.seldalor.dlhm_statistic.product.interfaces.IStatic;

public class StatisticProvider extends AbsBaseLifeCycle implements IStatisticProvider {

    private Context mContext;
    /**
     * Created on the first getInstance call, which is synchronized on the class so that concurrent
     * first calls still produce one object.
     */
    private static StatisticProvider INSTANCE;
    private IStatic mStatic;

    @Override
    public void onApplicationCreate(Application application) {
        super.onApplicationCreate(application);
        mContext = application.getApplicationContext();
    }

    private StatisticProvider() {
    }

    public static  synchronized StatisticProvider getInstance(){
        if (INSTANCE == null){
            INSTANCE = new StatisticProvider();
        }
        return INSTANCE;
    }


    @Override
    public void registerAssemble(String assembleName) {
        // This writes a static field on StatisticHttpHelper, so it affects every later report, and
        // it replaces any existing DlStatic with a fresh one.
        StatisticHttpHelper.HM_DATA_URL_PATH = assembleName;
        mStatic =  new DlStatic(mContext);
    }

    @Override
    public void addEvent(StatisticEvent statisticEvent) {
        HmLogUtils.d("StatisticProvider add event"+statisticEvent.toString());

        // Lazily builds DlStatic when registerAssemble has not been called, so events added first
        // still have a handler.
        if (mStatic == null){
            mStatic =  new DlStatic(mContext);
        }
        mStatic.addEvent(statisticEvent);
    }

    @Override
    public void onResume(Activity target) {
        super.onResume(target);
        // Before the first event or registerAssemble there is nothing to flush, so these lifecycle
        // callbacks do nothing.
        if (mStatic != null) {
            mStatic.reportCacheEvent();
        }
    }

    @Override
    public void onStop(Activity target) {
        super.onStop(target);
        if (mStatic != null) {
            mStatic.reportCacheEvent();
        }
    }
}
