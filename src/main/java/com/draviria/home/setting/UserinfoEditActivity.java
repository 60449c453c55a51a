/*
 * Lets the signed-in user edit a profile: first and last name, password, profile photo, extra
 * email addresses, and a linked Facebook account. onCreate builds the views in init, fills them
 * from the session's self user in initData, and registers for KiwiManager data notifications and
 * ThirdLoginManager results. Nothing is sent while the user types; the save button runs
 * onRightClick, which puts changed name and password into the shared jsonObject, posts one request
 * per added or removed address, then posts jsonObject or simply leaves. A photo picked through
 * CropImageHelper returns in onActivityResult, is shown at once and is uploaded on a background
 * task, and the returned key becomes the user's header URL. Facebook linking opens a session,
 * hands its token to ThirdLoginManager, and finishes in onFinish and setFaceBookAccount, which
 * show the linked account's email.
 */
package com.draviria.home.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.draviria.base.BaseActivity;
import com.draviria.login.ThirdLoginManager;
import com.draviria.manager.KiwiManager;
import com.draviria.pic.PalendarPicHandler;
import com.draviria.setting.KiwiConnection;
import com.draviria.user.KiwiEmail;
import com.draviria.user.KiwiUser;
import com.draviria.utils.CropImageHelper;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.view.OtherContactsEditText;
import com.draviria.view.PlendarBuilder;
import com.draviria.view.RingView;
import com.draviria.view.interfac.IPhotoListener;
import com.draviria.web.UrlRequest;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserinfoEditActivity extends BaseActivity implements View.OnClickListener, IPhotoListener,
		OtherContactsEditText.KeyPreImeListener, TextWatcher, KiwiManager.RetrieveListener,
		KiwiManager.KiwiDataNotifyListener {

	/**
	 * Relative service paths turned into full URLs by WebUtils.createURL; the two email paths
	 * carry the address as a query parameter built by WebUtils.compositeUrl, while the basic-info
	 * path gets its data as a posted form parameter.
	 */
	private final String REMOVE_EMAIL_URL = "user/json_remove_email";
	private final String ADD_EMAIL_URL = "user/json_add_email";
	private final String UPDATE_BASIC_INFO = "user/json_update_general_setting";

	/**
	 * Holds one EditText per row of mOther_contact, in the same order, so an index into this list
	 * is also the child index in the layout; every add and remove must touch both together.
	 */
	private ArrayList<EditText> other_contacts;
	private EditText mChange_pass;
	private EditText mNew_pass;
	private TextView mAdd_account;
	private RingView mPhoto;
	private LinearLayout mScreen;
	private LinearLayout mOther_contact;
	private TextView mPrimary_eaddr;
	private TextView mConfirm;
	private TextView connect_with_fb;
	private EditText mFirst_name;
	private EditText mLast_name;
	private Bitmap mPhoto_bitmap;
	/**
	 * Pending profile changes under the keys "name" and "password". initData creates it only when
	 * a self user exists, and each call to initData replaces it with an empty object.
	 */
	private JSONObject jsonObject;
	private CropImageHelper mCropImageHelper;

	/**
	 * Inner radius of the photo ring: half of the default photo drawable's width minus the scaled
	 * border on both sides, for example (200 - 2 * 10) / 2 = 90 px.
	 */
	private int radius;
	/**
	 * Set at the end of onCreate so the first onResume skips the user refresh that initData has
	 * just made redundant; later resumes do refresh.
	 */
	private boolean isFirst = false;
	private boolean mSuccess = true;
	private int c_w;
	private int circle_w;
	/**
	 * Addresses the user confirmed for deletion by long press; created on the first long press and
	 * sent to the server by generateForEmail on save.
	 */
	private ArrayList<String> removeList;
    private UiLifecycleHelper uiHelper;
    /**
     * Shared by UiLifecycleHelper and openActiveSession, so every Facebook session state change,
     * from either path, reaches onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    /**
     * Set when the user taps the confirm control for the primary address, so that the next
     * user-data notification reloads the form once and clears the flag.
     */
    private boolean isConfirm = false;

	// message 1 carries a bitmap to show as the profile photo
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bitmap bitmap = (Bitmap) msg.obj;
				setBitmap(bitmap);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Acts only once the session is open: it passes the access token and its expiry, in
	 * milliseconds since the epoch, to ThirdLoginManager. Closed or failed states and the
	 * exception are ignored.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    if (state.isOpened()) {
	    	 Log.i(TAG, "userInfo in... app id is " + session.getApplicationId() + " expire date is " + session.getExpirationDate());
             HashMap<String, Object> params = new HashMap<String, Object>();
             params.put("token", session.getAccessToken());
             params.put("expire", session.getExpirationDate().getTime());
             ThirdLoginManager.getManager().startFacebookConnection(params);
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper must be created before any lifecycle call is forwarded to it; resume, pause,
		// state saving, activity results and destroy are all forwarded below so the Facebook
		// session follows this activity.
		uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        
		// init must run first because initData writes into the views that init looks up.
		init();
		initData();
		isFirst = true;
		
		// Matched by removeNotifyListener in onDestroy; ThirdLoginManager reports its connection
		// result to onFinish in this class.
		KiwiManager.addNotifyListener(this);
		ThirdLoginManager.getManager().setListener(this);
		ThirdLoginManager.getManager().setFragment(null);
	}
	
	/**
	 * Returns true when a session is already open. Otherwise it starts opening one, allowing the
	 * login UI, and returns false; the outcome then arrives through callback.
	 */
	private boolean ensureOpenSession() {
		boolean isOn = true;
	    if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
	        Session.openActiveSession(this, true, ThirdLoginManager.PERMISSIONS, callback);
	        isOn = false;
	    }
		return isOn;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	public void init() {
		setContentView(R.layout.userinfo_edit);

		setLeft(getString(R.string.profile));

		getRightButton().setVisibility(View.GONE);

		mCropImageHelper = new CropImageHelper(this);

		mScreen = (LinearLayout) findViewById(R.id.screen);
		mPhoto = (RingView) findViewById(R.id.photo);
		mChange_pass = (EditText) findViewById(R.id.change_pass);
		mNew_pass = (EditText) findViewById(R.id.new_pass);
		mAdd_account = (TextView) findViewById(R.id.add_account);
		mOther_contact = (LinearLayout) findViewById(R.id.other_contact);
		mPrimary_eaddr = (TextView) findViewById(R.id.primary_eaddr);
		mConfirm = (TextView) findViewById(R.id.confirm);
		mFirst_name = (EditText) findViewById(R.id.first_name);
		mLast_name = (EditText) findViewById(R.id.last_name);
		connect_with_fb = (TextView) findViewById(R.id.connect_with_fb);
		connect_with_fb.setOnClickListener(this);
		connect_with_fb.setText(R.string.connect_with_fb);
		
		mConfirm.setOnClickListener(this);
		mConfirm.setTypeface(ViewUtils.getLightTypeface());

		mPhoto.needScaleBitmap(true);
		// c_w is scaled through ViewUtils.rp before use, both here and as the border width in
		// setBitmap.
		c_w = (int) (getResources().getDimension(R.dimen.setting_photo_circle_w));
		circle_w = getResources().getDrawable(R.drawable.ic_register_def_photo).getIntrinsicWidth();
		radius = (circle_w - ViewUtils.rp(c_w) * 2) / 2;

		other_contacts = new ArrayList<EditText>();

		mFirst_name.addTextChangedListener(this);
		mLast_name.addTextChangedListener(this);
		mChange_pass.addTextChangedListener(this);
		mNew_pass.addTextChangedListener(this);

		mPhoto.setOnClickListener(this);

		// Each touch-down toggles the new-password field. Returning true consumes the event, so
		// the field never gets the touch itself, and the keyboard is shown explicitly when the
		// field opens.
		mChange_pass.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (mNew_pass.getVisibility() == View.VISIBLE) {
						mNew_pass.setVisibility(View.GONE);
						mChange_pass.setHint(R.string.change_pass);
					} else {
						mNew_pass.setVisibility(View.VISIBLE);
						mChange_pass.setHint(R.string.current_pasword);
						mChange_pass.setFocusable(true);
						ViewUtils.showSoftKeyboard(mChange_pass);
					}
					break;
				}
				return true;
			}
		});

		mAdd_account.setOnClickListener(this);
		mScreen.setOnClickListener(this);

		initTypeFace();
	}

	public void initTypeFace() {
		mFirst_name.setTypeface(ViewUtils.getLightTypeface());
		mLast_name.setTypeface(ViewUtils.getLightTypeface());
		mChange_pass.setTypeface(ViewUtils.getLightTypeface());
		mNew_pass.setTypeface(ViewUtils.getLightTypeface());

		((TextView) findViewById(R.id.primary_text)).setTypeface(ViewUtils.getMediumTypeface());
		mPrimary_eaddr.setTypeface(ViewUtils.getLightTypeface());
		
		((TextView) findViewById(R.id.other_contact_text)).setTypeface(ViewUtils.getMediumTypeface());
		mAdd_account.setTypeface(ViewUtils.getLightTypeface());
		connect_with_fb.setTypeface(ViewUtils.getLightTypeface());
	}

	/**
	 * Does nothing when the session has no self user, which also leaves jsonObject null. A linked
	 * Facebook connection shows its email and disables the connect control; otherwise the control
	 * is enabled. The photo comes from the "new_photo" extra whenever the intent has extras, or
	 * else is loaded from the user's header URL.
	 */
	public void initData() {
		if (KiwiManager.sessionManager.getSelfUser() != null) {
			jsonObject = new JSONObject();
			mFirst_name.setText(KiwiManager.sessionManager.getSelfUser().getFirstName());
			mLast_name.setText(KiwiManager.sessionManager.getSelfUser().getLastName());
			ArrayList<KiwiConnection> list = KiwiManager.settingManager.facebookCalendars();
			LogUtils.d("facebookCalendars %s", (list == null));
			if (list != null && list.size() > 0) {
				LogUtils.d("facebookCalendars %s", list.get(0).getEmail());
				connect_with_fb.setText(list.get(0).getEmail());
				connect_with_fb.setEnabled(false);
			} else {
				connect_with_fb.setText(R.string.connect_with_fb);
				connect_with_fb.setEnabled(true);
			}
			addOldContacts();
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				byte[] newPhoto = bundle.getByteArray("new_photo");
				Bitmap mTmp_Bitmap = ViewUtils.Bytes2Bimap(newPhoto);
				setBitmap(mTmp_Bitmap);
			} else {
				loadImage(KiwiManager.sessionManager.getSelfUser().getHeaderPicUrl(), false);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Later resumes, for example after returning from the camera or the email check, ask the
		// session to refresh the user.
		if (!isFirst) {
			KiwiManager.sessionManager.updateUserInfomations();
		}
		isFirst = false;
		uiHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPhoto_bitmap = null;
		KiwiManager.removeNotifyListener(this);
		
		uiHelper.onDestroy();
	}

	/**
	 * A null bitmap is ignored. The border and radius are set before the image on every call, so a
	 * new image always gets the ring size worked out in init.
	 */
	public void setBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			mPhoto.setBorder(ViewUtils.rp(c_w));
			mPhoto.setRadius(radius);
			mPhoto.setImage(bitmap);

		}
	}

	/**
	 * Each address fires its own asynchronous request, and results are not awaited. An empty row
	 * gives "", which is never in oldList, so addEmail is called with it and sends no email
	 * parameter.
	 */
	public void generateForEmail() {
		int new_email_size = other_contacts.size();
		int i = 0;

		ArrayList<String> oldList = new ArrayList<String>();

		// The primary address is not shown as an editable row, so it is left out of oldList.
		for (i = 0; i < KiwiManager.sessionManager.getSelfUser().getEmails().size(); i++) {
			if (!KiwiManager.sessionManager.getSelfUser().getEmails().get(i).isPrimary) {
				oldList.add(KiwiManager.sessionManager.getSelfUser().getEmails().get(i).emailAddress);
			}
		}

		// Every row on screen is compared with the stored non-primary addresses.
		// Each row whose trimmed text is not already in oldList is posted as an addition.
		for (i = 0; i < new_email_size; i++) {
			String email = other_contacts.get(i).getText().toString().trim();
			boolean has = oldList.contains(email);
			if (!has) {
				addEmail(email);
			}
		}

		if (removeList != null && removeList.size() > 0) {
			LogUtils.d("removeList size %s ", removeList.size());
			for (i = 0; i < removeList.size(); i++) {
				removeEmail(removeList.get(i));
			}
		}
	}

	/**
	 * Builds the add-email URL with the address as a parameter, leaving it out when empty. On
	 * failure it shows the server's "msg" as a long toast and sets mSuccess false; on "res" 0 it
	 * asks the session to refresh the user; any other reply is only logged.
	 */
	public void addEmail(String email) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(email)) {
			params.put("email", email);
		}
		final String url = WebUtils.compositeUrl(ADD_EMAIL_URL, params);
		UrlRequest request = new UrlRequest(WebUtils.createURL(url));
		request.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFailed(UrlRequest failRequest, int statusCode) {
				String content = LangUtils.utf8String(failRequest.getData(), "");
				JSONObject json = WebUtils.parseJsonObject(content);
				LogUtils.d("email_failed: content is %s", content);
				String msg = WebUtils.getJsonString(json, "msg", "");
				ViewUtils.showToast(msg, Toast.LENGTH_LONG);
				mSuccess = false;
			}

			@Override
			public void requestFinished(UrlRequest finishedRequest) {
				String content = LangUtils.utf8String(finishedRequest.getData(), "");
				JSONObject json = WebUtils.parseJsonObject(content);
				LogUtils.d("email_finish: content is %s", content);
				int res = WebUtils.getJsonInt(json, "res", -1);
				if (res == 0) {
					KiwiManager.sessionManager.updateUserInfomations();
				}

			}
		});
		request.start();
	}

	/**
	 * Returns false only when a password rule fails, and onRightClick then sends nothing at all.
	 */
	public boolean generateForBasicInfo() {
		try {
			String newFirstName = mFirst_name.getText().toString().trim();
			String newLastName = mLast_name.getText().toString().trim();
			String currentPassw = mChange_pass.getText().toString().trim();
			String newPass = mNew_pass.getText().toString().trim();

			// A stale "name" entry from an earlier save is removed when both names match the
			// stored user again, so a later save does not resend it.
			if (newFirstName.equals(KiwiManager.sessionManager.getSelfUser().getFirstName()) && newLastName.equals(KiwiManager.sessionManager.getSelfUser().getLastName())) {
				jsonObject.remove("name");
			} else {
				JSONArray array = new JSONArray();
				array.put(newFirstName);
				array.put(newLastName);
				jsonObject.put("name", array);
			}

			// Both fields empty means no password change. If either is filled, both must be at
			// least 6 characters after trimming; for example, current "abc123" and new "xyz" fail
			// because 3 < 6.
			if (currentPassw.length() > 0 || newPass.length() > 0) {
				if (currentPassw.length() < 6 || newPass.length() < 6) {
					ViewUtils.showToast(getString(R.string.pwd_length), Toast.LENGTH_SHORT);
					return false;
				} else {
					// The array sent is the current password formatted with a fresh random
					// 10-character token, the token itself, and the SHA-256 of the new password.
					String token = LangUtils.getRandomString(10);
					String hashed_pass = WebUtils.formatPassword(token, currentPassw);
					String new_pss = IOUtils.sha256(newPass);

					JSONArray array = new JSONArray();
					array.put(hashed_pass);
					array.put(token);
					array.put(new_pss);
					jsonObject.put("password", array);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Runs on uploadImageTask's worker thread. On "ret" true, "value" is the stored image key; it
	 * becomes the header URL, is saved in the session, and is reloaded with need_upload set so the
	 * setting manager is told about it.
	 */
	public void uploadBitmap() {
		if (mPhoto_bitmap != null) {
			PalendarPicHandler.uploadPic(mPhoto_bitmap, new KiwiManager.RetrieveListener() {

				@Override
				public void onFinish(HashMap<String, Object> dict) {
					if (dict != null) {
						Boolean result = (Boolean) dict.get("ret");
						if (result) {
							String key = (String) dict.get("value");
							KiwiUser user = KiwiManager.sessionManager.getSelfUser();
							user.setHeaderPicUrl(key);
							KiwiManager.sessionManager.setSessionDictionaryWithUser(user);
							loadImage(key, true);
						}
					}
				}
			});
		}
	}

	/**
	 * An empty jsonObject means no name or password change, so the screen closes at once; any
	 * email requests started by generateForEmail are still running.
	 */
	public void uploadBasicInfo() {
		if (jsonObject.length() == 0) {
			onBackPressed();
		} else {
			uploadinfo();
		}
	}

	public void uploadinfo() {
		// The string form of a JSONObject with at least one key is never blank, so from
		// uploadBasicInfo this check always passes.
		if (!TextUtils.isEmpty(jsonObject.toString().trim())) {
			UrlRequest request = new UrlRequest(WebUtils.createURL(UPDATE_BASIC_INFO));
			request.setDelegate(new UrlRequest.RequestDelegate() {
				@Override
				public void requestFailed(UrlRequest failRequest, int statusCode) {
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							mSuccess = false;
							ViewUtils.showToast(UserinfoEditActivity.this.getString(R.string.fail_update_setting), Toast.LENGTH_SHORT);
						}
					});
				}

				@Override
				public void requestFinished(final UrlRequest finishedRequest) {
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							String content = LangUtils.utf8String(finishedRequest.getData(), "");
							JSONObject json = WebUtils.parseJsonObject(content);
							LogUtils.d("photo content is %s", content);
							// "res" 0 means the whole update was accepted. "name" and "password"
							// default to 0 when absent, so a missing key counts as success; a
							// nonzero value shows that field's alert, keeps the screen open, and
							// returns early.
							boolean res = (WebUtils.getJsonInt(json, "res", -1)) == 0 ? true : false;
							boolean name_res = (WebUtils.getJsonInt(json, "name", 0)) == 0 ? true : false;
							boolean pass_res = (WebUtils.getJsonInt(json, "password", 0)) == 0 ? true : false;
							if (res) {
								KiwiManager.sessionManager.updateUserInfomations();
								if (!name_res) {
									mSuccess = false;
									ViewUtils.showToast(UserinfoEditActivity.this.getString(R.string.change_name_alert), Toast.LENGTH_SHORT);
									return;
								} else if (!pass_res) {
									mSuccess = false;
									ViewUtils.showToast(UserinfoEditActivity.this.getString(R.string.change_pass_alert), Toast.LENGTH_SHORT);
									return;
								}
							} else {
								mSuccess = false;
								ViewUtils.showToast(UserinfoEditActivity.this.getString(R.string.fail_update_setting), Toast.LENGTH_SHORT);
								return;
							}

							ViewUtils.showToast(UserinfoEditActivity.this.getString(R.string.successful), Toast.LENGTH_SHORT);
							onBackPressed();
						}
					});
				}
			});
			request.addPostParam("updates", jsonObject.toString());
			request.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_account:
			// A non-null isVerifiedEmail result goes to the verify dialog instead. Only null lets
			// a new row be added, after the row being edited has been checked.
			if (KiwiManager.sessionManager.isVerifiedEmail() == null) {
				operateInvalideEmail();
				addNewContacts();
			} else {
				ViewUtils.showVerifyEmailDialog(this, KiwiManager.sessionManager.isVerifiedEmail());
			}
			break;
		case R.id.photo:
			ViewUtils.showPhotoPopupWindow(this);
			break;
		case R.id.screen:
			// Tapping the background ends editing: it hides the keyboard and drops the last row if
			// it is focused and holds an invalid address.
			operateInvalideEmail();
			break;
		case R.id.confirm:
			{
				// Arms notify so the form reloads after the verification dialog, which is given
				// the shown primary address.
				isConfirm = true;
			String email = mPrimary_eaddr.getText().toString().trim();
			ViewUtils.showVerifyEmailDialog(this, email);
			}
			break;
		case R.id.connect_with_fb:
			{
				ensureOpenSession();
			}
			break;
		default:
			break;
		}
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded first so the Facebook SDK sees its own login results. Results that are not
		// RESULT_OK are ignored for every request code.
		uiHelper.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 17:
					if(data!=null){
						String key = data.getStringExtra("account_result_key");
						// The returned key is handed to ThirdLoginManager, whose result later
						// reaches onFinish.
						ThirdLoginManager.getManager().checkOaut(key);
					}
					break;
		
			case 7:
				// Rebuilds the email rows from the session user.
				addOldContacts();
				break;
			case 10:
			case 30:
				// Both request codes go through CropImageHelper, which turns the returned data
				// into a bitmap; the save button is shown even when no bitmap results, but only a
				// real bitmap is shown and uploaded.
				mPhoto_bitmap = mCropImageHelper.getBitmap(data, false);
				setRight(R.string.save);
				if (mPhoto_bitmap != null) {
					setBitmap(mPhoto_bitmap);

					new uploadImageTask().execute();
				}
				break;
			case 2000: {
				// This request code carries the bitmap directly in the "data" extra instead of
				// going through the crop helper.
				mPhoto_bitmap = (Bitmap) (data.getParcelableExtra("data"));
				setRight(R.string.save);
				if (mPhoto_bitmap != null) {
					setBitmap(mPhoto_bitmap);
					new uploadImageTask().execute();
				}
			}
				break;
			}
		}

	}

	/**
	 * Applies the loaded bitmap on the handler thread. With need_upload set, it also sends the
	 * user's current header URL to the setting manager, which uploadBitmap has just set to key,
	 * and ignores the result.
	 */
	public void loadImage(final String key, final boolean need_upload) {
		PalendarPicHandler.loadPic(key, new KiwiManager.RetrieveListener() {

			@Override
			public void onFinish(HashMap<String, Object> dict) {
				if (dict != null) {
					Boolean result = (Boolean) dict.get("ret");
					if (result) {
						final Bitmap bitmap = (Bitmap) dict.get("value");
						ViewUtils.runInHandlerThread(new Runnable() {

							@Override
							public void run() {
								setBitmap(bitmap);
								if (need_upload) {
									KiwiManager.settingManager.setUserIcon(KiwiManager.sessionManager.getSelfUser().getHeaderPicUrl(), new KiwiManager.KiwiResultListener() {
										
										@Override
										public void onFinish(boolean result) {	
										}
									});
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Only moves uploadBitmap off the main thread; all UI work happens later in that method's
	 * callbacks, so onPostExecute has nothing to do.
	 */
	private class uploadImageTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			uploadBitmap();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}

	};

	@Override
	protected void onRightClick(View view) {
		super.onRightClick(view);
		// Runs first so an invalid row still being edited is removed before generateForEmail reads
		// the rows; basic info is checked before any email request, so a password error sends
		// nothing.
		operateInvalideEmail();
		if (generateForBasicInfo()) {
			generateForEmail();
			uploadBasicInfo();

		}
	}

	@Override
	protected boolean onLeftClick(View view) {
		onBackPressed();
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Only when a photo was picked on this screen does the caller get RESULT_OK, with
		// "need_update_photo" and the bitmap as bytes under "new_photo"; otherwise no result is
		// set.
		if (mPhoto_bitmap != null) {
			Intent intent = new Intent();
			intent.putExtra("need_update_photo", true);
			Bitmap bitmap = mPhoto_bitmap;
			if (mPhoto_bitmap == null) {
				bitmap = mPhoto.getImage();
			}
			intent.putExtra("new_photo", ViewUtils.Bitmap2bytes(bitmap));
			setResult(Activity.RESULT_OK, intent);
		}
		super.onBackPressed();
	}

	/**
	 * An empty field returns false with no toast; a non-empty but malformed address shows a toast
	 * and returns false.
	 */
	public boolean checkEmail(EditText email) {
		if (!TextUtils.isEmpty(email.getText().toString().trim())) {
			if (!WebUtils.checkEmail(email.getText().toString().trim())) {
				ViewUtils.showToast(getString(R.string.invalid_email_addr), Toast.LENGTH_SHORT);
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Only the last row is checked, and only while it has focus, so rows added earlier are never
	 * dropped here. Removing from both the layout and the list at the same index keeps them
	 * aligned.
	 */
	public void operateInvalideEmail() {
		ViewUtils.hideSoftKeyboard(this);
		if (other_contacts.size() > 0) {
			int index = other_contacts.size() - 1;
			EditText email = other_contacts.get(index);
			if (getCurrentFocus() == email) {
				if (!checkEmail(email)) {
					mOther_contact.removeViewAt(index);
					other_contacts.remove(index);
					mOther_contact.invalidate();
				}
			}

		}
	}

	/**
	 * Called by each row's OtherContactsEditText, registered in addEmailItem, and treated like
	 * finishing the edit.
	 */
	public void onKeyPreImeListener() {
		operateInvalideEmail();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back goes through onBackPressed so the new photo, if any, is returned before the key is
		// passed on to super.
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears rows and the list first, so repeated calls from initData and onActivityResult never
	 * duplicate rows. A single unverified address is shown as primary with the confirm control and
	 * no rows; otherwise the primary address fills the primary field and every other address
	 * becomes a row. A null or empty list leaves the primary text unchanged.
	 */
	public void addOldContacts() {
		mOther_contact.removeAllViews();
		other_contacts.clear();
		ArrayList<KiwiEmail> emails = KiwiManager.sessionManager.getSelfUser().getEmails();
		if (emails != null && emails.size() != 0) {
		    if(emails.size()==1 && !emails.get(0).verified){
                mConfirm.setVisibility(View.VISIBLE);
                mPrimary_eaddr.setText(emails.get(0).emailAddress);
		    } else {
                mConfirm.setVisibility(View.GONE);
                for (int i = 0; i < emails.size(); i++) {
                    KiwiEmail email = emails.get(i);
                    if (!email.isPrimary) {
                        addEmailItem(email.emailAddress);
                    } else {
                        mPrimary_eaddr.setText(email.emailAddress);
                    }
                }
		    }
		}
	}

	/**
	 * The first row can always be added; after that, the last row must hold a valid address before
	 * another is added.
	 */
	public void addNewContacts() {
		if (other_contacts.size() > 0) {
			EditText email = other_contacts.get(other_contacts.size() - 1);
			if (!checkEmail(email)) {
				return;
			}
		}
		addEmailItem(null);
	}

	/**
	 * Passing null creates an empty row for a new address; a non-empty string fills the row with
	 * an existing address.
	 */
	public void addEmailItem(String email) {
		RelativeLayout view = (RelativeLayout) View.inflate(this, R.layout.other_contact_item, null);
		final OtherContactsEditText contact_email = (OtherContactsEditText) view.findViewById(R.id.contact_email);

		if (!TextUtils.isEmpty(email)) {
			contact_email.setText(email);
			contact_email.setFocusable(false);
		} else {
			contact_email.setFocusable(true);
		}

		contact_email.setOnKeyPreImeListener(this);
		contact_email.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
				case EditorInfo.IME_ACTION_NEXT:
				case EditorInfo.IME_ACTION_GO:
				case EditorInfo.IME_ACTION_SEND:
					operateInvalideEmail();
					break;
				}
				return false;
			}
		});
		other_contacts.add(contact_email);
		// The tag records the row's index when it is created and is not renumbered when rows are
		// removed.
		contact_email.setTag("" + (other_contacts.size() - 1));
		mOther_contact.addView(view);
		// Uses the child count after adding, so the first row (count 1) is green, the second
		// white, and so on.
		if (mOther_contact.getChildCount() % 2 == 0) {
			view.setBackgroundColor(getResources().getColor(R.color.white));
		} else {
			view.setBackgroundColor(getResources().getColor(R.color.item_green));
		}

		contact_email.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(final View v) {
				OtherContactsEditText editText = ((OtherContactsEditText) v);
				final String email = editText.getText().toString().trim();
				// Created on the first long press so that generateForEmail and the confirm handler
				// share one list.
				if (removeList == null) {
					removeList = new ArrayList<String>();
				}
				PlendarBuilder builder = new PlendarBuilder(UserinfoEditActivity.this);
				builder.setTitle(R.string.confirm);
				builder.setMessage(R.string.delete_email_alert);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeList.add(email);
						int index = 0;
						// Rows are matched by trimmed text, and a later duplicate wins over an
						// earlier one; the same index is then removed from both the layout and
						// other_contacts.
						for (int i = 0; i < other_contacts.size(); i++) {
							if (other_contacts.get(i).getText().toString().trim().equals(email)) {
								index = i;
							}
						}
						mOther_contact.getChildAt(index).setVisibility(View.GONE);
						mOther_contact.removeViewAt(index);
						other_contacts.remove(index);
						mOther_contact.invalidate();
						dialog.cancel();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				AlertDialog dialog = builder.create();
				// Not cancelable, so the dialog closes only through its confirm or cancel button.
				dialog.setCancelable(false);
				dialog.show();
				return true;
			}

		});

		// Runs for every row, including prefilled ones, so each one ends up focusable, and the
		// keyboard is requested for the newest row.
		contact_email.setFocusable(true);
		ViewUtils.showSoftKeyboard(contact_email);

	}

	/**
	 * Mirrors addEmail with the remove path. It returns true as soon as the request starts,
	 * because the outcome arrives later in the delegate.
	 */
	public boolean removeEmail(String email) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(email)) {
			params.put("email", email);
		}
		final String url = WebUtils.compositeUrl(REMOVE_EMAIL_URL, params);
		UrlRequest request = new UrlRequest(WebUtils.createURL(url));
		request.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFailed(UrlRequest failRequest, int statusCode) {
				String content = LangUtils.utf8String(failRequest.getData(), "");
				JSONObject json = WebUtils.parseJsonObject(content);
				LogUtils.d("email_failed: content is %s", content);
				String msg = WebUtils.getJsonString(json, "msg", "");
				ViewUtils.showToast(msg, Toast.LENGTH_LONG);
				mSuccess = false;
			}

			@Override
			public void requestFinished(UrlRequest finishedRequest) {
				String content = LangUtils.utf8String(finishedRequest.getData(), "");
				JSONObject json = WebUtils.parseJsonObject(content);
				LogUtils.d("email_finish: content is %s", content);
				int res = WebUtils.getJsonInt(json, "res", -1);
				if (res == 0) {
					KiwiManager.sessionManager.updateUserInfomations();
				}

			}
		});
		request.start();
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		Log.d(TAG, "beforeTextChanged....");
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Log.d(TAG, "onTextChanged....");
	}

	/**
	 * Any edit to the name or password fields shows the save button.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		Log.d(TAG, "afterTextChanged....");
		setRight(R.string.save);
	}

	/**
	 * Links the Facebook connection id to the "facebook" sync target. Only on success does it run
	 * a general sync, after which the handler thread shows the first Facebook connection's email
	 * and stores "close" under "close_fb_bind"; a failed first sync does nothing.
	 */
	public void setFaceBookAccount(int conn_id) {
		KiwiManager.settingManager.syncDataWithTarget("facebook", conn_id, new KiwiManager.KiwiSyncListener() {
			
			@Override
			public void onFinish(boolean result, String msg) {
				
				if(result){
					KiwiManager.settingManager.syncDataWithCallback(new KiwiManager.KiwiSyncListener() {
						
						@Override
						public void onFinish(boolean result, String msg) {
							ViewUtils.runInHandlerThread(new Runnable() {
								
								@Override
								public void run() {
									if(KiwiManager.settingManager.facebookCalendars()!=null&&KiwiManager.settingManager.facebookCalendars().size()>0){
										connect_with_fb.setText(KiwiManager.settingManager.facebookCalendars().get(0).getEmail());
										IOUtils.savePreferenceValue("close_fb_bind", "close");
									}
								}
							});
						}
					});				
			} 
				
			}
		});
	}
	
	@Override
	public void onFinish(final HashMap<String, Object> dict) {
		if(dict != null) {
			Boolean result = (Boolean) dict.get("ret");
		
			if(result) {
				// "value" must be a decimal string; Integer.parseInt throws NumberFormatException
				// for anything else.
				int conn_id = Integer.parseInt((String)dict.get("value"));
				
				setFaceBookAccount(conn_id);
			}
		}
		
	}

	/**
	 * Only user notifications are handled, and only after the confirm control was tapped. initData
	 * then reloads on the handler thread and replaces jsonObject, dropping any pending name or
	 * password changes.
	 */
	@Override
	public void notify(KiwiManager.KiwiDataNotifyType notifyType,Object... params) {
		switch (notifyType) {
		case KiwiDataNotifyTypeUser:
		{
			ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
						if(isConfirm){
							isConfirm = false;
							initData();
						}
					}
			});
		}
			break;
		}
	}

};
