// Stand-in for com.facebook.UiLifecycleHelper of the Facebook Android SDK 3.x (see Session).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Registers an activity's StatusCallback with the sessions while the activity is resumed.
 * Sessions live in memory only and no login screen is started, so there is no state to save
 * and no result to take.
 */
public class UiLifecycleHelper {

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        if (callback != null) {
            Session.addLifecycleCallback(callback);
        }
    }

    public void onPause() {
        Session.removeLifecycleCallback(callback);
    }

    public void onDestroy() {
        Session.removeLifecycleCallback(callback);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
