/*
 * Registers the device for GCM pushes and shows received pushes as notifications. init checks Play
 * Services and, if no usable registration ID is stored, starts a thread that reuses a pre-stored
 * ID or asks GCM for a new one, then posts it to the server. Only a reply with res 0 saves the ID,
 * with the app version code, in this class's preferences file and drops the pre-stored copy.
 * GCMIntentService calls sendNotification for each regular message, which builds a notification
 * that opens MainActivity. clear removes both stored copies so the next init registers again.
 */
package com.draviria.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.draviria.home.MainActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;
import com.teltelix.kiwi.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.TimeZone;

import org.json.JSONObject;

public class KiwiGCMManager {
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PRE_REG_ID_KEY = "gcm_google_pre_store";
    public static final int NOTIFICATION_ID = 18888;

    private KiwiGCMManager() {
    }

    public static KiwiGCMManager mManager;

    /**
     * Creates the single instance on the first call; every caller then shares its gcm, regid and
     * notification fields.
     */
    public static KiwiGCMManager getGCMManager() {
        if (mManager == null) {
            mManager = new KiwiGCMManager();
        }
        return mManager;
    }

    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private GoogleCloudMessaging gcm;
    private String regid;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // The version code is stored next to the registration ID and compared by
        // getRegistrationId; a failed lookup becomes an unchecked RuntimeException.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Without Play Services nothing is registered and only a log line is written. The thread is
     * needed because registerInBackground blocks on gcm.register and on the server request; when a
     * valid ID is already stored, no thread starts.
     */
    public void init(final Context ctx) {
        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.
        if (checkPlayServices(ctx)) {
            gcm = GoogleCloudMessaging.getInstance(ctx);
            regid = getRegistrationId(ctx);
            if (LangUtils.isEmpty(regid)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        registerInBackground();
                    }
                }).start();
            }
        } else {
            LogUtils.d("No valid Google Play Services APK found.");
        }
    }

    /**
     * Overload that attaches no Serializable extra; GCMIntentService uses it with notiId 0, so an
     * ID is taken from the stored counter.
     */
    public void sendNotification(Context ctx, String msg, int notiId, int type, boolean fromKiwi) {
        sendNotification(ctx, msg, notiId, type, null, fromKiwi);
    }

    /**
     * Skips everything when a session manager exists and reports no login; with no session manager
     * at all the notification is still shown. The chosen ID is both the notification ID and the
     * PendingIntent request code, so each notification keeps its own extras under
     * FLAG_UPDATE_CURRENT instead of overwriting another's.
     */
    public void sendNotification(Context ctx, String msg, int notiId, int type, Serializable serializable, boolean fromKiwi) {
        if ((KiwiManager.sessionManager != null) && !KiwiManager.sessionManager.isLogin()) {
            LogUtils.w("user did not login and stop push reminder!");
            return;
        }
        if ((KiwiManager.syncManager != null) && (KiwiManager.databaseHelper != null)) {
            // A push also starts a sync job, but only once both the sync manager and the database
            // helper exist.
            KiwiManager.startSyncJob();
        }

        // Maps the type to an event name: -8 gives push_morning, -9 gives push_weekend
        // (GCMIntentService passes -9 when the payload has no type), anything else push_alert.
        String t = "push_alert";
        if (type == -8) {
            t = "push_morning";
        } else if (type == -9) {
            t = "push_weekend";
        }
        WebUtils.logFlurryEvent(t);

        mNotificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The extras mark the launch as coming from a notification and carry the push type, the
        // source flag and the optional payload.
        Intent i = new Intent(ctx, MainActivity.class);
        i.putExtra("is_notification", true);
        i.putExtra("type", type);
        i.putExtra("isKiwi", fromKiwi);
        if (serializable != null) {
            i.putExtra("Serializable_value", serializable);
        }
        // notiId 0 means pick one from a series. A new series starts at 18889 and stamps
        // noty_time, and each later push within 24 hours of that stamp takes the stored ID plus
        // one. Pushes at 09:00, 15:00 and 08:00 the next day get 18889, 18890 and 18891, while one
        // at 09:30 the next day starts over at 18889 and replaces that notification. noty_time
        // changes only when a series restarts.
        if (notiId == 0) {
            SharedPreferences p = getGCMPreferences(ctx);
            SharedPreferences.Editor e = p.edit();
            long t2 = p.getLong("noty_time", 0);
            long current = System.currentTimeMillis();
            // one day life-time
            LogUtils.d(" gcm reg send notification time off %d", current - t2);
            int id = p.getInt("noty_id", 0);
            if ((id != 0) && (current - t2 <= 86400000L)) {
                notiId = id + 1;
            } else {
                notiId = 18889;
                e.putLong("noty_time", current);
            }
            e.putInt("noty_id", notiId);
            e.commit();
        }
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, notiId, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setLargeIcon(ViewUtils.bitmapFromRes(ctx, R.drawable.ic_notification))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("Kiwi Calendar")
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        // Effects are written into the built Notification's flags and defaults directly, so
        // configNotiEffect must run after the build and before notify.
        Notification notification = mBuilder.getNotification();
        configNotiEffect(ctx, notification);
        LogUtils.d(" gcm reg send notification id = %d", notiId);
        mNotificationManager.notify(notiId, notification);
    }

    /**
     * Removes the pre-stored ID and the confirmed ID with its version, so the next init finds
     * nothing and registerInBackground calls gcm.register again.
     */
    public void clear() {
        removePreStoreRegId();
        removeRegId(KiwiManager.getApplicationContext());
    }

    /**
     * Auto-cancel removes the notification when it is tapped. Lights are always added, while sound
     * and vibration follow the ringer: silent gets neither, vibrate gets vibration only, normal
     * gets both, and any other mode adds nothing beyond lights.
     */
    private void configNotiEffect(Context ctx, Notification notification) {

        // default flag
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // begin with led
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        final AudioManager volMgr = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        switch (volMgr.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                notification.sound = null; // Clear sound
                notification.vibrate = null; // Clear vibrate
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                notification.sound = null; // Clear sound
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notification.defaults |= Notification.DEFAULT_SOUND;
                break;
            default:
                break;
        }
        LogUtils.d(" nnnnnnnnnnnnnnnnnnn  %d mode %d flags %d", notification.defaults, volMgr.getMode(), notification.flags);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     * Failures are only logged.
     */
    private boolean checkPlayServices(Context context) {
        boolean isGoogleServiceAvailable;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            isGoogleServiceAvailable = true;
        } else {
            // Recoverable and unsupported cases both return false and only log; no dialog is
            // shown, so init simply skips registration.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                LogUtils.e("checkPlayServices error %d", resultCode);
            } else {
                LogUtils.d("This device is not supported.");
            }
            isGoogleServiceAvailable = false;
        }
        return isGoogleServiceAvailable;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (LangUtils.isEmpty(registrationId)) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // Returning empty makes init start registerInBackground, which tries the pre-stored ID
        // before asking GCM.
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        // Preferences file named after the class; it holds the confirmed ID, its version code and
        // the notification ID counter.
        return context.getSharedPreferences(KiwiGCMManager.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Runs on the thread started by init. A pre-stored ID that the server has not yet confirmed is
     * resent instead of registering again, and any new ID is pre-stored before the server call so
     * it survives a failed upload. An IOException from register leaves nothing stored, so a later
     * init tries again.
     */
    private void registerInBackground() {
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(KiwiManager.getApplicationContext());
            }
            regid = getPreStoreRegId();
            LogUtils.d(" get pre regid ======================= msg %s", regid);
            if (LangUtils.isEmpty(regid)) {
                regid = gcm.register(SENDER_ID);
            }
            LogUtils.d(" reget regid ======================= msg %s", regid);
            if (LangUtils.isNotEmpty(regid)) {
                preStoreRegId(regid);
                // Send the registration ID to the server so it can push messages to this device.
                sendRegistrationIdToBackend(regid);
            }
        } catch (IOException ex) {
        }
    }

    private void removePreStoreRegId() {
        IOUtils.removePreferenceValue(PRE_REG_ID_KEY);
    }

    private String getPreStoreRegId() {
        return IOUtils.getPreferenceValue(PRE_REG_ID_KEY);
    }

    private void preStoreRegId(String rid) {
        IOUtils.savePreferenceValue(PRE_REG_ID_KEY, rid);
    }

    /**
     * Called only after the server accepts the ID; the saved version lets getRegistrationId reject
     * it after an app update, and the pre-stored copy is no longer needed.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
        removePreStoreRegId();
    }

    private void removeRegId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PROPERTY_REG_ID);
        editor.remove(PROPERTY_APP_VERSION);
        editor.commit();
    }

    /**
     * Sends the registration ID and the time zone to the server; the ID is stored
     * locally only when the server accepts it.
     */
    private void sendRegistrationIdToBackend(String rid) {
        // startSync is followed directly by reading the response, so this runs on the background
        // thread from registerInBackground. Any other res value, a failed request or unparsable
        // JSON leaves the ID only pre-stored, to be resent on a later registration.
        UrlRequest r = new UrlRequest(WebUtils.createURL("user/json_update_android_devicetoken"));
        r.addPostParam("devicetoken", rid);
        r.addPostParam("tzname", TimeZone.getDefault().getID());
        LogUtils.d("register GCM rid %s tzname %s", rid, TimeZone.getDefault().getID());
        r.startSync();
        if (r.isResponseSucceed()) {
            String content = LangUtils.utf8String(r.getData(), "");
            LogUtils.d("register GCM content %s", content);
            JSONObject json = WebUtils.parseJsonObject(content);
            if (json != null) {
                int res = WebUtils.getJsonInt(json, "res", -1);
                if (res == 0) {
                    storeRegistrationId(KiwiManager.getApplicationContext(), rid);
                }
            }
        }
    }
}
