/*
 * Keeps the signed-in user's session: the online/offline mode, the current user and the
 * login-in-progress flag, plus copies of the user and the credentials kept in preferences.
 * register and login send requests whose answers come back to this object's requestFinished and
 * requestFailed. Those callbacks set the user, start KiwiManager's session and notify a listener,
 * or clear the stored credentials and show the server message. autoLogin replays the stored
 * credentials, or sends the app back to MainActivity when there are none. Every change to the self
 * user goes through syncUserDict, which saves it and posts a user-changed notification.
 */
package com.draviria.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.draviria.base.BaseActivity;
import com.draviria.base.PalendarConfig;
import com.draviria.contact.KiwiContact;
import com.draviria.home.LoginActivity;
import com.draviria.home.MainActivity;
import com.draviria.pic.PalendarPicHandler;
import com.draviria.user.KiwiEmail;
import com.draviria.user.KiwiUser;
import com.draviria.utils.ActivityManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.PalendarCookie;
import com.draviria.web.UrlRequest;
import com.teltelix.kiwi.R;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Register and login requests use this instance as their delegate, while logout and the user-info
 * refresh use their own anonymous delegates.
 */
public class KiwiSessionManager implements UrlRequest.RequestDelegate {
    /**
     * log in use: login_account_email, login_account_pwd
     */
    private static final String LOGIN_ACCOUNT_NAME = "login_account_email";
    private static final String LOGIN_ACCOUNT_PWD = "login_account_pwd";

    public enum KiwiSessionMode {
        KiwiSessionModeOffline, KiwiSessionModeOnline
    }

    public enum KiwiSessionStatus {
        KiwiSessionStatusLogout, KiwiSessionStatusLogin
    }

    /**
     * The constructor replaces this default based on network state.
     */
    private KiwiSessionMode mode = KiwiSessionMode.KiwiSessionModeOnline;

    private KiwiSessionStatus status = KiwiSessionStatus.KiwiSessionStatusLogout;

    private String mSessionKey;

    private KiwiUser mSelfUser;

    public KiwiSessionMode getMode() {
        return mode;
    }

    /**
     * A switch to offline only takes effect after the static PalendarConfig.offlineCount has
     * reached 5. Starting from 0, five offline calls raise the count to 5 and the sixth changes
     * the mode. Any online call resets the count to 0.
     */
    public void setMode(KiwiSessionMode mode) {
        // Offline count to be 5 before change mode to offlinemode
        if (mode == KiwiSessionMode.KiwiSessionModeOffline) {
            if (PalendarConfig.offlineCount < 5) {
                PalendarConfig.offlineCount++;
            } else {
                this.mode = mode;
            }
        } else {
            this.mode = mode;
            PalendarConfig.offlineCount = 0;
        }
    }

    public KiwiSessionManager() {
        // Sets the first mode straight from connectivity, without going through the offline
        // counter in setMode.
        mode = WebUtils.isNetworkConnected(KiwiManager.getApplicationContext()) ? KiwiSessionMode.KiwiSessionModeOnline
                : KiwiSessionMode.KiwiSessionModeOffline;
    }

    /**
     * Becomes true after a successful login or register when the reply's accessed_tutorial is 0; a
     * missing key defaults to 1, which gives false.
     */
    private boolean mNeedTutorial = false;

    public KiwiSessionStatus getStatus() {
        return status;
    }

    public void setStatus(KiwiSessionStatus status) {
        this.status = status;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    public KiwiUser getSelfUser() {
        return mSelfUser;
    }

    /**
     * Saving through syncUserDict means a null user also removes the stored session dictionary and
     * still posts a status change.
     */
    public void setSelfUser(@CheckForNull KiwiUser user) {
        mSelfUser = user;
        syncUserDict();
    }

    public void setSelfUser(@CheckForNull JSONObject user) {
        // Always wraps the JSON in a new KiwiUser, and passes a null object on to the KiwiUser
        // constructor.
        setSelfUser(new KiwiUser(user));
    }

    public boolean getNeedTutorial() {
        return mNeedTutorial;
    }

    /**
     * Set when login starts and cleared by both callbacks, so a second login call made while a
     * request is running is ignored.
     */
    private boolean isLogining = false;

    public final static String PPY_SESSION_COOKIE_NAME = "PSESSID";
    public final static String PPY_SESSION_DICT_KEY = "__ppy_session_dict__";

    public final static String OAUTH_CONNECT_URL = "oauth/connect";
    public final static String OAUTH_TARGET_FACEBOOK = "facebook";
    public final static String OAUTH_TARGET_GOOGLE = "google";
    public final static String OAUTH_TARGET_LINKEDIN = "linkedin";

    public final static String OAUTH_TARGET_FACEBOOK_HOST = "facebook.com";
    public final static String OAUTH_TARGET_GOOGLE_HOST = "google.com";
    public final static String OAUTH_TARGET_LINKEDIN_HOST = "linkedin.com";

    public final static String OAUTH_RESULT_URL = "oauth/result";

    public final static String REGISTER_URL = "user/json_register";
    public static final String LOGIN_URL = "user/json_login";
    public final static String RETRIEVE_PWD_URL = "user/json_forget_pwd";
    public final static String LOGOUT_URL = "user/json_logout";
    public final static String INFORMATION_URL = "client/me";
    public final static String UPDATE_DEVICE_URL = "user/json_update_devicetoken";
    public final static String USER_INFO = "user_log_info";
    public final static String USER_THIRD_INFO = "user_thrid_log_info";

    public enum OauthConflictOption {
        OauthConflictOptionLogin, OauthConflictOptionCreate
    }

    @Override
    public void requestFailed(@CheckForNull UrlRequest request, int statuscode) {
        // The progress dialog is dismissed whatever the response body holds.
        final BaseActivity activity = (BaseActivity) ActivityManager.getActiveActivity();
        if(activity != null){
            activity.dismissPd();
        }

        String content = LangUtils.utf8String(request.getData(), "");
        String url = request.getUrl().toString();
        JSONObject json = WebUtils.parseJsonObject(content);
        isLogining = false;
        final String msg;
        // Credentials are cleared and the message shown only when the failure body parses as JSON;
        // otherwise the stored account is kept.
        if (json != null) {
            LogUtils.dw("KiwiSessionManager-->content is %s ", content + ", json is " + json);
            int res = WebUtils.getJsonInt(json, "res", 0);
            msg = WebUtils.getJsonString(json, "msg", "");
            LogUtils.dw("KiwiSessionManager-->url is %s ", url);
            LogUtils.d("KiwiSessionManager-->res is %s ", res);
            LogUtils.d("KiwiSessionManager-->msg is %s ", msg);
            ViewUtils.showToast(msg, Toast.LENGTH_SHORT);

            if (url.contains(REGISTER_URL)) {
                // For example, HTTP status 500 with res -2 gives the event name
                // reg_error_code__500_-2.
                String flurryEvent = "reg_error_code__" + statuscode + "_" + res;
                WebUtils.logFlurryEvent(flurryEvent);
            }
            clearAccount();
        }
    }

    public void requestFinished(@CheckForNull final UrlRequest request) {
        BaseActivity activity = (BaseActivity) ActivityManager.getActiveActivity();
        String url = request.getUrl().toString();
        String content = LangUtils.utf8String(request.getData(), "");
        JSONObject json = WebUtils.parseJsonObject(content);
        // A missing res defaults to 0, so a reply without that key counts as success.
        int res = WebUtils.getJsonInt(json, "res", 0);

        if (res == 0) {
            mNeedTutorial = WebUtils.getJsonInt(json, "accessed_tutorial", 1) == 0;
            JSONObject userJson = WebUtils.getJsonObject(json, "user");
            setSelfUser(userJson);
            // getSelfUser is non-null here because setSelfUser always stores a newly built
            // KiwiUser.
            getSelfUser().setUserType("palendar");
            KiwiManager.initSession();
            isLogining = false;
            // An image set earlier with setUploadImage is uploaded once login or register
            // succeeds; its completion callback ignores the result.
            if (mImage != null) {
                PalendarPicHandler.uploadPic(mImage, new KiwiManager.RetrieveListener(){
                    @Override
                    public void onFinish(HashMap<String, Object> dict) { }
                });
            }
            // The request is matched by URL substring, and the listener gets ret=true with value
            // login_suc or register_suc.
            if (url.contains(LOGIN_URL)) {
                HashMap<String, Object> dict = new HashMap<String, Object>();
                dict.put("ret", true);
                dict.put("value", "login_suc");
                if (mListener != null) {
                    mListener.onFinish(dict);
                }
            } else if (url.contains(REGISTER_URL)) {
                HashMap<String, Object> dict = new HashMap<String, Object>();
                dict.put("ret", true);
                dict.put("value", "register_suc");
                if (mListener != null) {
                    mListener.onFinish(dict);
                }
            }
        } else {
            clearAccount();
            // A login that returns res -3 only dismisses the dialog when the active screen is
            // LoginActivity. On any other screen it calls autoLogin; since clearAccount just
            // removed the stored credentials and isLogining was reset, autoLogin takes its branch
            // that shows session_expired and returns to MainActivity.
            if (url.contains(LOGIN_URL) && res == -3 && activity != null) {
                if (activity instanceof LoginActivity) {
                    activity.dismissPd();
                } else {
                    isLogining = false;
                    autoLogin();
                    return;
                }
            }
            isLogining = false;
            final String msg = WebUtils.getJsonString(json, "msg", "");
            // A final copy is needed so the Runnable can use the activity on the handler thread.
            final BaseActivity activityf = activity;
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    if (activityf != null) {
                        activityf.dismissPd();
                        ViewUtils.showConfirmDialog(activityf, R.string.kiwi_calendar, msg);
                    }
                }
            });

            if (url.contains(REGISTER_URL)) {
                // This path always comes from a finished HTTP request, so 200 is written in place
                // of the status code.
                String flurryEvent = "reg_error_code__200_" + res;
                WebUtils.logFlurryEvent(flurryEvent);
            }
        }
    }

    /**
     * Receives the success dictionary from requestFinished; mImage is the avatar waiting to be
     * uploaded after that success.
     */
    private KiwiManager.RetrieveListener mListener;
    private Bitmap mImage;

    public void setListener(KiwiManager.RetrieveListener listener) {
        mListener = listener;
    }

    /**
     * Returns null when no user is set; otherwise returns an email-type contact marked as self,
     * built from the user's name, avatar, id and login email.
     */
    public KiwiContact userContact() {
        KiwiContact contact = null;
        if (mSelfUser == null) {
            contact = null;
        } else {
            contact = new KiwiContact();
            contact.setName(mSelfUser.getName());
            contact.setAvatar(mSelfUser.getHeaderPicUrl());
            contact.setPuid(mSelfUser.getUserId());
            contact.setType(KiwiContact.KiwiContactType.KiwiContactTypeEmail);
            contact.setAddress(mSelfUser.getLoginEmail());
            contact.setSelf(true);
        }
        return contact;
    }

    public boolean isLogin() {
        // A user object alone is not enough; its id must also be positive.
        return mSelfUser != null && mSelfUser.getUserId() > 0;
    }

    public void clearUser() {
        mSelfUser = null;
    }

    public void register(String email, String pwd, String firstName, String lastName) {
        // The credentials are saved before the server answers; a failed reply removes them again
        // through clearAccount.
        saveAccount(email, pwd);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        params.put("pwd", IOUtils.sha256(pwd));
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        // The fields travel in the request body, not in the URL, so the password hash stays out
        // of addresses and their logs.
        UrlRequest r = new UrlRequest(WebUtils.createURL(REGISTER_URL));
        r.addPostParams(params);
        r.setDelegate(this);
        r.start();
    }

    /**
     * Each call makes a fresh 10-character token, mixes it with the password through
     * formatPassword, and sends the token as well. The fields are built into the request URL with
     * compositeUrl.
     */
    public void login(String email, String pwd) {
        // Ignore the call while a login request is still running
        if ( isLogining != true) {
            isLogining = true;
            saveAccount(email, pwd);
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("email", email);
            String token = LangUtils.getRandomString(10);
            params.put("pwd", WebUtils.formatPassword(token, pwd));
            params.put("token", token);
            UrlRequest r = new UrlRequest(WebUtils.createURL(WebUtils.compositeUrl(LOGIN_URL, params)));
            r.setDelegate(this);
            r.start();
        }
    }

    /**
     * The first branch also runs whenever a login is already in progress, and login then returns
     * at once because of the flag. Otherwise the flag is set, the social-bind flags are cleared,
     * KiwiManager logs out, the stored account is removed, and on the handler thread the user is
     * shown session_expired and sent to MainActivity.
     */
    public synchronized void autoLogin() {
        String name = IOUtils.getPreferenceValue(LOGIN_ACCOUNT_NAME);
        String encryptPwd = IOUtils.getPreferenceValue(LOGIN_ACCOUNT_PWD);
        String pwd = WebUtils.decrypt(encryptPwd);

        LogUtils.d("autologin name %s", name);
        if ((!LangUtils.isEmpty(name) && !LangUtils.isEmpty(pwd)) || isLogining) {
            login(name, pwd);
        } else {
            LogUtils.d("autologin show login activity");
            isLogining = true;
            final Activity a = ActivityManager.getActiveActivity();
            if (a != null) {
                KiwiManager.sessionManager.removeConnectionSession();
                KiwiManager.logout();
                clearAccount();
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.showToast(ViewUtils.getString(R.string.session_expired), Toast.LENGTH_SHORT);
                        Intent it = new Intent();
                        // NEW_TASK together with CLEAR_TASK makes MainActivity the root of a fresh
                        // task and removes the activities below it.
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        it.setClass(a, MainActivity.class);
                        a.startActivity(it);
                        a.finish();
                        // The flag is reset only after the navigation has run, so any login calls
                        // made in between are ignored.
                        isLogining = false;
                    }
                });
            }
        }
    }

    /**
     * With no user there is nothing to fetch, so only the status notification is posted.
     */
    public void updateUserInfomations() {
        if (mSelfUser != null) {
            updateUserInformationWithCallback(null);
        } else {
            postStatusChangedNotification();
        }
    }

    public void setUploadImage(@CheckForNull Bitmap bitmap) {
        // A null bitmap leaves any image set earlier in place.
        if (bitmap != null) {
            mImage = bitmap;
        }
    }

    public Bitmap getUploadImage() {
        return mImage;
    }

    /**
     * When online, the listener gets true once the logout request finishes, whatever res holds; on
     * failure it gets true only for status 401. When offline, it gets false at once and no request
     * is sent. This method does not clear local session state.
     */
    public void logout(final KiwiManager.KiwiResultListener listener) {
        if (mode == KiwiSessionManager.KiwiSessionMode.KiwiSessionModeOnline) {
            UrlRequest r = new UrlRequest(WebUtils.createURL(LOGOUT_URL));
            r.setDelegate(new UrlRequest.RequestDelegate() {

                @Override
                public void requestFinished(UrlRequest request) {
                    String content = LangUtils.utf8String(request.getData(), "");
                    LogUtils.w("log out requestFinished updateUserInformationWithCallback");
                    JSONObject json = WebUtils.parseJsonObject(content);
                    int res = WebUtils.getJsonInt(json, "res", -1);
                    if (listener != null) {
                        listener.onFinish(true);
                    }
                }

                @Override
                public void requestFailed(UrlRequest request, int statuscode) {
                    LogUtils.w(" logout request failed %s", statuscode);
                    if (listener != null) {
                        listener.onFinish(statuscode == 401 ? true : false);
                    }
                }
            });
            r.start();
        } else {
            LogUtils.w("log out offline mode");
            if (listener != null) {
                listener.onFinish(false);
            }
        }
    }

    public JSONObject sessionDictionary() {
        String ret = IOUtils.getPreferenceValue(PPY_SESSION_DICT_KEY);
        // Returns null when nothing is stored; otherwise returns whatever parseJsonObject makes of
        // the stored string.
        return LangUtils.isEmpty(ret) ? null : WebUtils.parseJsonObject(ret);
    }

    public void removeSessionDictionary() {
        IOUtils.removePreferenceValue(PPY_SESSION_DICT_KEY);
    }

    public void removeConnectionSession() {
        IOUtils.removePreferenceValue("close_fb_bind");
        IOUtils.removePreferenceValue("close_google_bind");
    }

    /**
     * Always removes the old dictionary first, so passing null leaves none stored; the result is
     * always true.
     */
    public boolean setSessionDictionaryWithUser(KiwiUser user) {
        removeSessionDictionary();

        if (user != null) {
            IOUtils.savePreferenceValue(PPY_SESSION_DICT_KEY, user.toJsonDict().toString());
        }
        return true;
    }

    /**
     * When no dictionary is stored, the in-memory user is left as it is.
     */
    public void reloadUserDict() {
        JSONObject sessionDict = this.sessionDictionary();

        if (sessionDict != null) {
            mSelfUser = KiwiUser.userWithJsonDict(sessionDict);
        }
    }

    public void syncUserDict() {
        this.setSessionDictionaryWithUser(mSelfUser);
        postStatusChangedNotification();
    }

    public void saveLoginInfo() {
        // The current cookie is stored encrypted under USER_INFO so that checkLogin can restore it
        // after a restart.
        IOUtils.savePreferenceValue(USER_INFO, WebUtils.encrypt(PalendarCookie.getCookie()));
    }

    /**
     * An in-memory login wins first. Otherwise a stored cookie restores the saved user and the
     * cookie, and then runs initSession, moved to a new thread when called on the main thread. The
     * result is true whenever a cookie was stored, even before initSession finishes.
     */
    public boolean checkLogin() {
        if (isLogin()) {
            LogUtils.d(" check login is true return");
            return true;
        }
        String cookie = IOUtils.getPreferenceValue(USER_INFO);
        if (LangUtils.isNotEmpty(cookie)) {
            reloadUserDict();
            PalendarCookie.setCookie(WebUtils.decrypt(cookie));
            if (ViewUtils.isMainThread()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        KiwiManager.initSession();
                    }
                }).start();
            } else {
                KiwiManager.initSession();
            }
        }
        return LangUtils.isNotEmpty(cookie);
    }

    public void clearLoginInfo() {
        IOUtils.removePreferenceValue(USER_INFO);
    }

    public void clearSession() {
        removeSessionDictionary();
        // mSelfUser is cleared directly instead of through setSelfUser, so the notification is
        // posted here explicitly.
        setSessionDictionaryWithUser(null);
        mSelfUser = null;
        postStatusChangedNotification();
    }

    public void updateUserInformationWithCallback(final KiwiManager.KiwiSyncListener l) {
        // In offline mode this returns without calling the listener.
        if (this.getMode() == KiwiSessionMode.KiwiSessionModeOffline) {
            return;
        }
        UrlRequest r = new UrlRequest(WebUtils.createURL(INFORMATION_URL));
        LogUtils.d(" updateUserInformationWithCallback statrt");
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                String content = LangUtils.utf8String(request.getData(), "");
                LogUtils.d(" updateUserInformationWithCallback %s", content);
                JSONObject json = WebUtils.parseJsonObject(content);
                JSONObject newUserJson = WebUtils.getJsonObject(json, "user");
                // Reports failure with the server's msg when the reply has no user, or when the
                // local user was cleared while the request was running.
                if (newUserJson == null || mSelfUser == null) {
                    if (l != null) {
                        l.onFinish(false, WebUtils.getJsonString(json, "msg", ""));
                    }
                    return;
                }
                KiwiUser newUser = new KiwiUser(newUserJson);
                // Copies the user type from the current user so that a tag set at login, such as
                // palendar, survives the refresh.
                newUser.setUserType(mSelfUser.getUserType());
                setSelfUser(newUser);
                if (l != null) {
                    l.onFinish(true, null);
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int statuscode) {
                if (l != null) {
                    l.onFinish(false, KiwiManager.getApplicationContext().getString(R.string.network_error));
                }
            }
        });
        r.start();
    }

    public void postStatusChangedNotification() {
        LogUtils.d("post notification ppy_notification_session_status_changed");
        KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeUser);
    }

    /**
     * Returns the address only when the user has exactly one email and it is not verified; every
     * other case, including several emails, returns null.
     */
    public String isVerifiedEmail() {
        if (getSelfUser() == null) {
            return null;
        } else {
            ArrayList<KiwiEmail> emails = getSelfUser().getEmails();
            if (emails == null || emails.size() == 0) {
                return null;
            } else if (emails.size() == 1) {
                if (!emails.get(0).verified) {
                    return emails.get(0).emailAddress;
                }
                return null;
            }
        }
        return null;
    }

    private void saveAccount(String name, String pwd) {
        LogUtils.d("save account name %s", name);
        // Saves nothing unless both name and password are non-empty, so an earlier stored pair
        // stays in place.
        if (!LangUtils.isEmpty(name) && !LangUtils.isEmpty(pwd)) {
            IOUtils.savePreferenceValue(LOGIN_ACCOUNT_NAME, name);
            IOUtils.savePreferenceValue(LOGIN_ACCOUNT_PWD, WebUtils.encrypt(pwd));
        }
    }

    private void clearAccount() {
        LogUtils.d("login failed clear Account ");
        IOUtils.removePreferenceValue(LOGIN_ACCOUNT_NAME);
        IOUtils.removePreferenceValue(LOGIN_ACCOUNT_PWD);
    }
}
