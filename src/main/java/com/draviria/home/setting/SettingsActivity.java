package com.draviria.home.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draviria.base.BaseActivity;
import com.draviria.home.MainActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.Constant;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

/**
 * Settings menu, opened from the side menu with request code 19. A new photo picked in the
 * profile screen is handed back as this screen's result (RESULT_OK with "need_update_photo" and
 * "new_photo", as for request code 8); log out restarts the app at MainActivity.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Each id must be a TextView in the settings layout, because of the cast below.
	 */
	private static final int[] ROWS = { R.id.profile, R.id.default_settings, R.id.notification,
			R.id.calendars, R.id.contact_us, R.id.log_out };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		setLeft(getString(R.string.settings));

		for (int id : ROWS) {
			TextView row = (TextView) findViewById(id);
			row.setTypeface(ViewUtils.getLightTypeface());
			row.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile:
			// The photo result comes back through onActivityResult with this request code.
			JumpCenter.Jump2Activity(this, UserinfoEditActivity.class, Constant.UPDATE_PHOTO, null);
			break;
		case R.id.default_settings:
			JumpCenter.Jump2Activity(this, DefaultSettingActivity.class, -1, null);
			break;
		case R.id.notification:
			JumpCenter.Jump2Activity(this, NotificationActivity.class, -1, null);
			break;
		case R.id.calendars:
			JumpCenter.Jump2Activity(this, CalendarsActivity.class, -1, null);
			break;
		case R.id.contact_us:
			JumpCenter.Jump2Activity(this, ContactUsActivity.class, -1, null);
			break;
		case R.id.log_out:
			logout();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constant.UPDATE_PHOTO && resultCode == RESULT_OK) {
			// The data is passed on unchanged, so the side menu reads the same extras it would get
			// from the profile screen.
			setResult(RESULT_OK, data);
		}
	}

	/**
	 * Tells the server first, while the session is still there; the local session is cleared
	 * whatever the answer (offline mode answers false).
	 */
	private void logout() {
		showPd();
		KiwiManager.sessionManager.logout(new KiwiManager.KiwiResultListener() {
			@Override
			public void onFinish(boolean result) {
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						// Runs on the handler thread after the server answers, whatever the
						// result.
						KiwiManager.logout();
						Intent it = new Intent(SettingsActivity.this, MainActivity.class);
						// Clearing the task leaves no earlier screen to go back to after logout.
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(it);
						finish();
					}
				});
			}
		});
	}
}
