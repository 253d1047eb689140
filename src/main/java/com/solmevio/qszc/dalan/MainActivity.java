/*
 * Hosts an H5 game in a full-screen WebView and passes the activity lifecycle on to a channel SDK.
 * onCreate sets up the window, then builds the ChannelBridge with this activity as its listener,
 * then the WebController, which gets that bridge and loads gameUrl with channelParams. The bridge
 * callbacks forwardEvent, onChannelReady and onChannelClosed reach the page through webController,
 * and each checks it for null because onDestroy clears it. Most lifecycle, result and permission
 * callbacks are passed to ChannelInterface, and the back key goes through the channel's exit flow
 * instead of closing the activity directly.
 */
package com.solmevio.qszc.dalan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalan.union.dl_base.channelapi.ChannelInterface;
import com.dalan.union.dl_base.interfaces.IDispatcherCb;

import app.h5.core.util.ActivityUtils;
import app.h5.core.web.ChannelBridge;
import app.h5.core.web.WebController;

import org.json.JSONObject;

public class MainActivity extends Activity implements ChannelBridge.Listener {
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Evaluates to "dalan_android&envVersion=1" and is handed to loadGame together with gameUrl.
     */
    public final String channelParams = "dalan_android" + "&envVersion=" + "1";
    public final String gameUrl = "https://h5.game.example/web-mobile-release3/";
    public WebController webController = null;
    public ChannelBridge channelManager = null;
    /**
     * Static, so the 2 s window is shared by every instance of this activity and starts at 0,
     * which makes the first call never count as rapid.
     */
    public static long lastClickTime = 0L;

    /**
     * Must run before initWebView, because initWebView passes channelManager to the WebController
     * and would pass null otherwise.
     */
    private void initChannelManager()
    {
        channelManager = new ChannelBridge(this, this);
    }

    /**
     * The WebView is added to the root_layout FrameLayout of the inflated layout, so
     * setContentView must already have run.
     */
    private void initWebView()
    {
        LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        WebView webView = new WebView(getApplicationContext());
        webView.setLayoutParams(layoutParams);
        // getResourceId returns 0 when no id named root_layout exists, so the layout must declare
        // that id.
        FrameLayout rootLayout=findViewById(getResourceId("id", "root_layout"));
        rootLayout.addView(webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVisibility(View.VISIBLE);
        webController = new WebController(this, webView);
        webController.setChannelBridge(channelManager);
        webController.loadGame(gameUrl, channelParams);
    }

    /**
     * Only updates lastClickTime when it returns false, so repeated taps do not extend the window.
     * Example: a call at t=5000 returns false and stores 5000; a call at 6500 gives 1500 < 2000
     * and returns true; a call at 7100 gives 2100 and returns false, storing 7100.
     */
    public static boolean isRapidClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 2000) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    @Override
    public void forwardEvent(String eventName, String eventArgs) {
        if (null != webController) {
            webController.dispatchEvent(eventName, eventArgs);
        }
    }

    /**
     * Has the controller refresh its channel state once the bridge reports that the channel is
     * ready.
     */
    @Override
    public void onChannelReady() {
        if (null != webController) {
            webController.refreshChannel();
        }
    }

    @Override
    public void onChannelClosed() {
        if (null != webController) {
            webController.notifyChannelClosed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN takes the 2 s window, so move and up events never use it up.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !isRapidClick()) {
            hideSystemUi();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Looks up a resource by name at run time through getIdentifier in this app's package, which
     * yields 0 if the name is unknown.
     */
    public int getResourceId(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    public int getLayoutId(String layoutName) {
        return getResourceId("layout", layoutName);
    }

    /**
     * Uses sticky immersive mode from KitKat on, so swiped-in bars hide again by themselves; older
     * versions only get low-profile mode.
     */
    public void hideSystemUi() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // The system can show the bars again, so this is repeated from onCreate, onResume and
        // touch-down events.
        this.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ChannelInterface.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to be called before setContentView, or Android throws, so the
        // window setup comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // From Android P on, the short-edges cutout mode lets the game draw into the display
        // cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params= this.getWindow().getAttributes();
            params.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            this.getWindow().setAttributes(params);
        }
        setContentView(getLayoutId("activity_main"));

        // Order matters: the bridge must exist before initWebView, and ChannelInterface.onCreate
        // comes after the game page has started loading.
        ActivityUtils.init(this);
        hideSystemUi();
        getWindow().getDecorView().setKeepScreenOn(true);
        initChannelManager();
        initWebView();
        ChannelInterface.onCreate(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (null != webController) {
            webController.destroy();
            // Clearing the field makes the null checks in the bridge callbacks and lifecycle
            // methods skip the controller after destruction.
            webController = null;
        }

        ChannelInterface.onDestroy(this);
    }

    // 键盘事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The exit result arrives later through onFinished; the back key is consumed
                // straight away by the return true below, so the activity is not closed by default
                // handling.
                ChannelInterface.exit(this, new IDispatcherCb() {
                            public void onFinished(int resultCode, JSONObject jsonData) {
                                switch (resultCode) {
                                    // When the channel has its own exit screen, content tells
                                    // which choice was made; if the key is missing, optInt returns
                                    // 33 and the game continues.
                                    case 25:
                                        // 渠道有退出界面，根据渠道回调返回的内容跳转到自己的界面
                                        // 根据渠道回调返回的数据确定是什么界面
                                        Log.d(TAG, "channel has exit ui");
                                        int content = jsonData.optInt("content", 33);
                                        if (33 == content) {
                                            // 继续游戏界面调这里
                                            Log.d(TAG, "continue game");
                                        } else {
                                            // 退出游戏界面调这里
                                            Log.d(TAG, "quit game");
                                            // finish followed by System.exit(0) ends the whole
                                            // process, not only this activity.
                                            MainActivity.this.finish();
                                            System.exit(0);
                                        }
                                        break;
                                    // Without a channel exit screen, the app shows its own confirm
                                    // dialog. Its positive button only dismisses it; its negative
                                    // button quits like the branch above.
                                    case 26:
                                        Log.d(TAG, "channel has not exit ui");
                                        new AlertDialog.Builder(MainActivity.this)
                                                .setPositiveButton("继续游戏",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                .setNegativeButton("退出游戏",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                MainActivity.this.finish();
                                                                System.exit(0);
                                                            }
                                                        })
                                                .setMessage("确定要退出游戏吗?")
                                                .create()
                                                .show();
                                        // Any resultCode other than 25 or 26 matches no case, so
                                        // nothing happens.
                                        break;
                                }
                            }
                        });
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The channel handles the new intent first, then the page is told to refresh its channel
        // state.
        ChannelInterface.onNewIntent(this, intent);

        if (null != webController) {
            webController.refreshChannel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != webController) {
            // The game page is paused before the channel SDK gets its pause call.
            webController.pause();
        }
        ChannelInterface.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ChannelInterface.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        ChannelInterface.onRestart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != webController) {
            // The game page resumes, then the bars are hidden again, since returning to the app
            // can bring them back.
            webController.resume();
        }
        hideSystemUi();
        ChannelInterface.onResume(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        ChannelInterface.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ChannelInterface.onStop(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only passed to the channel; the bars are not re-hidden here on regaining focus.
        ChannelInterface.onWindowFocusChanged(this, hasFocus);
    }
}
