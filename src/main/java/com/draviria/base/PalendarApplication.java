/*
 * Keeps a static reference to the application for getApplication. It is set before
 * KiwiManager.initialize, so code run during that setup can already read it.
 */
package com.draviria.base;

import android.app.Application;

import com.draviria.manager.KiwiManager;
import com.draviria.utils.LogUtils;

public class PalendarApplication extends Application {

	public static PalendarApplication application;

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		LogUtils.d("PalendarApplication ... onCreate ", "");
		KiwiManager.initialize(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public static PalendarApplication getApplication() {
		return application;
	}
}
