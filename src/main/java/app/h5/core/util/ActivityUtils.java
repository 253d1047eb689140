/*
 * init must run before getActivity can return anything. Until then, and once the activity has been
 * garbage-collected, getActivity returns null, so every caller has to check for null.
 */
package app.h5.core.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the game's activity without holding it alive, so that code with no activity of its own
 * (the JavaScript bridge) can reach the channel through it.
 */
public class ActivityUtils {
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);

    public static void init(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public static Activity getActivity() {
        return activityRef.get();
    }
}
