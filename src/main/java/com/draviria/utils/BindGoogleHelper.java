package com.draviria.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.draviria.login.ThirdLoginManager;
import com.draviria.manager.KiwiSettingsManager;
import com.draviria.view.PlendarBuilder;
import com.draviria.web.UrlRequest;
import com.teltelix.kiwi.R;

import org.json.JSONArray;

/**
 * Connects a Google account of the device to the user on the server. An account the server already
 * holds is handed to the host at once through OnSetGoogleAccount; any other goes through the
 * server's consent page (oauth/connect, opened in WebActivity), whose key the host gets back with
 * request 17 "account_result_key" and passes to ThirdLoginManager.checkOaut.
 */
public class BindGoogleHelper {

    /** Request code of the system account chooser; its result carries "authAccount". */
    public static final int CHOOSE_ACCOUNT_CODE = 3333;

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public interface OnSetGoogleAccount {
        void setGoogleAccount(int connId);
    }

    private final Activity mActivity;
    private final OnSetGoogleAccount mListener;

    public BindGoogleHelper(Activity activity, OnSetGoogleAccount listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * Lists the device's Google accounts to pick one. When the app sees none (newer systems show
     * accounts only through their chooser), the system chooser is started instead; it can also add
     * an account and answers the host with request 3333.
     */
    public void showGoogleAccountDialog() {
        Account[] accounts = AccountManager.get(mActivity).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        // With no visible accounts, the chooser's result reaches the host's onActivityResult, not
        // this helper.
        if (accounts.length == 0) {
            mActivity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                    new String[] { GOOGLE_ACCOUNT_TYPE }, false, null, null, null, null), CHOOSE_ACCOUNT_CODE);
            return;
        }
        final String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        new PlendarBuilder(mActivity).setTitle(R.string.google_calendar_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes names, built in the order of accounts.
                        getCheckBindAccountAyncTask(names[which]);
                    }
                }).show();
    }

    /**
     * Looks the account up in the server's connections (user/json_get_connections, entries
     * [type, name, email, conn_id, conid]) off the main thread. A Google connection with that email
     * goes to the listener; otherwise oauth/connect?target=google&account=... is started, which
     * the server answers with a 302 to its consent page.
     */
    public void getCheckBindAccountAyncTask(final String account) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                UrlRequest r = new UrlRequest(WebUtils.createURL(KiwiSettingsManager.webinterface_allconnections)).startSync();
                // A failed request or a body that is not a JSON array leaves list null. That
                // counts as no match and leads to oauth/connect.
                JSONArray list = r.isResponseSucceed() ? WebUtils.getJsonArray(LangUtils.utf8String(r.getData(), "")) : null;
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONArray c = WebUtils.getJsonArray(list, i);
                    // The type at index 0 and the email at index 2 must both match, the email
                    // ignoring case; conn_id is read from index 3.
                    if (ThirdLoginManager.GOOGLE_LOGIN_TYPE.equals(WebUtils.getJsonString(c, 0))
                            && account.equalsIgnoreCase(WebUtils.getJsonString(c, 2))) {
                        return WebUtils.getJsonInt(c, 3);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Integer connId) {
                // onPostExecute runs on the main thread, so the listener and startConnection are
                // called there.
                if (connId != null) {
                    mListener.setGoogleAccount(connId);
                } else {
                    // The account is URL-encoded because it is appended as a query parameter after
                    // the target value.
                    ThirdLoginManager.getManager().startConnection(
                            ThirdLoginManager.GOOGLE_LOGIN_TYPE + "&account=" + WebUtils.urlEncode(account));
                }
            }
        }.execute();
    }
}
