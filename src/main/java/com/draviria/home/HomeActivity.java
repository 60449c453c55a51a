package com.draviria.home;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.draviria.adapter.EventsGalleryAdapter2;
import com.draviria.adapter.EventsListAdapter;
import com.draviria.adapter.HeaderDateAdapter;
import com.draviria.adapter.ListItem;
import com.draviria.adapter.RecommandGalleryAdapter;
import com.draviria.base.SlidingMenuActivity;
import com.draviria.base.TimeChangedReceiver;
import com.draviria.location.KiwiLocationManager;
import com.draviria.location.LocationCoordinate2D;
import com.draviria.login.ThirdLoginManager;
import com.draviria.manageevent.EventCreationActivity;
import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.recommend.KiwiRecommendItem;
import com.draviria.recommend.KiwiSuggestEvent;
import com.draviria.utils.BindGoogleHelper;
import com.draviria.utils.Constant;
import com.draviria.utils.DayStyle;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LangUtils;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.view.CalendarGallery;
import com.draviria.view.KiwiDrawerLayout;
import com.draviria.view.KiwiRecommendDrawerLayout;
import com.draviria.view.interfac.TimeChangedListener;
import com.draviria.view.interfac.UpdateCalendar;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The main screen: a month calendar hidden above a strip of days, one card per day (weather,
 * events, connect banners), a recommendation drawer at the bottom and the side menu. The day strip,
 * the day cards and the month pager all follow one selected day. Position TODAY is today in the day
 * pagers (as in DateWidgetDayCell.setIndex) and this month in the month pager.
 */
public class HomeActivity extends SlidingMenuActivity implements UpdateCalendar, TimeChangedListener,
		KiwiManager.KiwiDataNotifyListener, KiwiManager.RetrieveListener, BindGoogleHelper.OnSetGoogleAccount,
		KiwiRecommendDrawerLayout.RecommendSlideListener {

	/**
	 * The middle of the pager range, so there are as many pages before today as after. For
	 * example, a count of 1001 gives TODAY = 500.
	 */
	private static final int TODAY = EventsGalleryAdapter2.MAX_EVENTS_SCROLL_COUNT / 2;

	/** Day cards by position, filled around the shown one; the gallery adapter reads this map. */
	private final HashMap<Integer, ListItem> mDays = new HashMap<Integer, ListItem>();
	/** Start of the selected day. */
	private Date mSelected;
	private LocationCoordinate2D mLocation;
	private int mRecommendPosition;

	private KiwiDrawerLayout mDrawer;
	private ViewPager mMonthPager;
	private CalendarGallery mHeader;
	private ViewPager mEventsPager;
	private KiwiRecommendDrawerLayout mRecommendDrawer;
	private HeaderDateAdapter mHeaderAdapter;
	private EventsGalleryAdapter2 mGalleryAdapter;
	private FragmentStatePagerAdapter mMonthAdapter;
	private RecommandGalleryAdapter mRecommendAdapter;
	private BindGoogleHelper mBindGoogleHelper;
	private UiLifecycleHelper mUiHelper;
	private final TimeChangedReceiver mTimeReceiver = new TimeChangedReceiver();

	/** As on the profile screen: an open Facebook session is handed to the server to bind. */
	private final Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (state.isOpened()) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("token", session.getAccessToken());
				params.put("expire", session.getExpirationDate().getTime());
				ThirdLoginManager.getManager().startFacebookConnection(params);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUiHelper = new UiLifecycleHelper(this, mFacebookCallback);
		mUiHelper.onCreate(savedInstanceState);
		setContentView(R.layout.p_home);
		setLeft(true);
		setRight(true);
		mBindGoogleHelper = new BindGoogleHelper(this, this);

		mDrawer = (KiwiDrawerLayout) findViewById(R.id.home_drawer);
		mMonthPager = (ViewPager) findViewById(R.id.month_pager);
		mHeader = (CalendarGallery) findViewById(R.id.header_gallery);
		mEventsPager = (ViewPager) findViewById(R.id.events_pager);
		mRecommendDrawer = (KiwiRecommendDrawerLayout) findViewById(R.id.recommend_drawer);
		Gallery recommendGallery = (Gallery) findViewById(R.id.recommend_gallery);

		// The month grid is rp(228) high (CalendarMainViewPagerItemFragment) and starts hidden.
		mMonthPager.getLayoutParams().height = ViewUtils.rp(228);
		mDrawer.setExpandTop(-ViewUtils.rp(228), true);

		mHeaderAdapter = new HeaderDateAdapter(this);
		// Seven cells fill the screen width, one per weekday.
		mHeaderAdapter.setCellSize(SysUtils.WIDTH / 7, mHeader.getLayoutParams().height);
		mHeader.setAdapter(mHeaderAdapter);
		mGalleryAdapter = new EventsGalleryAdapter2(getSupportFragmentManager());
		mGalleryAdapter.setData(mDays);
		mEventsPager.setAdapter(mGalleryAdapter);
		// Page p shows the selected day moved by p minus the selected day's month page, so the
		// pages stay right while the selection moves with the pager.
		mMonthAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				Calendar day = Calendar.getInstance();
				day.setTime(mSelected);
				// Calendar.add keeps the day of month and clamps it to the target month's length.
				// For example, the 31st moved one month forward into a 30-day month becomes the
				// 30th.
				day.add(Calendar.MONTH, position - monthPosition(mSelected));
				CalendarMainViewPagerItemFragment f = new CalendarMainViewPagerItemFragment();
				f.setSelectedDay(day);
				return f;
			}

			@Override
			public int getCount() {
				return EventsGalleryAdapter2.MAX_EVENTS_SCROLL_COUNT;
			}

			@Override
			public int getItemPosition(Object object) {
				// Each page's day depends on mSelected, so every page is rebuilt on
				// notifyDataSetChanged.
				return POSITION_NONE;
			}
		};
		mMonthPager.setAdapter(mMonthAdapter);
		mRecommendAdapter = new RecommandGalleryAdapter(this);
		recommendGallery.setAdapter(mRecommendAdapter);
		// This runs before the page listeners are attached, so the first positioning does not call
		// selectDay again.
		selectDay(new Date(), false);

		mEventsPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDay(dateAt(position), false);
			}
		});
		mMonthPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Calendar day = Calendar.getInstance();
				day.setTime(mSelected);
				day.add(Calendar.MONTH, position - monthPosition(mSelected));
				// fromMonthPager is true so the month pager is neither refreshed nor moved while
				// it is being swiped.
				selectDay(day.getTime(), true);
			}
		});
		mHeader.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectDay(dateAt(position), false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		recommendGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openRecommendation(position);
			}
		});
		mRecommendDrawer.setRecommendSlideListener(this);

		KiwiManager.addNotifyListener(this);
		mTimeReceiver.setListener(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mTimeReceiver, filter);
		// The place was first reported before this screen listened; this reports it again.
		KiwiLocationManager.getLocationManager().init();
		// The news-feed badge exists only since setLeft(true).
		getSlidingMenu().updateNewsFeed();

		// The tutorial shows only on a fresh start, not when the activity is recreated.
		if (savedInstanceState == null && KiwiManager.sessionManager.getNeedTutorial()) {
			LeadDialog.createDialog(this).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUiHelper.onResume();
		// Other screens take the login manager over. Its results come back to onFinish here, and
		// with no fragment the consent page's key comes back to onActivityResult (request 17).
		ThirdLoginManager.getManager().setListener(this);
		ThirdLoginManager.getManager().setFragment(null);
		ThirdLoginManager.getManager().setIsHomeActivity(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUiHelper.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mUiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Undoes the registrations made in onCreate, so no callback reaches a destroyed screen.
		KiwiManager.removeNotifyListener(this);
		unregisterReceiver(mTimeReceiver);
		mUiHelper.onDestroy();
		super.onDestroy();
	}

	/** Leaving the main screen leaves the app. */
	@Override
	public void onBackPressed() {
		KiwiManager.exit();
	}

	/** The title bar's right button creates an event on the selected day, at the present time. */
	@Override
	protected void onRightClick(View v) {
		WebUtils.logFlurryEvent(Constant.CREATE_EVENT_CLICK);
		Calendar day = Calendar.getInstance();
		// The offset is the number of days from today, added to the present time, which keeps the
		// clock time. For example, with the selected day two days ahead and the time now 14:05,
		// the event starts two days ahead at 14:05.
		day.setTime(LangUtils.dateByAddingTimeDay(day.getTime(), dayPosition(mSelected) - TODAY));
		Bundle bundle = new Bundle();
		bundle.putSerializable(Constant.KEY_CURRENT_DATE, day);
		JumpCenter.Jump2Activity(this, EventCreationActivity.class, -1, bundle);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mUiHelper.onActivityResult(requestCode, resultCode, data);
		// The Facebook helper sees every result before this filter. Cancelled results or results
		// without data are ignored here.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case Constant.UPDATE_PHOTO:
		case Constant.REQUEST_SETTINGS:
			getSlidingMenu().onAcvitityResult(data.getBooleanExtra(Constant.KEY_NEED_UPDATE_PHOTO, false),
					data.getByteArrayExtra(Constant.KEY_NEW_PHOTO));
			break;
		case Constant.REQUEST_VIEW_RECOMMAND:
			// The item is found by the position saved in openRecommendation.
			KiwiRecommendItem item = mRecommendAdapter.getItem(mRecommendPosition);
			if (item instanceof KiwiRecommendItem.KiwiRecommendItemLikable) {
				KiwiRecommendItem.KiwiRecommendItemLikable likable = (KiwiRecommendItem.KiwiRecommendItemLikable) item;
				likable.setLike(data.getBooleanExtra(Constant.KEY_IS_LIKE, false));
				likable.setLikeCount(data.getIntExtra(Constant.KEY_LIKE_COUNT, 0));
			}
			break;
		case Constant.BIND_ACCOUNT_CODE:
			ThirdLoginManager.getManager().checkOaut(data.getStringExtra(Constant.BIND_ACCOUNT_KEY));
			break;
		case BindGoogleHelper.CHOOSE_ACCOUNT_CODE:
			String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			if (LangUtils.isNotEmpty(account)) {
				mBindGoogleHelper.getCheckBindAccountAyncTask(account);
			}
			break;
		default:
			break;
		}
	}

	public void bindFacebook() {
		Session.openActiveSession(this, true, ThirdLoginManager.PERMISSIONS, mFacebookCallback);
	}

	public BindGoogleHelper getBindGoogleHelper() {
		return mBindGoogleHelper;
	}

	/**
	 * A bound network ("ret" is its name here) goes to the shown card, which syncs it and hides its
	 * banner. The card wants conn_id as an Integer; the Facebook paths give a String.
	 */
	@Override
	public void onFinish(final HashMap<String, Object> dict) {
		// Only results that name a network as a String are handled.
		if (dict == null || !(dict.get(KiwiManager.RETRIEVE_RESULT_KEY) instanceof String)) {
			return;
		}
		// conn_id becomes an int whatever type it came as, with 0 when it cannot be parsed.
		dict.put(KiwiManager.RETRIEVE_VALUE_KEY, LangUtils.parseInt(dict.get(KiwiManager.RETRIEVE_VALUE_KEY), 0));
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				((EventsGalleryItemFragment) mGalleryAdapter.instantiateItem(mEventsPager,
						mEventsPager.getCurrentItem())).onFinish(dict);
			}
		});
	}

	/** A Google account the server already held, found by BindGoogleHelper. */
	@Override
	public void setGoogleAccount(int connId) {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put(KiwiManager.RETRIEVE_RESULT_KEY, ThirdLoginManager.GOOGLE_LOGIN_TYPE);
		dict.put(KiwiManager.RETRIEVE_VALUE_KEY, connId);
		onFinish(dict);
	}

	@Override
	public void notify(final KiwiManager.KiwiDataNotifyType type, final Object... params) {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				// This runs later on the handler, when the screen may already be finishing.
				if (isFinishing()) {
					return;
				}
				switch (type) {
				case KiwiDataNotifyTypeEventSync:
				case KiwiDataNotifyTypeEventLocal:
				case KiwiDataNotifyTypeLabelStatus:
				case KiwiDataNotifyTypeReminder:
				case KiwiDataNotifyTypeWeather:
					// The whole cache is dropped so no card keeps old data. Only the five cards
					// around the shown page are rebuilt now.
					mDays.clear();
					fillDays(mEventsPager.getCurrentItem());
					mGalleryAdapter.setData(mDays);
					break;
				case KiwiDataNotifyTypeNewsFeed:
					getSlidingMenu().updateNewsFeed();
					break;
				case KiwiDataNotifyTypeUser:
					getSlidingMenu().updateUser();
					getSlidingMenu().loadPhoto();
					break;
				case KiwiDataNotifyTypeRecommendFinish:
					showRecommendations();
					break;
				case KiwiDataNotifyTypeLocation:
					// Kept for loadRecommendations, which loads nothing until a place is known.
					mLocation = (LocationCoordinate2D) params[0];
					break;
				default:
					break;
				}
			}
		});
	}

	/** Positions count from today, so after midnight each of them stands for another day. */
	@Override
	public void onDateChangedListener() {
		Date day = mSelected;
		// Cleared so the same day passes the equality check in selectDay and all positions are
		// worked out again from the new today.
		mSelected = null;
		mDays.clear();
		mHeaderAdapter.notifyDataSetChanged();
		selectDay(day, false);
		mGalleryAdapter.setData(mDays);
	}

	@Override
	public void updatePreMonth() {
		mMonthPager.setCurrentItem(mMonthPager.getCurrentItem() - 1, true);
	}

	@Override
	public void updateNextMonth() {
		mMonthPager.setCurrentItem(mMonthPager.getCurrentItem() + 1, true);
	}

	@Override
	public void hideMainCalendar() {
		mDrawer.setExpandTop(mDrawer.getExpandTop(), true);
		mDrawer.setExpand(false);
	}

	@Override
	public void onSlideStart(boolean isExpand) {
	}

	@Override
	public void onSlideFinish(boolean isExpand) {
		if (isExpand) {
			WebUtils.logFlurryEvent(Constant.SUGGEST_AGENDA_CLICK);
			loadRecommendations();
		}
	}

	/**
	 * Moves the day strip, the day cards and (unless it moved itself) the month pager to the day,
	 * and shows its month in the title.
	 */
	private void selectDay(Date day, boolean fromMonthPager) {
		// Cut to the start of the day so that any time on the same day compares equal.
		day = LangUtils.cc_dateByMovingToBeginningOfDay(day);
		// setCurrentItem and setSelection fire the listeners, which call back here with the same
		// day. This check ends that loop.
		if (day.equals(mSelected)) {
			return;
		}
		mSelected = day;
		int position = dayPosition(day);
		fillDays(position);
		if (mEventsPager.getCurrentItem() != position) {
			mEventsPager.setCurrentItem(position, false);
		}
		mHeader.setSelection(position);
		if (!fromMonthPager) {
			// The month pages are rebuilt first, because each page's day is computed from the new
			// mSelected.
			mMonthAdapter.notifyDataSetChanged();
			mMonthPager.setCurrentItem(monthPosition(day), false);
		}
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		setTitle(true, DayStyle.getMonthNames()[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR));
		// Recommendations follow the selected day only while the drawer is open.
		if (mRecommendDrawer.isExpand()) {
			loadRecommendations();
		}
	}

	/** Makes the cards around a position: the day, its weather and its events. */
	private void fillDays(int center) {
		// Two cards on each side of center. For example, center 500 fills 498 to 502, and cards
		// already in the map are kept.
		for (int position = center - 2; position <= center + 2; position++) {
			if (!mDays.containsKey(position)) {
				Date day = dateAt(position);
				ListItem item = new ListItem(this);
				item.setCurrentDay(day);
				item.setWeather(KiwiManager.weatherManager.getWeatherDataAtDate(day));
				EventsListAdapter adapter = new EventsListAdapter(this);
				// The database comes with the session, which may still be starting.
				adapter.setData(KiwiManager.databaseHelper == null ? null
						: KiwiManager.eventManager.allEventsByDate(day, LangUtils.cc_dateByMovingToEndOfDay(day, false)));
				item.setAdapter(adapter);
				mDays.put(position, item);
			}
		}
	}

	private Date dateAt(int position) {
		// The inverse of dayPosition: position TODAY is today, and TODAY + 1 is the next day.
		return LangUtils.cc_dateByMovingToBeginningOfDay(LangUtils.dateByAddingTimeDay(new Date(), position - TODAY));
	}

	private int dayPosition(Date day) {
		return TODAY + LangUtils.daysBetweenDate(day, new Date());
	}

	private int monthPosition(Date day) {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		// Months are 0-based. For example, if now is November and the day is next January, the
		// result is TODAY + 12 + 0 - 10 = TODAY + 2.
		return TODAY + (c.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + c.get(Calendar.MONTH) - now.get(Calendar.MONTH);
	}

	/** Recommendations need a place; they come for the selected day. */
	private void loadRecommendations() {
		// recommendManager is null until the session exists.
		if (KiwiManager.recommendManager == null || mLocation == null) {
			return;
		}
		KiwiManager.recommendManager.updateToLocation(mLocation, mSelected);
		// The current list is shown at once. KiwiDataNotifyTypeRecommendFinish shows it again when
		// loading ends.
		showRecommendations();
		WebUtils.logFlurryEvent(Constant.SUGGEST_REQUEST);
		KiwiManager.recommendManager.loadMoreItemsOnCompleted(new KiwiManager.KiwiResultListener() {
			@Override
			public void onFinish(boolean result) {
				if (result) {
					WebUtils.logFlurryEvent(Constant.SUGGEST_REQUEST_SUCCESS);
				}
			}
		});
	}

	/** Shows a copy, since the loading thread keeps adding to the manager's list. */
	private void showRecommendations() {
		ArrayList<KiwiRecommendItem> list = KiwiManager.recommendManager.getDataList();
		// A null list shows as empty.
		mRecommendAdapter.setData(list == null ? new ArrayList<KiwiRecommendItem>() : new ArrayList<KiwiRecommendItem>(list));
	}

	/** ViewEventActivity sends back the like state with request 18. */
	private void openRecommendation(int position) {
		KiwiRecommendItem item = mRecommendAdapter.getItem(position);
		KiwiSuggestEvent event = item == null ? null : item.suggestEvent();
		if (event == null) {
			return;
		}
		// Kept so that onActivityResult can update the same item's like state.
		mRecommendPosition = position;
		Bundle bundle = new Bundle();
		bundle.putString(Constant.KEY_EVENT_ID, event.getUid2445());
		bundle.putString(Constant.KEY_RECURRENCE_ID, event.getRecurrenceID());
		bundle.putInt(Constant.KEY_RTYPE, event.getRtype());
		bundle.putBoolean(Constant.KEY_IS_LIKE, event.isLike());
		bundle.putInt(Constant.KEY_LIKE_COUNT, event.getLikeCount());
		bundle.putString(Constant.KEY_FB_EID, event.getFbeid());
		JumpCenter.Jump2Activity(this, ViewEventActivity.class, Constant.REQUEST_VIEW_RECOMMAND, bundle);
	}
}
