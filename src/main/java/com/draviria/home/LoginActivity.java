/*
 * Handles sign-in with an email and password or through Facebook, then moves on to HomeActivity or
 * to LoadingAnimActivity. Both paths end in onFinish, because this activity is set as the listener
 * of both KiwiManager.sessionManager and ThirdLoginManager. A launch notice from KiwiManager can
 * also send the user home; that listener is attached only between onResume and onPause. The
 * Facebook UiLifecycleHelper must be fed every lifecycle call, activity result and saved state for
 * its session callback to fire.
 */
package com.draviria.home;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.flurry.android.FlurryAgent;
import com.draviria.base.BaseActivity;
import com.draviria.login.ThirdLoginManager;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		KiwiManager.RetrieveListener,TextWatcher,KiwiManager.KiwiDataNotifyListener{

	private AutoCompleteTextView mEmail_address;
	private EditText mPassword;
	private Button mLogin_btn;
	private TextView mForget_psw;
	private LoginButton mFBLogin_btn;
	
	
	private UiLifecycleHelper uiHelper;
    /**
     * Receives Facebook session changes through uiHelper and passes them to onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setLeft(getString(R.string.login));

		initUI();
		initData();
		
		// init facebook
    	uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		KiwiManager.addNotifyListener(this);
		
		uiHelper.onResume();
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		KiwiManager.removeNotifyListener(this);
		
		uiHelper.onPause();
	}

	private void initUI(){
		mFBLogin_btn = (LoginButton) findViewById(R.id.facebook_login_btn);
		// Sets the Facebook permissions to request; the button itself drives the Facebook sign-in.
		mFBLogin_btn.setReadPermissions(Arrays.asList("public_profile", "email", "user_friends", "user_events", "read_friendlists"));
		
		mLogin_btn = (Button) findViewById(R.id.login_btn);
		mEmail_address = (AutoCompleteTextView) findViewById(R.id.email_address);
		mPassword = (EditText) findViewById(R.id.password);
		mForget_psw = (TextView) findViewById(R.id.forget_password);
		SpannableString mpan = new SpannableString(getString(R.string.forget_password));
		// Underlines the whole text of the forgot-password link.
		mpan.setSpan(new UnderlineSpan(), 0, getString(R.string.forget_password).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mForget_psw.setText(mpan);
		
		// Runs once before the watchers are added, so the login button starts disabled while both
		// fields are empty.
		checkNamePass();
		
		mFBLogin_btn.setTypeface(ViewUtils.getLightTypeface());
		mLogin_btn.setTypeface(ViewUtils.getLightTypeface());
		mEmail_address.setTypeface(ViewUtils.getLightTypeface());
		mPassword.setTypeface(ViewUtils.getLightTypeface());
		mForget_psw.setTypeface(ViewUtils.getLightTypeface());
		
		mEmail_address.addTextChangedListener(this);
		mPassword.addTextChangedListener(this);
		mFBLogin_btn.setOnClickListener(this);
		mLogin_btn.setOnClickListener(this);
		mForget_psw.setOnClickListener(this);
		
		// Returning false leaves the editor action to the default handling.
		mEmail_address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
	}
	
	/**
	 * Binds this activity as the login result listener and fills the email field's suggestions
	 * from the device accounts.
	 */
	private void initData(){
		KiwiManager.sessionManager.setListener(this);
		
		ThirdLoginManager.getManager().setFragment(null);
		ThirdLoginManager.getManager().setListener(this);
		// Set to true while this screen exists and back to false in onDestroy.
		ThirdLoginManager.getManager().setLoginStatus(true);
		//get accounts
		ArrayList<String> accounts = new ArrayList<String>();
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		AccountManager accountManager = AccountManager.get(this);
		Account[] acc = accountManager.getAccounts();
		for(Account account : acc){
			LogUtils.d("initData->account name is %s,%s ", account.name,account.type);
			// A Google account is offered when its name is a valid email; any other account only
			// when it is a valid gmail.com address. The contains check drops duplicates, so the
			// same name from two accounts appears once.
			if(account.type.equals("com.google")){
				String possibleEmail = account.name;
				if(emailPattern.matcher(possibleEmail).matches() && !accounts.contains(possibleEmail)){
					accounts.add(possibleEmail);
				}
			}else{
				String possibleEmail = account.name;
				if(emailPattern.matcher(possibleEmail).matches() && possibleEmail.endsWith("@gmail.com") && !accounts.contains(possibleEmail)){
					accounts.add(possibleEmail);
				}
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, accounts);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mEmail_address.setAdapter(adapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ThirdLoginManager.getManager().setLoginStatus(false);
        uiHelper.onDestroy();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.facebook_login_btn:
			// Only logs the tap here.
			WebUtils.logFlurryEvent("reg_FB_click");
			break;
		case R.id.login_btn:
			// Starts a timed event that notify ends on a launch notice.
			FlurryAgent.logEvent("login_agenda_loading", true);
			String email = mEmail_address.getText().toString();
			String psw = mPassword.getText().toString();

			// Unlike checkNamePass, these checks use the untrimmed text, and the email must also
			// pass WebUtils.checkEmail.
			if (TextUtils.isEmpty(email) || !WebUtils.checkEmail(email)) {
				String msg = getString(R.string.email_empty_alert);
				ViewUtils.showToast(msg,0);
				break;
			}else if (TextUtils.isEmpty(psw)) {
				String msg = getString(R.string.pwd_empty_alert);
				ViewUtils.showToast(msg,0);
			}else{
				// The progress dialog stays up until onFinish or the launch notice dismisses it.
				showPd();
				if (KiwiManager.sessionManager != null) {
					KiwiManager.sessionManager.login(email, psw);
				}
				
			}

			break;
		case R.id.forget_password:
			JumpCenter.Jump2ForgetPwdActivity(this,-1,null);
			break;
		
			
		}
		
	}


	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * dict is null when the login fails, and in that case only the progress dialog is closed. On
	 * success the notify listener is removed first, so a launch notice cannot also navigate away
	 * from this screen, and the session listener too, so a later automatic login does not open
	 * HomeActivity again.
	 */
	@Override
	public void onFinish(final HashMap<String, Object> dict) {
		
		dismissPd();
		if (dict != null) {
			LogUtils.d("-------------login success------------", "");
			KiwiManager.removeNotifyListener(this);
			KiwiManager.sessionManager.setListener(null);
			ViewUtils.runInHandlerThread(new Runnable() {
				
				@Override
				public void run() {
					// The value under "value" is "login_suc" for an email login; any other value
					// is counted as a finished Facebook registration.
					Boolean ret = (Boolean) dict.get("ret");
					if (ret) {
						String name = (String) dict.get("value");
						if (!"login_suc".equals(name)) {
							WebUtils.logFlurryEvent("reg_FB_finish");
						}
						
						// When IOUtils.checkLogined() is false the next screen depends on the sync
						// state; otherwise HomeActivity opens directly.
						if(!IOUtils.checkLogined()){
							jump();
						}else{
							
							JumpCenter.Jump2HomeActivity(LoginActivity.this,-1,null);
							dismissPd();
							finish();
						}
						
					}
				}
			});
			
		}
	}

	/**
	 * A syncSuccess() of -1 opens LoadingAnimActivity in a new task that clears the back stack, so
	 * Back cannot return here; any other value opens HomeActivity. If syncManager is null, no
	 * screen opens.
	 */
	public void jump(){
		if (KiwiManager.syncManager != null) {//go to HomeActivity || LoadingAnimActivity
			if(KiwiManager.syncManager.syncSuccess() ==-1 ){
   
				Intent it = new Intent();
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				it.setClass(LoginActivity.this, LoadingAnimActivity.class);
				startActivity(it);
				dismissPd();
				finish();
			}else{
				JumpCenter.Jump2HomeActivity(this,-1,null);
				dismissPd();
				finish();
			}
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
		checkNamePass();
	}
	
	/**
	 * Runs after every edit of either field. Both fields are trimmed, so text of only spaces keeps
	 * the button disabled and grey.
	 */
	public void checkNamePass(){
		String email = mEmail_address.getText().toString().trim();
		String psw = mPassword.getText().toString().trim();
		
		if (TextUtils.isEmpty(email) || TextUtils.isEmpty(psw)) {
			
			mLogin_btn.setEnabled(false);
			mLogin_btn.setBackgroundResource(R.drawable.ic_login_disable);
		}else{
			mLogin_btn.setEnabled(true);
			mLogin_btn.setBackgroundResource(R.drawable.login_btn_bg);
		}
	}

	 private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	        // On an open session, the access token and expiry time in milliseconds go to
	        // ThirdLoginManager, whose result arrives in onFinish; a closed session is only
	        // logged.
	        if (state.isOpened()) {
	            Log.i(TAG, "Logged in... app id is " 
	            + session.getApplicationId());
	            
				java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();
				params.put("token", session.getAccessToken());

				params.put("expire", session.getExpirationDate().getTime());
				showPd();
				ThirdLoginManager.getManager().startFacebookConnection(params);
	            
	        } else if (state.isClosed()) {
	            Log.i(TAG, "Logged out...");
	        }
	    }

	@Override
	public void notify(KiwiManager.KiwiDataNotifyType notifyType, Object... params) {
		LogUtils.d("KiwiDataNotifyType in login ... %s", notifyType);
		switch (notifyType) {
		case KiwiDataNotifyTypeLaunch:
			// Clearing the session listener stops a pending login result from opening HomeActivity
			// again after this notice has.
			KiwiManager.sessionManager.setListener(null);
			ViewUtils.runInHandlerThread(new Runnable() {
				
				@Override
				public void run() {
					JumpCenter.Jump2HomeActivity(LoginActivity.this,-1,null);
					dismissPd();
					finish();
				}
			});
			// Ends the timed event started by the login button.
			FlurryAgent.endTimedEvent("login_agenda_loading");
			break;
		default:
			break;
		}
		
	}	
}
