/*
 * Reacts to connectivity broadcasts: it switches the session between online and offline mode,
 * starts a sync job on reconnection and warns the user when the connection drops.
 */
package com.draviria.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiSessionManager;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;

public class KiwiNetWorkReceiver extends BroadcastReceiver {

	private static long lastTime ;
	@Override
	public void onReceive(Context context, Intent intent) {
		if (KiwiManager.sessionManager != null) {
			boolean isConnected = WebUtils.isNetworkConnected(context);
			LogUtils.d("isNetworkConnected %s", isConnected);
			if(!isConnected){
				long time = System.currentTimeMillis();
				// The static timestamp limits the offline toast to one per 100000 ms across all
				// instances of the receiver. Because it starts at 0, the first drop always shows
				// the toast.
				if(Math.abs(lastTime - time) > 100000){
					ViewUtils.showToast("No Internet connection available\n       Working in offline mode.", Toast.LENGTH_LONG);
					lastTime = time;
				}
			}
			boolean enableMode = KiwiManager.sessionManager.getMode() == KiwiSessionManager.KiwiSessionMode.KiwiSessionModeOnline;
			// Acts only when the network state differs from the session mode, so repeated
			// broadcasts with the same state do not start the sync again.
			if (isConnected != enableMode) {
				KiwiManager.sessionManager.setMode(isConnected ? KiwiSessionManager.KiwiSessionMode.KiwiSessionModeOnline: KiwiSessionManager.KiwiSessionMode.KiwiSessionModeOffline);
				if (isConnected && KiwiManager.syncManager != null) {
					KiwiManager.startSyncJob();
				}
			}
		}
	}

}
