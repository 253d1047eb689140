/*
 * Reports failed or abnormal network calls as error log entries to a configured endpoint and keeps
 * entries that could not be sent in NetCacheDao. reportNetInfo builds a fresh entry and posts it.
 * A failed post of a fresh entry is added to the cache, while reportCacheInfo resends stored
 * entries and deletes each one once the server answers with a true status. Both static fields act
 * as shared configuration: NET_REPORT_URL must be set before anything is sent, and sTraceId is
 * stamped on every entry.
 */
package com.seldalor.netmonitor.helper;

import android.text.TextUtils;

import com.seldalor.common_utils.HmLogUtils;
import com.seldalor.http_common.BHttpUtil;
import com.seldalor.http_common.callback.BHttpCallback;
import com.seldalor.http_common.utils.ParamsUtils;
import com.seldalor.netmonitor.entity.ElogEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReportHelper {

    public static String NET_REPORT_URL = "";
    public static String sTraceId = "";

    public static void reportNetInfo(String requestUrl,String title, String detail) {
        ElogEntity elogEntity = new ElogEntity();
        elogEntity.level = "error";
        elogEntity.type = "sdk";
        elogEntity.sub_type = "net_monitor";
        elogEntity.desc = "服务情况监控";
        // Log time is in whole seconds. Together with the url, it is also the key used to delete
        // the entry from the cache after a successful resend.
        elogEntity.log_at = String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, Object> data = new HashMap<>();
        data.put("requestUrl", requestUrl);
        data.put("errorTitle",title);
        data.put("errorDetail",detail);
        data.put("commonData",ParamsUtils.getCommonParams());

        elogEntity.data = data;
        elogEntity.trace_id = sTraceId;
        elogEntity.url = requestUrl;
        reportRequest(elogEntity,false);
    }


    // 上报具体的错误
    private static void reportRequest(final ElogEntity elogEntity,final boolean fromCache) {
        // With no URL the entry is dropped outright, not cached, so failures seen before
        // configuration are not kept.
        if (TextUtils.isEmpty(NET_REPORT_URL)){
            HmLogUtils.e("report url is null!!!");
            return;
        }

        // A send counts as failed in three cases: the body's status field is not true, the body is
        // not JSON, or the transport fails. All three go through reportNetInfoFail.
        BHttpUtil.post(NET_REPORT_URL, elogEntity.buildMap(), false, new BHttpCallback() {
            @Override
            public void onResponse(String resultStr) {
                HmLogUtils.d("reportNetInfo 上报成功 ->" + resultStr);
                try {
                    JSONObject jsonObject = new JSONObject(resultStr);

                    if (!jsonObject.optBoolean("status")){
                        // 失败后缓存到本地内等待上传
                        reportNetInfoFail(elogEntity,fromCache);
                    }else{
                        // Fresh entries need no cleanup on success because they were never stored.
                        if (fromCache) {
                            // 删除本地缓存
                            NetCacheDao.getInstance().delete(elogEntity.url, elogEntity.log_at);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 失败后缓存到本地内等待上传
                    reportNetInfoFail(elogEntity,fromCache);
                }
            }

            @Override
            public void onFailure(int code, IOException e) {
                HmLogUtils.d("reportNetInfo 上报失败 ->" + code);
                // 失败后缓存到本地内等待上传
                reportNetInfoFail(elogEntity,fromCache);
            }
        });

    }

    public static void reportCacheInfo() {
        // 判断本地是否有缓存信息,如果有则上传
        List<ElogEntity> caches = NetCacheDao.getInstance().queryLast5Recode();
        if (caches != null && caches.size() > 0) {
            for (ElogEntity elogEntity : caches) {
                // Entries from the cache are sent with fromCache true, so a second failure leaves
                // them stored instead of adding a duplicate.
                reportRequest(elogEntity,true);
            }
        }
    }


    /**
     * 错误数据保存本地内
     * @param elogEntity log信息
     * @param isFromCache 是否来自缓存上报
     */
    private static void reportNetInfoFail(ElogEntity elogEntity,boolean isFromCache){
        // Only first-time failures are stored; a cached entry that fails again is already in
        // storage and stays there.
        if (!isFromCache){
            HmLogUtils.d("cache fail net info");
            NetCacheDao.getInstance().add(elogEntity);

        }
    }
}
