// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services, which no
// registry serves as a jar. GCM is a push host that is not rebuilt: register hands back an id
// made from the package and the sender ids, and a push reaches the app as the broadcast that
// gcm.GCMBroadcastReceiver receives.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** The push's "message_type" extra; a push without one is a regular message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /** Returns the registration id "package:senderIds". */
    public String register(String... senderIds) throws IOException {
        // Never fails, unlike the library's, which throws IOException when the service cannot be
        // reached.
        return context.getPackageName() + ":" + TextUtils.join(",", senderIds);
    }
}
