package com.draviria.utils;

import java.util.ArrayList;

import android.app.Activity;

/**
 * Tracks the app's live activities, fed by BaseActivity's lifecycle callbacks. Not to be confused
 * with android.app.ActivityManager.
 */
public final class ActivityManager {
    private static final ArrayList<Activity> sActivities = new ArrayList<Activity>();
    private static Activity sResumed;

    private ActivityManager() { }

    public static synchronized void onCreated(Activity a) {
        // Removing first keeps an activity listed once and moves a re-created one to the end,
        // which getActiveActivity reads as the most recent.
        sActivities.remove(a);
        sActivities.add(a);
    }

    public static synchronized void onResumed(Activity a) {
        sResumed = a;
    }

    public static synchronized void onPaused(Activity a) {
        // Only the resumed activity clears it, so a late pause of an older activity cannot drop a
        // newer resumed one.
        if (sResumed == a) {
            sResumed = null;
        }
    }

    public static synchronized void onDestroyed(Activity a) {
        sActivities.remove(a);
        if (sResumed == a) {
            sResumed = null;
        }
    }

    /**
     * The resumed activity; while none is resumed, the most recently created one still alive;
     * null when there is none.
     */
    public static synchronized Activity getActiveActivity() {
        if (sResumed != null) {
            return sResumed;
        }
        return sActivities.isEmpty() ? null : sActivities.get(sActivities.size() - 1);
    }

    public static synchronized void finishAllActivities() {
        // Works on a copy, with the list cleared beforehand, so onDestroyed calls that follow
        // finish() find nothing left to remove.
        ArrayList<Activity> all = new ArrayList<Activity>(sActivities);
        sActivities.clear();
        sResumed = null;
        for (Activity a : all) {
            if (!a.isFinishing()) {
                a.finish();
            }
        }
    }
}
