/*
 * Shows a web page in a full-screen WebView and watches its navigation for a third-party login
 * result. onCreate reads the page address from the "url" intent extra, clears cookies, installs
 * the two clients below and registers this screen as the ThirdLoginManager listener. When the page
 * navigates to a URL containing "/oauth/result?t=", the client takes the text after that marker as
 * the key. If the login manager reports no login in progress, the key goes back to the calling
 * screen as an activity result; otherwise the manager checks it, and the outcome arrives later
 * through onFinish. onFinish then moves on to the loading or home screen.
 */
package com.draviria.web;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.draviria.base.BaseActivity;
import com.draviria.home.HomeActivity;
import com.draviria.home.LoadingAnimActivity;
import com.draviria.login.ThirdLoginManager;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.HashMap;

public class WebActivity extends BaseActivity implements KiwiManager.RetrieveListener {

    public static final String EXTRA_BACKABLE = "extra_backable";

    /** the initial url to be loaded */
    public static final String EXTRA_INIT_URL = "init_url";

    /**
     * If true, we will load this url as a require sid url, otherwise it's loaded as public web
     * resource.
     */
    public static final String EXTRA_REQUIRE_SID = "extra_require_sid";

    /**
     * If true, the option menu is available, otherwise it is disabled on this web activity
     */
    public static final String EXTRA_SUPPORT_MENU = "extra_support_menu";


    public static final String IMAGE_UNSPECIFIED = "image/*";

    private WebView webView;

    /**
     * Not read anywhere in this class; back presses are always passed to the superclass.
     */
    protected boolean backable = true;

    /**
     * When false, onKeyDown consumes the menu key so that no options menu opens.
     */
    protected boolean supportMenu = true;

    /** The title of the current activity */
    @CheckForNull
    protected TextView titleView;
    private String url;
    /**
     * Read from the boolean "source" extra and only logged.
     */
    private boolean isGoogle;

    @Override
    public void onDestroy() {
        // RESULT_OK carries no data here, so a caller that already got the login key from
        // shouldOverrideUrlLoading keeps that earlier result.
        setResult(RESULT_OK);
        // The screen that opened this one may have registered itself again when it resumed, so
        // only this screen's own registration is dropped.
        if (ThirdLoginManager.getManager().getListener() == this)
            ThirdLoginManager.getManager().setListener(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d(" web activity resume", getClass().toString());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Uses the "title" intent extra as the activity title when it is non-empty,
     * otherwise the given title.
     */
    @Override
    public void setTitle(CharSequence title) {
        String customizedTitle = getIntent().getStringExtra("title");
        if (!LangUtils.isEmpty(customizedTitle)) {
            super.setTitle(customizedTitle);
        } else {
            super.setTitle(title);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_MENU && !supportMenu) {
            // Disable the menu button intentionally
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Passes a configuration change on to the superclass and does nothing more here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A flag of 0 goes straight to the superclass and skips this class's key handling. Any other
     * value goes through onKeyDown, which also hands the back key to the superclass, so both paths
     * end in the same back handling.
     */
    public void priaBack(int flag) {
        if (flag == 0) {
            super.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        } else {
            onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only request code 17 is recognized, and it is only logged.
        switch (requestCode) {
            case 17:
                LogUtils.d("BIND_ACCOUNT_CODE -----------%s", requestCode);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        isGoogle = getIntent().getBooleanExtra("source", false);
        LogUtils.d("[onCreate]...WebView isGoogle %s", isGoogle);
        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        // The WebView is told not to offer saving passwords typed into login forms.
        s.setSavePassword(false);
        // The sync manager is created before CookieManager is used, and all cookies are then
        // removed so that each login page starts without a stored session.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
        webView.requestFocus();
        PalendarWebViewClient palendarWebViewClient = new PalendarWebViewClient();
        webView.setWebViewClient(palendarWebViewClient);
        webView.setWebChromeClient(new PalendarWebChromeClient());
        webView.loadUrl(url);
        LogUtils.d(" url = %s", url);
        setContentView(webView);
        // Registered last, after the first page load has started; onDestroy removes this
        // registration only if it is still this screen.
        ThirdLoginManager.getManager().setListener(WebActivity.this);
    }

    private class PalendarWebChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
        }
    }

    private class PalendarWebViewClient extends WebViewClient {

        String k;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.d("shouldOverrideUrlLoading  %s", url);
            k = "/oauth/result?t=";
            Log.d(TAG, "google:url is " + url);
            if (url.contains(k)) {
                String key = url.substring(url.indexOf(k) + k.length());
                LogUtils.d("PalendarWebViewClient:url is " + url + " ; key is " + key);
                // With no login in progress, the key is returned to the caller under
                // "account_result_key" and this screen closes. Otherwise the manager verifies the
                // key, and this screen stays open until onFinish.
                if (!ThirdLoginManager.getManager().getLoginStatus()) {
                    Intent i = new Intent();
                    i.putExtra("account_result_key", key);
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    ThirdLoginManager.getManager().checkOaut(key);
                }
            } else {
                LogUtils.d("webActivity url is " + url);
                webView.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtils.d("onPageStarted 0000000000000 %s", url);
            // The progress indicator is shown at each page start and dismissed in onPageFinished,
            // so every load is bracketed.
            showPd();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtils.d("onPageFinished 1111111111 url = %s", url);
            dismissPd();
        }
    }

    @Override
    public void onFinish(HashMap<String, Object> retMap) {
        LogUtils.d("use fb login -->onfinish", "");
        if (retMap != null) {
            final Boolean ret = (Boolean) retMap.get("ret");
            if (ret) {
                LogUtils.d("use fb login -->onfinish Jump2HomeActivity", "");
                WebUtils.logFlurryEvent("reg_FB_finish");
                if (!IOUtils.checkLogined()) {
                    KiwiManager.sessionManager.getSelfUser();
                    final Intent it = new Intent();
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    it.setClass(WebActivity.this, LoadingAnimActivity.class);
                    startActivity(it);
                    finish();
                } else {
                    JumpCenter.Jump2Activity(this, HomeActivity.class, -1, null);
                }
            }
        }
    }
}
