/*
 * The constructor enables JavaScript and DOM storage on the WebView it is given. setChannelBridge
 * should come before loadGame, since an added JavaScript interface is visible only to pages loaded
 * after it. loadGame stores the params that refreshChannel later resends, and every event,
 * including those from the two notify helpers, goes through dispatchEvent's posted script.
 */
package app.h5.core.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Loads the game into its WebView and sends events into the page as DOM CustomEvents.
 */
public class WebController {
    private final WebView webView;
    /**
     * This stays empty until loadGame runs, so a refreshChannel sent earlier carries an empty
     * detail.
     */
    private String gameParams = "";

    @SuppressLint("SetJavaScriptEnabled")
    public WebController(Activity activity, WebView webView) {
        this.webView = webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Keeps the game's own navigation inside this WebView instead of a browser.
        webView.setWebViewClient(new WebViewClient());
    }

    @SuppressLint("JavascriptInterface")
    public void setChannelBridge(ChannelBridge bridge) {
        webView.addJavascriptInterface(bridge, "ChannelBridge");
    }

    public void loadGame(String url, String params) {
        gameParams = params;
        // The params are appended as given, with no encoding: url "game.html" and params "a=1&b=2"
        // load "game.html?a=1&b=2".
        webView.loadUrl(url + "?" + params);
    }

    /**
     * Runs window.dispatchEvent(new CustomEvent(name, {detail: args})) in the page. It is posted to
     * the WebView's UI thread, in call order, because channel answers may come from any thread.
     */
    public void dispatchEvent(String eventName, String eventArgs) {
        // JSONObject.quote turns each string into a quoted, escaped JavaScript string literal, so
        // quotes or newlines in channel data cannot break the script; for example, login becomes
        // "\"login\"".
        final String script = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName)
                + ", {detail: " + JSONObject.quote(eventArgs) + "}));";
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The null callback means the script's result is discarded.
                webView.evaluateJavascript(script, null);
            }
        });
    }

    public void refreshChannel() {
        dispatchEvent("refreshChannel", gameParams);
    }

    public void notifyChannelClosed() {
        dispatchEvent("channelClosed", "");
    }

    public void pause() {
        webView.onPause();
    }

    public void resume() {
        webView.onResume();
    }

    public void destroy() {
        // The view is detached from its parent before destroy; after destroy this controller must
        // not be used again.
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (null != parent) {
            parent.removeView(webView);
        }
        webView.destroy();
    }
}
