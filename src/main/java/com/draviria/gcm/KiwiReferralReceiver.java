/*
 * Handles the install-referral broadcast: it forwards the intent to AFReferralReceiver, saves the
 * referrer string in its own preferences file and sends it with the device ID to the server. The
 * stored value is deleted only when the server answers with res 1, so an unconfirmed referrer
 * stays on the device.
 */
package com.draviria.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.appflood.AFReferralReceiver;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Receives the install referral, stores it locally and uploads it to the server.
 */
public class KiwiReferralReceiver extends BroadcastReceiver {
    /**
     * Filled with the URL-encoded referrer and then the Android ID.
     */
    public static final String UPLOAD_AFREFFERRAL_URL = "client/get_referer/?referer=%s&device_id=%s";
    public static final String SP_REFER_FILE = "google_refer_f";
    public static final String SP_REFER_KEY = "google_refer";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String content = intent.getStringExtra("referrer");
        LogUtils.w("ReferralReceiver: " + intent.getAction() + ", data=" + content);
        // The intent is forwarded even when it has no referrer extra; in that case nothing is
        // stored or uploaded.
        final AFReferralReceiver reveiver = new AFReferralReceiver();
        reveiver.onReceive(context, intent);
        // If we do receive the referral,
        // we first save it locally and then upload to server.
        if (content != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SP_REFER_FILE,
                    Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(SP_REFER_KEY, content);
            if (!editor.commit()) {
                LogUtils.w("Could not update saved web view auth handler token.");
            }
            // Any failure reading the Android ID, or a null result, leaves device_id empty in the
            // query.
            String ANDROID_ID = "";
            try {
                ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable throwable) {
            }
            if (ANDROID_ID == null) {
                ANDROID_ID = "";
            }
            String strUrl = String.format(UPLOAD_AFREFFERRAL_URL, URLEncoder.encode(content), ANDROID_ID);
            UrlRequest r = new UrlRequest(WebUtils.createURL(strUrl));
            // The callback reuses the editor captured above, so its commit removes only the saved
            // referrer.
            r.setDelegate(new UrlRequest.RequestDelegate() {
                @Override
                public void requestFailed(@CheckForNull UrlRequest failRequest, int statusCode) {
                    LogUtils.e("rrrrr AFReferraltReceiver failed %s", statusCode);
                }

                @Override
                public void requestFinished(@CheckForNull UrlRequest finishedRequest) {
                    String content = LangUtils.utf8String(finishedRequest.getData(), "");
                    JSONObject o = WebUtils.parseJsonObject(content);
                    // Success here is res 1; any other value or unparsable JSON keeps the saved
                    // referrer.
                    boolean success = WebUtils.getJsonInt(o, "res", -1) == 1;
                    if (success) {
                        editor.remove(SP_REFER_KEY);
                        if (!editor.commit()) {
                            LogUtils.e("rrrrr Could not editor.remove(SP_REFER_KEY);");
                        }
                    }
                }
            });
            // The outcome is handled only in the delegate; onReceive returns without waiting for
            // it.
            r.start();
        }
    }
}
