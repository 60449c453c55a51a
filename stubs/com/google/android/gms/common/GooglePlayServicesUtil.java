// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil of Google Play services: the
// stand-in services are always present.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error code is ever returned, so none is recoverable. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
