/*
 * Drives the client side of third-party sign-in and account linking. Each public start method
 * builds a relative oauth path, wraps it in a UrlRequest and starts it, and the server's JSON
 * reply decides what the user sees next. Requests from startConnection, checkOaut,
 * handle_fb_conflict and bindGoogleByAuth report back to this object's own requestFailed and
 * requestFinished, while startFacebookConnection uses its own inline delegate. Outcomes reach the
 * caller through the stored RetrieveListener as a map with "ret" and "value" keys. The callbacks
 * read the home-activity flag, the fragment and the login-status flag when a reply arrives, so
 * callers set them before starting a request.
 */
package com.draviria.login;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.facebook.Session;
import com.draviria.base.BaseActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.ActivityManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;
import com.teltelix.kiwi.R;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ThirdLoginManager implements UrlRequest.RequestDelegate {

    /**
     * Relative path for starting an oauth flow; startConnection adds the target query, and
     * requestFailed recognises replies for it by substring.
     */
    public static final String OAUTH_CONNECT_URL = "oauth/connect";

    /**
     * Path used by checkOaut; requestFinished parses only replies whose address contains it.
     */
    public static final String OAUTH_RESULT_URL = "oauth/result";

    public static final String OAUTH_HANDLE_FB_CONFLICT = "oauth/handle_fb_conflict";

    /**
     * Receives the result map after a successful link or login; while it is null, results are not
     * delivered.
     */
    private KiwiManager.RetrieveListener mListener = null;

    /**
     * Host used to open an in-app web page when the connect request comes back with status 302.
     */
    private Fragment fragment = null;

    /**
     * Shared instance, created on the first getManager call.
     */
    private static ThirdLoginManager mManager = null;

    /**
     * When true, the "ret" entry of the result map carries the login type string instead of the
     * boolean true, so the listener can tell which service finished.
     */
    private boolean bIsHomeActivity = false;

    public static final String GOOGLE_LOGIN_TYPE = "google";

    public static final String FACEBOOK_LOGIN_TYPE = "facebook";

    public static final String LINKEDIN_LOGIN_TYPE = "linkedin";

    /**
     * Holds the same path as OAUTH_HANDLE_FB_CONFLICT, so bindGoogleByAuth posts to that endpoint.
     */
    public static final String BIND_GOOGLE_BY_AUTH = "oauth/handle_fb_conflict";

    public static final String CALLBACK_FACEBOOK_OAUTH = "oauth/callback_facebook";

    /**
     * Facebook permission names, filled by an instance initializer in an anonymous ArrayList
     * subclass.
     */
    public static final ArrayList<String> PERMISSIONS = new ArrayList<String>() {
        {
            add("user_friends");
            add("public_profile");
            add("email");
            add("user_events");
            add("read_friendlists");
        }
    };

    /**
     * Creates the instance on the first call and returns the same one afterwards; the private
     * constructor blocks any other construction.
     */
    public static ThirdLoginManager getManager() {
        if (mManager == null) {
            mManager = new ThirdLoginManager();
        }

        return mManager;
    }

    private ThirdLoginManager() {

    }

    /**
     * The key is appended unencoded, so startConnection("google") requests
     * oauth/connect?target=google; requestFailed treats a 302 status on this path as a page to
     * open.
     */
    public void startConnection(String serviceKey) {
        String oautConnectUrl = OAUTH_CONNECT_URL + "?target=" + serviceKey;

        UrlRequest request = new UrlRequest(WebUtils.createURL(oautConnectUrl));
        request.setDelegate(this);
        request.start(true);

    }

    /**
     * WebUtils.compositeUrl turns paramsMap into a query on the Facebook callback path, and the
     * reply is handled by the inline delegate below rather than by this object.
     */
    public void startFacebookConnection(HashMap<String, Object> paramsMap) {
        String oautConnectUrl = WebUtils.compositeUrl(CALLBACK_FACEBOOK_OAUTH,
                paramsMap);
        UrlRequest request = new UrlRequest(WebUtils.createURL(oautConnectUrl));
        request.setDelegate(new UrlRequest.RequestDelegate() {

            @Override
            public void requestFailed(UrlRequest failRequest, int statusCode) {

                LangUtils.utf8String(failRequest.getData(), "");

                BaseActivity activity = (BaseActivity) ActivityManager
                        .getActiveActivity();
                if (activity != null) {
                    activity.dismissPd();
                }
                // A failure closes the Facebook session and clears its cached token, so a later
                // attempt starts with a fresh Facebook login.
                Session session = Session.getActiveSession();
                if (session != null) {
                    session.close();
                    session.closeAndClearTokenInformation();
                }

            }

            @Override
            public void requestFinished(UrlRequest finishedRequest) {
                String content = LangUtils.utf8String(finishedRequest.getData(), "");

                JSONObject responseJson = WebUtils.parseJsonObject(content);
                JSONObject userJson = WebUtils.getJsonObject(responseJson, "user");
                final String msg = WebUtils.getJsonString(responseJson, "msg", "");
                // A reply without res reads as 0 and takes the error branch below.
                int res = WebUtils.getJsonInt(responseJson, "res", 0);
                final BaseActivity activity = (BaseActivity) ActivityManager
                        .getActiveActivity();
                // The error text needs an active activity; without one, the toast below shows an
                // empty string.
                String str = "";
                if (activity != null) {
                    str = activity.getString(R.string.facebook_error);
                }
                if (res == 0) {
                    if (activity != null) {
                        activity.dismissPd();
                    }
                    ViewUtils.showToast(str, Toast.LENGTH_SHORT);
                    Session session = Session.getActiveSession();
                    if (session != null) {
                        session.close();
                        session.closeAndClearTokenInformation();
                    }

                } else if (res == 3) {
                    // Dialog work is posted through ViewUtils.runInHandlerThread, while the
                    // session is closed right away on the current thread.
                    ViewUtils.runInHandlerThread(new Runnable() {
                        public void run() {
                            if (activity != null) {
                                activity.dismissPd();
                                ViewUtils.showConfirmDialog(activity, R.string.facebook_account,
                                        msg);
                            }
                        }
                    });

                    Session session = Session.getActiveSession();
                    if (session != null) {
                        session.close();
                        session.closeAndClearTokenInformation();
                    }
                }
                else if(res == 4){
                    // Code 4 shows a fixed not-verified notice instead of the server's msg.
                    ViewUtils.runInHandlerThread(new Runnable() {
                        public void run() {
                            if (activity != null) {
                                activity.dismissPd();
                                String alert = activity.getString(R.string.facebook_not_verified);
                                ViewUtils.showConfirmDialog(activity, R.string.kiwi_calendar,
                                        alert);
                            }
                        }
                    });

                    Session session = Session.getActiveSession();
                    if (session != null) {
                        session.close();
                        session.closeAndClearTokenInformation();
                    }
                }

                else {

                    if (activity != null) {
                        activity.dismissPd();
                    }
                    // Any other code counts as success. The returned user becomes the session user
                    // only after setLoginStatus(true); otherwise the Facebook session is dropped
                    // and only the connection id is reported.
                    if (getLoginStatus()) {
                        KiwiManager.sessionManager.setSelfUser(userJson);
                        KiwiManager.sessionManager.getSelfUser().setUserType(FACEBOOK_LOGIN_TYPE);
                        KiwiManager.initSession();
                    } else {
                        Session session = Session.getActiveSession();
                        if (session != null) {
                            session.close();
                            session.closeAndClearTokenInformation();
                        }
                    }

                    int connId = WebUtils.getJsonInt(responseJson, "conn_id");

                    // ret is true for non-home callers and "facebook" on the home activity; value
                    // is conn_id as a string, so conn_id 42 becomes "42".
                    HashMap<String, Object> resultMap = new HashMap<String, Object>();
                    if (!bIsHomeActivity) {
                        resultMap.put("ret", true);
                    } else {
                        resultMap.put("ret", FACEBOOK_LOGIN_TYPE);
                    }

                    resultMap.put("value", new StringBuilder(String.valueOf(connId)).toString());
                    if (mListener != null) {
                        mListener.onFinish(resultMap);
                    }
                }
            }

        });
        request.start(true);
    }

    /**
     * Passing null also clears the home-activity flag, which switches ret back to the boolean
     * form.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
        if (fragment == null) {
            bIsHomeActivity = false;
        }
    }

    public void setIsHomeActivity(boolean bIsHomeActivity) {
        this.bIsHomeActivity = bIsHomeActivity;
    }

    /**
     * Asks for the outcome of a flow identified by resToken as oauth/result?t=<token>;
     * requestFinished parses the reply.
     */
    public void checkOaut(String resToken) {
        String oautResultUrl = OAUTH_RESULT_URL + "?t=" + resToken;

        UrlRequest request = new UrlRequest(WebUtils.createURL(oautResultUrl));
        request.setDelegate(this);
        request.start(true);
    }

    /**
     * Sends the option string as given; requestFinished calls this with option "1" and the token
     * taken from a Facebook conflict reply.
     */
    public void handle_fb_conflict(String token, String option) {
        String oautFbConflictUrl = OAUTH_HANDLE_FB_CONFLICT + "?token=" + token + "&option="
                + option;

        UrlRequest request = new UrlRequest(WebUtils.createURL(oautFbConflictUrl));
        request.setDelegate(this);
        request.start(true);

    }

    /**
     * The method is for binding google contact by authentication
     * 
     * @param token : Authorization code, sent as a POST parameter.
     */
    public void bindGoogleByAuth(String token) {
        UrlRequest request = new UrlRequest(WebUtils
                .createURL(BIND_GOOGLE_BY_AUTH));

        // The authorization code travels as a POST parameter, not in the query string.
        request.setRequestMethod("POST");
        request.addPostParam("", token);

        request.setDelegate(this);
        request.start(true);
    }

    @Override
    public void requestFailed(@CheckForNull UrlRequest failRequest, int statusCode) {
        LogUtils.d("requestFailed url is %s , statusCode is %s",
                failRequest.getUrl().toString(), statusCode);

        // Only the connect path gets special handling: a 302 opens the response body as a page
        // inside the stored fragment, and other codes just dismiss the progress dialog. Failures
        // on any other path show a network error dialog.
        if (failRequest.getUrl().toString().contains(OAUTH_CONNECT_URL)) {

            String content = LangUtils.utf8String(failRequest.getData(), "");
            LogUtils.d("requestFailed content = %s", content);

            if (statusCode == 302) {
                String actifityName = LangUtils.utf8String(failRequest.getData(), "");
                // An empty body opens no page.
                if (LangUtils.isNotEmpty(actifityName)) {
                    LogUtils.d("requestFailed:url: %s",
                            actifityName);
                    ViewUtils.openWebPageInApp(fragment, actifityName);
                }

            } else {
                BaseActivity activity = (BaseActivity) ActivityManager
                        .getActiveActivity();
                if (activity != null) {
                    activity.dismissPd();

                }
            }
        } else {
            BaseActivity activity = (BaseActivity) ActivityManager
                    .getActiveActivity();
            if (activity != null) {
                ViewUtils.showConfirmDialog(activity, R.string.error, activity
                        .getString((R.string.network_error)));
            }
        }

    }

    /**
     * Read by the Facebook callback to decide whether the returned user replaces the session user.
     */
    private boolean isLogin = false;

    public void setLoginStatus(boolean bIsLogin) {
        isLogin = bIsLogin;
    }

    public void setListener(KiwiManager.RetrieveListener mListener) {
        this.mListener = mListener;
    }

    public KiwiManager.RetrieveListener getListener() {
        return mListener;
    }

    public boolean getLoginStatus() {
        return isLogin;
    }

    @Override
    public void requestFinished(@CheckForNull UrlRequest finishedRequest) {
        String content = LangUtils.utf8String(finishedRequest.getData(), "");
        // Only oauth/result replies are parsed; replies to connect, conflict or bind requests pass
        // through with no action.
        if (finishedRequest.getUrl().toString().contains(OAUTH_RESULT_URL)) {
            JSONObject responseJson = WebUtils.parseJsonObject(content);
            final int res = WebUtils.getJsonInt(responseJson, "res", 0);
            final String msg = WebUtils.getJsonString(responseJson, "msg", "");
            final String target = WebUtils.getJsonString(responseJson, "target");

            // target names the service; replies for any other target go to the last branch, which
            // at most logs.
            if (target.equals(GOOGLE_LOGIN_TYPE)) {
                // Google code 1 reports the connection id as an Integer, while the Facebook
                // branches report it as a String, so listeners must accept both.
                if (res == 1) {
                    int connId = WebUtils.getJsonInt(responseJson, "conn_id");

                    final HashMap<String, Object> resultMap = new HashMap<String, Object>();

                    if (!bIsHomeActivity) {
                        resultMap.put("ret", true);
                    } else {
                        resultMap.put("ret", target);
                    }
                    resultMap.put("value", connId);

                    if (mListener != null) {
                        mListener.onFinish(resultMap);
                    }

                } else if (res == 2) { // confilit
                    // Code 2 tells the user the Google account is in conflict and dismisses the
                    // progress dialog; code 0 below only dismisses it.
                    ViewUtils.runInHandlerThread(new Runnable() {
                        public void run() {
                            BaseActivity activity = (BaseActivity) ActivityManager
                                    .getActiveActivity();
                            if (activity != null) {
                                ViewUtils.showConfirmDialog(activity,
                                        R.string.google_calendar_title, activity
                                                .getString(R.string.google_conflict_alert));

                                activity.dismissPd();

                            }
                        }
                    });
                } else if (res == 0) {
                    ViewUtils.runInHandlerThread(new Runnable() {

                        public void run() {
                            BaseActivity activity = (BaseActivity) ActivityManager
                                    .getActiveActivity();
                            if (activity != null) {
                                activity.dismissPd();
                            }
                        }
                    });

                }
            } else if (target.equals(FACEBOOK_LOGIN_TYPE)) {
                // Facebook code 1 always adopts the returned user and starts the session, unlike
                // startFacebookConnection, which checks the login flag first.
                if (res == 1) {
                    JSONObject userJson = WebUtils.getJsonObject(responseJson, "user");
                    LogUtils.w("userJson string is %s ",
                            userJson.toString());
                    KiwiManager.sessionManager.setSelfUser(userJson);
                    KiwiManager.sessionManager.getSelfUser().setUserType(target);
                    KiwiManager.initSession();

                    int connId = WebUtils.getJsonInt(responseJson, "conn_id");

                    HashMap<String, Object> resultMap = new HashMap<String, Object>();

                    if (!bIsHomeActivity) {
                        resultMap.put("ret", true);
                    } else {
                        resultMap.put("ret", target);
                    }
                    resultMap.put("value", new StringBuilder(String.valueOf(connId)).toString());
                    if (mListener != null) {
                        mListener.onFinish(resultMap);
                    }
                } else if (res == 2) { // Facebook Conflict
                    // The info field holds JSON as a string, so it is parsed a second time to
                    // reach the token, which is sent straight back through handle_fb_conflict.
                    String conflictJsonStr = WebUtils.getJsonString(responseJson, "info", "");
                    JSONObject conflictJson = WebUtils.parseJsonObject(conflictJsonStr);
                    String fbToken = WebUtils.getJsonString(conflictJson, "token", "");
                    handle_fb_conflict(fbToken, "1");
                } else if (res == 3) { // Facebook Account
                    // Code 3 shows the server's msg and does not dismiss any progress dialog.
                    ViewUtils.runInHandlerThread(new Runnable() {

                        @Override
                        public void run() {
                            Activity activity = ActivityManager
                                    .getActiveActivity();
                            if (activity != null) {
                                ViewUtils.showConfirmDialog(activity,
                                        R.string.facebook_account, msg);
                            }

                        }
                    });
                }
            } else {
                if (finishedRequest.getUrl().toString()
                        .contains(OAUTH_HANDLE_FB_CONFLICT)) {
                    LogUtils.d("OAUTH_HANDLE_FB_CONFLICT: url is %s",
                            finishedRequest.getUrl().toString());

                }
            }
        }
    }
}
