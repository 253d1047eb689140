/*
 * Decides for each statistic event whether to send it at once or store it through StatisticDao,
 * and later sends stored rows in batches. Immediate events go out singly through
 * StatisticHttpHelper; if that request fails, the event is stored unless its payload is Boolean
 * false. Cached rows come from get10Record, are sent together, and are deleted only in the success
 * callback. The volatile mIsReporting flag keeps a new flush from starting while a batch is in
 * flight. Every outgoing row is stamped with the current Unix time and the union user id, or an
 * empty id when no user info is set.
 */
package com.seldalor.dlhm_statistic.product;

import android.content.Context;

import com.seldalor.base_api.bean.SdkUserInfo;
import com.seldalor.base_api.statistic.StatisticEvent;
import com.seldalor.common_utils.HmLogUtils;
import com.seldalor.common_utils.TimeUtil;
import com.seldalor.dlhm_base.BaseSdkInfo;
import com.seldalor.dlhm_statistic.bean.StatisticBean;
import com.seldalor.dlhm_statistic.dao.StatisticDao;
import com.seldalor.dlhm_statistic.http.StatisticHttpHelper;
import com.seldalor.dlhm_statistic.product.interfaces.IStatic;
import com.seldalor.http_common.callback.SdkCallback;

import java.util.List;

import org.json.JSONObject;

public class DlStatic implements IStatic {

    private Context mContext;
    private StatisticDao mStatisticDao;
    // True while a batch is being reported, so that a second flush does not send the same rows.
    private volatile boolean mIsReporting = false;

    public DlStatic(Context context) {
        mContext = context;
        // A field is null in a freshly constructed object, so this branch always runs and each
        // DlStatic gets its own DAO.
        if (mStatisticDao == null) {
            mStatisticDao = new StatisticDao(mContext);
        }
    }

    @Override
    public void addEvent(StatisticEvent statisticEvent) {
        // Timely events try the server first; all others reach it only on a later
        // reportCacheEvent.
        if (statisticEvent.isTimelyHandler()) {
            reportHandler(statisticEvent);
        }else{
            // 缓存到本地，等待上传
            cacheStaticEvent(statisticEvent);
        }
    }

    @Override
    public void reportCacheEvent() {
        // Only the batch returned by get10Record is sent. Rows outside it wait for a later flush,
        // and so does every row while a batch is still being reported.
        if (mIsReporting) {
            return;
        }
        List<StatisticBean> listEvents = mStatisticDao.get10Record();
        reportCacheHandler(listEvents);
    }

    // 上报本地缓存
    private void reportCacheHandler(List<StatisticBean> listEvents) {
        // A null or empty batch leaves mIsReporting untouched, so the next flush queries the DAO
        // again.
        if (listEvents != null && listEvents.size() != 0) {
            mIsReporting = true;
            StatisticHttpHelper.reportAnalysisData(listEvents, new SdkCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    // 删除上报过的数据
                    mStatisticDao.deleteEvents(listEvents);
                    mIsReporting = false;

                }

                @Override
                public void onFail(int code, String errString) {
                    HmLogUtils.d("reportCacheHandler onFail:"+errString);
                    // On failure the rows are not deleted and the flag is cleared, so they remain
                    // stored and eligible for the next flush.
                    mIsReporting = false;
                }
            });
        }
    }

    // 上报本次事件
    private void reportHandler(final StatisticEvent statisticEvent) {
        StatisticHttpHelper.reportAnalysisDataSingle(transferStatisticEvent(statisticEvent), new SdkCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                HmLogUtils.d("reportHandler onSuccess");
            }

            @Override
            public void onFail(int code, String errString) {
                HmLogUtils.d("reportHandler onFail:"+errString);
                // 判断是否需要缓存
                boolean isNeedCache = true;
                // The event payload doubles as a cache switch. Only a Boolean false suppresses
                // caching; null or any other type keeps the default of true. For example, getObj()
                // returning Boolean.FALSE drops the event after a failed send.
                if (statisticEvent.getObj() instanceof Boolean){
                    isNeedCache = (boolean) statisticEvent.getObj();
                }
                if (isNeedCache) {
                    // Caching calls transferStatisticEvent again, so the stored row carries the
                    // time of the failure callback, not of the original attempt.
                    cacheStaticEvent(statisticEvent);
                }
            }
        });
    }

    private void cacheStaticEvent(StatisticEvent statisticEvent) {
        StatisticBean eventBean = transferStatisticEvent(statisticEvent);
        mStatisticDao.addEvent(eventBean);
    }

    private String getUserId() {
        SdkUserInfo sdkUserInfo = BaseSdkInfo.getInstance().getSdkUserInfo();
        String userId = "";
        // Without user info the id stays an empty string rather than null.
        if (sdkUserInfo != null) {
            userId =  sdkUserInfo.getUnion_user_id();
        }
        return userId;
    }

    /**
     * 转换成固定对象
     */
    private StatisticBean transferStatisticEvent(StatisticEvent statisticEvent){
        StatisticBean eventBean = new StatisticBean();
        // TimeUtil.unixTime() is turned into a decimal string, and the event id is left at the
        // bean's default.
        eventBean.setCreate_time(String.valueOf(TimeUtil.unixTime()));
        eventBean.setEvent(statisticEvent.getEventName());
        eventBean.setUser_name(getUserId());
        return eventBean;
    }
}
