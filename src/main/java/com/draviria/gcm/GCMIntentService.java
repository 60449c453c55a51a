package com.draviria.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import org.json.JSONObject;

public class GCMIntentService extends IntentService {

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // getMessageType is read before this check; an empty Bundle skips all handling but the
        // wake lock is still released below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type: only regular messages
             * are handled, any other message type is ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // send errors are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // deleted-message notices are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                /*
                 * Post notification of received message.
                 */
                LogUtils.d("Received: " + extras.toString());
                String msg = extras.getString("alert");
                String custom = extras.getString("custom");
                JSONObject json = WebUtils.parseJsonObject(custom);
                // -9 is the fallback when "custom" is missing, unparsable or has no "type";
                // sendNotification maps -9 to the "push_weekend" event.
                int type = -9;
                if (json != null) {
                    type = WebUtils.getJsonInt(json, "type", -9);
                }
                LogUtils.d(" gcm ms = %s custom %s", msg, custom);
                // notiId 0 asks sendNotification to pick a rolling ID so successive pushes don't
                // replace each other.
                KiwiGCMManager.getGCMManager().sendNotification(this, msg, 0, type, true);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
