/*
 * Stand-in for the channel SDK's entry point (an outside sign-in service that is not rebuilt
 * here). The lifecycle calls do nothing; exit, login and logout answer at once through the
 * callback. Only a test's own call to setExitAnswer or setLoginFails changes those answers.
 */
package com.dalan.union.dl_base.channelapi;

import android.app.Activity;
import android.content.Intent;

import com.dalan.union.dl_base.interfaces.IDispatcherCb;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelInterface {
    // 26: this channel has no exit screen.
    private static int exitCode = 26;
    private static JSONObject exitData = new JSONObject();
    private static boolean loginFails = false;

    public static void setExitAnswer(int resultCode, JSONObject jsonData) {
        exitCode = resultCode;
        exitData = jsonData;
    }

    public static void setLoginFails(boolean fails) {
        loginFails = fails;
    }

    public static void exit(Activity activity, IDispatcherCb cb) {
        cb.onFinished(exitCode, exitData);
    }

    public static void login(Activity activity, IDispatcherCb cb) {
        JSONObject data = new JSONObject();
        if (loginFails) {
            // 2: sign-in failed.
            cb.onFinished(2, data);
            return;
        }
        try {
            data.put("user_id", "guest_" + Long.toHexString(System.currentTimeMillis()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // 1: sign-in succeeded.
        cb.onFinished(1, data);
    }

    public static void logout(Activity activity, IDispatcherCb cb) {
        // 3: signed out.
        cb.onFinished(3, new JSONObject());
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }
}
