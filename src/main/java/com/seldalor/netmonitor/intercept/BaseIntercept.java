/*
 * Shared base for network monitors. It stores a context and a list of URL fragments to ignore, and
 * turns bad responses and exceptions into reports through NetReportHelper. Subclasses hook into a
 * specific HTTP stack and call the two protected handlers.
 */
package com.seldalor.netmonitor.intercept;

import android.content.Context;

import com.seldalor.common_utils.HmLogUtils;
import com.seldalor.netmonitor.helper.NetReportHelper;

import org.json.JSONObject;

public class BaseIntercept implements INetIntercept{

    protected Context mContext;
    protected String[] mFilterUselessUrl;

    @Override
    public void startMonitor(Context context,String[] filterUselessUrl) {
        mContext = context;
        mFilterUselessUrl = filterUselessUrl;
    }

    /**
     * Empty here; subclasses override it to install their hook.
     */
    @Override
    public void startMonitor() {

    }


    /**
     * 处理JSONObject数据
     */
    protected void handlerResponseJSONObject(String requestUrl,JSONObject jsonObject) {
        // optInt yields 0 when ret is missing or not numeric, so such responses are reported too.
        // A ret of 1 is the only value left alone.
        if (jsonObject.optInt("ret") != 1) {
            //  发现ret不为1的响应
            NetReportHelper.reportNetInfo(requestUrl, "服务端返回ret不为1", jsonObject.toString());
        }
    }

    /**
     * 处理网络异常
     */
    protected void handlerNetException(String requestUrl,Exception e) {
        HmLogUtils.w("handlerNetException -> " + requestUrl + " getLocalizedMessage=" + e.getLocalizedMessage() + "\n getMessage=" + e.getMessage());
        NetReportHelper.reportNetInfo(requestUrl, "网络异常", e.getLocalizedMessage());
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void setFilterUselessUrl(String[] filterUselessUrls) {
        mFilterUselessUrl = filterUselessUrls;
    }
}
