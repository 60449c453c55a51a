package com.draviria.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives GCM pushes and hands them to GCMIntentService while holding a wake lock, which
 * GCMIntentService releases through completeWakefulIntent when it is done.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "com.draviria.gcm.wakelockid";
    // at most this long if the service never completes the intent
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

    private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<PowerManager.WakeLock>();
    private static int sNextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setComponent(new ComponentName(context.getPackageName(), GCMIntentService.class.getName()));
        // startService runs inside this lock, as does completeWakefulIntent. The service therefore
        // cannot look up its id before the wake lock is stored under it.
        synchronized (sActiveWakeLocks) {
            // Ids start at 1 because completeWakefulIntent reads 0 as "no wake lock".
            int id = sNextId++;
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            // No lock is taken when no service was started, since nothing would release it before
            // the timeout.
            if (context.startService(service) == null) {
                return;
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kiwi:gcm");
            // Not reference counted, so one release ends the lock even if the timeout has already
            // released it.
            wl.setReferenceCounted(false);
            wl.acquire(WAKE_LOCK_TIMEOUT);
            sActiveWakeLocks.put(id, wl);
        }
    }

    /**
     * Releases the wake lock taken for intent; returns false if the intent holds none.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (sActiveWakeLocks) {
            PowerManager.WakeLock wl = sActiveWakeLocks.get(id);
            if (wl == null) {
                return false;
            }
            wl.release();
            // Removing the entry makes a second completion of the same intent return false.
            sActiveWakeLocks.remove(id);
            return true;
        }
    }
}
