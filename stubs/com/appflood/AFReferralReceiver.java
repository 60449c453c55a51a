// Stand-in for com.appflood.AFReferralReceiver of the AppFlood ad SDK, which no registry serves as
// a jar: the ad network is not rebuilt, so the install referral is passed on to no one.
package com.appflood;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AFReferralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
