package com.draviria.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.draviria.base.BaseActivity;
import com.draviria.event.KiwiEvent;
import com.draviria.login.ThirdLoginManager;
import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.Constant;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.teltelix.kiwi.R;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The launcher. A signed-in user goes on to the calendar, through the first-sync screen while that
 * sync has not finished, and a notification tap that carries an event opens that event; anyone
 * else gets the welcome screen with Log in, Sign up and the login screen's Facebook button.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, KiwiManager.RetrieveListener {

	/** Null unless the welcome shows. */
	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// As on the login screen: an opened session's token goes to the server-side Facebook login.
			if (state.isOpened()) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("token", session.getAccessToken());
				params.put("expire", session.getExpirationDate().getTime());
				showPd();
				ThirdLoginManager.getManager().startFacebookConnection(params);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		boolean fromNotification = extras != null && extras.getBoolean(Constant.IS_NOTIFICATION);
		WebUtils.logFlurryEvent(fromNotification ? Constant.APP_OPEN_NOTIFICATION_ + extras.getInt("type")
				: Constant.APP_OPEN_ICON);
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
			finish();
			return;
		}
		setContentView(R.layout.main_welcome);
		findViewById(R.id.welcome_login).setOnClickListener(this);
		findViewById(R.id.welcome_sign_up).setOnClickListener(this);
		LoginButton fb = (LoginButton) findViewById(R.id.facebook_login_btn);
		fb.setReadPermissions(Arrays.asList("public_profile", "email", "user_friends", "user_events", "read_friendlists"));
		fb.setOnClickListener(this);
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (uiHelper != null) {
			// Registered on every return, as the login screen opened from here takes these over.
			ThirdLoginManager.getManager().setFragment(null);
			ThirdLoginManager.getManager().setListener(this);
			ThirdLoginManager.getManager().setLoginStatus(true);
			uiHelper.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (uiHelper != null) {
			uiHelper.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (uiHelper != null) {
			ThirdLoginManager.getManager().setLoginStatus(false);
			uiHelper.onDestroy();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (uiHelper != null) {
			uiHelper.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (uiHelper != null) {
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.welcome_login) {
			JumpCenter.Jump2Activity(this, LoginActivity.class, -1, null);
		} else if (v.getId() == R.id.facebook_login_btn) {
			WebUtils.logFlurryEvent("reg_FB_click");
		} else {
			WebUtils.logFlurryEvent(Constant.REG_EMAIL_CLICK);
			JumpCenter.Jump2Activity(this, EmailSignUpActivity.class, -1, null);
		}
	}

	/** The Facebook login's answer: signed in, on to the calendar as the login screen goes. */
	@Override
	public void onFinish(final HashMap<String, Object> dict) {
		dismissPd();
		if (dict != null && Boolean.TRUE.equals(dict.get("ret"))) {
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					WebUtils.logFlurryEvent("reg_FB_finish");
					if (KiwiManager.syncManager.syncSuccess() == -1) {
						JumpCenter.Jump2Activity(MainActivity.this, LoadingAnimActivity.class, -1, null);
					} else {
						JumpCenter.Jump2HomeActivity(MainActivity.this, -1, null);
					}
					finish();
				}
			});
		}
	}
}
