/*
 * Hooks a Volley-based network client that is reached only by reflection. It fetches the client's
 * singleton, builds a dynamic proxy for its result callback interface, and registers that proxy as
 * a result dispatcher. The proxy then forwards successful results to the ret check and failures to
 * the exception report in BaseIntercept. If the client classes are absent, setup fails quietly
 * with a debug log and nothing is monitored.
 */
package com.seldalor.netmonitor.intercept;

import com.seldalor.common_utils.HmLogUtils;
import com.seldalor.netmonitor.helper.Reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

public class VolleyHelper extends BaseIntercept {

    @Override
    public void startMonitor() {
        super.startMonitor();
        setupVolleyDispatcher();
    }

    private void setupVolleyDispatcher() {
        try {
            Object networkClient = Reflection.on("com.dalan.union.dl_common.network.NetworkClient").method("getInstance").call();
            VolleyInvocationHandler handler = new VolleyInvocationHandler();
            Class callbackIn = Class.forName("com.dalan.union.dl_common.network.interfaces.HttpDispatcherCallback");
            // The proxy uses this class's loader, so the callback interface must be visible from
            // it; otherwise newProxyInstance throws and the catch below swallows it.
            Object proxy = Proxy.newProxyInstance(
                    VolleyInvocationHandler.class.getClassLoader(),
                    new Class[]{callbackIn},
                    handler
            );
            Reflection.on("com.dalan.union.dl_common.network.NetworkClient").bind(networkClient).method("addResultDispatcher", callbackIn).call(proxy);
        } catch (Exception e) {
            HmLogUtils.d("volley intercept fail ...");
        }
    }


    // 截取到volley的返回数据
    class VolleyInvocationHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                HmLogUtils.d("VolleyInvocationHandler invoke " + method.getName());
                // Arguments are read by position. onSuccess is expected to pass the URL first and
                // a JSONObject second, and onFail the URL first and an Exception third; any other
                // layout causes a cast or index error that is caught and printed.
                if (method.getName().equals("onSuccess")){
                    String url = (String) args[0];
                    JSONObject response = (JSONObject) args[1];
                    handlerResponseJSONObject(url,response);

                }else if (method.getName().equals("onFail")){
                    String url = (String) args[0];
                    Exception e = (Exception) args[2];
                    handlerNetException(url,e);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Null is returned for every call, including methods other than these two.
            return null;
        }
    }

}
