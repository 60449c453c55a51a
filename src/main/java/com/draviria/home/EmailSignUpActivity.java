/*
 * Runs the email sign-up screen: it builds the form, pre-fills the name from the device owner's
 * profile and the email from device accounts, checks the input when sign-up is tapped and asks the
 * session manager to register. The outcome comes back through onFinish, which on success starts
 * ConnectGoogleActivity in a fresh task. initUI must run before initData, because initData and
 * getUserName write into the views that initUI looks up. The get_name and get_email flags are set
 * while pre-filling and are read again at the end to log which pre-filled values lasted through to
 * a finished sign-up. focusIndex is shared by getUserName and initData to pick the field that gets
 * focus first.
 */
package com.draviria.home;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.draviria.base.BaseActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.CropImageHelper;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.view.RingView;
import com.draviria.view.interfac.IPhotoListener;
import com.draviria.web.UrlRequest;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EmailSignUpActivity extends BaseActivity implements IPhotoListener,
	View.OnClickListener, KiwiManager.RetrieveListener,TextWatcher {
	
    private final String PRIVACY_URL = "http://planner-app.example/privacy";
    private final String UPDATE_BASIC_INFO = "user/json_update_general_setting";
    private CropImageHelper mCropImageHelper;
    
    /**
     * Set only by code not shown here.
     */
    private Bitmap mPhoto_bitmap;
    private RingView mSelect_photo;
    private AutoCompleteTextView mEmail_address;
    private EditText mFirst_name,mLast_name,mPassword;
    private TextView mSign_up_des;
    private Button mSign_up_btn;
    /**
     * Set true when the name or email fields were pre-filled from the device. The flags drive the
     * analytics events logged at start and at completion.
     */
    private boolean get_name = false,get_email = false;
    /**
     * Photo circle metrics computed in initData; radius is derived from the other two.
     */
    private int c_w,circle_w,radius;
    
    /**
     * Link span for the terms text; its click opens the same address as the privacy span.
     */
    private ClickableSpan mTermsClickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            ViewUtils.openExternalUri(EmailSignUpActivity.this, PRIVACY_URL);
        }
        
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.green));
        }
    };
    private ClickableSpan mPrivacyClickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            ViewUtils.openExternalUri(EmailSignUpActivity.this, PRIVACY_URL);
        }
        
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.green));
        }
    };

	/**
	 * Assigned in onFinish after a successful registration; uploadinfo reads it, so it must run
	 * after that point.
	 */
	private JSONObject jsonObject;
	/**
	 * Index of the field to focus: 0 first name, 1 last name, 2 email, 3 password. -1 means no
	 * choice has been made yet.
	 */
	private int focusIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_email_sign_up);
		initUI();
		initData();
		// Both flags are set by initData, so this check must come after it; the event marks a form
		// where name and email were both pre-filled.
		if(get_name && get_email){
			WebUtils.logFlurryEvent("reg_email_getall");
		}
		mCropImageHelper = new CropImageHelper(this);
	}
	
	private void initUI() {
		setLeft(getString(R.string.sign_up));
		mSign_up_btn = (Button) findViewById(R.id.sign_up_btn);
		mSign_up_des = (TextView) findViewById(R.id.sign_up_des);
		mFirst_name = (EditText) findViewById(R.id.first_name);
		mLast_name = (EditText) findViewById(R.id.last_name);
		mEmail_address = (AutoCompleteTextView) findViewById(R.id.email_address);
		mPassword = (EditText) findViewById(R.id.password);
		
		mSign_up_btn.setOnClickListener(this);
		mFirst_name.addTextChangedListener(this);
		mLast_name.addTextChangedListener(this);
		mEmail_address.addTextChangedListener(this);
		mPassword.addTextChangedListener(this);
		mFirst_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				return false;
			}
		});
		mFirst_name.setTypeface(ViewUtils.getLightTypeface());
		mLast_name.setTypeface(ViewUtils.getLightTypeface());
		mEmail_address.setTypeface(ViewUtils.getLightTypeface());
		mPassword.setTypeface(ViewUtils.getLightTypeface());
		mSign_up_btn.setTypeface(ViewUtils.getLightTypeface());
		mSign_up_des.setTypeface(ViewUtils.getLightTypeface());
		
		mEmail_address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				return false;
			}
		});
		// The format places the privacy text inside the description, and indexOf finds where it
		// lands so the spans can cover it. For example, a privacy text of length 14 found at index
		// 20 gives start 20 and end 34.
		getString(R.string.terms_of_service);
        String privacy = getString(R.string.privacy_policy);
        String des = getString(R.string.sign_up_des_0, privacy);
        int start_privacy,end_privacy;
        start_privacy = des.indexOf(privacy);
        end_privacy = start_privacy + privacy.length();
        SpannableString msp = new SpannableString(des);
        msp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green)), 
                start_privacy,end_privacy-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(new UnderlineSpan(), start_privacy, end_privacy-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The clickable span works only with the LinkMovementMethod set below. Without it, taps on
        // the link do nothing.
        msp.setSpan(mPrivacyClickableSpan, start_privacy,end_privacy-1
                , Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mSign_up_des.setText(msp);
        mSign_up_des.setMovementMethod(LinkMovementMethod.getInstance());
        // Sets the color shown while the link is pressed.
        mSign_up_des.setHighlightColor(getResources().getColor(R.color.left_view_dark));
	}
	
	
	private void initData() {
		c_w = (int)getResources().getDimension(R.dimen.setting_photo_circle_w);
		circle_w = getResources().getDrawable(R.drawable.ic_register_def_photo).getIntrinsicWidth();
		// Integer division, so an odd difference rounds down.
		radius = (circle_w - ViewUtils.rp(c_w)*2)/2;
		// Registers this activity to receive the result of register through onFinish.
		KiwiManager.sessionManager.setListener(this);
		// Runs before the email lookup, so a focusIndex set from the name can still be overridden
		// below when no email is found.
		getUserName();
		// Collect Google account e-mails on the device as sign-up suggestions
        ArrayList<String> googleAccounts = new ArrayList<String>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccounts();
        // Entries of type com.google are taken if they look like an email address. Other account
        // types are taken only if they end in @gmail.com. Duplicates are skipped, so an address
        // held by two accounts appears once.
        for (Account account : accounts) {
            if(account.type.equals("com.google"))
            {
                if (emailPattern.matcher(account.name).matches()) {
                    String possibleEmail = account.name;
                    if(!googleAccounts.contains(possibleEmail)){
                        googleAccounts.add(possibleEmail);
                    }
                }
            }
            else
            {
                if (emailPattern.matcher(account.name).matches()) {
                    String possibleEmail = account.name;
                    if(possibleEmail.endsWith("@gmail.com") && !googleAccounts.contains(possibleEmail))
                    {
                        googleAccounts.add(possibleEmail);
                    }
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
                android.R.layout.simple_spinner_dropdown_item, googleAccounts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mEmail_address.setAdapter(adapter);
        // The first address found pre-fills the field; the rest show as autocomplete suggestions.
        if(googleAccounts.size()>0){
        	get_email = true;
        	WebUtils.logFlurryEvent("reg_email_getemail");
        	mEmail_address.setText(googleAccounts.get(0));
        }
        else{
        	focusIndex = 2;
        }
        // Still -1 only when an email was found and getUserName chose no field, which happens when
        // the profile gave two or more name parts or gave no name. Example: "Ana Lopez" plus one
        // account leads to focus on the password field.
        if(focusIndex == -1)
        {
        	focusIndex = 3;
        }
        switch (focusIndex) {
            case 0:
            	mFirst_name.requestFocus();
                break;
            case 1:
            	mLast_name.requestFocus();
                break;
            case 2:
            	mEmail_address.requestFocus();
                break;
            case 3:
            	mPassword.requestFocus();
            default:
                break;
        }
	}
	
	/**
	 * Reads the device owner's profile and splits its display_name on single spaces. One part
	 * fills the first name and moves focus to the last name. Two or more parts fill both names
	 * with the first two parts and ignore the rest, so "Ana Maria Lopez" gives "Ana" and "Maria".
	 * A value made only of spaces splits to zero parts and sends focus to the first name. Only a
	 * profile with exactly one row is used.
	 */
	public void getUserName() {  
		Cursor c = getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);  
	      int count = c.getCount();  
	      String[] columnNames = c.getColumnNames();  
	      c.moveToFirst();  
	      int position = c.getPosition();  
	      if(count == 1 && position == 0)
	      {
	          for (int i = 0; i < columnNames.length ; i++) {  
	              String columnName = columnNames[i];  
	              String columnValue = c.getString(c.getColumnIndex(columnName));  
	              if(!TextUtils.isEmpty(columnValue) && "display_name".equals(columnName.trim()))
	              {
	                  String[] names = columnValue.split(" ");
	                  if(names == null || names.length == 0)
	                  {
	                      focusIndex = 0;
	                  }
	                  else if(names.length == 1)
	                  {
	                      mFirst_name.setText(names[0]);
	                      focusIndex = 1;
	                  }
	                  else if(names.length > 1)
	                  {
	                      mFirst_name.setText(names[0]);
	                      mLast_name.setText(names[1]);
	                      get_name = true;
	                      WebUtils.logFlurryEvent("reg_email_getname");
	                  }
	              }
	          }  
	      }
	      // Closed on every path that reaches here, whether or not a row was used.
	      c.close();
	}

	@Override
	public void doTakePhoto() {
		mCropImageHelper.goCamera();
	}

	@Override
	public void doPickPhotoFromGallery() {
		mCropImageHelper.goImageChoice();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sign_up_btn:
			String account = mEmail_address.getText().toString();
			String firstName = mFirst_name.getText().toString();
			String lastName = mLast_name.getText().toString();
			String password = mPassword.getText().toString();
			// The progress dialog is shown only when the input passes the checks. It is dismissed
			// in onFinish or uploadinfo.
			if(checkInfo(account, password, firstName, lastName))
			{
				showPd();
				KiwiManager.sessionManager.register(account, password, firstName, lastName);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Checks the fields in a fixed order: first name, last name, email present, email format,
	 * password present, password length. It stops at the first failure, shows a toast and focuses
	 * that field, so only one error shows per tap. Returns true only if every check passes.
	 * Example: the password "abc12" has length 5, is rejected by the under-6 rule and the password
	 * field gets focus.
	 */
	public boolean checkInfo(String account, String password, String firstName, String lastName)
	{
		boolean isOk = false;
		if(TextUtils.isEmpty(firstName)){
        	ViewUtils.showToast(getString(R.string.firstN_empty_alert), 0);
        	// Making the field focusable, including in touch mode, first lets requestFocus take
        	// effect.
        	mFirst_name.setFocusable(true);
        	mFirst_name.setFocusableInTouchMode(true);
        	mFirst_name.requestFocus();
        	WebUtils.logFlurryEvent("reg_error_name");
        }
        else if(TextUtils.isEmpty(lastName)){
        	ViewUtils.showToast(getString(R.string.lastN_empty_alert), 0);
        	mLast_name.setFocusable(true);
        	mLast_name.setFocusableInTouchMode(true);
        	mLast_name.requestFocus();
        	WebUtils.logFlurryEvent("reg_error_name");
        }
        else if(TextUtils.isEmpty(account)){
        	ViewUtils.showToast(getString(R.string.email_empty_alert), 0);
        	mEmail_address.setFocusable(true);
        	mEmail_address.setFocusableInTouchMode(true);
        	mEmail_address.requestFocus();
        }
        else if(!WebUtils.checkEmail(account)){
        	// An empty email and an invalid one show the same alert.
        	ViewUtils.showToast(getString(R.string.email_empty_alert), 0);
        	mEmail_address.setFocusable(true);
        	mEmail_address.setFocusableInTouchMode(true);
        	mEmail_address.requestFocus();
        }
        else if(TextUtils.isEmpty(password)){
        	ViewUtils.showToast(getString(R.string.pwd_empty_alert), 0);
        	mPassword.setFocusable(true);
        	mPassword.setFocusableInTouchMode(true);
        	mPassword.requestFocus();
        	WebUtils.logFlurryEvent("reg_error_password");
        }
        else if(password.length()<6){
        	ViewUtils.showToast(getString(R.string.pwd_length), 0);
        	mPassword.setFocusable(true);
        	mPassword.setFocusableInTouchMode(true);
        	mPassword.requestFocus();
        	WebUtils.logFlurryEvent("reg_error_password");
        }
        else{
        	isOk = true;
        }
		return isOk;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			default:
				break;
			}
		}
	}
	
	/**
	 * Adds the user's header picture URL to jsonObject and posts it as the "updates" parameter. On
	 * failure it shows a toast and closes the screen. On success a res of 0 refreshes the user
	 * info; a nonzero "name" or "password" field adds a warning toast. It then logs completion
	 * events and starts LoadingAnimActivity in a cleared task.
	 */
	public void  uploadinfo() {
		try {
	        jsonObject.put("headpic", KiwiManager.sessionManager.getSelfUser().getHeaderPicUrl());
        } catch (Exception e) {
	        e.printStackTrace();
        }
		if (!TextUtils.isEmpty(jsonObject.toString().trim())) {
		      final UrlRequest r  = new UrlRequest(WebUtils.createURL(UPDATE_BASIC_INFO));
		      r.setDelegate(new UrlRequest.RequestDelegate() {
		          public void requestFailed(UrlRequest failRequest, int state) {
		        	  ViewUtils.showToast(getString(R.string.fail_update_setting), 0);
		        	  finish();
		          }

		          public void requestFinished(UrlRequest finishedRequest) {
		        	  ViewUtils.showToast(getString(R.string.successful), 0);
		              String content = LangUtils.utf8String(finishedRequest.getData(), "");
		              JSONObject json = WebUtils.parseJsonObject(content);
		              LogUtils.d("photo content is %s",content);
		              // A missing res counts as -1, which means failure. Missing name or password
		              // fields count as 0, which means no warning.
		              boolean res = (WebUtils.getJsonInt(json, "res", -1) == 0)?true:false;
		              boolean name_res = WebUtils.getJsonInt(json, "name", 0)==0?true:false;
		              boolean password_res = WebUtils.getJsonInt(json, "password", 0) == 0?true:false;
		              if (res) {
		            	  KiwiManager.sessionManager.updateUserInfomations();
		                  if (!name_res)
		                  	 ViewUtils.showToast(getString(R.string.change_name_alert), 0);
		                  if (!password_res)
		              	 	ViewUtils.showToast(getString(R.string.change_pass_alert), 0);
		              }
		              dismissPd();
		              FlurryAgent.endTimedEvent("reg_agenda_loading");
		              if(get_name)
		            	  WebUtils.logFlurryEvent("reg_email_getname_finish");
		              if(get_email)
		            	  WebUtils.logFlurryEvent("reg_email_getemail_finish");
		              Intent it = new Intent(EmailSignUpActivity.this, LoadingAnimActivity.class);
		              // NEW_TASK together with CLEAR_TASK removes the sign-up screens from the
		              // back stack, so Back cannot return here.
		              it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		              it.putExtra("from_sign_up", true);
		              startActivity(it);
		              finish();
		          }
		      });
		      r.setRequestMethod("POST");
		      r.addPostParam("updates", jsonObject.toString());
		      r.start();
		}
	}
	
	 @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {}

	    @Override
	    public void afterTextChanged(Editable s) {}

	/**
	 * Callback for the session manager's register result. A null dict is ignored, and the work is
	 * posted through ViewUtils.runInHandlerThread. A ret of true with the value "register_suc"
	 * counts as success. A ret of false only dismisses the progress dialog.
	 */
	@Override
	public void onFinish(final HashMap<String, Object> dict) {
		if(dict != null){
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					Boolean result = (Boolean) dict.get("ret");
					if (result) {
						String value = (String) dict.get("value");
						if ("register_suc".equals(value)) {
							WebUtils.logFlurryEvent("reg_email_finish");
							// Passing true starts a timed event, and it is ended a few lines
							// below.
							FlurryAgent.logEvent("reg_agenda_loading", true);
							// A new empty object is created here, and uploadinfo later fills and
							// sends it.
							jsonObject = new JSONObject();
							dismissPd();
				            FlurryAgent.endTimedEvent("reg_agenda_loading");
				            if(get_name)
				          	  WebUtils.logFlurryEvent("reg_email_getname_finish");
				            if(get_email)
				          	  WebUtils.logFlurryEvent("reg_email_getemail_finish");
				            // Logged in addition to the two single events, so a fully pre-filled
				            // sign-up records three completion events.
				            if(get_email && get_name)
				            	WebUtils.logFlurryEvent("reg_email_getall_finish");
				            Intent it = new Intent(EmailSignUpActivity.this, ConnectGoogleActivity.class);
				            // Clears the task, so the sign-up flow is left behind once
				            // ConnectGoogleActivity opens.
				            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				            it.putExtra("from_sign_up", true);
				            startActivity(it);
				            finish();
											}
					} else {
						dismissPd();
					}
				}

			});
		}
	}

}
