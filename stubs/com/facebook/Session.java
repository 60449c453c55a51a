// Stand-in for com.facebook.Session of the Facebook Android SDK 3.x, which no registry serves as a jar.
// Facebook is a sign-in service that is not rebuilt: opening a session opens no real account, it
// makes a generated access token in memory and reports the opened state to the callbacks.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A Facebook session held in memory. The active session is the one last opened.
 */
public class Session {

    /**
     * Told of every change of a session's state.
     */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** Lifetime of a generated token, as for a long-lived token: 60 days. */
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static volatile Session activeSession;

    /** Callbacks of the resumed UiLifecycleHelpers. */
    private static final Set<StatusCallback> lifecycleCallbacks = new CopyOnWriteArraySet<StatusCallback>();

    private final String applicationId;
    private final StatusCallback callback;
    private volatile SessionState state;
    private volatile String accessToken;
    private volatile Date expirationDate;

    private Session(String applicationId, StatusCallback callback) {
        this.applicationId = applicationId;
        this.callback = callback;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * Makes a new active session and opens it at once with a generated token; the sign-in is
     * granted without a login screen, so allowLoginUI and the permissions change nothing.
     * callback (may be null) is told of this session's changes, besides those of the resumed
     * UiLifecycleHelpers.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            List<String> permissions, StatusCallback callback) {
        Session session = new Session(applicationId(activity), callback);
        activeSession = session;
        session.accessToken = "stub-" + UUID.randomUUID().toString().replace("-", "");
        session.expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        // Callbacks run at once with OPENED, before this returns; the SDK goes through OPENING and
        // tells its callbacks later through a handler.
        session.setState(SessionState.OPENED);
        return session;
    }

    public boolean isOpened() {
        return state != null && state.isOpened();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    /** Closes the session; the token stays readable. */
    public void close() {
        setState(SessionState.CLOSED);
    }

    /** Closes the session and forgets its token. */
    public void closeAndClearTokenInformation() {
        accessToken = null;
        expirationDate = null;
        setState(SessionState.CLOSED);
    }

    static void addLifecycleCallback(StatusCallback cb) {
        lifecycleCallbacks.add(cb);
    }

    static void removeLifecycleCallback(StatusCallback cb) {
        lifecycleCallbacks.remove(cb);
    }

    /** Sets the state and, if it changed, calls each callback once. */
    private void setState(SessionState newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>(lifecycleCallbacks);
        if (callback != null) {
            callbacks.add(callback);
        }
        for (StatusCallback cb : callbacks) {
            cb.call(this, newState, null);
        }
    }

    /** The app id from the manifest meta-data "com.facebook.sdk.ApplicationId", or null. */
    private static String applicationId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
