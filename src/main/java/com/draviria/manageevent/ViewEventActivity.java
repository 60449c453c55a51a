/*
 * Shows one calendar event, local or Google-backed, and lets the viewer act on it. The viewer can
 * edit it, RSVP, set reminders, pick a label, invite, share or delete it; for an event fetched
 * from the server that the user has not joined, the viewer can like or join it instead. onCreate
 * settles the reminder list, then GetEventAsyncTask finds the event off the main thread and its
 * onPostExecute runs updateData, which copies event fields into the mStr* fields and flags,
 * followed by updateUI, which binds them to views and attaches listeners by mIdentityFlag and
 * mTypeFlag. Edits come back through onActivityResult and are saved with updateEventDataBase or
 * updateGoogleEventDataBase, after asking all, following or this occurrence when the event
 * repeats. Title, RSVP and like controls exist twice, in the scrolling header and in a pinned
 * copy, and every update writes both.
 */
package com.draviria.manageevent;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draviria.adapter.LabelAdapter;
import com.draviria.base.BaseActivity;
import com.draviria.contact.KiwiContact;
import com.draviria.contact.KiwiContact.KiwiContactAttendStatus;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiEventCategory;
import com.draviria.event.KiwiEventSerial;
import com.draviria.event.KiwiInfluenceRange;
import com.draviria.event.KiwiLabel;
import com.draviria.event.KiwiReminder;
import com.draviria.google.calendar.GoogleCalendar;
import com.draviria.google.calendar.GoogleEvent;
import com.draviria.google.calendar.GoogleReminder;
import com.draviria.google.calendar.GoogleUtils;
import com.draviria.location.LocationCoordinate2D;
import com.draviria.manager.KiwiEventManager;
import com.draviria.manager.KiwiEventManager.KiwiSpan;
import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiRecommendManager;
import com.draviria.manager.StackBlurManager;
import com.draviria.pic.PalendarPicHandler;
import com.draviria.recommend.KiwiSuggestEvent;
import com.draviria.utils.CropImageHelper;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.view.ButtonAlert;
import com.draviria.view.ButtonAlertInfo;
import com.draviria.view.CustomProgressDialog;
import com.draviria.view.LazyRingView;
import com.draviria.view.PlendarBuilder;
import com.draviria.view.ReboundScrollView;
import com.draviria.view.ReboundScrollViewLayout;
import com.draviria.view.RingView;
import com.draviria.view.interfac.IPhotoListener;
import com.teltelix.kiwi.R;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

@SuppressLint("NewApi")
public class ViewEventActivity extends BaseActivity implements IPhotoListener, KiwiManager.KiwiDataNotifyListener{
	/**
	 * Extra key put on intents to EventCreationActivity, paired with one of the
	 * INTENT_EXTRA_VALUE_* ints below naming the field that was tapped.
	 */
	public static final String INTENT_EXTRA_NAME = "setFocus";
	public static final int INTENT_EXTRA_VALUE_TIME = 0;
	public static final int INTENT_EXTRA_VALUE_REPEAT = 1;
	public static final int INTENT_EXTRA_VALUE_LOCATION = 2;
	public static final int INTENT_EXTRA_VALUE_DESCRIPTION = 3;
	public static final int INTENT_EXTRA_VALUE_CATEGORY = 4;
	public static final int INTENT_EXTRA_VALUE_TYPE = 5;
	public static final int INTENT_EXTRA_VALUE_TITLE = 7;
	
	/**
	 * These indices tag MyTextOnClickListener instances and double as the request codes of the
	 * EventCreationActivity launches, so onActivityResult matches on the same values.
	 */
	private static final int TEXT_CLICK_INDEX_DEFAULT = 1000;
	private static final int TEXT_CLICK_INDEX_EVENT_TITLE = 1001;
	private static final int TEXT_CLICK_INDEX_EVENT_TIME = 1002;
	private static final int TEXT_CLICK_INDEX_EVENT_REPEAT = 1003;
	private static final int TEXT_CLICK_INDEX_EVENT_LOCATION = 1004;
	private static final int TEXT_CLICK_INDEX_EVENT_TYPE = 1005;
	private static final int TEXT_CLICK_INDEX_CATEGORY = 1006;
	private static final int TEXT_CLICK_INDEX_DESCRIPTIONS = 1007;
	
	/**
	 * GUEST_REQUEST_CODE is used by both the guest list and the invite entry, so both results run
	 * through the same branch of onActivityResult.
	 */
	private static final int GUEST_REQUEST_CODE = 19;
	private static final int INVITE_REQUEST_CODE = 20;
	private static final int SENCOND_REQUEST_CODE = 18;
	
	/**
	 * Indices that tell a MyBtnOnClickListener which action to run; BTN_INDEX_DEFAULT also appears
	 * as a request code in onActivityResult, where a photo bitmap arrives in the "data" extra.
	 */
	private static final int BTN_INDEX_DEFAULT = 2000;
	private static final int BTN_INDEX_ATTEND_YES = 2001;
	private static final int BTN_INDEX_ATTEND_MAYBE = 2002;
	private static final int BTN_INDEX_ATTEND_NO = 2003;
	private static final int BTN_INDEX_ATTEND_RECOMMEND = 2004;
	private static final int BTN_INDEX_LIKE_RECOMMEND = 2005;
	private static final int BTN_INDEX_GUESTS_LIST = 2006;
	private static final int BTN_INDEX_GUESTS_INVITE = 2007;
	private static final int BTN_INDEX_SHARE_EMAIL = 2008;
	private static final int BTN_INDEX_SHARE_FACEBOOK = 2009;
	private static final int BTN_INDEX_SHARE_TWITTER = 2010;
	private static final int BTN_INDEX_SHARE_WHATSAPP = 2011;
	private static final int BTN_INDEX_REMINDER = 2012;
	private static final int BTN_INDEX_DEL = 2013;
	/**
	 * Fallback pictures for events without a picture key or whose picture fails to load; updateUI
	 * picks one at random per call and uses the same index for the logo and the blurred header.
	 */
	private static final int[] DEAULT_IMAGE = new int[]{  
		R.drawable.ic_event_default_0,
		R.drawable.ic_event_default_1,
		R.drawable.ic_event_default_2,
		R.drawable.ic_event_default_3,
		R.drawable.ic_event_default_4,
		R.drawable.ic_event_default_5,
		R.drawable.ic_event_default_6
	};
	
	//
	// for update identity
	private static final int IDENTITY_FLAG_UNKNOWN = -1;
	/**
	 * updateData sets OWNER or ATTENDEE from isOrganizer only while the flag is UNKNOWN,
	 * GetEventAsyncTask sets OTHERS for a server-fetched event, and the recommend-attend button
	 * switches between ATTENDEE and OTHERS.
	 */
	private static final int IDENTITY_FLAG_OWNER = 0;
	private static final int IDENTITY_FLAG_ATTENDEE = 1;
	private static final int IDENTITY_FLAG_OTHERS = 2;
	//
	// for update event's type
	private static final int TYPE_FLAG_PUBLIC = 0;
	/**
	 * TYPE_FLAG_PUBLIC is the only value that shows the share row and, for non-Google events, the
	 * category row; the flag is also passed as the "type" extra when the type is edited.
	 */
	private static final int TYPE_FLAG_PRIVATE = 1;
	private static final int TYPE_FLAG_FRIEND = 2;
	private static final int TYPE_FLAG_UNKNOWN = 3;
	/**
	 * Tip shown under the RSVP buttons while the attend status is unknown.
	 */
	private static final String STR_DEFAULT_SHOW = "Please RSVP to this event";
	//
	// for load local event
	private String mStrUid2445;
	/**
	 * Created lazily by showTotalPd and set back to null by dismissTotalPd, so each load builds a
	 * new dialog.
	 */
	private CustomProgressDialog progressDialog = null;
	//
	// set once an attend button was clicked; hides the "following" choice
	private boolean mAttendStatus = false;
	//
	// for update ui 
	private KiwiEvent mKiwiEvent;
	/**
	 * Set only when the event was not found locally and was fetched from the server; holds the
	 * like flag and count that exitWithConfirm hands back to the caller.
	 */
	private KiwiSuggestEvent mKiwiSuggestEvent;
	/**
	 * The fetched series behind mKiwiSuggestEvent; attendCommendEvent rewrites and imports its
	 * events when the user joins.
	 */
	private KiwiEventSerial mKiwiEventSerial;
	private String mStrLogoImageKey;
	private String mStrTitle;
	private String mStrTime;
	private String mStrLocation;
	private String mStrRepeat;
	private String mStrDescription;
	private String mStrType;
	private String mStrCatogory;
	private String mStrDetailsRealUrl;//for update details
	/**
	 * Starts UNKNOWN; while it stays UNKNOWN, which is the state after a failed load, updateUI
	 * attaches no listeners and changes no visibility.
	 */
	private int mIdentityFlag = IDENTITY_FLAG_UNKNOWN;
	/**
	 * Like state and count from the launch extras; exitWithConfirm compares the current like state
	 * with bLikeOriginal to decide whether to return a result.
	 */
	boolean bLikeOriginal = false;
	int mLikeCountOriginal = 0;
	/**
	 * bRepeatFlag follows KiwiEvent.repeat() and controls the repeat row. isMultiChoose follows
	 * realReapeat for Google events and repeat for local ones, and decides whether saves first ask
	 * all, following or this occurrence.
	 */
	private boolean bRepeatFlag = false;
	private boolean isMultiChoose = false;
	/**
	 * Recurrence id of the shown occurrence, sent with the uid to the event lookup and to every
	 * editor screen.
	 */
	private String mStrRid = "";
	/**
	 * Value of the "rtype" extra, returned unchanged with the like result.
	 */
	private int  mRType = 0;
	//for google event
	private boolean mIsGoogleEvent = false;
	/**
	 * Google reminders of the event or the user's defaults. mKiwiReminders holds the same
	 * reminders in Kiwi form with duplicates merged by dealReminders, and its size picks the
	 * reminder button text.
	 */
	private ArrayList<GoogleReminder> mGoogleReminders;
	private ArrayList<KiwiReminder> mKiwiReminders;
	/**
	 * Filled by updateLabelList for the label picker, one list per event kind.
	 */
	private ArrayList<KiwiLabel> mKiwiLabelList;
	private ArrayList<GoogleCalendar> mKiwiGooleLabelList;
	private LabelAdapter mLabelAdapter;
	//
	// for UI show
	private int mTypeFlag = TYPE_FLAG_UNKNOWN;
	/**
	 * Copied from isCanInvite; decides whether an attendee sees the invite entry.
	 */
	private boolean bCanBeShared = true;
	//
	// for map real coordinate
	private LocationCoordinate2D mLocationCoordinate;
	//flag 
	private boolean bAttendRecommendClicked = false;
	//
	// for view compute
	private int mScreenWidth = 0;
	/**
	 * Y of the previous touch on the description, used to measure how far the finger moved since
	 * the last MotionEvent.
	 */
	private float mDescriptionLastY = 0;
	//
	// for ui control
	private ReboundScrollView mScrollView;
	//top view item
	private FrameLayout mTopView;
	/**
	 * Header background; setTopViewBackground puts the blurred, resized event picture in it.
	 */
	private ImageView mTopViewBkg;
	private RelativeLayout mTopViewContent;
	private RelativeLayout mTopViewContentFixed;
	/**
	 * Pinned copy of the fixed header, shown and hidden by the scroll layout's stay callbacks. Its
	 * controls are looked up inside this container, so they are separate views with the same ids
	 * as their scrolling twins and need their own updates.
	 */
	private RelativeLayout mTopViewContentFixedStay;
	//
	private CropImageHelper mCropImageHelper;
	//
	//info for from top to down
	//fixed part
	private LinearLayout mLeftButton;
	/**
	 * Shows the event picture; for the owner of a non-Google event a tap opens the photo chooser.
	 */
	private ImageButton mImageBtnLogo;
	private TextView mTextViewTitle;
	private TextView mTextViewTitleStay;
	//attend or not status
	private ImageView mBtnEventAttend;
	private ImageView mBtnEventAttendStay;
	private ImageView mBtnEventMaybe;
	private ImageView mBtnEventMaybeStay;
	private ImageView mBtnEventNo;
	private ImageView mBtnEventNoStay;
	//others part
	private LinearLayout mLayoutIdentityOthers;
	private LinearLayout mLayoutIdentityOthersStay;
	private TextView mTextViewAttendTip;
	private TextView mTextViewAttendTipStay;
	private ImageView mBtnEventAttendRecommend;
	private ImageView mBtnEventAttendRecommendStay;
	private ImageView mBtnEventLike;
	private ImageView mBtnEventLikeStay;
	private TextView mTextViewLikeTip;
	private TextView mTextViewLikeTipStay;
	//owner or attendee part
	private LinearLayout mLayoutIdentityOwnerOrAttendee;
	private LinearLayout mLayoutIdentityOwnerOrAttendeeStay;
	private RelativeLayout mLayoutLabel;
	/**
	 * Ring tinted with the label or calendar colour; the owner taps its layout to pick another
	 * label.
	 */
	private RingView mImageViewLabel;
	private TextView mTextViewEventTime;
	private TextView mTextViewLocation;
	private TextView mTextViewRepeat;
	//right arrow layout
	private LinearLayout mLayoutEventTime;
	private LinearLayout mLayoutRepeat;
	private LinearLayout mLayoutLocation;
	//guest info
	private RelativeLayout mLayoutOrganizerGuestsInvite;
	private LinearLayout mLayoutOrganizer;
	private ImageView mImageViewSeparateCircle;
	private LazyRingView mImageViewOriganizer;
	private TextView mTextViewOriganizerName;
	/**
	 * Row rebuilt by updateGuestsListLayout with one item per shown guest and an optional "+N"
	 * counter.
	 */
	private LinearLayout mLayoutEventGuestsList;
	private LinearLayout mLayoutGuestsInvite;
	//share info
	private RelativeLayout mLayoutShare;
	private ImageView mImageViewShareEmail;
	private ImageView mImageViewShareFacebook;
	private ImageView mImageViewShareTwitter;
	private ImageView mImageViewShareWhatsapp;
	//
	private LinearLayout mLayoutCategory;
	private LinearLayout mLayoutEventType;
	private LinearLayout mLayoutDescription;
	private LinearLayout mLayoutDetails;
	private TextView mTextViewType;
	private TextView mTextViewCategory;
	private TextView mTextViewDescription;
	private TextView mTextViewDetails;
	private LinearLayout mLayoutReminder;
	private Button mBtnEventReminder;
	private Button mBtnEventDel;
	
	/**
	 * life cycle methods
	 * */
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_event);
	    // Registered here and removed in onDestroy; notify then reloads mKiwiEvent from the
	    // database on local or sync changes.
	    KiwiManager.addNotifyListener(this);//Kiwi data update notify 
	    init();
        // Created after init and given 450 by 450 through setWH; doTakePhoto and
        // doPickPhotoFromGallery start it.
        mCropImageHelper = new CropImageHelper(this); 
        mCropImageHelper.setWH(450, 450);
        // Launch extras carry the uid, recurrence id and rtype for a lookup, or a whole serialized
        // event; with no extras the lookup below runs with null ids.
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null){
            mStrUid2445 = bundle.getString("event_id");
            mStrRid = bundle.getString("recurrenceID");
            mRType = bundle.getInt("rtype");
            mKiwiEvent = (KiwiEvent) bundle.getSerializable("event");
        }
        
        // The signed-in user's contact, or null without a session; used only to tell whether the
        // user organizes a local event.
        KiwiContact self = null;
        if ((KiwiManager.sessionManager != null) && (KiwiManager.sessionManager.userContact() != null)){
        	self = KiwiManager.sessionManager.userContact();
        }
        LogUtils.d(" vvvvvvvvvvv  event %s", mKiwiEvent);
        
        // mIsGoogleEvent is assigned nowhere else, so it is true only when the caller passed a
        // GoogleEvent object; an event found later by uid keeps the flag false.
        if (mKiwiEvent != null && mKiwiEvent instanceof GoogleEvent) {
        	mIsGoogleEvent = true;
	    }
	    
	    
	    // Reminders are settled before the task starts because updateData, run from onPostExecute,
	    // reads mKiwiReminders for the button text. A Google organizer gets the event's own
	    // reminders and other Google viewers get the default Google ones; both are converted to
	    // Kiwi form and merged, and the list stays null when empty.
	    if(mIsGoogleEvent){
	    	if (mKiwiEvent != null && mKiwiEvent.isOrganizer()){
	    		mGoogleReminders = ((GoogleEvent) (mKiwiEvent)).getGoogleReminders();
	    		if(LangUtils.isNotEmpty(mGoogleReminders)){
	    			mKiwiReminders = GoogleUtils.transferRemindersFromGoogleToKiwi(mGoogleReminders);
	    			mKiwiReminders = dealReminders(mKiwiReminders);
				}
	    	}else if(KiwiManager.settingManager != null){
	    		mGoogleReminders = KiwiManager.settingManager.getDefaultGoogleReminders();
				if(LangUtils.isNotEmpty(mGoogleReminders)){
					mKiwiReminders = GoogleUtils.transferRemindersFromGoogleToKiwi(mGoogleReminders);
					mKiwiReminders = dealReminders(mKiwiReminders);
	    		}
	    	}
	    }else if(mKiwiEvent != null && mKiwiEvent.organizer() != null && 
					self != null && mKiwiEvent.organizer().equals(self)) {
			if(mKiwiEvent.getReminders() != null){
				mKiwiReminders = mKiwiEvent.getReminders();
				mKiwiReminders = dealReminders(mKiwiReminders);
			}
		}else if(KiwiManager.settingManager != null){
			if(KiwiManager.settingManager.getDefaultReminder() != null){
				mKiwiReminders = new ArrayList<KiwiReminder>();
				for(int i = 0; i< KiwiManager.settingManager.getDefaultReminder().size(); i++){
					if(KiwiManager.settingManager.getDefaultReminder().get(i) != null){
						KiwiReminder kiwiReminder = KiwiManager.settingManager.getDefaultReminder().get(i).copy();
						if(kiwiReminder.getType() != KiwiReminder.ReminderType.ReminderTypeNone){
							mKiwiReminders.add(kiwiReminder);
						}
					}
				}
			}else{
				mKiwiReminders = new ArrayList<KiwiReminder>();
			}
		
			mKiwiReminders = dealReminders(mKiwiReminders);
	    }

        // Loads the event off the main thread; its onPostExecute fills and draws the screen.
        new GetEventAsyncTask().execute();
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addNotifyListener in onCreate so the manager drops this activity.
        KiwiManager.removeNotifyListener(this);
    }
	
	@Override 
	public boolean onKeyDown(final int keyCode, final KeyEvent event) { 
		boolean result;
		// Back is routed through exitWithConfirm so the like result reaches the caller from both
		// the back key and the left button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitWithConfirm();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);

		return result;
	}
	
	void exitWithConfirm() {
		// A result goes back only when a server-fetched event's like state differs from the one it
		// opened with. Example: opened liked with 5 likes, one unlike returns is_like false and
		// like_count 4, while unlike then like again returns RESULT_CANCELED.
		if(mIdentityFlag == IDENTITY_FLAG_OTHERS && mKiwiSuggestEvent != null && bLikeOriginal != mKiwiSuggestEvent.isLike()){
			Intent intent = new Intent();
			intent.putExtra("event_id", mStrUid2445);
			intent.putExtra("rtype", mRType);
			intent.putExtra("is_like", mKiwiSuggestEvent.isLike());
			intent.putExtra("like_count", mKiwiSuggestEvent.getLikeCount());
			setResult(RESULT_OK, intent);
		}else{
			setResult(RESULT_CANCELED, null);
		}
		finish();
	}

	/**
	 * Custom functions
	 * */
	private void init(){
		// Screen width in pixels, cached for the header bitmap size and the guest row width.
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
	
		mLeftButton = (LinearLayout)this.findViewById(R.id.view_event_left_button);
		mLeftButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				exitWithConfirm();
			}
			
		});
		mTopView = (FrameLayout)findViewById(R.id.layout_top);
		mTopViewBkg = (ImageView)findViewById(R.id.layout_top_background);
		mTopViewContent = (RelativeLayout)findViewById(R.id.layout_top_content);
		mTopViewContentFixed = (RelativeLayout)findViewById(R.id.layout_top_content_fixed);
		mTopViewContentFixedStay = (RelativeLayout)findViewById(R.id.layout_top_content_fixed_stay);

		// setBackground exists from API 16 on, so older releases use setBackgroundDrawable; this
		// background stays until setTopViewBackground replaces it with the blurred picture.
		if (android.os.Build.VERSION.SDK_INT < 16) {
			mTopViewContentFixedStay.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_bg_color));
		} else {
			mTopViewContentFixedStay.setBackground(getResources().getDrawable(R.drawable.ic_bg_color));
		}
		mScrollView = (ReboundScrollView)findViewById(R.id.drag_scroll_view);
		mScrollView.setTopView(mTopView);
		mScrollView.setTopViewBkg(mTopViewBkg);
		mScrollView.setTopViewContent(mTopViewContent);
		mScrollView.setTopViewContentFixed(mTopViewContentFixed);
		
		ReboundScrollViewLayout refreshableView = (ReboundScrollViewLayout)findViewById(R.id.drag_scroll_view_layout);
		// When the layout reports the fixed header as stuck or released, the pinned copy is shown
		// or hidden.
		refreshableView.setStayView(mTopViewContentFixed, mScrollView, new ReboundScrollViewLayout.StayViewListener() {
			
			@Override
			public void onStayViewShow() {
				mTopViewContentFixedStay.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onStayViewGone() {
				mTopViewContentFixedStay.setVisibility(View.GONE);
			}
		});
		
		mImageBtnLogo = (ImageButton)findViewById(R.id.imgbtn_logo);
		mTextViewTitle = (TextView)findViewById(R.id.tv_title);
		// Looked up inside the pinned container so the same id resolves to the copy instead of the
		// scrolling view.
		mTextViewTitleStay = (TextView)mTopViewContentFixedStay.findViewById(R.id.tv_title);
		mBtnEventAttend = (ImageView)findViewById(R.id.button__event_attend);
		mBtnEventAttendStay = (ImageView)mTopViewContentFixedStay.findViewById(R.id.button__event_attend);
		mTextViewAttendTip = (TextView)findViewById(R.id.textView_attend_tip);
		mTextViewAttendTipStay = (TextView)mTopViewContentFixedStay.findViewById(R.id.textView_attend_tip);
		mBtnEventAttendRecommend = (ImageView)findViewById(R.id.button_attend_recommend);
		mBtnEventAttendRecommendStay = (ImageView)mTopViewContentFixedStay.findViewById(R.id.button_attend_recommend);
		mBtnEventLike = (ImageView)findViewById(R.id.button_event_like);
		mTextViewLikeTip = (TextView)findViewById(R.id.textView_like_tip);
		mBtnEventLikeStay = (ImageView)mTopViewContentFixedStay.findViewById(R.id.button_event_like);
		mTextViewLikeTipStay = (TextView)mTopViewContentFixedStay.findViewById(R.id.textView_like_tip);
		mBtnEventMaybe = (ImageView)findViewById(R.id.button_event_maybe);
		mBtnEventMaybeStay = (ImageView)mTopViewContentFixedStay.findViewById(R.id.button_event_maybe);
		mBtnEventNo = (ImageView)findViewById(R.id.button_event_no);
		mBtnEventNoStay = (ImageView)mTopViewContentFixedStay.findViewById(R.id.button_event_no);	
		
		mLayoutIdentityOthers = (LinearLayout)findViewById(R.id.layout_identity_others);
		mLayoutIdentityOthersStay = (LinearLayout)mTopViewContentFixedStay.findViewById(R.id.layout_identity_others);
		mLayoutIdentityOwnerOrAttendee = (LinearLayout)findViewById(R.id.layout_identity_owner_or_attendee);
		mLayoutIdentityOwnerOrAttendeeStay = (LinearLayout)mTopViewContentFixedStay.findViewById(R.id.layout_identity_owner_or_attendee);
		mLayoutLabel = (RelativeLayout)findViewById(R.id.layout_label);
		mImageViewLabel = (RingView)findViewById(R.id.imageView_label);
		mTextViewEventTime = (TextView)findViewById(R.id.textView_event_time);
		mTextViewLocation = (TextView)findViewById(R.id.textView_event_location);
		mTextViewRepeat = (TextView)findViewById(R.id.textView_event_repeat);
		mLayoutEventTime = (LinearLayout)findViewById(R.id.layout_event_time);
		mLayoutRepeat = (LinearLayout)findViewById(R.id.layout_repeat);
		mLayoutLocation = (LinearLayout)findViewById(R.id.layout_location);
		mLayoutOrganizerGuestsInvite = (RelativeLayout)findViewById(R.id.layout_organizer_guests_invitefriend);
		mLayoutOrganizer = (LinearLayout)findViewById(R.id.layout_event_organizer);
		mImageViewSeparateCircle = (ImageView)findViewById(R.id.iv_separate_circle);
		mImageViewOriganizer = (LazyRingView)findViewById(R.id.iv_event_organizer);
		mTextViewOriganizerName = (TextView)findViewById(R.id.textView_event_organizer_name);
		mLayoutEventGuestsList = (LinearLayout)findViewById(R.id.layout_event_guests);
		mLayoutGuestsInvite = (LinearLayout)findViewById(R.id.layout_event_invite);
		mLayoutShare = (RelativeLayout)findViewById(R.id.layout_share);
		mImageViewShareEmail = (ImageView)findViewById(R.id.iv_share_email);
		mImageViewShareFacebook = (ImageView)findViewById(R.id.iv_share_facebook);
		mImageViewShareTwitter = (ImageView)findViewById(R.id.iv_share_twitter);
		mImageViewShareWhatsapp = (ImageView)findViewById(R.id.iv_share_whatsapp);
		
		//
		mLayoutCategory = (LinearLayout)findViewById(R.id.layout_category);
		mLayoutEventType = (LinearLayout)findViewById(R.id.layout_event_type);
		mLayoutDescription = (LinearLayout)findViewById(R.id.layout_description);
		mLayoutDetails = (LinearLayout)findViewById(R.id.layout_details);
		mTextViewType = (TextView)findViewById(R.id.textView_event_type);
		mTextViewCategory = (TextView)findViewById(R.id.textView_event_category);
		mTextViewDescription = (TextView)findViewById(R.id.textView_event_description);
		// Auto-link turns URLs, emails and numbers into spans, and LinkMovementMethod handles taps
		// on them and lets the text scroll inside its own box.
		mTextViewDescription.setAutoLinkMask(Linkify.ALL);
		mTextViewDescription.setMovementMethod(LinkMovementMethod.getInstance());
		// Splits a drag between the description and the outer ReboundScrollView: the parent is
		// asked not to intercept while the text can still scroll in the finger's direction.
		mTextViewDescription.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The parent is blocked from the first touch so it cannot take a drag the text
					// may still want.
					mDescriptionLastY = event.getY();
					mScrollView.requestDisallowInterceptTouchEvent(true);
	                break;
				case MotionEvent.ACTION_UP:
					mScrollView.requestDisallowInterceptTouchEvent(false);
					break;
	            case MotionEvent.ACTION_MOVE:
	                mScrollView.requestDisallowInterceptTouchEvent(true);
	                //
					int scrollY = mTextViewDescription.getScrollY();        //scrolled distance of the text
					float nowY = event.getY();
					// Positive when the finger moves down the screen, which scrolls the text
					// toward its top.
					int deltaRelativeY = (int) (nowY - mDescriptionLastY);  //finger move distance
					mDescriptionLastY = nowY;
					Layout layout = mTextViewDescription.getLayout();
					int bm = 0;
					if (layout != null) {
						// Bottom of the last line minus scroll offset minus view height. Example:
						// last line bottom 900, scrolled 300, height 400 leaves 200 to scroll;
						// scrolled 500 leaves 0. Without a layout bm stays 0, so an upward drag
						// goes to the parent.
						bm = layout.getLineBottom(mTextViewDescription.getLineCount() - 1)
								- mTextViewDescription.getScrollY()
								- mTextViewDescription.getHeight();                                 //remaining scrollable distance
					}
					//text at top or bottom: let the scroll view take the gesture
					if ((scrollY <= 0 && deltaRelativeY > 0) || (bm <= 0 && deltaRelativeY < 0)) {
						mScrollView.requestDisallowInterceptTouchEvent(false);
					} else {
						mScrollView.requestDisallowInterceptTouchEvent(true);
					}
					break;
	            default:
	                 mScrollView.requestDisallowInterceptTouchEvent(true);
	                 break;
				}
				// Returning false lets the TextView's own touch handling run, so links and text
				// scrolling still work.
				return false;
			}
		});
		mTextViewDetails = (TextView)findViewById(R.id.textView_event_details);
		mLayoutReminder = (LinearLayout)findViewById(R.id.layout_reminder);
		mBtnEventReminder = (Button)findViewById(R.id.button_event_reminder);
		mBtnEventDel = (Button)findViewById(R.id.button_event_del);
		
	}
	
	private void updateData(){
		// A failed load resets identity to UNKNOWN, so updateUI draws only the title, which now
		// holds the failure text.
		if(mKiwiEvent == null){
			mIdentityFlag = IDENTITY_FLAG_UNKNOWN;
			ViewUtils.showToast(getResources().getString(R.string.event_view_load_failed_tip),Toast.LENGTH_LONG);
			mStrTitle = getResources().getString(R.string.event_view_load_failed_tip);
		}
		else{
			// The event's own uid and recurrence id replace the launch extras, so later editor and
			// share intents use them.
			mStrUid2445 = mKiwiEvent.getUid2445();
			mStrRid = mKiwiEvent.getRecurrenceID();
			mStrLogoImageKey = mKiwiEvent.getPicture();
			mStrTitle = mKiwiEvent.getTitle();
			if(mIsGoogleEvent){
				// A Google event's label is its calendar; the cast relies on mIsGoogleEvent, which
				// is true only for a GoogleEvent object. Without a label the ring keeps its
				// previous colour.
				GoogleCalendar kl = (GoogleCalendar) mKiwiEvent.getLabel();
				if(kl != null){
					int color = kl.getColor();
					mImageViewLabel.setColor(color);
					LogUtils.d("zzzzz kl.getsource = %s", kl.getSource());
				}
				mStrTime = ((GoogleEvent) (mKiwiEvent)).timeSummary();
				
			}else{
				KiwiLabel kl = mKiwiEvent.getLabel();
				if(kl != null){
					int color = kl.getColor();
					mImageViewLabel.setColor(color);
					LogUtils.d("zzzzz kl.getsource = %s", kl.getSource());
				}
				mStrTime = mKiwiEvent.timeSummary();
			}

			// Google events choose the scope prompt from realReapeat, while bRepeatFlag below uses
			// repeat() for both kinds, so a Google event can show a repeat row yet save without
			// asking for a scope.
			if(mIsGoogleEvent){
				isMultiChoose = ((GoogleEvent) (mKiwiEvent)).realReapeat();
			}else{
				isMultiChoose = mKiwiEvent.repeat();
			}
			

			if (!mKiwiEvent.repeat()) {
				bRepeatFlag = false;
			}
			else{
				bRepeatFlag = true;
				// Any summary starting with "Weekly" is cut to just "Weekly"; for example "Weekly
				// on Monday" shows as "Weekly".
				mStrRepeat = mKiwiEvent.repeatSummary();
				if(mStrRepeat.startsWith("Weekly"))
					mStrRepeat = "Weekly";
			}
			
			// Filled only while UNKNOWN, so OTHERS from the server fetch, or ATTENDEE after
			// joining, survives a reload started by an editor result.
			if(mIdentityFlag == IDENTITY_FLAG_UNKNOWN){
				if(mKiwiEvent.isOrganizer()){
					mIdentityFlag = IDENTITY_FLAG_OWNER;
				}
				else{
					mIdentityFlag = IDENTITY_FLAG_ATTENDEE;
				}
			}
			
			mStrLocation = mKiwiEvent.getLocation();
			mLocationCoordinate = mKiwiEvent.getGeoDict();
			
			KiwiContact.KiwiContactAttendStatus kcas = mKiwiEvent.getAttendStatus();
			// Sets the RSVP icons and tips and also rebuilds the guest row. That rebuild reads the
			// invite entry's visibility before updateUI has set it, so updateUI rebuilds the row
			// again afterwards.
			updateAttendStatus(kcas);
			
			// A null or empty description both end as "", which later hides the description text.
			bCanBeShared = mKiwiEvent.isCanInvite();
			if(mKiwiEvent.getDesc() == null || mKiwiEvent.getDesc().equals("")){
				mStrDescription = "";
			}
			else{
				mStrDescription = mKiwiEvent.getDesc();
			}
			
			// Each type sets a display string and mTypeFlag; unknown and any other value fall to
			// TYPE_FLAG_UNKNOWN, which updateUI treats like private for the share and category
			// rows.
			KiwiEvent.EventType type = mKiwiEvent.getType();
			switch(type){			
			case EventTypeUnknown:
				mTypeFlag = TYPE_FLAG_UNKNOWN;
				mStrType = getResources().getString(R.string.event_view_type_tip_unknown);
				break;
			case EventTypePrivate:
				mStrType = getResources().getString(R.string.event_view_type_tip_private);
				mTypeFlag = TYPE_FLAG_PRIVATE;
				break;
			case EventTypePublic:
				mTypeFlag = TYPE_FLAG_PUBLIC;
				mStrType = getResources().getString(R.string.event_view_type_tip_public);
				break;
			case EventTypeFriend:
				mStrType = getResources().getString(R.string.event_view_type_tip_friend);
				mTypeFlag = TYPE_FLAG_FRIEND;
				break;
			default:
				mTypeFlag = TYPE_FLAG_UNKNOWN;
				mStrType = getResources().getString(R.string.event_view_type_tip_unknown);
				break;
			}
			
			//category only for non-google events
			if(!mIsGoogleEvent){
				// Category text is the tip string followed by the local name of the category icon;
				// Google events leave mStrCatogory as it was.
				KiwiEventCategory.EventCategory categoryId = mKiwiEvent.getCategoryID();
				mStrCatogory = new StringBuilder(getResources().getString(R.string.event_view_category_tip)).
						append(getResources().getString(KiwiEventCategory.getLocalIconNameByID(categoryId))).toString();
			}
			
			// Two or more reminders pick the plural text, zero or one the singular; for example,
			// defaults that merge to one reminder show the singular.
			int reminderNum = 0;
			if(mKiwiReminders != null){
				reminderNum = mKiwiReminders.size();
			}
			
			
			if(reminderNum > 1){
				mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_many));
			}else{
				mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_single));
			}
			
			// updateUI shows this URL's host as a link and hides the details row when the URL is
			// empty.
			mStrDetailsRealUrl = mKiwiEvent.getUrl();
		}
	}
	
	/**
	 * Passes the picture and 10 to StackBlurManager.process, stretches the result to screen width
	 * by the header height, then fills it with a translucent paint. It then cuts a full-width
	 * strip of fixed-header height from that bitmap for the pinned header. The input bitmap is not
	 * recycled here.
	 */
	public void setTopViewBackground(StackBlurManager _stackBlurManager, Bitmap bitmap){
		Bitmap bitmapBlurOriginal = _stackBlurManager.process(bitmap, 10);
		Bitmap bitmapBlur = getResizedBitmap(bitmapBlurOriginal,
				(int)getResources().getDimension(R.dimen.view_event_top_background_h), mScreenWidth);
		// The unscaled blur is freed once the resized copy exists; bitmapBlur is the one drawn on
		// and displayed.
		if(bitmapBlurOriginal != null){
			bitmapBlurOriginal.recycle();
		}
		//darken the blurred background
		Canvas c = new Canvas(bitmapBlur);
		Paint p = new Paint();
		p.setARGB(136, 66, 78, 87);
		c.drawPaint(p);
		// The strip starts at the negated top-background margin and is taken from the same tinted
		// bitmap that fills the header.
		Bitmap bitmapBlurFixedStay = Bitmap.createBitmap(bitmapBlur, 0,
				-(int)getResources().getDimension(R.dimen.view_event_top_background_margin), mScreenWidth,
				(int)getResources().getDimension(R.dimen.view_event_top_fixed_h));
		mTopViewBkg.setImageBitmap(bitmapBlur);
		if (Build.VERSION.SDK_INT < 16) {
			mTopViewContentFixedStay.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmapBlurFixedStay));
		} else {
			mTopViewContentFixedStay.setBackground(new BitmapDrawable(getResources(), bitmapBlurFixedStay));
		}
	}
	
	/**
	 * Each axis is scaled on its own, so the aspect ratio is not kept; e.g. 400x300 to width 1080
	 * and height 540 uses factors 2.7 and 1.8. The height argument comes before the width.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth){
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = (float) newWidth / width;
		float scaleHeight = (float) newHeight / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}
	
	/**
	 * The resource and Drawable overloads turn their input into a bitmap with drawableToBitmap and
	 * then take the bitmap path.
	 */
	public void setTopViewBackground(StackBlurManager _stackBlurManager, int nRes){
		setTopViewBackground(_stackBlurManager, drawableToBitmap(getResources().getDrawable(nRes)));
	}
	
	public void setTopViewBackground(StackBlurManager _stackBlurManager, Drawable drawable){
		setTopViewBackground(_stackBlurManager, drawableToBitmap(drawable));
	}
	
	/**
	 * A BitmapDrawable yields its own bitmap; other drawables are drawn into a new ARGB_8888
	 * bitmap of their intrinsic size, which must be positive for createBitmap to succeed.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable){
		Bitmap bitmap;
		if(drawable instanceof BitmapDrawable){
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		}
		else{
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}
	
	private void updateUI(){
		//
		//update ui
		int defaultIndex = new Random().nextInt(DEAULT_IMAGE.length);
		//
		//set url image
		final StackBlurManager  _stackBlurManager = new StackBlurManager();
		
		// With a picture key the image loads asynchronously, and the listener posts its view work
		// through ViewUtils.runInHandlerThread. A false "ret" or a null bitmap falls back to the
		// random default. Without a key the default is set at once.
		if(mStrLogoImageKey != null && !mStrLogoImageKey.equals("")){
			PalendarPicHandler.loadPic(mStrLogoImageKey, new KiwiManager.RetrieveListener() {
				
				@Override
				public void onFinish(HashMap<String, Object> dict) {
					Boolean ret = (Boolean)dict.get("ret");
					if(ret){
						final Bitmap newBitmap = (Bitmap)dict.get("value");
						ViewUtils.runInHandlerThread(new Runnable(){		
							@Override
							public void run(){
								if(newBitmap != null){
									mImageBtnLogo.setImageBitmap(newBitmap);
									mImageBtnLogo.setBackgroundResource(android.R.color.transparent);
									setTopViewBackground(_stackBlurManager, newBitmap);
								}
								else{
									mImageBtnLogo.setImageResource(DEAULT_IMAGE[defaultIndex]);
									mImageBtnLogo.setBackgroundResource(android.R.color.transparent);
									setTopViewBackground(_stackBlurManager, DEAULT_IMAGE[defaultIndex]);
								}
							}
						});
					}
					else{
						ViewUtils.runInHandlerThread(new Runnable(){
								
							@Override
							public void run(){
								mImageBtnLogo.setImageResource(DEAULT_IMAGE[defaultIndex]);
								mImageBtnLogo.setBackgroundResource(android.R.color.transparent);
								setTopViewBackground(_stackBlurManager, DEAULT_IMAGE[defaultIndex]);
							}
						});
					}
				}
			});
		}
		else{
			mImageBtnLogo.setImageResource(DEAULT_IMAGE[defaultIndex]);
			mImageBtnLogo.setBackgroundResource(android.R.color.transparent);
			setTopViewBackground(_stackBlurManager, DEAULT_IMAGE[defaultIndex]);
		}
		
		// The title goes to both the scrolling and the pinned header.
		mTextViewTitle.setText(mStrTitle);
		mTextViewTitleStay.setText(mStrTitle);
		mTextViewCategory.setText(mStrCatogory);
		if(mStrDescription == null || mStrDescription.equals("")){
			mTextViewDescription.setVisibility(TextView.GONE);
		}
		else{
			mTextViewDescription.setVisibility(TextView.VISIBLE);
			mTextViewDescription.setText(mStrDescription);
		}
		
		// The details text is reset to the tip on every call before the link is appended, so
		// reloads do not stack links.
		mTextViewDetails.setText(getResources().getString(R.string.event_view_detail_tip));
		String strHost = "";
		// Only the host is shown; a malformed URL is logged and leaves the host empty, so no link
		// is added.
		try {
			if(mStrDetailsRealUrl != null && !mStrDetailsRealUrl.equals("")){
				strHost = new URL(mStrDetailsRealUrl).getHost();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if(strHost != null && !strHost.equals("")){
			// The host becomes a tappable span over its full length carrying the whole URL;
			// LinkMovementMethod is needed for the span to receive taps.
			SpannableString spanString = new SpannableString(strHost);
			KiwiURLSpan span = new KiwiURLSpan(mStrDetailsRealUrl);
			spanString.setSpan(span, 0, strHost.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTextViewDetails.setMovementMethod(LinkMovementMethod.getInstance());
			mTextViewDetails.append(spanString);
		}
		
		mTextViewEventTime.setText(mStrTime);
		mTextViewLocation.setText(mStrLocation);
		mTextViewRepeat.setText(mStrRepeat);
		mTextViewType.setText(mStrType);
		
		// Everything below needs a loaded event; after a failed load the flag is UNKNOWN and the
		// screen gets no listeners.
		if(mIdentityFlag != IDENTITY_FLAG_UNKNOWN){
			/**
			 * middle part of the view layout
			 * */
			//guests list
			mLayoutOrganizer.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_GUESTS_LIST));
			mLayoutGuestsInvite.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_GUESTS_INVITE));
			//
			//share info
			mImageViewShareEmail.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_SHARE_EMAIL));
			mImageViewShareFacebook.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_SHARE_FACEBOOK));
			mImageViewShareTwitter.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_SHARE_TWITTER));
			//whatsapp
            boolean whatsAppFound = false;
            // The WhatsApp icon appears only when an installed app whose package starts with
            // "com.whatsapp" handles a plain-text ACTION_SEND.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo info : matches) {
                if (info.activityInfo.packageName.toLowerCase().startsWith("com.whatsapp")) {
                    whatsAppFound = true;
                    break;
                }
            }
            if(whatsAppFound){
            	mImageViewShareWhatsapp.setVisibility(VISIBLE);
            	mImageViewShareWhatsapp.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_SHARE_WHATSAPP));
            }
            else{
            	mImageViewShareWhatsapp.setVisibility(GONE);
            }
			//
			//location, repeat, share, category
			if(mStrLocation == null || mStrLocation.equals("")){
				mLayoutLocation.setVisibility(GONE);
			}
			else{
				mLayoutLocation.setVisibility(VISIBLE);
			}
			
			if(!bRepeatFlag){
				mLayoutRepeat.setVisibility(GONE);
			}
			else{
				mLayoutRepeat.setVisibility(VISIBLE);
			}
			
			// Public events show share and, unless Google, category, and hide invite. The identity
			// branches below run afterwards and can show invite again, so this order matters.
			if(mTypeFlag == TYPE_FLAG_PUBLIC){
				if(!mIsGoogleEvent){
					mLayoutCategory.setVisibility(VISIBLE);
				}
				mLayoutShare.setVisibility(VISIBLE);
				mLayoutGuestsInvite.setVisibility(GONE);
			}
			else{
				mLayoutCategory.setVisibility(GONE);
				mLayoutShare.setVisibility(GONE);
			}
			
			// The owner gets an editor listener on every field and sees the invite entry whatever
			// the type.
			if(mIdentityFlag == IDENTITY_FLAG_OWNER){
				//title
				mTextViewTitle.setOnClickListener(new MyTextOnClickListener(TEXT_CLICK_INDEX_EVENT_TITLE));
				mTextViewTitleStay.setOnClickListener(new MyTextOnClickListener(TEXT_CLICK_INDEX_EVENT_TITLE));
				mLayoutCategory.setOnClickListener(new MyTextOnClickListener(TEXT_CLICK_INDEX_CATEGORY));
				mLayoutDescription.setOnClickListener(new MyTextOnClickListener(TEXT_CLICK_INDEX_DESCRIPTIONS));
				mTextViewDescription.setOnClickListener(new MyTextOnClickListener(TEXT_CLICK_INDEX_DESCRIPTIONS));
				//
				//repeat
				mLayoutRepeat.setOnClickListener(new MyTextOnClickListener(TEXT_CLICK_INDEX_EVENT_REPEAT));
				//
				//fixed part
				//event type
				mLayoutEventType.setOnClickListener(new MyTextOnClickListener(TEXT_CLICK_INDEX_EVENT_TYPE));
				//
				//time
				mLayoutEventTime.setOnClickListener(new MyTextOnClickListener(TEXT_CLICK_INDEX_EVENT_TIME));
				
				// Only non-Google events accept a new picture; the activity is passed to the popup
				// as its IPhotoListener.
				if(!mIsGoogleEvent){
					mImageBtnLogo.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							ViewUtils.showPhotoPopupWindow(ViewEventActivity.this);
						}
				
					});
				}

				//
				//show invite friend
				mLayoutIdentityOthers.setVisibility(GONE);
				mLayoutIdentityOthersStay.setVisibility(GONE);
				mLayoutGuestsInvite.setVisibility(VISIBLE);
				//
				//owner without location sees a hint to add one
				if(mLayoutLocation.getVisibility() == GONE){
					mLayoutLocation.setVisibility(VISIBLE);
					mTextViewLocation.setTextColor(Color.parseColor("#FFABABAB"));
					mTextViewLocation.setText(getResources().getString(R.string.event_view_location_hint_tip));
				}
				else{
					// A real location is drawn in black, undoing the grey hint colour left by an
					// earlier pass.
					mTextViewLocation.setTextColor(Color.parseColor("#FF000000"));
				}
			}
			else if(mIdentityFlag == IDENTITY_FLAG_ATTENDEE){
				//
				//attendee has permit to invite others.
				if(bCanBeShared){
					mLayoutGuestsInvite.setVisibility(VISIBLE);
				}
				else{
					mLayoutGuestsInvite.setVisibility(GONE);
				}
				//
				//hidden recommend layout, show attend, maybe and no choice
				mLayoutIdentityOthers.setVisibility(GONE);
				mLayoutIdentityOthersStay.setVisibility(GONE);
				mTextViewLocation.setTextColor(Color.parseColor("#FF000000"));
			}
			else if(mIdentityFlag == IDENTITY_FLAG_OTHERS){
				// The non-member view swaps RSVP, label and reminder for the recommend and like
				// row, and hides invite.
				mTextViewLocation.setTextColor(Color.parseColor("#FF000000"));
				mLayoutIdentityOthers.setVisibility(VISIBLE);
				mLayoutIdentityOthersStay.setVisibility(VISIBLE);
				mLayoutLabel.setVisibility(GONE);
				mLayoutReminder.setVisibility(GONE);
				mLayoutIdentityOwnerOrAttendee.setVisibility(GONE);
				mLayoutIdentityOwnerOrAttendeeStay.setVisibility(GONE);
			
				mBtnEventAttendRecommend.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_ATTEND_RECOMMEND));
				mBtnEventAttendRecommendStay.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_ATTEND_RECOMMEND));
				mBtnEventLike.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_LIKE_RECOMMEND));
				mBtnEventLikeStay.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_LIKE_RECOMMEND));
				// mKiwiSuggestEvent is created in GetEventAsyncTask on the same path that first
				// sets OTHERS.
				if(mKiwiSuggestEvent.isLike()){
					mBtnEventLike.setSelected(true);
					mBtnEventLikeStay.setSelected(true);
				}else{
					mBtnEventLike.setSelected(false);
					mBtnEventLikeStay.setSelected(false);

				}

				if(mKiwiSuggestEvent != null){
					// Count text reads "N like"; 12 likes shows "12 like".
					mTextViewLikeTip.setText(String.format("%d like", mKiwiSuggestEvent.getLikeCount()));
					mTextViewLikeTipStay.setText(String.format("%d like", mKiwiSuggestEvent.getLikeCount()));
					
				}
				
				//layout hide
				mLayoutGuestsInvite.setVisibility(GONE);
			}			
			//
			//for attendee or owner, update information 
			updateGuestsListLayout(); 
			//
			//details
			if(mStrDetailsRealUrl == null || mStrDetailsRealUrl.equals("")){
				// The details row is hidden when there is no URL.
				mLayoutDetails.setVisibility(GONE);
			}
			else{
				mLayoutDetails.setVisibility(VISIBLE);
			}

			
			// Members get RSVP, delete and reminder listeners, and only the owner can open the
			// label picker; MyBtnOnClickListener still blocks the organizer's own RSVP taps.
			if(mIdentityFlag != IDENTITY_FLAG_OTHERS){
				mBtnEventAttend.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_ATTEND_YES));
				mBtnEventAttendStay.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_ATTEND_YES));
				mBtnEventMaybe.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_ATTEND_MAYBE));
				mBtnEventMaybeStay.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_ATTEND_MAYBE));
				mBtnEventNo.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_ATTEND_NO));	
				mBtnEventNoStay.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_ATTEND_NO));
				mBtnEventDel.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_DEL));
				mBtnEventReminder.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_REMINDER));
				if(mIdentityFlag == IDENTITY_FLAG_OWNER){
					mLayoutLabel.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							showLabelDialog();
							}
						});
				}

			}
			//
			//show map
			if(mLayoutLocation.getVisibility() == VISIBLE
					&& (mLocationCoordinate != null || mIdentityFlag == IDENTITY_FLAG_OWNER)){
				// A tap on the location edits it for an owner and opens a map for everyone else.
				// Requiring coordinates for non-owners is what lets MyTextOnClickListener read
				// mLocationCoordinate without a null check.
				mLayoutLocation.setOnClickListener(new MyTextOnClickListener(TEXT_CLICK_INDEX_EVENT_LOCATION));
			}
		}		
	}
	
	/**
	 * Rebuilds the organizer and guest row from mKiwiEvent, which must be non-null. It shows
	 * non-organizer contacts who have not declined, as many as fit the width, then "+N" for the
	 * rest.
	 */
	private void updateGuestsListLayout(){
		//
		//hide the whole layout when there are no contacts,
		//or no organizer and no contact who has not declined
		boolean bShowWholeLayout=true;
		if(mKiwiEvent.getContacts() == null){
			bShowWholeLayout=false;
		}
		else if(mKiwiEvent.organizer() == null){
			// Example: no organizer and two contacts who both declined hides the layout; one Maybe
			// among them shows it.
			bShowWholeLayout = false;
			if(mKiwiEvent.getContacts().size() > 0){
				for(KiwiContact kc : mKiwiEvent.getContacts()){
					if(kc.getAttendStatus() != KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusNo){
						bShowWholeLayout = true;
						break;
					}
				}
			}
		}
		if(bShowWholeLayout){
			//
			//update guests list, organizer, guests
			mLayoutOrganizerGuestsInvite.setVisibility(VISIBLE);

			boolean bShowSeparateCircle = true;
			
			// An organizer with an empty name is hidden like a missing one, and then no separator
			// circle is drawn.
			if(mKiwiEvent.organizer() == null || mKiwiEvent.organizer().getName().equals("")){
				mLayoutOrganizer.setVisibility(GONE);
				bShowSeparateCircle = false;
			}
			else{
				mImageViewOriganizer.needScaleBitmap(true);
				mImageViewOriganizer.setImageKey(mKiwiEvent.organizer().getAvatar());
				mTextViewOriganizerName.setText(mKiwiEvent.organizer().getName());
			}
			
			// Old items are removed first so repeated calls do not stack them.
			mLayoutEventGuestsList.removeAllViews();
			
			ArrayList<KiwiContact> guestsList = new ArrayList<KiwiContact>();
			
			if(mKiwiEvent.getContacts() != null){
				for(KiwiContact kc : mKiwiEvent.getContacts()){
					if(!kc.isOrganizer() && kc.getAttendStatus() != KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusNo){
						guestsList.add(kc);
					}
				}
			}

			if(guestsList == null){
			}
			else if(guestsList.size() == 0){
				mLayoutEventGuestsList.setVisibility(GONE);
				// With no guests, the separator is dropped unless the invite entry is visible.
				if(mLayoutGuestsInvite.getVisibility() == GONE)
					bShowSeparateCircle = false;
			}
			else{
				mLayoutEventGuestsList.setVisibility(VISIBLE);
				
				int nShowWidth, ImageViewWidth, margin10dp;
				margin10dp = (int) this.getResources().getDimension(R.dimen.margin_10dp);
				ImageViewWidth = (int) this.getResources().getDimension(R.dimen.view_event_imageview_wh);
				// Width left for guests is the screen minus three 10dp margins and the organizer
				// image, then minus one item width each for a visible organizer and a visible
				// invite. Example: 1080 screen, 30 margins, 120 image, 150 items, both visible:
				// 1080-90-120-300 = 570, and 570/150 = 3 guests fit.
				nShowWidth = mScreenWidth - margin10dp * 2 - ImageViewWidth - 
						(int)this.getResources().getDimension(R.dimen.margin_10dp);
				
				if(mLayoutOrganizer.getVisibility() == VISIBLE){
					nShowWidth -= (int)this.getResources().getDimension(R.dimen.view_event_guest_logo_layout_width);
				}
				
				if(mLayoutGuestsInvite.getVisibility() == VISIBLE){
					nShowWidth -= (int)this.getResources().getDimension(R.dimen.view_event_guest_logo_layout_width);
				}
				
				int guestItemWidth = (int)this.getResources().getDimension(R.dimen.view_event_guest_logo_layout_width);
				int nShowItemNum = nShowWidth / guestItemWidth;
				LogUtils.d("zzzzz nShowWidth = %s, nShowItemNum = %s, guestsList.size() = %s", nShowWidth, nShowItemNum,  guestsList.size());
				int nRealItemNum = 0;
				// The row shows the smaller of what fits and what exists: 3 fitting and 5 guests
				// gives 3 items and "+2", while 3 fitting and 2 guests gives 2 items and no
				// counter.
				if(nShowItemNum < guestsList.size()){
					nRealItemNum = nShowItemNum;
				}
				else{
					nRealItemNum = guestsList.size();
				}

				for(int i=0; i<nRealItemNum; ++i){
					final KiwiContact kc = guestsList.get(i);
					
					View guestItemView = View.inflate(this, R.layout.view_event_guests_list_item, null);
					LazyRingView imageViewGuestLogo = (LazyRingView)guestItemView.findViewById(R.id.iv_guest_logo);
					imageViewGuestLogo.needScaleBitmap(true);
					TextView textViewGuestName = (TextView)guestItemView.findViewById(R.id.tv_guest_name);
					imageViewGuestLogo.setImageKey(kc.getAvatar());
					textViewGuestName.setText(kc.getName());
					// Each avatar, like the counter, opens the guest list screen.
					guestItemView.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_GUESTS_LIST));
					mLayoutEventGuestsList.addView(guestItemView);
				}
			
				if(nRealItemNum < guestsList.size()){
					// The counter is a row as tall as a guest avatar circle, holding single-line
					// green text no wider than four times ViewUtils.rp(18), elided in the middle.
					LinearLayout layoutPlus = new LinearLayout(this);
					ViewGroup.LayoutParams layoutPlusParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
							(int)this.getResources().getDimension(R.dimen.view_event_guest_logo_circle_wh));
					layoutPlus.setLayoutParams(layoutPlusParams);
					
					TextView tvPlus = new TextView(this);
					ViewGroup.LayoutParams tvPlusParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
					tvPlus.setLayoutParams(tvPlusParams);
					tvPlus.setGravity(Gravity.CENTER_VERTICAL);
					tvPlus.setMaxWidth(ViewUtils.rp(18) * 4);
					tvPlus.setSingleLine(true);
					tvPlus.setEllipsize(TextUtils.TruncateAt.MIDDLE);
					tvPlus.setTypeface(ViewUtils.getLightTypeface());
					tvPlus.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
					tvPlus.setTextColor(getResources().getColor(R.color.green));
					tvPlus.setText(String.format("+%d", guestsList.size() - nRealItemNum));
					layoutPlus.addView(tvPlus);
					mLayoutEventGuestsList.addView(layoutPlus);
					layoutPlus.setOnClickListener(new MyBtnOnClickListener(BTN_INDEX_GUESTS_LIST));
				}
				
			}

			if(bShowSeparateCircle){
				mImageViewSeparateCircle.setVisibility(View.VISIBLE);
			}
			else{
				mImageViewSeparateCircle.setVisibility(View.GONE);
			}
			
		}		
		else{
			mLayoutOrganizerGuestsInvite.setVisibility(GONE);
		}
	}
	
	/**
	 * Fills mLabelAdapter, which showLabelDialog creates before calling this, with writable Google
	 * calendars or all user labels; a null list leaves the adapter's current data.
	 */
	public void updateLabelList(){
		if(mIsGoogleEvent){
			mKiwiGooleLabelList = KiwiManager.labelManager.writableGoogleCalendars();
			if(mKiwiGooleLabelList != null){
				mLabelAdapter.clearData();
				mLabelAdapter.setData(mKiwiGooleLabelList);
			}
			
		}else{
			mKiwiLabelList = KiwiManager.labelManager.allUserLabels();
 
			if(mKiwiLabelList != null){
				mLabelAdapter.clearData();
				mLabelAdapter.setData(mKiwiLabelList);
			}
		}
	}

	private void showLabelDialog(){
		AlertDialog dlg = new AlertDialog.Builder(ViewEventActivity.this).create();		
        // AlertDialog builds its own content when first shown, so the width, custom layout and
        // bottom gravity are applied to its window after show() to replace it.
        dlg.show();
        dlg.getWindow().setLayout(mScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		
        Window window = dlg.getWindow();
        window.setContentView(R.layout.event_label);
        window.setGravity(Gravity.BOTTOM);
        ListView list = (ListView)window.findViewById(R.id.lv_label);
        
        mLabelAdapter = new LabelAdapter(this);
        mLabelAdapter.setType(6);
        updateLabelList();
        list.setAdapter(mLabelAdapter);
        list.setItemsCanFocus(false);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking the current label does nothing. Another label is set on the event and
				// saved for all occurrences, and the ring colour changes only when that save
				// succeeds. Google events move to the picked calendar instead. The dialog closes
				// after any pick.
				if(!mIsGoogleEvent){
					KiwiLabel item = mLabelAdapter.getItem(position);
					if(item != null && item.getID() != mKiwiEvent.getLabel().getID()){
						mKiwiEvent.setLabel(item);
						if(updateEventDataBase(KiwiSpan.PPYSpanAllEvents)){
							int color = item.getColor();
							mImageViewLabel.setColor(color);
						}
					}
				}else{
					GoogleCalendar item = (GoogleCalendar) mLabelAdapter.getItem(position);
					if(item != null && item.getID() != mKiwiEvent.getLabel().getID()){
						((GoogleEvent)mKiwiEvent).moveCalendar(item.getID());
						if(updateGoogleEventDataBase(KiwiSpan.PPYSpanAllEvents)){
							int color = item.getColor();
							mImageViewLabel.setColor(color);
						}
					}
				}
				
				dlg.cancel();
			}
        });
	}
	
	/**
	 * Builds the loading dialog once, sized to the full screen width and to the screen height
	 * minus the top of the window's visible frame. It is not shown while the activity is finishing
	 * or when it is already showing.
	 */
	private void showTotalPd(){
		if(progressDialog == null){
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCanceledOnTouchOutside(false);
			WindowManager.LayoutParams lay = progressDialog.getWindow().getAttributes();
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
	        
	        Rect rect = new Rect();
	        View view = getWindow().getDecorView();
	        view.getWindowVisibleDisplayFrame(rect);
			
			lay.height = dm.heightPixels - rect.top;
			lay.width = dm.widthPixels;
		}

		if(!isFinishing() && !progressDialog.isShowing()){
			progressDialog.show();
		}
	}
	
	private void dismissTotalPd(){
		// Cleared after dismissing so the next showTotalPd builds a new dialog.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Highlights the chosen RSVP icon in both header copies and sets the matching tip; unknown and
	 * any other status show none chosen with STR_DEFAULT_SHOW. It ends by rebuilding the guest
	 * row, so mKiwiEvent must be non-null.
	 */
	private void updateAttendStatus(KiwiContactAttendStatus kcas){
		switch(kcas){		
		case KiwiContactAttendStatusUnknown:
			mBtnEventAttend.setBackgroundResource(R.drawable.ic_attend);
			mBtnEventAttendStay.setBackgroundResource(R.drawable.ic_attend);
			mBtnEventMaybe.setBackgroundResource(R.drawable.ic_maybe);
			mBtnEventMaybeStay.setBackgroundResource(R.drawable.ic_maybe);
			mBtnEventNo.setBackgroundResource(R.drawable.ic_no);
			mBtnEventNoStay.setBackgroundResource(R.drawable.ic_no);
			mTextViewAttendTip.setText(STR_DEFAULT_SHOW);
			mTextViewAttendTipStay.setText(STR_DEFAULT_SHOW);
			break;
			
		case KiwiContactAttendStatusYes:
			mBtnEventAttend.setBackgroundResource(R.drawable.ic_attend_chosen);
			mBtnEventAttendStay.setBackgroundResource(R.drawable.ic_attend_chosen);
			mBtnEventMaybe.setBackgroundResource(R.drawable.ic_maybe);
			mBtnEventMaybeStay.setBackgroundResource(R.drawable.ic_maybe);
			mBtnEventNo.setBackgroundResource(R.drawable.ic_no);
			mBtnEventNoStay.setBackgroundResource(R.drawable.ic_no);
			mTextViewAttendTip.setText("You are going to this event");
			mTextViewAttendTipStay.setText("You are going to this event");
			break;
			
		case KiwiContactAttendStatusMaybe:
			mBtnEventAttend.setBackgroundResource(R.drawable.ic_attend);
			mBtnEventAttendStay.setBackgroundResource(R.drawable.ic_attend);
			mBtnEventMaybe.setBackgroundResource(R.drawable.ic_maybe_chosen);
			mBtnEventMaybeStay.setBackgroundResource(R.drawable.ic_maybe_chosen);
			mBtnEventNo.setBackgroundResource(R.drawable.ic_no);
			mBtnEventNoStay.setBackgroundResource(R.drawable.ic_no);
			mTextViewAttendTip.setText("You said maybe to this event");
			mTextViewAttendTipStay.setText("You said maybe to this event");
			break;
			
		case KiwiContactAttendStatusNo:
			mBtnEventAttend.setBackgroundResource(R.drawable.ic_attend);
			mBtnEventAttendStay.setBackgroundResource(R.drawable.ic_attend);
			mBtnEventMaybe.setBackgroundResource(R.drawable.ic_maybe);
			mBtnEventMaybeStay.setBackgroundResource(R.drawable.ic_maybe);
			mBtnEventNo.setBackgroundResource(R.drawable.ic_no_chosen);
			mBtnEventNoStay.setBackgroundResource(R.drawable.ic_no_chosen);
			mTextViewAttendTip.setText("You are not going to this event");
			mTextViewAttendTipStay.setText("You are not going to this event");
			break;
			
		default:
			mBtnEventAttend.setBackgroundResource(R.drawable.ic_attend);
			mBtnEventMaybe.setBackgroundResource(R.drawable.ic_maybe);
			mBtnEventNo.setBackgroundResource(R.drawable.ic_no);
			mBtnEventAttendStay.setBackgroundResource(R.drawable.ic_attend);
			mBtnEventMaybeStay.setBackgroundResource(R.drawable.ic_maybe);
			mBtnEventNoStay.setBackgroundResource(R.drawable.ic_no);
			mTextViewAttendTip.setText(STR_DEFAULT_SHOW);
			mTextViewAttendTipStay.setText(STR_DEFAULT_SHOW);
			break;
		}
		updateGuestsListLayout();
	}
	
	public void showMap(Uri geoLocation) {
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(geoLocation);
	    // Starting only when an app resolves the intent keeps startActivity from throwing
	    // ActivityNotFoundException when no map handler exists.
	    if (intent.resolveActivity(getPackageManager()) != null) {
	        startActivity(intent);
	    }
	}

	/**
	 * Offers all, optional following, this and cancel, then calls the matching callback. The keys
	 * 1 to 4 tie each button to its case whatever the list order. Cancel or any other key calls
	 * nothing, chooseCancel included.
	 */
	public void showChooseAllFollowingThisPopupWindow(final IDoChooseAllFollwingThis iDoChooseAllFollwingThis, boolean showFollowing){
		List<ButtonAlertInfo> listBtn = new ArrayList<ButtonAlertInfo>();
		ButtonAlertInfo btn1 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_all), 1,
				Color.rgb(121, 205, 166));
		ButtonAlertInfo btn3 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_this), 3,
				Color.rgb(121, 205, 166));
		ButtonAlertInfo btn4 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_cancel), 4,
				Color.rgb(245, 141, 121));
		listBtn.add(btn1);
		if(showFollowing){
			ButtonAlertInfo btn2 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_following), 2,
					Color.rgb(121, 205, 166));
			listBtn.add(btn2);
		}
		listBtn.add(btn3);
		listBtn.add(btn4);
		ButtonAlert.showAlertWithoutTitle(ViewEventActivity.this, listBtn, new ButtonAlert.OnAlertSelectId() {
			@Override
			public void onClick(final int whichButton) {
				switch (whichButton) {
					case 1:// all events
						iDoChooseAllFollwingThis.chooseAll();
						break;
					case 2:// this and following
						iDoChooseAllFollwingThis.chooseFollowing();
						break;
					case 3:// chosen  one
						iDoChooseAllFollwingThis.chooseThis();
						break;
					case 4:// cancel
					default:
						break;
				}
			}
		});
	}

	/**
	 * dialog part
	 * */
	public void showDeleteDialog(){
		// A multi-occurrence event asks for the scope and removes with that span; each removing
		// choice finishes the activity, cancel leaves it open.
		if(isMultiChoose){
			showChooseAllFollowingThisPopupWindow(new IDoChooseAllFollwingThis() {
				@Override
				public void chooseThis() {
					if(mIsGoogleEvent){
							KiwiManager.eventManager.removeGoogleEvent((GoogleEvent)mKiwiEvent, KiwiSpan.PPYSpanThisEvent);
					}else{
						KiwiManager.eventManager.removeEvent(mKiwiEvent, KiwiSpan.PPYSpanThisEvent);
						
					}
					finish();
				}

				@Override
				public void chooseFollowing() {
					if(mIsGoogleEvent){
						KiwiManager.eventManager.removeGoogleEvent((GoogleEvent)mKiwiEvent, KiwiSpan.PPYSpanFutureEvents);
			
					}else{
						KiwiManager.eventManager.removeEvent(mKiwiEvent, KiwiSpan.PPYSpanFutureEvents);
					}
					finish();
				}

				@Override
				public void chooseCancel() {
					
				}

				@Override
				public void chooseAll() {
					if(mIsGoogleEvent){
						KiwiManager.eventManager.removeGoogleEvent((GoogleEvent)mKiwiEvent, KiwiSpan.PPYSpanAllEvents);
					}else{
						KiwiManager.eventManager.removeEvent(mKiwiEvent, KiwiSpan.PPYSpanAllEvents);
					}
					finish();
				}
			}, true);
		}
		else{
			// Otherwise a confirmation dialog that only its buttons can close.
			PlendarBuilder builder = new PlendarBuilder(this);
			builder.setTitle(R.string.delete);
			builder.setMessage(getResources().getString(R.string.event_view_delete_tip));
			builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(mIsGoogleEvent){
						LogUtils.d("removegoogle event");
						// isMultiChoose is false in this branch, so a Google event removes just
						// this occurrence when bRepeatFlag is set and the whole event otherwise;
						// local events remove all occurrences.
						KiwiManager.eventManager.removeGoogleEvent((GoogleEvent)mKiwiEvent, mIsGoogleEvent && bRepeatFlag && !isMultiChoose ? KiwiSpan.PPYSpanThisEvent : KiwiSpan.PPYSpanAllEvents);
					}else{
						KiwiManager.eventManager.removeEvent(mKiwiEvent, KiwiSpan.PPYSpanAllEvents);
					}
					dialog.cancel();
                    finish();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled screen leaves this one as it is.
        if (resultCode == RESULT_OK) {
			switch(requestCode){
			// Request codes 10 and 30 both return an image that mCropImageHelper decodes; it is
			// shown at once and then uploaded.
			case 10:
			case 30:
			{
				Bitmap bmp = mCropImageHelper.getBitmap(data, false);
				if(bmp != null){
					mImageBtnLogo.setImageBitmap(bmp);
					uploadPhoto(bmp);
				}
			}
				break;
			case GUEST_REQUEST_CODE:
				if(data != null){
					// The guest list screen returns the edited contacts in
					// KiwiContactArrayListWrapper; an empty list is ignored.
					KiwiContactArrayListWrapper kcalw =  (KiwiContactArrayListWrapper)data.getSerializableExtra("guests_list");
					ArrayList<KiwiContact> contacts = kcalw.getContacts();
					if(contacts != null && contacts.size() > 0){
						showUpdateGuestsDialog(contacts);
					}
				}
				break;
			case INVITE_REQUEST_CODE:
				if(data != null){
					KiwiContactArrayListWrapper kcalw = (KiwiContactArrayListWrapper)data.getSerializableExtra("invite_friend_list");
					final ArrayList<KiwiContact> contacts = kcalw.getContacts();
					if(contacts != null && contacts.size() > 0){
						// For a server-fetched event invitations go through shareExternEvent and
						// nothing is saved locally. The contacts are set on the event only when
						// sharing succeeds, and the toast or row refresh runs inside
						// ViewUtils.runInHandlerThread.
						if(mIdentityFlag == IDENTITY_FLAG_OTHERS){
							String message = data.getStringExtra("invite_friend_message");							
							KiwiManager.eventManager.shareExternEvent(mKiwiEvent, contacts, message, new KiwiManager.KiwiSyncListener() {
								
								@Override
								public void onFinish(final boolean result, final String msg) {
									if(result){
										WebUtils.logFlurryEvent("event_share_done_kiwi");
										mKiwiEvent.setContacts(contacts);
									}
									ViewUtils.runInHandlerThread(new Runnable(){
										
										@Override
										public void run() {
											if(!result) {
												String strToastMsg = "Failed in inviting friends!\r\n ";
												ViewUtils.showToast(strToastMsg + msg, Toast.LENGTH_LONG);
											}
											else {
												updateGuestsListLayout();
											}
										}
									});
								}
							});
						}
						else {
							// Members save the invited contacts as the event's new guest list.
							showUpdateGuestsDialog(contacts);
						}
					}
				}
				break;
			case SENCOND_REQUEST_CODE:
                if (data != null) {
                	Bundle bundle =  data.getExtras();
                	if (bundle != null) {
                		// dealRemindersBeforSave splits each ReminderTypeAll into email and popup
                		// reminders first, and Google events also keep a Google-form copy in
                		// mGoogleReminders. An empty list becomes null and nothing is saved.
                		if(mIsGoogleEvent){
                			mKiwiReminders =  (ArrayList<KiwiReminder>)bundle.getSerializable("reminders");
                			mKiwiReminders = dealRemindersBeforSave(mKiwiReminders);
                			mGoogleReminders = GoogleUtils.transferRemindersFromKiwiToGoogle(mKiwiReminders);
                		}else{
                			mKiwiReminders =  (ArrayList<KiwiReminder>)bundle.getSerializable("reminders");
                			mKiwiReminders = dealRemindersBeforSave(mKiwiReminders);
                		}

						if(mKiwiReminders != null && mKiwiReminders.size() > 0){
							showUpdateRemindersDialog(mKiwiReminders);
							
						}
						
                    }
                }
                break;	
			case BTN_INDEX_DEFAULT:{
				// The photo arrives as the "data" bitmap extra and is shown and uploaded like a
				// crop result.
				Bitmap photo_bitmap = (Bitmap)data.getParcelableExtra("data");
				if(photo_bitmap != null){
					mImageBtnLogo.setImageBitmap(photo_bitmap);
					uploadPhoto(photo_bitmap);
				}
			}
				break;
			case TEXT_CLICK_INDEX_EVENT_TITLE:
			case TEXT_CLICK_INDEX_EVENT_TIME:
			case TEXT_CLICK_INDEX_EVENT_REPEAT:
			case TEXT_CLICK_INDEX_EVENT_LOCATION:
			case TEXT_CLICK_INDEX_EVENT_TYPE:
			case TEXT_CLICK_INDEX_CATEGORY:
			case TEXT_CLICK_INDEX_DESCRIPTIONS:
			{
				// Every field editor returns the whole edited event. With mKiwiEvent now non-null,
				// GetEventAsyncTask skips its lookups and only reruns updateData and updateUI;
				// identity keeps its value because updateData fills it only while UNKNOWN.
				Bundle bundle = data.getExtras();
                if (bundle != null) {
                    mKiwiEvent = (KiwiEvent)bundle.getSerializable("event");
                    new GetEventAsyncTask().execute();
                }
			}
				break;
			default:
				break;
			}
        }
	}
	
	/**
	 * Uploads the bitmap; when the result map's "ret" is true, the returned key becomes the event
	 * picture and is saved for all occurrences. A false result shows a toast and a null map is
	 * ignored.
	 */
	public void uploadPhoto(final Bitmap photo_bitmap) {
		PalendarPicHandler.uploadPic(photo_bitmap, new KiwiManager.RetrieveListener() {
			@Override
			public void onFinish(HashMap<String, Object> dict) {
				if(dict != null) {
					Boolean result = (Boolean) dict.get("ret");
					if(result){
						String key = (String) dict.get("value");
						mKiwiEvent.setPicture(key);
						updateEventDataBase(KiwiEventManager.KiwiSpan.PPYSpanAllEvents);
					}else{
						ViewUtils.showToast(getResources().getString(R.string.event_view_upload_picture_fail), Toast.LENGTH_LONG);
					}
				}
			}
		});
	}
	
	/**
	 * Applies and saves the reminders; the button text turns singular for exactly one reminder and
	 * plural otherwise, and changes only after a successful save.
	 */
	public void showUpdateRemindersDialog(final ArrayList<KiwiReminder> reminders) {
        if(!isMultiChoose){
        	if(!mIsGoogleEvent){
        		mKiwiEvent.setReminders(reminders);
        		if(updateEventDataBase(KiwiSpan.PPYSpanAllEvents)){
        			if(reminders.size() == 1){
        				mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_single));
        			}else{
        				mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_many));
        			}
        		}
        	}else{
        		((GoogleEvent)(mKiwiEvent)).setGoogleReminders(GoogleUtils.transferRemindersFromKiwiToGoogle(reminders));
        		((GoogleEvent)(mKiwiEvent)).setUseDefaultReminder(false);
        		// A Google event gets the reminders converted back to Google form with its
        		// default-reminder use turned off. isMultiChoose is false here, so the span is
        		// this occurrence when bRepeatFlag is set and all otherwise.
        		if(updateGoogleEventDataBase(mIsGoogleEvent && bRepeatFlag && !isMultiChoose?KiwiSpan.PPYSpanThisEvent : KiwiSpan.PPYSpanAllEvents)){
        			if(reminders.size() == 1){
        				mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_single));
        			}else{
        				mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_many));
        			}
        		}
        	}		
        }else{
			// A multi-occurrence event asks all, following or this first, and the chosen span goes
			// to the save; cancel saves nothing.
			showChooseAllFollowingThisPopupWindow(new IDoChooseAllFollwingThis() {
				@Override
				public void chooseThis() {
					if(!mIsGoogleEvent){
						mKiwiEvent.setReminders(reminders);
	        			if(updateEventDataBase(KiwiSpan.PPYSpanThisEvent)){
	        				if(reminders.size() == 1){
	        					mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_single));
	        				}else{
	        					mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_many));
	        				}
	        			}
					}else{
						((GoogleEvent)(mKiwiEvent)).setGoogleReminders(GoogleUtils.transferRemindersFromKiwiToGoogle(reminders));
						((GoogleEvent)(mKiwiEvent)).setUseDefaultReminder(false);
	        			if(updateGoogleEventDataBase(KiwiSpan.PPYSpanThisEvent)){
	        				if(reminders.size() == 1){
	        					mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_single));
	        				}else{
	        					mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_many));
	        				}
	        			}
					}
					
				}

				@Override
				public void chooseFollowing() {
					if(!mIsGoogleEvent){
						mKiwiEvent.setReminders(reminders);
	        			if(updateEventDataBase(KiwiSpan.PPYSpanFutureEvents)){
	        				if(reminders.size() == 1){
	        					mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_single));
	        				}else{
	        					mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_many));
	        				}
	        			}
					}else{
						((GoogleEvent)(mKiwiEvent)).setGoogleReminders(GoogleUtils.transferRemindersFromKiwiToGoogle(reminders));
						((GoogleEvent)(mKiwiEvent)).setUseDefaultReminder(false);
	        			if(updateGoogleEventDataBase(KiwiSpan.PPYSpanFutureEvents)){
	        				if(reminders.size() == 1){
	        					mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_single));
	        				}else{
	        					mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_many));
	        				}
	        			}
					}
				}

				@Override
				public void chooseCancel() {
					
				}

				@Override
				public void chooseAll() {
					if(!mIsGoogleEvent){
						mKiwiEvent.setReminders(reminders);
	        			if(updateEventDataBase(KiwiSpan.PPYSpanAllEvents)){
	        				if(reminders.size() == 1){
	        					mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_single));
	        				}else{
	        					mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_many));
	        				}
	        			}
					}else{
						((GoogleEvent)(mKiwiEvent)).setGoogleReminders(GoogleUtils.transferRemindersFromKiwiToGoogle(reminders));
						((GoogleEvent)(mKiwiEvent)).setUseDefaultReminder(false);
	        			if(updateGoogleEventDataBase(KiwiSpan.PPYSpanAllEvents)){
	        				if(reminders.size() == 1){
	        					mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_single));
	        				}else{
	        					mBtnEventReminder.setText(getResources().getString(R.string.event_view_reminder_tip_many));
	        				}
	        			}
					}
				}
	    		}, true);
	    	}
    }
	
	
	/**
	 * Repeating events, by either flag, ask all or this, without the following choice, before
	 * setting the contacts and saving; others save for all occurrences. The guest row is rebuilt
	 * only after a successful save, and updateEventDataBase picks the Google or local save from
	 * mIsGoogleEvent.
	 */
	public void showUpdateGuestsDialog(final ArrayList<KiwiContact> contacts) {
		if(isMultiChoose || bRepeatFlag){
			showChooseAllFollowingThisPopupWindow(new IDoChooseAllFollwingThis() {
				@Override
				public void chooseThis() {
					mKiwiEvent.setContacts(contacts);
	        		if(updateEventDataBase(KiwiSpan.PPYSpanThisEvent)){
	        			updateGuestsListLayout();
	        		}
				}

				@Override
				public void chooseFollowing() {
					mKiwiEvent.setContacts(contacts);
	        		if(updateEventDataBase(KiwiSpan.PPYSpanFutureEvents)){
	        			updateGuestsListLayout();
	        		}
				}

				@Override
				public void chooseCancel() {
					
				}

				@Override
				public void chooseAll() {
					mKiwiEvent.setContacts(contacts);
	        		if(updateEventDataBase(KiwiSpan.PPYSpanAllEvents)){
	        			updateGuestsListLayout();
	        		}
				}
	    		}, false);
	    	}
		else{
        	mKiwiEvent.setContacts(contacts);
    		if(updateEventDataBase(KiwiSpan.PPYSpanAllEvents)){
    			updateGuestsListLayout();
    		}
		}
    }
	
	//
	private void showAttendStatusChangeDialog(final KiwiContact.KiwiContactAttendStatus attendStatus) {
		// Nothing happens when the chosen status equals the current one, such as tapping Yes while
		// already Yes.
		if(mKiwiEvent.getAttendStatus() != attendStatus){
			if(isMultiChoose || bRepeatFlag){
				List<ButtonAlertInfo> listBtn = new ArrayList<ButtonAlertInfo>();
				ButtonAlertInfo btn1 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_all), 1,
						Color.rgb(121, 205, 166));
				ButtonAlertInfo btn2 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_following), 2,
						Color.rgb(121, 205, 166));
				ButtonAlertInfo btn3 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_this), 3,
						Color.rgb(121, 205, 166));
				ButtonAlertInfo btn4 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_cancel), 4,
						Color.rgb(245, 141, 121));
				listBtn.add(btn1);	
				// Each attend button sets mAttendStatus to true just before calling here, so the
				// following choice is left out for those taps.
				if(!mAttendStatus){   
					listBtn.add(btn2);
					}
				listBtn.add(btn3);
				listBtn.add(btn4);
				// A bottom-anchored sheet with the same keys as
				// showChooseAllFollowingThisPopupWindow: key 1 saves all, 2 following, 3 this, and
				// any other key closes without saving. The icons change only after a successful
				// save.
				final Dialog dlg = new Dialog(this, R.style.MMTheme_DataSheet);
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.alert_dialog_delete_event_layout, null);
		        layout.setMinimumWidth(10000);
		        ListView list=(ListView)layout.findViewById(R.id.content_list);
		        AlertAdapter adapter=new AlertAdapter(this, listBtn);
		        list.setAdapter(adapter);
		        list.setDividerHeight(0);
				list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						int key=listBtn.get(position).getKey();
						switch (key) {
						case 1:
							mKiwiEvent.setAttendStatus(attendStatus);
							if(updateEventDataBase(KiwiSpan.PPYSpanAllEvents)){
								updateAttendStatus(attendStatus);
							}
							break;
						case 2:
							mKiwiEvent.setAttendStatus(attendStatus);
							if(updateEventDataBase(KiwiSpan.PPYSpanFutureEvents)){
								updateAttendStatus(attendStatus);
							}
							break;
						case 3:
							mKiwiEvent.setAttendStatus(attendStatus);
							if(updateEventDataBase(KiwiSpan.PPYSpanThisEvent)){
								updateAttendStatus(attendStatus);
							}
							break;
						default:
							break;
						}
						dlg.dismiss();
					}
				});

				WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
				lp.x = 0;
				lp.y = -1000;
				lp.gravity = Gravity.BOTTOM;
				dlg.onWindowAttributesChanged(lp);
				dlg.setCanceledOnTouchOutside(true);
				dlg.setContentView(layout);
				dlg.show();
			}
			else{
				// A single event saves the new status for all occurrences.
				mKiwiEvent.setAttendStatus(attendStatus);
				if(updateEventDataBase(KiwiSpan.PPYSpanAllEvents)){
					updateAttendStatus(attendStatus);
				}
			}
        }
	}

	/**
	 * Joins a server-fetched series locally. Each event is marked dirty with changed contacts, set
	 * to attending, given the default label and the current user as a contact, then the series is
	 * imported. Success means the import reports as many events as the series holds: 3 of 3
	 * returns true, 2 of 3 false. On success a local data change is announced for the first
	 * event's start and end.
	 */
	private boolean attendCommendEvent() {
	// join suggest event
		ArrayList<KiwiEvent> kiwiEventList = new ArrayList<KiwiEvent>();
		for(KiwiEvent ke : mKiwiEventSerial.getEvents()){
			ke.setDirty(true);
			ke.setEtag("attendsuggest");
			ke.setContactsChanged(true);
			ke.setShowAttendees(true);
			ke.setAttendStatus(KiwiContactAttendStatus.KiwiContactAttendStatusYes);
			// The session's user contact is marked as an attending non-organizer and appended to a
			// new list that starts with the event's existing contacts.
			KiwiContact organizer = KiwiManager.sessionManager.userContact();
			organizer.setOrganizer(false);
			organizer.setAttendStatus(KiwiContactAttendStatus.KiwiContactAttendStatusYes);
			ArrayList<KiwiContact> contacts = new ArrayList<KiwiContact>();
			if (ke.getContacts() != null)
				contacts.addAll(ke.getContacts());
			contacts.add(organizer);
			ke.setContacts(contacts);
			ke.setCanInvite(true);
			ke.setLabel(KiwiManager.labelManager.defaultLabel());
				
			kiwiEventList.add(ke);
		}
		mKiwiEventSerial.setEvents(kiwiEventList);
		int nOldCount = mKiwiEventSerial.getEvents().size();
				
		ArrayList<KiwiEventSerial> kiwiEventSerialList = new ArrayList<KiwiEventSerial>();
		kiwiEventSerialList.add(mKiwiEventSerial);
		final KiwiInfluenceRange influenceRange = KiwiManager.eventManager.recordAndNotifyInfluenceRangeInPerformingBlock();
		final int nNewCount = KiwiManager.eventManager.importEventSerials(kiwiEventSerialList, KiwiManager.labelManager.defaultLabel(), influenceRange);
				if(nOldCount == nNewCount){
					KiwiEvent e = LangUtils.getFirstObj(mKiwiEventSerial.getEvents());
					KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeEventLocal, e == null ? null : e.getDtStart(), e == null ? null : e.getDtEnd());
					return true;
				}
		return false;
	}
	
	/**
	 * Marks the event dirty and saves it with the given span through the Google or local save; a
	 * failure shows a toast. Callers change the UI only on true. It is synchronized on the
	 * activity, the same lock the like callbacks take.
	 */
	private synchronized boolean updateEventDataBase(KiwiSpan span){
		mKiwiEvent.setDirty(true);
		boolean bRes;
		if(mIsGoogleEvent){
			bRes = KiwiManager.eventManager.saveGoogleEvent((GoogleEvent)(mKiwiEvent), span, null);
		}else{
			bRes = KiwiManager.eventManager.saveEvent(mKiwiEvent, span);
		}
		if(!bRes){
			ViewUtils.showToast(getResources().getString(R.string.event_view_record_into_db_fail), Toast.LENGTH_LONG);
		}
		
		return bRes;
	}
	
	/**
	 * Like updateEventDataBase but always the Google save, so mKiwiEvent must be a GoogleEvent.
	 */
	private synchronized boolean updateGoogleEventDataBase(KiwiSpan span){
		mKiwiEvent.setDirty(true);
		boolean bRes = KiwiManager.eventManager.saveGoogleEvent((GoogleEvent)(mKiwiEvent), span, null);
		if(!bRes){
			ViewUtils.showToast(getResources().getString(R.string.event_view_record_into_db_fail), Toast.LENGTH_LONG);
		}
		
		return bRes;
	}

//for image item
	@Override
	public void doTakePhoto() {
		// IPhotoListener callbacks for the photo popup opened from the logo; both hand off to
		// mCropImageHelper.
		mCropImageHelper.goCamera();
	}
	@Override
	public void doPickPhotoFromGallery() {
		mCropImageHelper.goImageChoice();
	}

	
	//
	//view on click action for onclick action distribution
	private class MyBtnOnClickListener implements ImageView.OnClickListener{
		/**
		 * One listener class serves every button, and index picks the action.
		 */
		private int index = 0;
		public MyBtnOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// Every action starts from a bundle with the uid, recurrence id and the serialized
			// event.
			Bundle bundle = new Bundle();
			bundle.putString("uid", mStrUid2445);
			bundle.putString("rid", mStrRid);
			bundle.putSerializable("event", mKiwiEvent);
			
			// The organizer cannot RSVP to their own event, so the three attend buttons only show
			// a toast for them.
			if(mKiwiEvent != null && mKiwiEvent.isOrganizer() && (index == BTN_INDEX_ATTEND_YES || index == BTN_INDEX_ATTEND_MAYBE || index == BTN_INDEX_ATTEND_NO)){
				ViewUtils.showToast(getString(R.string.organizer_cant_modify), Toast.LENGTH_SHORT);
			}else{
				switch(index){
				case BTN_INDEX_REMINDER:
					Intent intent_reminders = new Intent(ViewEventActivity.this, RemindersActivity.class);
	        		// A Google event's reminders are rebuilt from mGoogleReminders on each tap and
	        		// merged by dealReminders; the "google" flag goes along with them.
	        		if(mIsGoogleEvent){
	        			mKiwiReminders = GoogleUtils.transferRemindersFromGoogleToKiwi(mGoogleReminders);
	        			mKiwiReminders = dealReminders(mKiwiReminders);
	        			bundle.putSerializable("reminders", mKiwiReminders);
	        			LogUtils.d("mkiwiReminders after deal:%s", mKiwiReminders);
	        		}else{
	        			LogUtils.d("mkiwiReminders berfore deal:%s", mKiwiReminders);
	        			mKiwiReminders = dealReminders(mKiwiReminders);
	        			LogUtils.d("mkiwiReminders after deal:%s", mKiwiReminders);
	        			bundle.putSerializable("reminders", mKiwiReminders);
	        		}
	        		bundle.putBoolean("google", mIsGoogleEvent);    
					intent_reminders.putExtras(bundle);
					ViewEventActivity.this.startActivityForResult(intent_reminders,
							ViewEventActivity.SENCOND_REQUEST_CODE);
					break;
				case BTN_INDEX_ATTEND_YES:
					mAttendStatus = true;
					// The logged name ends in private, public, or friend for every other type, and
					// in nothing when there is no event.
					WebUtils.logFlurryEvent("event_attend_" + (mKiwiEvent == null ? "" :
						mKiwiEvent.getType() == KiwiEvent.EventType.EventTypePrivate ? "private" : mKiwiEvent.getType() == KiwiEvent.EventType.EventTypePublic ? "public" : "friend"));
					showAttendStatusChangeDialog(KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusYes);
					break;
					
				case BTN_INDEX_ATTEND_MAYBE:
					mAttendStatus = true;
					showAttendStatusChangeDialog(KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusMaybe);
					break;
					
				case BTN_INDEX_ATTEND_NO:
					mAttendStatus = true;
					showAttendStatusChangeDialog(KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusNo);
					break;
					
				case BTN_INDEX_ATTEND_RECOMMEND:
					// The first tap joins through attendCommendEvent and on success switches to
					// the first imported event as an attendee. The second tap removes it from the
					// local store and takes the user out of its contacts, back to OTHERS. The
					// selected state reflects the outcome, and only the guest row is redrawn, not
					// the rest of the screen.
					if(!bAttendRecommendClicked){//recommend event's attend
						if(attendCommendEvent()){
							bAttendRecommendClicked = true;
							mKiwiEvent = LangUtils.getFirstObj(mKiwiEventSerial.getEvents());
							mIdentityFlag = IDENTITY_FLAG_ATTENDEE;
							mBtnEventAttendRecommend.setSelected(true);
							mBtnEventAttendRecommendStay.setSelected(true);
						}else{
							mBtnEventAttendRecommend.setSelected(false);
							mBtnEventAttendRecommendStay.setSelected(false);
							bAttendRecommendClicked = false;
						}
					}
					else{//cancel recommend event's attend
						if(KiwiManager.eventManager.removeEvent(mKiwiEvent, KiwiSpan.PPYSpanAllEvents)){
							bAttendRecommendClicked = false;
							//remove the current user from the contacts
							ArrayList<KiwiContact> currentContacts = new ArrayList<KiwiContact>(mKiwiEvent.getContacts());

							if(currentContacts != null){
								int pos = KiwiContact.checkIsExisted(currentContacts, KiwiManager.sessionManager.userContact());
								if(pos >= 0){
									currentContacts.remove(pos);
								}
							}
							mKiwiEvent.setContacts(currentContacts);
							mBtnEventAttendRecommend.setSelected(false);
							mBtnEventAttendRecommendStay.setSelected(false);
							mIdentityFlag = IDENTITY_FLAG_OTHERS;
						}else{
							mBtnEventAttendRecommend.setSelected(true);
							mBtnEventAttendRecommendStay.setSelected(true);
							bAttendRecommendClicked = true;
						}
					}
					updateGuestsListLayout();
					break;
					
				case BTN_INDEX_LIKE_RECOMMEND:
				{
					// The icons, text and model change first, then the server answer confirms or
					// rolls back. Example: at 7 likes a like shows 8; on failure it returns to 7,
					// unliked, with a network toast.
					final int nLastCount = mKiwiSuggestEvent.getLikeCount();

					if(!mBtnEventLike.isSelected()){//like
						WebUtils.logFlurryEvent("event_like");
						mBtnEventLike.setSelected(true);
						mBtnEventLikeStay.setSelected(true);
						mTextViewLikeTip.setText(String.format("%d like", nLastCount+1));
						mTextViewLikeTipStay.setText(String.format("%d like", nLastCount+1));
						mKiwiSuggestEvent.setLike(true);
						mKiwiSuggestEvent.setLikeCount(nLastCount+1);
						KiwiRecommendManager.changeLikeStatusOfRecommendEvent(mKiwiSuggestEvent, new KiwiManager.KiwiResultListener() {
							@Override
							public void onFinish(boolean result) {
								// The model changes under the activity's lock, and the views
								// change only in the Runnable posted through
								// ViewUtils.runInHandlerThread.
								synchronized (ViewEventActivity.this){
									if(result){
										mKiwiSuggestEvent.setLike(true);
										mKiwiSuggestEvent.setLikeCount(nLastCount + 1);
									}else{
										mKiwiSuggestEvent.setLike(false);
										mKiwiSuggestEvent.setLikeCount(nLastCount);
									}
								}

								ViewUtils.runInHandlerThread(new Runnable(){

									@Override
									public void run() {
										if(result){
											mBtnEventLike.setSelected(true);
											mBtnEventLikeStay.setSelected(true);
											mTextViewLikeTip.setText(String.format("%d like", nLastCount+1));
											mTextViewLikeTipStay.setText(String.format("%d like", nLastCount + 1));
										}else{
											mBtnEventLike.setSelected(false);
											mBtnEventLikeStay.setSelected(false);
											mTextViewLikeTip.setText(String.format("%d like", nLastCount));
											mTextViewLikeTipStay.setText(String.format("%d like", nLastCount));
											ViewUtils.showToast(getString(R.string.network_error), Toast.LENGTH_LONG);
										}
									}
								});
							}
						});
					}
					else{//unlike
						// Unlike mirrors it: 7 shows 6, and a failure restores 7 and the liked
						// state.
						mBtnEventLike.setSelected(false);
						mBtnEventLikeStay.setSelected(false);
						mTextViewLikeTip.setText(String.format("%d like", nLastCount - 1));
						mTextViewLikeTipStay.setText(String.format("%d like", nLastCount - 1));
						mKiwiSuggestEvent.setLike(false);
						mKiwiSuggestEvent.setLikeCount(nLastCount-1);
						KiwiRecommendManager.changeLikeStatusOfRecommendEvent(mKiwiSuggestEvent, new KiwiManager.KiwiResultListener() {
							@Override
							public void onFinish(boolean result) {
								synchronized (ViewEventActivity.this){
									if(result){
										mKiwiSuggestEvent.setLike(false);
										mKiwiSuggestEvent.setLikeCount(nLastCount - 1);
									}else{
										mKiwiSuggestEvent.setLike(true);
										mKiwiSuggestEvent.setLikeCount(nLastCount);
									}
								}

								ViewUtils.runInHandlerThread(new Runnable(){

									@Override
									public void run() {
										if(result){
											mBtnEventLike.setSelected(false);
											mBtnEventLikeStay.setSelected(false);
											mTextViewLikeTip.setText(String.format("%d like", nLastCount - 1));
											mTextViewLikeTipStay.setText(String.format("%d like", nLastCount - 1));
										}else{
											ViewUtils.showToast(getString(R.string.network_error), Toast.LENGTH_LONG);
											mBtnEventLike.setSelected(true);
											mBtnEventLikeStay.setSelected(true);
											mTextViewLikeTip.setText(String.format("%d like", nLastCount));
											mTextViewLikeTipStay.setText(String.format("%d like", nLastCount));
										}
									}
								});
							}
						});
					}
				}
					
					break;				
				case BTN_INDEX_GUESTS_LIST:
				{
					Bundle bundleGusetsList=new Bundle();
					// For Google events the organizer is added, when missing, to the list returned
					// by getContacts before it is handed over.
					ArrayList<KiwiContact> cc = mKiwiEvent.getContacts();
					if(mIsGoogleEvent){
						KiwiContact organizer = mKiwiEvent.organizer();
						if(cc != null && organizer != null && !cc.contains(organizer)){
							cc.add(organizer);
						}
					}
					bundleGusetsList.putSerializable("guests_list", new KiwiContactArrayListWrapper(cc));
					bundleGusetsList.putBoolean("is_google_event", mIsGoogleEvent);
					bundleGusetsList.putBoolean("is_google_creator", mIsGoogleEvent && mKiwiEvent!=null ? mKiwiEvent.isOrganizer() : false);
					bundleGusetsList.putBoolean("is_creator", false);
					
					// Only a non-empty guest list is opened with GUEST_REQUEST_CODE; otherwise -1
					// is passed as the request code.
					if(mKiwiEvent.getContacts() != null && mKiwiEvent.getContacts().size() > 0){
						JumpCenter.Jump2Activity(ViewEventActivity.this, GuestsListAttendOrNotActivity.class, 
								GUEST_REQUEST_CODE, bundleGusetsList);
					}else{
						JumpCenter.Jump2Activity(ViewEventActivity.this, GuestsListAttendOrNotActivity.class, 
								-1, bundleGusetsList);
					}
				}
					break;
					
				case BTN_INDEX_GUESTS_INVITE:
				{
					// Opens the same screen with is_creator true and the same request code, so its
					// result updates guests through the GUEST_REQUEST_CODE branch.
					Bundle bundleGuestsInvite=new Bundle();
					ArrayList<KiwiContact> cc = mKiwiEvent.getContacts();
					if(mIsGoogleEvent){
						KiwiContact organizer = mKiwiEvent.organizer();
						if(cc != null && !cc.contains(organizer)){
							cc.add(organizer);
						}
					}			
					bundleGuestsInvite.putSerializable("guests_list", new KiwiContactArrayListWrapper(cc));
					bundleGuestsInvite.putBoolean("is_creator", true);
					bundleGuestsInvite.putBoolean("is_google_event", mIsGoogleEvent);
					bundleGuestsInvite.putBoolean("is_google_creator", mIsGoogleEvent && mKiwiEvent!=null ? mKiwiEvent.isOrganizer() : false);
					JumpCenter.Jump2Activity(ViewEventActivity.this, GuestsListAttendOrNotActivity.class, 
							GUEST_REQUEST_CODE, bundleGuestsInvite);
				}
					break;
					
				case BTN_INDEX_SHARE_EMAIL:
				{
					WebUtils.logFlurryEvent("event_share_click_kiwi");
					Bundle bundle1=new Bundle();
							
					// Passes a copy of the contacts, or an empty list when there are none, with
					// title, time, location and picture key; the answer comes back under
					// INVITE_REQUEST_CODE.
					bundle1.putSerializable("event_invite_friend", mKiwiEvent);
		            bundle1.putSerializable("invite_friend_list", new KiwiContactArrayListWrapper(mKiwiEvent.getContacts() == null ? new ArrayList<KiwiContact>() : new ArrayList<KiwiContact>(mKiwiEvent.getContacts())));
		            bundle1.putBoolean("is_creator", false);
		            bundle1.putString("title", mKiwiEvent.getTitle());
		            bundle1.putString("time", mKiwiEvent.timeSummary());
		            bundle1.putString("location", mKiwiEvent.getLocation());
		            bundle1.putString("picture_key", mKiwiEvent.getPicture());
		            bundle1.putBoolean("is_google_event", mIsGoogleEvent);
		            JumpCenter.Jump2Activity(ViewEventActivity.this, InviteFriendsActivity.class,
							INVITE_REQUEST_CODE, bundle1);
				}
					break;	
					
				case BTN_INDEX_SHARE_FACEBOOK:
				{
					WebUtils.logFlurryEvent("event_share_click_FB");
					// The title is placed in the URL as-is, and the whole URL is encoded only
					// when it is passed to the web sharer.
					String urlToShare = String.format("http://events-site.example/events/%s/id/%s/", mStrTitle, mStrUid2445);

                    // Among the apps that take a plain-text ACTION_SEND, the first whose package
                    // starts with "com.facebook.katana" is targeted. Without one, the web sharer
                    // is opened with the encoded link.
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, urlToShare);
                    boolean facebookAppFound = false;
                    List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
                    for (ResolveInfo info : matches) {
                        if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                            intent.setPackage(info.activityInfo.packageName);
                            facebookAppFound = true;
                            break;
                        }
                    }
                    if (!facebookAppFound) {
                        String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + WebUtils.urlEncode(urlToShare);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
                    }
                    startActivity(intent);
				}
					break;	
					
				case BTN_INDEX_SHARE_TWITTER:
				{
					WebUtils.logFlurryEvent("event_share_click_twitter");
					// The share text and link are URL-encoded into the tweet intent; a resolving
					// app whose package starts with "com.twitter" is pinned, otherwise the system
					// chooses the handler.
					String urlToShare = String.format("http://events-site.example/events/%s/id/%s/", mStrTitle, mStrUid2445);
                    String shareTitle = String.format("Check it out! I just found this via @Planner App:\"%s\"\r\n", mStrTitle);
                    String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s", WebUtils.urlEncode(shareTitle), WebUtils.urlEncode(urlToShare));

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
                    List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
                    for (ResolveInfo info : matches) {
                        if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                            intent.setPackage(info.activityInfo.packageName);
                            break;
                        }
                    }
                    startActivity(intent);
				}
					break;	
				
				case BTN_INDEX_SHARE_WHATSAPP:
				{
					String urlToShare = String.format("http://events-site.example/events/%s/id/%s/", mStrTitle, mStrUid2445);
					String shareTitle = String.format("Check it out! I just found this via Planner App: %s ", mStrTitle);
					// Pinned to the WhatsApp package; if no activity accepts it, startActivity
					// throws and a toast is shown.
					Intent waIntent = new Intent(Intent.ACTION_SEND);
					waIntent.setType("text/plain");
					String text = shareTitle + urlToShare;
					waIntent.putExtra(Intent.EXTRA_TEXT, text);
					waIntent.setPackage("com.whatsapp");
					try{
						startActivity(waIntent);
					}catch (Exception e){
						ViewUtils.showToast("WhatsApp not Installed", Toast.LENGTH_SHORT);
					}
				}
					
					break;
					
				case BTN_INDEX_DEL:
					showDeleteDialog();
					break;
				default:
					break;
				}	
			}
		}
	}
	
	/**
	 * Opens EventCreationActivity on one field, passing the field code under INTENT_EXTRA_NAME,
	 * the Google flag and the shared uid, recurrence id and event bundle.
	 */
	private class MyTextOnClickListener implements ImageView.OnClickListener{
		private int index = 0;
		public MyTextOnClickListener(int i){
			index = i;
		}
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("uid", mStrUid2445);
			bundle.putString("rid", mStrRid);
			bundle.putSerializable("event", mKiwiEvent);
			switch(index){
			case TEXT_CLICK_INDEX_EVENT_TITLE:
			{
				Intent intent_title = new Intent(ViewEventActivity.this, EventCreationActivity.class);
				intent_title.putExtra(ViewEventActivity.INTENT_EXTRA_NAME, ViewEventActivity.INTENT_EXTRA_VALUE_TITLE);
				intent_title.putExtra("is_google_event", mIsGoogleEvent);
				intent_title.putExtras(bundle);
				// The TEXT_CLICK_INDEX_* request codes are handled together in onActivityResult, which
				// reloads the event that EventCreationActivity returns.
				ViewEventActivity.this.startActivityForResult(intent_title, TEXT_CLICK_INDEX_EVENT_TITLE);
				}
				break;
				
			case TEXT_CLICK_INDEX_EVENT_TIME:
			{
				Intent intent_time = new Intent(ViewEventActivity.this, EventCreationActivity.class);
				intent_time.putExtra(ViewEventActivity.INTENT_EXTRA_NAME, ViewEventActivity.INTENT_EXTRA_VALUE_TIME);
				intent_time.putExtra("is_google_event", mIsGoogleEvent);
				intent_time.putExtras(bundle);
				ViewEventActivity.this.startActivityForResult(intent_time, TEXT_CLICK_INDEX_EVENT_TIME);
			}
				break;
			
			case TEXT_CLICK_INDEX_EVENT_REPEAT:
			{
				Intent intent_repeat = new Intent(ViewEventActivity.this, EventCreationActivity.class);
				intent_repeat.putExtra("is_google_event", mIsGoogleEvent);
				intent_repeat.putExtra(ViewEventActivity.INTENT_EXTRA_NAME, ViewEventActivity.INTENT_EXTRA_VALUE_REPEAT);
				intent_repeat.putExtras(bundle);
				ViewEventActivity.this.startActivityForResult(intent_repeat, TEXT_CLICK_INDEX_EVENT_REPEAT);
			}
				break;
			case TEXT_CLICK_INDEX_EVENT_TYPE:
			{
				Intent intent_type = new Intent(ViewEventActivity.this, EventCreationActivity.class);
				// The current type flag goes along so the editor starts from it.
				intent_type.putExtra("type", mTypeFlag);
				intent_type.putExtra("is_google_event", mIsGoogleEvent);
				intent_type.putExtra(ViewEventActivity.INTENT_EXTRA_NAME, ViewEventActivity.INTENT_EXTRA_VALUE_TYPE);
				intent_type.putExtras(bundle);
				intent_type.putExtra("setCreateOrViewEventType", 1);
				ViewEventActivity.this.startActivityForResult(intent_type, TEXT_CLICK_INDEX_EVENT_TYPE);
			}
				break;
			
			case TEXT_CLICK_INDEX_CATEGORY:
			{
				Intent intent_category = new Intent(ViewEventActivity.this, EventCreationActivity.class);
				intent_category.putExtra(ViewEventActivity.INTENT_EXTRA_NAME, ViewEventActivity.INTENT_EXTRA_VALUE_CATEGORY);
				intent_category.putExtra("is_google_event", mIsGoogleEvent);
				intent_category.putExtras(bundle);
				ViewEventActivity.this.startActivityForResult(intent_category, TEXT_CLICK_INDEX_CATEGORY);
			}
				break;
				
			case TEXT_CLICK_INDEX_EVENT_LOCATION:
				// Owners edit the location; everyone else gets a geo URI with the coordinates and
				// the name as label, so lat 48.5, lon 2.25 and name Hall give the query
				// 48.5,2.25(Hall).
				if(mIdentityFlag == IDENTITY_FLAG_OWNER){
					Intent intent_location = new Intent(ViewEventActivity.this, EventCreationActivity.class);
					intent_location.putExtra(ViewEventActivity.INTENT_EXTRA_NAME, ViewEventActivity.INTENT_EXTRA_VALUE_LOCATION);
					intent_location.putExtra("is_google_event", mIsGoogleEvent);
					intent_location.putExtras(bundle);
					intent_location.putExtra("location", mStrLocation);
					intent_location.putExtra("setCreateOrViewEventLocation", 1);
					ViewEventActivity.this.startActivityForResult(intent_location, TEXT_CLICK_INDEX_EVENT_LOCATION);
				}
				else{
					String lat = Double.toString(mLocationCoordinate.getLatitude());
					String lon = Double.toString(mLocationCoordinate.getLongitude());
					String locationName = mStrLocation;
					showMap(Uri.parse("geo:0,0?q=" + lat + "," + lon + "(" + locationName + ")"));
				}
				break;
			
			case TEXT_CLICK_INDEX_DESCRIPTIONS:
			{
				Intent intent_description = new Intent(ViewEventActivity.this, EventCreationActivity.class);
				intent_description.putExtra(ViewEventActivity.INTENT_EXTRA_NAME, ViewEventActivity.INTENT_EXTRA_VALUE_DESCRIPTION);
				intent_description.putExtra("is_google_event", mIsGoogleEvent);
				intent_description.putExtras(bundle);
				intent_description.putExtra("setCreateOrViewEventDes", 1);
				ViewEventActivity.this.startActivityForResult(intent_description, TEXT_CLICK_INDEX_DESCRIPTIONS);
			}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Finds the event when none was passed in: first in the local store, then, if it is absent or
	 * deleted, on the server as a suggested event. When an event was passed in, the background
	 * step does nothing and only the refresh runs.
	 */
	private class GetEventAsyncTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			if(mKiwiEvent == null){
				mKiwiEvent = KiwiManager.eventManager.eventWithUID(mStrUid2445, mStrRid);
				// A deleted local copy counts as missing, so the server path runs for it.
				if(mKiwiEvent != null && mKiwiEvent.isDeleted()){
					mKiwiEvent = null;
				}
								
				if(mKiwiEvent == null) {
					mKiwiSuggestEvent = new KiwiSuggestEvent();
					// Like state and count come from the launch extras, so getIntent().getExtras()
					// must be non-null on this path.
					bLikeOriginal = getIntent().getExtras().getBoolean("is_like", false);
					mLikeCountOriginal = getIntent().getExtras().getInt("like_count");
					mKiwiSuggestEvent.setLike(bLikeOriginal);
					mKiwiSuggestEvent.setLikeCount(mLikeCountOriginal);
					mKiwiSuggestEvent.setRtype(getIntent().getExtras().getInt("rtype"));
					mKiwiSuggestEvent.setFbeid(getIntent().getExtras().getString("fb_eid"));

					mKiwiEventSerial = KiwiManager.eventManager.fetchExternEventSerialFromServerWithUID(mStrUid2445, mKiwiSuggestEvent.getRtype());
					// No series or no events leaves mKiwiEvent null, so updateData shows the
					// load-failure state.
					if (mKiwiEventSerial == null || mKiwiEventSerial.getEvents() == null)
						return null;
					
					mKiwiEvent = LangUtils.getFirstObj(mKiwiEventSerial.getEvents());
					if(mKiwiEvent != null) {
						// OTHERS is set before updateData runs, and updateData then keeps it.
						mIdentityFlag = IDENTITY_FLAG_OTHERS;
						mKiwiSuggestEvent.setCategoryID(mKiwiEvent.getCategoryID());
						mKiwiSuggestEvent.setTitle(mKiwiEvent.getTitle());
						mKiwiSuggestEvent.setEventID(mKiwiEvent.eventID());
					}
				}
				else{
					// For a repeating local event, the first event in the same day range with the
					// same uid replaces the loaded one and takes over its rRule.
					if(mKiwiEvent.repeat()){
						ArrayList<KiwiEvent> array = KiwiManager.eventManager.eventsFromDate(
								LangUtils.cc_dateByMovingToBeginningOfDay(mKiwiEvent.getDtStart()), 
								LangUtils.cc_dateByMovingToEndOfDay(mKiwiEvent.getDtEnd(), false));
						if(LangUtils.isNotEmpty(array)){
							for(KiwiEvent e : array){
								if(mKiwiEvent.getUid2445().equals(e.getUid2445())){
									e.setrRule(mKiwiEvent.getrRule());
									mKiwiEvent = e;
									break;
								}
							}
						}

					}
				}	
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// The loading dialog is shown on the main thread before the background lookup.
			showTotalPd();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after the lookup: fill fields, draw, then close the dialog.
			updateData();
			updateUI();
			dismissTotalPd();
			super.onPostExecute(result);
		}		
	}
	
	/**
	 * Serializable holder so a contact list travels as one bundle extra; it keeps the given list
	 * reference without copying.
	 */
	public static class KiwiContactArrayListWrapper implements Serializable{
		private static final long serialVersionUID = 8383808632663416294L;
		
		private ArrayList<KiwiContact> contacts;
		
		public KiwiContactArrayListWrapper(ArrayList<KiwiContact> contacts){
			this.contacts = contacts;
		}
		
		public ArrayList<KiwiContact> getContacts(){
			return this.contacts;
		}
	}

	/**
	 * Merges reminders with the same advance and unit: the later one is removed and, if its type
	 * differs, the earlier becomes ReminderTypeAll. Works in place and returns the list, or null
	 * when it is empty. Example: [Email 10 min, Popup 10 min, Email 1 hour] becomes [All 10 min,
	 * Email 1 hour].
	 */
	private ArrayList<KiwiReminder> dealReminders(ArrayList<KiwiReminder> reminders){
		if(LangUtils.isEmpty(reminders)){
			reminders = null;
		}else {
			for (int i = 0; i < reminders.size() - 1; i++) {
				KiwiReminder kiwiReminder1 = reminders.get(i);
				for (int j = i + 1; j < reminders.size();) {
					KiwiReminder kiwiReminder2 = reminders.get(j);
					if (kiwiReminder1.getAdvance() == kiwiReminder2.getAdvance() &&
							kiwiReminder1.getUnit().equals(kiwiReminder2.getUnit())) {
						reminders.remove(j);
						// j steps back after a removal so the item that moved into slot j is
						// checked next.
						j--;
						if (kiwiReminder2.getType() != kiwiReminder1.getType()) {
							// Once the earlier reminder is All, any later match differs from it
							// and keeps it All.
							reminders.get(i).setType(KiwiReminder.ReminderType.ReminderTypeAll);
						}
					}
					j++;
				}
			}
		}
		return reminders;
	}

	/**
	 * Splits each ReminderTypeAll into an Email reminder in place and a Popup copy appended at the
	 * end. The copies are Popup, so the growing loop does not split them again. Example: [All 10
	 * min, Email 1 hour] becomes [Email 10 min, Email 1 hour, Popup 10 min]; empty input returns
	 * null.
	 */
	private ArrayList<KiwiReminder> dealRemindersBeforSave(ArrayList<KiwiReminder> reminders) {
		if(LangUtils.isEmpty(reminders)){
			reminders = null;
		}else {
			for(int i=0; i<reminders.size();i++){
				if(reminders.get(i).getType() == KiwiReminder.ReminderType.ReminderTypeAll){
					KiwiReminder kiwiReminder = reminders.get(i).copy();
					reminders.get(i).setType(KiwiReminder.ReminderType.ReminderTypeEmail);
					kiwiReminder.setType(KiwiReminder.ReminderType.ReminderTypePopup);
					reminders.add(kiwiReminder);
				}
			}
		}
		return reminders;
	}

	/**
	 * Callbacks for the scope chooser; each caller maps them to the KiwiSpan it saves or removes
	 * with.
	 */
	private interface IDoChooseAllFollwingThis{
		void chooseAll();
		void chooseFollowing();
		void chooseThis();
		void chooseCancel();
	}

	//KiwiManager.KiwiDataNotifyListener
	@Override
	public void notify(KiwiManager.KiwiDataNotifyType notifyType, Object... params) {
		// Only local and sync event notifications are handled; other types are ignored.
		switch (notifyType) {
		case KiwiDataNotifyTypeEventLocal:
		case KiwiDataNotifyTypeEventSync: {
			// reload the event from the database
			if (mKiwiEvent != null && mKiwiEvent.getID() > 0) {
				// Only an event with a positive database id is reloaded, from the Google or the
				// local table by mIsGoogleEvent; the result replaces mKiwiEvent and the screen is
				// not redrawn.
				if(mIsGoogleEvent){
					mKiwiEvent = KiwiManager.databaseHelper.googleEventWithID(mKiwiEvent.getID());
				}else{
					mKiwiEvent = KiwiManager.databaseHelper.eventWithID(mKiwiEvent.getID());
				}
			}
		}
		break;
		default:
			break;
		}
	}
}
