/*
 * Onboarding screen that offers to connect a Google account. It goes straight home when an account
 * is already connected or the "close_google_bind" preference is set. Otherwise Connect opens
 * BindGoogleHelper's account dialog. Results come back through onActivityResult, then onFinish,
 * then setGoogleAccount, which runs two syncs before startSyncGoogle waits for the Google sync
 * notice and opens the calendar chooser. A progress dialog covers the wait and is dismissed at the
 * end or on failure.
 */
package com.draviria.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.draviria.adapter.HeaderDateAdapter;
import com.draviria.base.BaseActivity;
import com.draviria.login.ThirdLoginManager;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.BindGoogleHelper;
import com.draviria.utils.IOUtils;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.teltelix.kiwi.R;

import java.util.HashMap;

public class ConnectGoogleActivity extends BaseActivity implements
		KiwiManager.RetrieveListener, BindGoogleHelper.OnSetGoogleAccount {
	private ImageView imageViewConnect;
	private ImageView imageViewSkip;
	private boolean from_sign_up = false;
	private BindGoogleHelper mBindGoogleHelper;
	ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every jump to the home screen forwards this flag.
		from_sign_up = getIntent().getBooleanExtra("from_sign_up", false);
		// Already connected, so this skips the screen and flags the home screen as coming from
		// loading.
		if (IOUtils.checkConnectLogined()) {
			new HeaderDateAdapter(this);
			Bundle bund = new Bundle();
			bund.putBoolean("from_loading", true);
			bund.putBoolean("from_sign_up", from_sign_up);
			JumpCenter.Jump2HomeActivity(ConnectGoogleActivity.this, -1, bund);
			finish();
		} else {
            // Saves the signed-in user's login email together with "connect_google_loaded".
            if(KiwiManager.sessionManager.isLogin()){
                IOUtils.savePreferenceValue(KiwiManager.sessionManager.getSelfUser().getLoginEmail(), "connect_google_loaded");
            }
			setContentView(R.layout.activity_connect_google);
			init();
		}
	}
    @Override
    protected void onResume() {
        // The helper and this activity's listener role are set up again on each resume, and the
        // login manager is told it is not serving the home screen.
        mBindGoogleHelper = new BindGoogleHelper(ConnectGoogleActivity.this, this);
        ThirdLoginManager.getManager().setListener(this);
		ThirdLoginManager.getManager().setIsHomeActivity(false);
        super.onResume();
    }

	private void init() {
		// A non-empty value is written only after a successful sync, in setGoogleAccount, so later
		// launches skip straight home.
		if (!LangUtils.isEmpty(IOUtils.getPreferenceValue("close_google_bind"))) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("from_sign_up", from_sign_up);
			JumpCenter.Jump2HomeActivity(ConnectGoogleActivity.this, -1, bundle);
			finish();
		} else {
			imageViewConnect = (ImageView) findViewById(R.id.imageView_connect);
			imageViewSkip = (ImageView) findViewById(R.id.imageView_skip);
			imageViewConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					WebUtils.logFlurryEvent("connect_google_click");
					mBindGoogleHelper.showGoogleAccountDialog();
				}
			});
			imageViewSkip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("from_sign_up", from_sign_up);
					JumpCenter.Jump2HomeActivity(ConnectGoogleActivity.this,
							-1, bundle);
					finish();
				}
			});
		}
	}

	public void dismissPd() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * The first call creates and shows an indeterminate, back-cancelable dialog; later calls show
	 * it again unless the activity is finishing, and any exception from showing is caught.
	 */
	public void showPd() {
		if (pd == null) {
			pd = ProgressDialog.show(ConnectGoogleActivity.this, "",
					getString(R.string.loading), true, true);
			pd.setCanceledOnTouchOutside(false);
		} else if (!this.isFinishing()) {
			if (!pd.isShowing()) {
				try {
					pd.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 17 carries an OAuth key; the dialog is shown before the check starts. Code 3333
		// carries a chosen account name, and an empty name or a cancel closes the dialog.
		if (requestCode == 17) {		
			if (resultCode == RESULT_OK && data != null) {				
				String key = data.getStringExtra("account_result_key");
				showPd();
				ThirdLoginManager.getManager().checkOaut(key);
			}
		}else if(requestCode == 3333){
			if(resultCode == RESULT_OK){
				String authAccount = data.getStringExtra("authAccount");
				if(authAccount != null && !authAccount.equals("")){
					mBindGoogleHelper.getCheckBindAccountAyncTask(authAccount);
				}else{
					dismissPd();
				}
			}else{
				dismissPd();
			}
		}
	}

	@Override
	public void setGoogleAccount(int conn_id) {
		KiwiManager.settingManager.syncDataWithTarget("google", conn_id,
				new KiwiManager.KiwiSyncListener() {
					@Override
					public void onFinish(boolean result, String msg) {
						if (result) {
							KiwiManager.settingManager
									.syncDataWithCallback(new KiwiManager.KiwiSyncListener() {
										@Override
										public void onFinish(boolean result,
												String msg) {
											startSyncGoogle();
                                            IOUtils.savePreferenceValue(
                                                    "close_google_bind",
                                                    "close");
										}
									});
						}
					}
				});
	}

	@Override
	public void onFinish(HashMap<String, Object> dict) {
		if (dict != null) {
			Boolean result = (Boolean) dict.get("ret");
			if (result) {
				int conn_id = (Integer)dict.get("value");
				setGoogleAccount(conn_id);
			}
		}
	}

	/**
	 * The listener is registered before the sync starts, so the notice cannot be missed. It
	 * removes itself on the first Google sync notice, then, on the handler thread, opens the
	 * calendar chooser, finishes this screen and closes the dialog.
	 */
	private void startSyncGoogle() {
		KiwiManager.addNotifyListener(new KiwiManager.KiwiDataNotifyListener() {
			@Override
			public void notify(KiwiManager.KiwiDataNotifyType notifyType, Object... params) {
				LogUtils.d("sync google %s", notifyType);
				if (notifyType == KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeSyncGoogle) {
					KiwiManager.removeNotifyListener(this);
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							LogUtils.d("sync google finish webactivity");
							LangUtils.isNotEmpty(KiwiManager.settingManager.googleCalendars());
							WebUtils.logFlurryEvent("connect_google_finish");
							JumpCenter.Jump2ChoseGoogleLabelActivity(
									ConnectGoogleActivity.this, -1, null);
							finish();
							dismissPd();
						}
					});
				}
			}
		});
		if (KiwiManager.syncManager != null) {
			KiwiManager.syncManager.startCheckSyncGoogle();
		}
	}

	/**
	 * Clearing the listener stops the login manager from calling back into this destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ThirdLoginManager.getManager().setListener(null);
		dismissPd();
	}

	public Context getContext() {
		return this;
	}
}
