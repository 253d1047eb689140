/*
 * Page calls to login and logout both go through callChannel, which fetches the activity from
 * ActivityUtils and runs the SDK call on that activity's UI thread. The SDK answers through the
 * single shared channelCb, which turns result codes into Listener calls, so the Listener only ever
 * sees events. If no activity is registered, the request is dropped and the page never hears back.
 */
package app.h5.core.web;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dalan.union.dl_base.channelapi.ChannelInterface;
import com.dalan.union.dl_base.interfaces.IDispatcherCb;

import org.json.JSONObject;

import app.h5.core.util.ActivityUtils;

/**
 * The object the game page calls. It asks the channel to sign in or out and hands the answers
 * to its Listener.
 */
public class ChannelBridge {
    public static final String TAG = ChannelBridge.class.getSimpleName();

    public interface Listener {
        void forwardEvent(String eventName, String eventArgs);

        void onChannelReady();

        void onChannelClosed();
    }

    private final Listener listener;

    /**
     * One callback object serves both login and logout, so the result code alone picks the action;
     * codes other than 1, 2 and 3 are only logged.
     */
    private final IDispatcherCb channelCb = new IDispatcherCb() {
        @Override
        public void onFinished(int resultCode, JSONObject jsonData) {
            switch (resultCode) {
                // 登录成功
                case 1:
                    // String.valueOf turns a null jsonData into the text "null" instead of
                    // throwing, so the page always gets some detail.
                    listener.forwardEvent("login", String.valueOf(jsonData));
                    // The data is forwarded before onChannelReady runs, so the page receives the
                    // login data before whatever the ready signal sets off.
                    listener.onChannelReady();
                    break;
                // 登录失败
                case 2:
                    listener.forwardEvent("login", String.valueOf(jsonData));
                    break;
                // 已退出登录
                case 3:
                    listener.onChannelClosed();
                    break;
                default:
                    Log.d(TAG, "unhandled channel result " + resultCode);
                    break;
            }
        }
    };

    public ChannelBridge(Context context, Listener listener) {
        this.listener = listener;
    }

    // Called on a WebView thread; the channel is called on the activity's UI thread.
    @JavascriptInterface
    public void login() {
        callChannel(true);
    }

    @JavascriptInterface
    public void logout() {
        callChannel(false);
    }

    private void callChannel(final boolean login) {
        final Activity activity = ActivityUtils.getActivity();
        // Before ActivityUtils.init, or after the activity is gone, the request is silently
        // dropped and no callback ever fires.
        if (null == activity) {
            return;
        }
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise; the captured final local holds the activity strongly until the task runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (login) {
                    ChannelInterface.login(activity, channelCb);
                } else {
                    ChannelInterface.logout(activity, channelCb);
                }
            }
        });
    }
}
