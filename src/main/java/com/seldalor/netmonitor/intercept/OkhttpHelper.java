/*
 * Monitors requests made through the OkHttp-based client: startMonitor hands this interceptor to
 * BHttpUtil.initHttpUtil, and each call is let through and then checked. JSON responses whose ret
 * is not 1, bodies that are not JSON, and thrown exceptions are reported. The report endpoint
 * itself, URLs containing androidRequestDomain, and URLs matching the configured filter list are
 * skipped; skipping the endpoint avoids reporting the reporter's own posts. A trace id is built
 * lazily on the first intercepted call that has a context.
 */
package com.seldalor.netmonitor.intercept;

import android.text.TextUtils;

import com.seldalor.common_device.logic.StaticInfo;
import com.seldalor.common_utils.HmLogUtils;
import com.seldalor.http_common.BHttpUtil;
import com.seldalor.netmonitor.helper.NetReportHelper;
import com.seldalor.okhttp3.Interceptor;
import com.seldalor.okhttp3.Request;
import com.seldalor.okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OkhttpHelper extends BaseIntercept implements Interceptor {

    @Override
    public void startMonitor() {
        super.startMonitor();
        // 设置框架采用okhttp3.x
        BHttpUtil.initHttpUtil(this);
    }

    /**
     * Returns true when the URL should be monitored. Matching is by substring, so a filter entry
     * of "ad" excludes any URL containing those two letters.
     */
    private boolean filterUselessUrl(String requestUrl){
        if (TextUtils.equals(requestUrl, NetReportHelper.NET_REPORT_URL)){
            return false;
        }

        if (requestUrl.contains("androidRequestDomain")){
            return false;
        }

        if (mFilterUselessUrl == null || mFilterUselessUrl.length == 0){
            return true;
        }else{
            for (String url: mFilterUselessUrl){
                if (requestUrl.contains(url)){
                    return false;
                }
            }
        }
        return true;
    }



    @Override
    public Response intercept(Chain chain) throws IOException {
        // The shared trace id is filled only once, from the device UUID plus the current second,
        // and only after a context is set. Before that, reports carry an empty trace id.
        if (TextUtils.isEmpty(NetReportHelper.sTraceId) &&  mContext != null){
            NetReportHelper.sTraceId = StaticInfo.getDeviceUUID(mContext) + System.currentTimeMillis() / 1000;
        }

        Request request = chain.request();

        try {

            Response response = chain.proceed(request);

            // 过滤第三方，或者其他地址
            if (filterUselessUrl(request.url().toString())){
                handlerOkHttpResponse(request.url().toString(), response);
            }

            return response;

        } catch (Exception e) {
            // Exception is caught but rethrown unchanged; since proceed declares only IOException,
            // Java's precise rethrow lets intercept keep its IOException signature.
            HmLogUtils.e("intercept Exception");

            // 过滤第三方，或者其他地址
            if (filterUselessUrl(request.url().toString())){
                handlerNetException(request.url().toString(), e);
            }

            // 把异常抛出去给框架
            throw e;
        }
    }

    /**
     *  处理okhttp的请求
     */
    private void handlerOkHttpResponse(String requestUrl, Response response) throws IOException {
        // peekBody 读取响应体副本，不消耗原响应体
        String bodyString = response.peekBody(1024*1024).string();

        // The body copy is capped at one megabyte, so a longer JSON body is truncated, fails to
        // parse and lands in the non-JSON branch.
        try {
            JSONObject jsonObject = new JSONObject(bodyString);
            handlerResponseJSONObject(requestUrl,jsonObject);
        }catch (Exception jse){
            // JSONException marks a body that is not valid JSON. Anything else thrown while
            // handling is reported under a separate title, with the raw body attached in both
            // cases.
            if (jse instanceof JSONException){
                NetReportHelper.reportNetInfo(requestUrl, "返回数据不是json格式", bodyString);
            }else{
                NetReportHelper.reportNetInfo(requestUrl, "其他数据异常", bodyString);

            }
            jse.printStackTrace();
        }

    }

}
