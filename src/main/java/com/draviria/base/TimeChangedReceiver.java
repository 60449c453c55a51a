/*
 * Forwards each time broadcast it receives to the single listener set through setListener;
 * broadcasts that arrive before a listener is set are only logged.
 */
package com.draviria.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draviria.utils.LogUtils;
import com.draviria.view.interfac.TimeChangedListener;

public class TimeChangedReceiver extends BroadcastReceiver {

	private TimeChangedListener mChangedListener;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.d("time changed action %s\t", intent.getAction());
		if(mChangedListener != null)
			mChangedListener.onDateChangedListener();
	}
	
	public void setListener(TimeChangedListener listener) {
		this.mChangedListener = listener;
	}
	
}
