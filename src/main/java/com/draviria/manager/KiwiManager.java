/*
 * Static hub whose public static fields hold one instance of each manager plus the database
 * helper, reached by other classes through these fields. initialize builds the web dispatcher,
 * session, sync and most other managers, then starts the login check. initSession, called once
 * logged in, lazily creates the database helper and the settings, recommend and contact managers,
 * then starts syncing. clearManager, logout and exit tear this state down in different depths. The
 * class also owns a process-wide list of data-change listeners that the managers notify after
 * writes.
 */
package com.draviria.manager;

import android.app.Application;
import android.content.Context;

import com.draviria.base.PalendarApplication;
import com.draviria.cache.CacheManager;
import com.draviria.database.KiwiDatabaseHelper;
import com.draviria.gcm.KiwiGCMManager;
import com.draviria.location.KiwiLocationManager;
import com.draviria.utils.ActivityManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.web.WebDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class KiwiManager {
    /**
     * Keys of the map built by fireRetrieveListener.
     */
    public static final String RETRIEVE_RESULT_KEY = "ret";
    public static final String RETRIEVE_VALUE_KEY = "value";

    public static WebDispatcher webDispatcher;
    /**
     * Created lazily in initSession and set back to null by clearManager. It is null before login
     * and after logout, so code that may run then must check it.
     */
    public static KiwiDatabaseHelper databaseHelper;
    public static KiwiSettingsManager settingManager;
    public static KiwiLabelManager labelManager;
    public static KiwiEventManager eventManager;
    public static KiwiCommentManager commentManager;
    public static KiwiCategoryManager categoryManager;
    public static KiwiNewsFeedManager newsFeedManager;
    public static KiwiSessionManager sessionManager;
    public static KiwiContactManager contactManager;
    public static KiwiSyncManager syncManager;
    public static KiwiWeatherManager weatherManager;
    public static KiwiRecommendManager recommendManager;
    public static KiwiNotificationManager notificationManager;

    public enum ManagerType {
        ManagerTypeLabel,
        ManagerTypeEvent,
        ManagerTypeComment,
        ManagerTypeContact,
        ManagerTypeCategory,
        ManagerTypeSetting,
        ManagerTypeIOSEvent,
        ManagerTypeFeed,
        ManagerTypeWeather,
        ManagerTypeMAX
    }

    public static Application getApplicationContext() {
        return PalendarApplication.getApplication();
    }

    /**
     * Must run before initSession, logout, exit or the notify-listener methods, because they use
     * sessionManager, syncManager and the listener list created here. Calling it again replaces
     * each manager it builds but keeps an existing listener list.
     */
    public static void initialize(Context context) {
        webDispatcher = new WebDispatcher();

        SysUtils.initialize(context);
        if (mDataNotifyListeners == null)
            mDataNotifyListeners = new ArrayList<KiwiDataNotifyListener>();

        sessionManager = new KiwiSessionManager();

        ViewUtils.initialize();

        syncManager = new KiwiSyncManager();
        labelManager = new KiwiLabelManager();
        eventManager = new KiwiEventManager();
        commentManager = new KiwiCommentManager();
        categoryManager = new KiwiCategoryManager();
        newsFeedManager = new KiwiNewsFeedManager();
        weatherManager = new KiwiWeatherManager();
        notificationManager = new KiwiNotificationManager();

        // init cache manager
        CacheManager.initCache("palendar", context);

        // start login
        sessionManager.checkLogin();
    }

    private static void initLocation() {
        KiwiLocationManager.getLocationManager().init();
    }

    /**
     * Sets the session to online and logged in first, so isOfflineMode is false when startSyncJob
     * runs below. The null checks let a repeat call reuse objects that clearManager has not
     * released.
     */
    public static void initSession() {
        sessionManager.setMode(KiwiSessionManager.KiwiSessionMode.KiwiSessionModeOnline);
        sessionManager.setStatus(KiwiSessionManager.KiwiSessionStatus.KiwiSessionStatusLogin);

        sessionManager.updateUserInfomations();

        KiwiGCMManager.getGCMManager().init(getApplicationContext());
        if (settingManager == null)
            settingManager = new KiwiSettingsManager();
        if (databaseHelper == null)
            databaseHelper = new KiwiDatabaseHelper();
        if (recommendManager == null)
            recommendManager = new KiwiRecommendManager();
        if (contactManager == null)
            contactManager = new KiwiContactManager();
        if (weatherManager != null) {
            weatherManager.init();
        }
        
        initLocation();
        
        startSyncJob();
        // Settings and contact syncs start with callbacks that ignore their result.
        settingManager.syncDataWithCallback(new KiwiSyncListener() {
            @Override
            public void onFinish(boolean result, String msg) {
            }
        });
        contactManager.syncDataWithCallback(new KiwiSyncListener() {
            @Override
            public void onFinish(boolean r, String msg) {

            }
        });
    }

    /**
     * Reads the login email before logout clears the session, and passes it in the key list to
     * IOUtils.clearPreference. The database-backed managers are closed and set to null, so the
     * next initSession recreates them. Registered listeners are dropped as well.
     */
    public static void clearManager() {
        stopSyncJob();

        mDataNotifyListeners.clear();

        weatherManager.destroy();
        
        if (KiwiManager.settingManager != null) {
            KiwiManager.settingManager.settingDB.close();
            KiwiManager.settingManager = null;
        }
        if (KiwiManager.databaseHelper != null) {
            KiwiManager.databaseHelper.close();
            KiwiManager.databaseHelper = null;
        }
        if (KiwiManager.contactManager != null) {
            KiwiManager.contactManager.close();
            KiwiManager.contactManager = null;
        }

        KiwiGCMManager.getGCMManager().clear();

        ArrayList<String> keys = new ArrayList<String>();
        if (sessionManager.isLogin()) {
            keys.add(sessionManager.getSelfUser().getLoginEmail());
        }
        IOUtils.clearPreference(keys);

    }

    /**
     * Unlike clearManager, this leaves the database helper and the settings and contact managers
     * open. It clears the user, finishes all activities and releases the location and weather
     * managers.
     */
    public static void exit() {
        stopSyncJob();
        mDataNotifyListeners.clear();

        sessionManager.clearUser();
        ActivityManager.finishAllActivities();
        
        if (recommendManager != null) {
            recommendManager.clearDataMap();
        }
        
        KiwiLocationManager.getLocationManager().clear(true);
        
        weatherManager.destroy();
     }

    public static void logout() {
        clearManager();
        sessionManager.clearSession();
        sessionManager.clearLoginInfo();
    }

    /**
     * Returns false when sessionManager has not been created yet.
     */
    public static boolean isOfflineMode() {
        return (sessionManager != null) && (sessionManager.getMode() == KiwiSessionManager.KiwiSessionMode.KiwiSessionModeOffline);
    }

    /**
     * Sync starts only when there is a signed-in user and the session is not offline.
     */
    public static void startSyncJob() {
        if (sessionManager.getSelfUser() != null && !isOfflineMode()) {
            syncManager.startSyncData();
        }
    }

    public static void stopSyncJob() {
        syncManager.stopSynchonizationUntilDone();
    }

    public static void showNetworkActivityIndicator() {
    }

    public static void hideNetworkActivityIndicator() {
    }

    public interface KiwiSyncListener {
        public void onFinish(boolean result, String msg);
    }

    public interface KiwiResultListener {
        public void onFinish(boolean result);
    }

    public interface RetrieveListener {
        public void onFinish(HashMap<String, Object> dict);
    }

    /**
     * The map always carries ret, and value is added only when ret is true. For example, (l, true,
     * 3) gives {ret=true, value=3}, while (l, false, 3) gives {ret=false}. A null listener is
     * skipped.
     */
    public static void fireRetrieveListener(RetrieveListener l, boolean ret, Object value) {
        if (l != null) {
            HashMap<String, Object> dict = new HashMap<String, Object>();
            dict.put(RETRIEVE_RESULT_KEY, ret);
            if (ret) {
                dict.put(RETRIEVE_VALUE_KEY, value);
            }
            l.onFinish(dict);
        }
    }

    // data notify listener
    public enum KiwiDataNotifyType {
        KiwiDataNotifyTypeEventSync, KiwiDataNotifyTypeEventLocal, KiwiDataNotifyTypeRecommendFinish, KiwiDataNotifyTypeNewsFeed, KiwiDataNotifyTypeSetting, KiwiDataNotifyTypeContact,
        KiwiDataNotifyTypeReminder, KiwiDataNotifyTypeLabelStatus, KiwiDataNotifyTypeUser,KiwiDataNotifyTypeWoeidChanged,KiwiDataNotifyTypeLocation, KiwiDataNotifyTypeWeather, 
        KiwiDataNotifyTypeLaunch, KiwiDataNotifyTypeSyncGoogle
    }

    public interface KiwiDataNotifyListener {
        public void notify(KiwiDataNotifyType type, Object... params);
    }

    private static ArrayList<KiwiDataNotifyListener> mDataNotifyListeners;

    /*
     * Note: the lis should be removed, or the manager won't be released
     */
    public static synchronized void addNotifyListener(KiwiDataNotifyListener l) {
        // Ignores null and any listener already in the list by equals, so adding the same listener
        // twice keeps one entry.
        if (l != null) {

            if (!mDataNotifyListeners.contains(l)) {
                mDataNotifyListeners.add(l);
            }
        }
    }

    /**
     * Matches by identity rather than equals, and removes every matching entry.
     */
    public static synchronized void removeNotifyListener(KiwiDataNotifyListener l) {
        if (l != null) {
            Iterator<KiwiDataNotifyListener> i = mDataNotifyListeners.iterator();

            while (i.hasNext()) {
                KiwiDataNotifyListener removeLis = i.next();
                if (removeLis == l) {
                    LogUtils.d(" removeNotifyListener %s", l);
                    i.remove();
                }
            }
        }
    }

    /**
     * This method and sendNotify both lock the class. On a background thread, listeners run while
     * the lock is held and the caller waits for them. From the main thread, the call returns at
     * once and each call starts its own thread, so events from separate calls may arrive in any
     * order.
     */
    public static synchronized void notifyDataChanged(final KiwiDataNotifyType type, final Object... params) {
        // listeners are notified off the main thread
        if (ViewUtils.isMainThread()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    sendNotify(type, params);
                }
            }).start();

        } else {
            sendNotify(type, params);
        }
    }

    /**
     * Goes over a copy of the list, so a listener may add or remove listeners from inside notify.
     */
    private synchronized static void sendNotify(KiwiDataNotifyType type, Object... params) {
        for (Iterator<KiwiDataNotifyListener> i = new ArrayList<KiwiDataNotifyListener>(mDataNotifyListeners).iterator(); i.hasNext();) {
            KiwiDataNotifyListener l = i.next();

            l.notify(type, params);
        }
    }

}
