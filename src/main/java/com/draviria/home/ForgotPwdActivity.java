/*
 * Lets a user ask for a password reset by email, or sign in with Facebook from the same screen.
 * The save button sends a non-empty email to KiwiForgetPwdManager, and an empty one only shows a
 * toast. Facebook login goes through UiLifecycleHelper, which must receive every lifecycle call
 * and activity result. Once the session opens, its token and expiry go to ThirdLoginManager, which
 * reports back through onFinish while this activity is its listener; a true "ret" then opens
 * HomeActivity.
 */
package com.draviria.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.draviria.base.BaseActivity;
import com.draviria.login.ThirdLoginManager;
import com.draviria.manager.KiwiForgetPwdManager;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.teltelix.kiwi.R;

import java.util.Arrays;
import java.util.HashMap;

public class ForgotPwdActivity extends BaseActivity implements View.OnClickListener , KiwiManager.RetrieveListener{

	private LoginButton mFBLogin_btn;
	private EditText mEmail_address;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_pwd);
		
		setLeft(R.string.retrieve_pwd);//left 带有文字
		setRight(R.string.save);
		initUI();
		// Makes this activity the receiver of ThirdLoginManager results, with no fragment
		// attached; onDestroy removes the listener and clears the login status.
		ThirdLoginManager.getManager().setListener(this);
		ThirdLoginManager.getManager().setFragment(null);
		ThirdLoginManager.getManager().setLoginStatus(true);
		// callback is assigned where it is declared, so it is set before this line runs.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		uiHelper.onResume();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		uiHelper.onPause();
	}

	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			
			onSessionStateChange(session, state, exception);
			
		}
	};
	
	private UiLifecycleHelper uiHelper;
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		
		// The expiry is passed as epoch milliseconds from Date.getTime().
		if (state.isOpened()) {
			
			Log.i(TAG, "Logged in... app id is " + session.getApplicationId());
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("token", session.getAccessToken());
			params.put("expire",session.getExpirationDate().getTime());
			ThirdLoginManager.getManager().startFacebookConnection(params);
			
		} else if (state.isClosed()) {
			
			Log.i(TAG, "Logged out...");
			
		}

	}
	
	private void initUI() {
		
		mFBLogin_btn = (LoginButton)findViewById(R.id.facebook_login_btn);
		// These read permissions are requested when the Facebook login button starts a login.
		mFBLogin_btn.setReadPermissions(Arrays.asList("public_profile", "email", "user_friends", "user_events", "read_friendlists"));
		mEmail_address = (EditText)findViewById(R.id.email_address);
		
		((TextView)findViewById(R.id.retrive_pwd_alert)).setTypeface(ViewUtils.getLightTypeface());
		mFBLogin_btn.setTypeface(ViewUtils.getLightTypeface());
		mEmail_address.setTypeface(ViewUtils.getLightTypeface());
		
		mFBLogin_btn.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ThirdLoginManager.getManager().setListener(null);
		uiHelper.onDestroy();
		ThirdLoginManager.getManager().setLoginStatus(false);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		
		super.onSaveInstanceState(outstate);
		uiHelper.onSaveInstanceState(outstate);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//转发返回数据给第三方接入页面
		uiHelper.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 17){
			if(resultCode == Activity.RESULT_OK){
				if(data!=null){
					String key = data.getStringExtra("account_result_key");
					ThirdLoginManager.getManager().checkOaut(key);
					
				}
			}
			
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// Only logs an analytics event for the click.
		case R.id.facebook_login_btn:
			WebUtils.logFlurryEvent("reg_FB_click");
			break;
			
		default:
			break;
		}
	}
	@Override
	protected void onRightClick(View view) {
		super.onRightClick(view);
		
		String email = mEmail_address.getText().toString();
		
		if (TextUtils.isEmpty(email)) {
			
			ViewUtils.showToast(getString(R.string.email_empty_alert),Toast.LENGTH_SHORT);
			
		} else {
			KiwiForgetPwdManager.getInstance().startConnection(email);
		}
	}

	@Override
	public void onFinish(HashMap<String, Object> dict) {
		
		LogUtils.d("use fb login -->onfinish", "");
		if (dict != null) {
			
			// "ret" must hold a Boolean here, because it is unboxed for the check; a false result
			// leaves the user on this screen.
			Boolean result = (Boolean) dict.get("ret");
			if (result) {
				
				LogUtils.d("use fb login -->onfinish Jump2HomeActivity", "");
				WebUtils.logFlurryEvent("reg_FB_finish");
				JumpCenter.Jump2Activity(ForgotPwdActivity.this, HomeActivity.class,
						-1, null);
				
			}
			
		}
		
	}

}
