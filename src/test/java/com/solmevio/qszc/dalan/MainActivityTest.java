/*
 * Robolectric tests that start MainActivity through setup (create, start, resume) and find its
 * WebView as the first child of root_layout. They inspect the page through ShadowWebView's last
 * loaded URL and last evaluated script. Channel answers come from ChannelInterface, whose static
 * answers setExitAnswer and setLoginFails change. Tasks posted to the main looper are run
 * explicitly with runOneTask or idle.
 */
package com.solmevio.qszc.dalan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dalan.union.dl_base.channelapi.ChannelInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import app.h5.core.web.ChannelBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the exact visibility value MainActivity is expected to set, compared as a whole. Any
     * change to the flags it sets must change this value too.
     */
    private static final int HIDDEN_UI = 5894;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FrameLayout root;
    private WebView webView;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        root = activity.findViewById(activity.getResourceId("id", "root_layout"));
        // This assumes the WebView is the layout's first and only child, as the launch test
        // asserts.
        webView = (WebView) root.getChildAt(0);
    }

    @After
    public void tearDown() {
        // ChannelInterface keeps its answers in statics that outlive each test. These calls
        // restore the start values: code 26 with empty data, and login succeeding.
        ChannelInterface.setExitAnswer(26, new JSONObject());
        ChannelInterface.setLoginFails(false);
    }

    private ShadowWebView page() {
        return shadowOf(webView);
    }

    /**
     * This rebuilds the exact script WebController.dispatchEvent produces, so expected strings can
     * be compared with equals.
     */
    private static String event(String name, String args) {
        return "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(name)
                + ", {detail: " + JSONObject.quote(args) + "}));";
    }

    private View decor() {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void launchLoadsTheGameIntoATransparentWebView() {
        assertEquals(1, root.getChildCount());
        // The URL is gameUrl, "?" and channelParams joined without encoding, as loadGame builds
        // it.
        assertEquals(activity.gameUrl + "?" + activity.channelParams, page().getLastLoadedUrl());
        // The object exposed to the page must be the same instance as the activity's
        // channelManager.
        assertSame(activity.channelManager, page().getJavascriptInterface("ChannelBridge"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(decor().getKeepScreenOn());
        assertEquals(HIDDEN_UI, decor().getSystemUiVisibility());
    }

    @Test
    public void channelAnswersReachThePage() throws Exception {
        ChannelBridge bridge = (ChannelBridge) page().getJavascriptInterface("ChannelBridge");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        bridge.login();
        // The channel answers immediately, but each page event is a separate posted task. The
        // first task evaluates the login event and the next one the refreshChannel event, so login
        // data reaches the page first.
        looper.runOneTask();
        String login = page().getLastEvaluatedJavascript();
        assertTrue(login, login.startsWith("window.dispatchEvent(new CustomEvent(\"login\""));
        // The forwarded success data contains the generated user_id, which starts with guest_.
        assertTrue(login, login.contains("guest_"));
        looper.runOneTask();
        assertEquals(event("refreshChannel", activity.channelParams), page().getLastEvaluatedJavascript());

        ChannelInterface.setLoginFails(true);
        bridge.login();
        looper.idle();
        // A failed login forwards its empty data as "{}" and triggers no refreshChannel, so the
        // login event is the last script evaluated.
        assertEquals(event("login", "{}"), page().getLastEvaluatedJavascript());

        bridge.logout();
        looper.idle();
        // Result code 3 ends in a channelClosed event with an empty detail.
        assertEquals(event("channelClosed", ""), page().getLastEvaluatedJavascript());

        // After destroy, the listener methods and a further logout must run without throwing. The
        // test asserts nothing more about them.
        controller.pause().stop().destroy();
        activity.forwardEvent("login", "{}");
        activity.onChannelReady();
        activity.onChannelClosed();
        bridge.logout();
    }

    @Test
    public void backKeyAsksTheChannelHowToExit() throws Exception {
        // With the default exit code 26, the back key is consumed and a confirm dialog appears
        // with the shown message and negative button text.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("确定要退出游戏吗?", shadowOf(dialog).getMessage().toString());
        assertEquals("退出游戏", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button only dismisses the dialog; the activity keeps running.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // With code 25, back is still consumed whether or not the data has content. No new dialog
        // appears, which the identity check against the earlier dialog shows, and the activity
        // does not finish.
        ChannelInterface.setExitAnswer(25, new JSONObject().put("content", 33));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ChannelInterface.setExitAnswer(25, new JSONObject());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void lifecycleReachesTheWebView() {
        controller.pause();
        assertTrue(page().wasOnPauseCalled());
        // Visibility is cleared first, so the assertion below proves that resume applies it again.
        decor().setSystemUiVisibility(0);
        controller.resume();
        assertTrue(page().wasOnResumeCalled());
        assertEquals(HIDDEN_UI, decor().getSystemUiVisibility());

        // A new intent ends in a refreshChannel event carrying the same params as the first load.
        controller.newIntent(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(event("refreshChannel", activity.channelParams), page().getLastEvaluatedJavascript());

        controller.pause().stop().destroy();
        assertTrue(page().wasDestroyCalled());
        // Destroy removes the WebView from root and clears the activity's webController field.
        assertEquals(0, root.getChildCount());
        assertNull(activity.webController);
    }

    @Test
    public void touchHidesTheSystemUiAtMostOnceIn2s() {
        decor().setSystemUiVisibility(0);
        // lastClickTime is static and is set directly. A touch 2000 ms after the last one is not
        // rapid and hides the UI again. A touch 1000 ms after is rapid, so visibility stays 0.
        MainActivity.lastClickTime = System.currentTimeMillis() - 2000;
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(HIDDEN_UI, decor().getSystemUiVisibility());

        decor().setSystemUiVisibility(0);
        MainActivity.lastClickTime = System.currentTimeMillis() - 1000;
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(0, decor().getSystemUiVisibility());
        assertTrue(MainActivity.isRapidClick());
    }

    @Test
    public void resourcesAreFoundByName() {
        // Name lookups return the generated R ids, and unknown names give 0 rather than throwing.
        assertEquals(R.id.root_layout, activity.getResourceId("id", "root_layout"));
        assertEquals(R.layout.activity_main, activity.getLayoutId("activity_main"));
        assertEquals(0, activity.getResourceId("id", "no_such_view"));
        assertEquals(0, activity.getLayoutId("no_such_layout"));
    }
}
