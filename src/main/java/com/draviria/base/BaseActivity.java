/*
 * Base screen for the app's activities. onCreate inflates a shared frame with a title bar and a
 * content area, and the overridden setContentView methods put each subclass's layout inside that
 * area instead of replacing the frame. The title-bar setters show the bar on demand. Clicks on its
 * left, right and center parts go through one listener to the overridable hooks onLeftClick,
 * onRightClick and onImgCenterTitle. Lifecycle callbacks report to ActivityManager and to the
 * analytics sessions, and a progress dialog created on first use is shown by showPd and dismissed
 * in onDestroy.
 */
package com.draviria.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.draviria.home.HomeActivity;
import com.draviria.home.MainActivity;
import com.draviria.utils.ActivityManager;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.view.TitleLayout;
import com.teltelix.kiwi.R;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public abstract class BaseActivity extends FragmentActivity {
	protected String TAG = getClass().getSimpleName();

	protected static int LOADING_DIALOG = 10;

	ProgressDialog pd;
	/**
	 * Display size in pixels, captured once in onCreate; getScreenW and getScreenH return zero
	 * before then.
	 */
	private int screen_w,screen_h;

	private View base_view;
	private View mviewTool;
	private LinearLayout mLeftButton;
	private ImageView mbtnLeft;
	private TextView mtxtLeft;
	
	private LinearLayout mRightBtnLayout;
	private ImageView mbtnRight;
	
	private LinearLayout mCenter_btn;
	private TextView mtxtTitle;
	private ImageView mImgTitle;
	private TextView newsFeed_notification;
	private TitleLayout mTitleLayout;

	private ViewGroup mGroupContent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.onCreated(this);
		
		// A window feature must be requested before any content is set, so this runs ahead of the
		// setContentView call below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		screen_w = dm.widthPixels;
		screen_h = dm.heightPixels;

		LogUtils.d("is home ? %s", this.getClass().getSimpleName());
		// The layout is chosen by comparing simple class names, so only a class named HomeActivity
		// gets the home frame and every other subclass gets the generic one.
		if(getClass().getSimpleName().equals(HomeActivity.class.getSimpleName())) {
			base_view = View.inflate(this, R.layout.p_home_base, null);
		} else {
			base_view = View.inflate(this, R.layout.p_activity_base, null);
		}
		// This calls the superclass method directly because this class overrides setContentView to
		// add views into activity_content, which exists only once this frame is set.
		super.setContentView(base_view);
		
		mviewTool = findViewById(R.id.common_titlebar);

		mTitleLayout = (TitleLayout) findViewById(R.id.titlebar);

		mLeftButton = (LinearLayout) findViewById(R.id.left_button);
		mbtnLeft = (ImageView) findViewById(R.id.btn_title_left);
		mtxtLeft = (TextView) findViewById(R.id.txt_title_left);
		mtxtLeft.setTypeface(ViewUtils.getMediumTypeface());

		mRightBtnLayout = (LinearLayout) findViewById(R.id.right_btn_layout);
		mbtnRight = (ImageView) findViewById(R.id.right_btn);
		

		mCenter_btn = (LinearLayout) findViewById(R.id.center_button);
		mtxtTitle = (TextView) findViewById(R.id.txt_title);
		mImgTitle = (ImageView) findViewById(R.id.img_title_center);

		mGroupContent = (ViewGroup) findViewById(R.id.activity_content);

		// The right image and the layout around it share the listener, so a tap on either one
		// reaches onRightClick.
		mLeftButton.setOnClickListener(mClickListener);
		mbtnRight.setOnClickListener(mClickListener);
		mImgTitle.setOnClickListener(mClickListener);
		
		mRightBtnLayout.setOnClickListener(mClickListener);
		extendRightTouchArea();
		
	}

	/**
	 * Widens the right button's touch area through a TouchDelegate on its parent. The work is
	 * posted so that it runs after layout, when getHitRect returns real coordinates.
	 */
	public void extendRightTouchArea(){
		// The toolbar view is the actual parent of the button we want to make clickable.
		final View toolbar = (View) mRightBtnLayout.getParent();


		// Once the toolbar has its width and height set, we can calculate the offset necessary to create a large enough touch target.
		toolbar.post(new Runnable() {

			@Override
			public void run() {

				// Create a new rect
				final Rect touchTargetBounds = new Rect();

				// Get the coordinates of the button within the toolbar.
				mRightBtnLayout.getHitRect(touchTargetBounds);
				// Grows the hit rectangle by 50 pixels to the left and top and by 100 to the right
				// and bottom; a hit rect of (200, 10, 260, 70) becomes (150, -40, 360, 170).
				touchTargetBounds.right += 100;
				touchTargetBounds.bottom += 100;
				touchTargetBounds.left -= 50;
				touchTargetBounds.top -= 50;
				// Instantiate the TouchDelegate.
				TouchDelegate touchDelegate = new TouchDelegate(touchTargetBounds, mRightBtnLayout);

				// Sets the TouchDelegate on the parent view, such that touches within the touch delegate bounds are routed to the child.
				if (View.class.isInstance(mRightBtnLayout.getParent())) {
					((View) mRightBtnLayout.getParent()).setTouchDelegate(touchDelegate);
				}

			}

		});

	}
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics sessions are skipped for MainActivity both here and in onStop, so each session
		// start is paired with an end.
		if (!(this instanceof MainActivity)) {
			LogUtils.d("baseactivity flurry start %s", this);
			FlurryAgent.setReportLocation(false);
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityManager.onResumed(this);
		AppEventsLogger.activateApp(this, getString(R.string.app_id));
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityManager.onPaused(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!(this instanceof MainActivity)) {
			LogUtils.d("baseactivity flurry end %s", this);
			FlurryAgent.onEndSession(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Dismissing here keeps a dialog that is still showing from outliving the window it is
		// attached to.
		dismissPd();
		ActivityManager.onDestroyed(this);
	}
								
	/**
	 * The first call builds an indeterminate, cancelable dialog through ProgressDialog.show. Later
	 * calls reuse that dialog and show it again only when the activity is not finishing and the
	 * dialog is hidden. Any exception from show is printed.
	 */
	public void showPd() {
		if (pd == null) {
			pd = ProgressDialog.show(this, "", getString(R.string.loading), true, true);
			pd.setCanceledOnTouchOutside(false);
		} else if (!isFinishing() && !pd.isShowing()) {
			try {
				pd.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void dismissPd() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}

	}

	private final View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			LogUtils.d(TAG, new StringBuilder("mClickListener: v is mLeftButton? ").append(v == mLeftButton).toString());
			// onLeftClick returns false by default, which falls back to onBackPressed; a subclass
			// returns true to handle the tap itself.
			if (v == mLeftButton) {
				if (!onLeftClick(v)) {
					onBackPressed();
				}
			} else if (v == mRightBtnLayout || v == mbtnRight) {
				
				onRightClick(v);
			} else if (v == mImgTitle) {
				onImgCenterTitle();
			}
		}
	};

	/**
	 * Inflates the layout with activity_content as parent but without attaching it, so the root
	 * gets that group's layout params. It then sets the frame background: white for p_home and
	 * p_filp_calender, the ic_bg_color drawable for any other layout.
	 */
	@Override
	public void setContentView(int layoutResID) {
		View view = LayoutInflater.from(this).inflate(layoutResID, mGroupContent, false);
		if(layoutResID == R.layout.p_home || layoutResID == R.layout.p_filp_calender) {
			base_view.setBackgroundColor(getResources().getColor(R.color.white));
		} else {
			base_view.setBackgroundResource(R.drawable.ic_bg_color);
		}
		setContentView(view);
	}

	// adds a 10dp top padding to the content
	@Override
	public void setContentView(View view) {
		  float fDensity = getResources().getDisplayMetrics().density;
		  // Rounds to the nearest pixel: at density 2.0 this is 20.5, cast to 20. Each call adds
		  // another child to the content group without removing earlier ones.
		  int top = (int) (10*fDensity + 0.5f);
		view.setPadding(
				view.getPaddingLeft(), 
				view.getPaddingTop() + top, 
				view.getPaddingRight(), 
				view.getPaddingBottom());
		mGroupContent.addView(view);
	}

	@Override
	@Deprecated
	public void setContentView(View view, ViewGroup.LayoutParams params) {
	}

	@Override
	public void setTitle(CharSequence title) {
		if (mviewTool.getVisibility() != View.VISIBLE) {
			mviewTool.setVisibility(View.VISIBLE);
		}
		mCenter_btn.setVisibility(View.VISIBLE);
		mtxtTitle.setText(title);
	}
	@Override
	public void setTitle(int titleId) {
		setTitle(getString(titleId));
	}
	/**
	 * Shows the center image only for a non-null bitmap; a null bitmap hides the image and logs an
	 * error.
	 */
	public void setTitle(@CheckForNull CharSequence title, @CheckForNull Bitmap bitmap) {
		setTitle(title);
		mImgTitle.setVisibility(bitmap == null ? View.GONE: View.VISIBLE);
		if (bitmap != null) {
			mImgTitle.setImageBitmap(bitmap);
		} else {
			LogUtils.e("bitmap is null!");
		}
	}
	/**
	 * Does nothing when home is false. Otherwise it sets the title and gives it the light typeface
	 * and black text.
	 */
	public void setTitle(boolean home, String title) {
		if (home) {
			setTitle(title);

			mtxtTitle.setTypeface(ViewUtils.getLightTypeface());
			mtxtTitle.setTextColor(getResources().getColor(R.color.black));
		}
	}
	public View getTitleBar() {
		return mviewTool;
	}

	public View getContentView() {
		return mGroupContent;
	}

	public void setLeft(String content) {
		if (mviewTool.getVisibility() != View.VISIBLE) {
			mviewTool.setVisibility(View.VISIBLE);
		}
		mLeftButton.setVisibility(View.VISIBLE);
		mtxtLeft.setText(content);
	}
	public void setLeft(int rid) {
		setLeft(getString(rid));
	}
	/**
	 * Hides the default left icon and text and adds the inflated home button in their place,
	 * keeping its badge view. The news-feed badge methods below do nothing until this has run.
	 */
	public void setLeft(boolean home) {
		mLeftButton.setVisibility(View.VISIBLE);
		mbtnLeft.setVisibility(View.GONE);
		mtxtLeft.setVisibility(View.GONE);
		
		View view = View.inflate(this, R.layout.home_left_btn, null);
		newsFeed_notification = (TextView) view.findViewById(R.id.newsFeed_notification);
		newsFeed_notification.setTypeface(ViewUtils.getLightTypeface());
		newsFeed_notification.setVisibility(View.GONE);
		mLeftButton.addView(view);
	}

	public void setNewsFeedNotiCircleVisible(boolean visible) {
		if(newsFeed_notification != null)
			if(visible) {
				newsFeed_notification.setVisibility(View.VISIBLE);
			} else {
				newsFeed_notification.setVisibility(View.GONE);
			}
	}
	public boolean getNewsFeedNotiCircleVisable() {
		return newsFeed_notification != null && newsFeed_notification.getVisibility() == View.VISIBLE; 
	}
	/**
	 * Shows the badge with the count as text, so a count of zero appears as "0" rather than hiding
	 * the badge.
	 */
	public void setNewsFeedUnread(int unread) {
		if(newsFeed_notification != null) {
			newsFeed_notification.setVisibility(View.VISIBLE);
			newsFeed_notification.setText(""+unread);
		}
	}
	
	 public void setRight(String content) {
		if (mviewTool.getVisibility() != View.VISIBLE) {
			mviewTool.setVisibility(View.VISIBLE);
		}
		
		if(mbtnRight.getVisibility() == View.GONE) {
			mbtnRight.setVisibility(View.VISIBLE);
		}
		
		TextUtils.isEmpty(content);
	}
	 
	 public void setRight(int rid) {	
		setRight(getString(rid));
	}
	 
	/**
	 * Only a true flag adds the home_right_btn layout into the right area, and each such call adds
	 * another copy.
	 */
	public void setRight(boolean home) {
		if(home) {
			View view = View.inflate(this, R.layout.home_right_btn, null);
			mRightBtnLayout.addView(view);
		}
	}
	
	protected TextView getTitleView() {
		return mtxtTitle;
	}

	public ImageView getLeftButton() {
		return mbtnLeft;
	}
	public ImageView getRightButton() {
		return mbtnRight;
	}
	
	protected boolean onLeftClick(View v) {
		return false;
	}

	protected void onRightClick(View v) {
	}
	protected void onImgCenterTitle() {

	}
	/**
	 * Converts the display diagonal from pixels to inches using densityDpi. A 1080 by 1920 display
	 * at 480 dpi gives about 2203 / 480 = 4.59 inches and returns false; only diagonals above 5
	 * inches return true.
	 */
	protected boolean isLarge5() {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		double x = Math.pow(display.getWidth(), 2);
		double y = Math.pow(display.getHeight(), 2);
		double dpi = Math.sqrt(x + y);
		double screenInches = dpi / dm.densityDpi;
		if (screenInches > 5) {
			return true;
		} else {
			return false;
		}
	}

	public int getScreenW() {
		return screen_w;
	}
	public int getScreenH() {
		return screen_h;
	}
}
