package com.draviria.home;

import android.os.Bundle;
import android.view.View;

import com.draviria.base.BaseActivity;
import com.draviria.event.KiwiEvent;
import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.Constant;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.WebUtils;
import com.teltelix.kiwi.R;

import java.io.Serializable;

/**
 * The launcher. A signed-in user goes on to the calendar, through the first-sync screen while that
 * sync has not finished, and a notification tap that carries an event opens that event; anyone
 * else gets the welcome screen with Log in and Sign up.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The notification flag is read only when extras exist. Otherwise the open counts as an
		// icon launch.
		boolean fromNotification = extras != null && extras.getBoolean(Constant.IS_NOTIFICATION);
		// The event name carries the notification type as a suffix, which is 0 when the extra is
		// absent.
		WebUtils.logFlurryEvent(fromNotification ? Constant.APP_OPEN_NOTIFICATION_ + extras.getInt("type")
				: Constant.APP_OPEN_ICON);
		// A session manager that is not yet created counts as logged out.
		if (KiwiManager.sessionManager != null && KiwiManager.sessionManager.isLogin()) {
			Serializable value = extras == null ? null : extras.getSerializable(Constant.SERIALIZABLE_VALUE);
			if (value instanceof KiwiEvent) {
				Bundle b = new Bundle();
				b.putSerializable("event", value);
				JumpCenter.Jump2Activity(this, ViewEventActivity.class, -1, b);
			} else if (KiwiManager.syncManager != null && KiwiManager.syncManager.syncSuccess() == -1) {
				JumpCenter.Jump2Activity(this, LoadingAnimActivity.class, -1, null);
			} else {
				JumpCenter.Jump2HomeActivity(this, -1, extras);
			}
			// Finished so that Back from the next screen does not land here.
			finish();
			return;
		}
		setContentView(R.layout.main_welcome);
		findViewById(R.id.welcome_login).setOnClickListener(this);
		findViewById(R.id.welcome_sign_up).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.welcome_login) {
			JumpCenter.Jump2Activity(this, LoginActivity.class, -1, null);
		} else {
			WebUtils.logFlurryEvent(Constant.REG_EMAIL_CLICK);
			JumpCenter.Jump2Activity(this, EmailSignUpActivity.class, -1, null);
		}
	}
}
