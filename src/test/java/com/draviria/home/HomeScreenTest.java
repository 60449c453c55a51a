/*
 * Exercises the home screen's features under Robolectric against the TestSupport server: month
 * drawer, day cards with weather, news feed invites, recommendations with likes, and the first-use
 * guide. Helpers sign up through the session manager and wait for the first sync. They create
 * events through the event manager and wait until each is pushed, place the device through the
 * LocationManager shadow, and open each next activity from the previous one's recorded start
 * intent. tearDown waits for pending work, logs out and clears the cookie, so every test starts
 * signed out. Emails carry nanoTime because accounts persist on the server across tests.
 */
package com.draviria.home;

import static com.draviria.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.draviria.TestSupport;
import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiEvent;
import com.draviria.location.KiwiLocationManager;
import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiEventManager.KiwiSpan;
import com.draviria.manager.KiwiManager;
import com.draviria.recommend.KiwiRecommendItem;
import com.draviria.recommend.KiwiSuggestEvent;
import com.draviria.utils.DayStyle;
import com.draviria.utils.LangUtils;
import com.draviria.view.DateWidgetDayCell;
import com.draviria.view.refresh.PullToRefreshListView;
import com.draviria.web.PalendarCookie;
import com.teltelix.kiwi.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** The home screen's jobs, each from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	/**
	 * The one password used by both signUp and logIn.
	 */
	private static final String PWD = "secret12";

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		// The app's location singleton keeps the system service of the test before; start it anew.
		Field f = KiwiLocationManager.class.getDeclaredField("locationManager");
		f.setAccessible(true);
		f.set(null, null);
	}

	@After
	public void tearDown() {
		// Every test ends signed out, whatever it did.
		signOut();
	}

	private static String mail(String who) {
		// For example mail("mia") gives "mia<nanoTime>@home.test", which is unique on each call.
		return who + System.nanoTime() + "@home.test";
	}

	/** Signs up through the session manager and waits for the first sync. */
	private static void signUp(String email, String first) {
		KiwiManager.sessionManager.register(email, PWD, first, "Tester");
		// The default label is also waited for, because newEvent creates events in it.
		waitFor("sign-up of " + email, () -> KiwiManager.sessionManager.isLogin() && KiwiManager.syncManager.syncSuccess() == 1
				&& KiwiManager.labelManager.defaultLabel() != null);
	}

	private static void signOut() {
		TestSupport.waitForQuiet();
		KiwiManager.logout();
		// The cookie is cleared too, so nothing from this user carries into the next sign-up.
		PalendarCookie.setCookie(null);
	}

	/** A saved event of the signed-in user at the time given, with the guests given, pushed to the server. */
	private static KiwiEvent newEvent(String title, Date start, boolean pub, String... guests) {
		KiwiEvent e = KiwiManager.eventManager.createEventInCalendar(KiwiManager.labelManager.defaultLabel(), start);
		e.setTitle(title);
		e.setType(pub ? KiwiEvent.EventType.EventTypePublic : KiwiEvent.EventType.EventTypePrivate);
		// Keeps any contacts the new event already has and appends one email contact per guest.
		ArrayList<KiwiContact> all = new ArrayList<KiwiContact>(e.getContacts());
		for (String g : guests) {
			KiwiContact c = new KiwiContact();
			c.setAddress(g);
			// The guest's name is the first three characters of the address, so every guest
			// address needs at least three characters.
			c.setName(g.substring(0, 3));
			c.setType(KiwiContact.KiwiContactType.KiwiContactTypeEmail);
			all.add(c);
		}
		e.setContacts(all);
		// Marked dirty so the save is pushed to the server.
		e.setDirty(true);
		// Waits for earlier pushes to settle before saving.
		TestSupport.waitForQuiet();
		assertTrue(KiwiManager.eventManager.saveEvent(e, KiwiSpan.PPYSpanAllEvents));
		// Looks the event up by UID and recurrence id; not dirty any more means the server
		// accepted it.
		waitFor("the event on the server", () -> !KiwiManager.eventManager.eventWithUID(e.getUid2445(), e.getRecurrenceID()).isDirty());
		return e;
	}

	/** The device's last known place, as the location service reports it. */
	private static void placeDevice(double lat, double lng) {
		// Location permissions are granted so the app may read the last known place.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Timestamped now, so the fix is not stale.
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// Fails when the activity started nothing, or started a different class.
		assertNotNull(cls.getSimpleName() + " started", i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** The launcher; a signed-in user goes on to the home screen. */
	private static HomeActivity launchHome() {
		// Launching with a user signed in, the launcher goes straight on to the home screen.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return next(main, HomeActivity.class);
	}

	/** Logs in through the welcome and login screens, on to the home screen. */
	private static HomeActivity logIn(String email) {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.welcome_login).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		((TextView) login.findViewById(R.id.email_address)).setText(email);
		((TextView) login.findViewById(R.id.password)).setText(PWD);
		login.findViewById(R.id.login_btn).performClick();
		waitFor("login", () -> shadowOf(login).peekNextStartedActivity() != null);
		// After login, the app goes either through the loading animation, which waits for the
		// first sync, or straight home; both paths end on the home screen.
		if (LoadingAnimActivity.class.getName().equals(shadowOf(login).peekNextStartedActivity().getComponent().getClassName())) {
			LoadingAnimActivity loading = next(login, LoadingAnimActivity.class);
			waitFor("first sync", () -> shadowOf(loading).peekNextStartedActivity() != null);
			return next(loading, HomeActivity.class);
		}
		return next(login, HomeActivity.class);
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.txt_title)).getText().toString();
	}

	private static String monthTitle(Calendar c) {
		// Builds the month title as "<month name> <year>", the form the home title uses.
		return DayStyle.getMonthNames()[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
	}

	/** The month page shown, as its day cells. */
	private static ArrayList<DateWidgetDayCell> monthCells(HomeActivity home) {
		ViewPager pager = home.findViewById(R.id.month_pager);
		ArrayList<DateWidgetDayCell> cells = new ArrayList<DateWidgetDayCell>();
		collect(currentPage(pager), cells);
		return cells;
	}

	private static View currentPage(ViewPager pager) {
		// instantiateItem returns the fragment already held for the current position; the page is
		// that fragment's view.
		return ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	private static void collect(View v, ArrayList<DateWidgetDayCell> into) {
		// Recursive walk that collects day cells in view order.
		if (v instanceof DateWidgetDayCell) {
			into.add((DateWidgetDayCell) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), into);
			}
		}
	}

	/** A finger drawn across a view by dx, dy. */
	private static void swipe(View v, float dx, float dy) {
		// Down, move and up, 20 ms apart from one start time, beginning at (100,100).
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
	}

	/** The texts of the event list on the day card shown. */
	private static ArrayList<String> dayCardEvents(HomeActivity home) {
		ViewPager pager = home.findViewById(R.id.events_pager);
		ArrayList<String> titles = new ArrayList<String>();
		View page = currentPage(pager);
		// With no page or list, the result is an empty list.
		ListView list = page == null ? null : page.findViewById(R.id.event_list);
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			titles.add(((KiwiEvent) list.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	@Test
	public void monthCalendarShowsTodayAndMovesToThePreviousAndNextMonth() {
		signUp(mail("mia"), "Mia");
		HomeActivity home = launchHome();
		Calendar now = Calendar.getInstance();
		assertEquals(monthTitle(now), title(home));
		// The month lies hidden above the day strip until pulled down.
		View drawer = home.findViewById(R.id.home_drawer);
		// A negative top margin keeps the month hidden.
		assertTrue(((ViewGroup.MarginLayoutParams) drawer.getLayoutParams()).topMargin < 0);
		swipe(drawer, 0, 200);
		// After the swipe the drawer sits fully open.
		assertEquals(0, ((ViewGroup.MarginLayoutParams) drawer.getLayoutParams()).topMargin);
		DateWidgetDayCell today = null;
		for (DateWidgetDayCell c : monthCells(home)) {
			// Only a cell of the active month counts, since days of neighbouring months with the
			// same number also show.
			if (c.getIsActiveMonth() && c.getDayOfMonth() == now.get(Calendar.DAY_OF_MONTH)) {
				today = c;
			}
		}
		assertTrue(today.getSelected());

		// Swiping right by 120 goes back one month.
		swipe(today, 120, 0);
		Calendar before = (Calendar) now.clone();
		before.add(Calendar.MONTH, -1);
		// Both the title and the page shown must have moved to the month before.
		waitFor("the month before", () -> monthTitle(before).equals(title(home)) && shownMonth(home) == before.get(Calendar.MONTH));
		// Two left swipes: the first returns to the current month, the second goes on. Cells are
		// fetched afresh, since the page changes between swipes.
		swipe(monthCells(home).get(10), -120, 0);
		swipe(monthCells(home).get(10), -120, 0);
		Calendar after = (Calendar) now.clone();
		after.add(Calendar.MONTH, 1);
		waitFor("the month after", () -> monthTitle(after).equals(title(home)) && shownMonth(home) == after.get(Calendar.MONTH));
	}

	/** The month of the page shown in the month pager. */
	private static int shownMonth(HomeActivity home) {
		for (DateWidgetDayCell c : monthCells(home)) {
			if (c.getIsActiveMonth()) {
				return c.getDate().get(Calendar.MONTH);
			}
		}
		// -1 when the page has no cell of an active month.
		return -1;
	}

	@Test
	public void dayCardListsTheDaysEventsWithItsWeather() {
		// The device is placed before sign-up and launch, so the app finds a location when it
		// fetches weather.
		placeDevice(51.5, -0.12);
		signUp(mail("leo"), "Leo");
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		newEvent("Team lunch", noon.getTime(), false);
		// 2 * 86400000 ms puts the event 48 hours ahead, two day cards on.
		newEvent("Yoga", new Date(System.currentTimeMillis() + 2 * 86400000L), false);
		HomeActivity home = launchHome();
		waitFor("today's card", () -> dayCardEvents(home).contains("Team lunch"));
		assertFalse(dayCardEvents(home).contains("Yoga"));
		Date today = LangUtils.cc_dateByMovingToBeginningOfDay(new Date());
		// Waits until weather for today exists and the card shows its temperature text.
		waitFor("the weather", () -> KiwiManager.weatherManager.getWeatherDataAtDate(today) != null && this.<TextView>onCard(home,
				R.id.weather_degree).getText().toString().equals(KiwiManager.weatherManager.getWeatherDataAtDate(today).getTempDes()));
		assertEquals("London", KiwiManager.weatherManager.getWeatherDataAtDate(today).getCity());
		// The woeid the app resolved must be stored locally and also in the server's settings.
		assertEquals("44418", KiwiManager.settingManager.getWoeid());
		assertEquals("44418", TestSupport.call("GET", "client/settings", PalendarCookie.getCookie())
				.optJSONObject("settings").optString("woeid"));

		// Two cards on, the day of the other event.
		ViewPager cards = home.findViewById(R.id.events_pager);
		// Moves two cards forward, to the day of the second event.
		cards.setCurrentItem(cards.getCurrentItem() + 2);
		waitFor("the card two days on", () -> dayCardEvents(home).contains("Yoga") && !dayCardEvents(home).contains("Team lunch"));
	}

	private <T extends View> T onCard(HomeActivity home, int id) {
		// Looks the id up on the day card shown at that moment.
		return currentPage((ViewPager) home.findViewById(R.id.events_pager)).findViewById(id);
	}

	@Test
	public void newsFeedShowsAnInviteAndOpensTheEvent() throws Exception {
		String ann = mail("ann");
		signUp(ann, "Ann");
		// Ann signs out and then has her email verified before anyone invites her.
		signOut();
		TestSupport.verifyEmail(ann);
		signUp(mail("bob"), "Bob");
		// Bob invites Ann to an event two days ahead.
		KiwiEvent party = newEvent("Garden party", new Date(System.currentTimeMillis() + 2 * 86400000L), false, ann);
		signOut();

		HomeActivity home = logIn(ann);
		// The left button opens the sliding menu that holds the news feed.
		home.findViewById(R.id.left_button).performClick();
		ListView feed = home.getSlidingMenu().getView().<PullToRefreshListView>findViewById(R.id.news_list).getRefreshableView();
		waitFor("the invite in the news feed", () -> feed.getAdapter().getCount() > 0);
		// The row view is built through the adapter, so no layout is needed.
		View item = feed.getAdapter().getView(0, null, feed);
		String text = item.<TextView>findViewById(R.id.nf_title).getText().toString();
		assertTrue(text, text.contains("Bob") && text.contains("Garden party"));
		feed.performItemClick(item, 0, 0);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(ViewEventActivity.class.getName(), open.getComponent().getClassName());
		// The event screen is asked for by the invited event's UID.
		assertEquals(party.getUid2445(), open.getStringExtra("event_id"));
		ViewEventActivity view = Robolectric.buildActivity(ViewEventActivity.class, open).setup().get();
		TextView shown = view.findViewById(R.id.tv_title);
		waitFor("the event", () -> "Garden party".equals(shown.getText().toString()));
	}

	@Test
	public void recommendationDrawerListsOthersPublicEventsAndCountsALike() throws Exception {
		placeDevice(51.5, -0.12);
		signUp(mail("cat"), "Cat");
		// Both events start five minutes ahead; only the public one may be recommended.
		newEvent("Open air concert", new Date(System.currentTimeMillis() + 5 * 60000L), true);
		newEvent("Private dinner", new Date(System.currentTimeMillis() + 5 * 60000L), false);
		signOut();
		// A second user must see the first user's public event.
		signUp(mail("dan"), "Dan");
		HomeActivity home = launchHome();
		// An upward swipe opens the recommendation drawer.
		swipe(home.findViewById(R.id.recommend_drawer), 0, -150);
		Gallery gallery = home.findViewById(R.id.recommend_gallery);
		// The stand-in's other users (of other tests too) may have public events today: look for this one.
		waitFor("the recommendation", () -> position(gallery, "Open air concert") >= 0);
		assertEquals(-1, position(gallery, "Private dinner"));
		int at = position(gallery, "Open air concert");
		KiwiRecommendItem.KiwiRecommendItemLikable item = (KiwiRecommendItem.KiwiRecommendItemLikable) gallery.getAdapter().getItem(at);
		assertEquals(0, item.getLikeCount());

		gallery.performItemClick(gallery.getAdapter().getView(at, null, gallery), at, at);
		Intent open = shadowOf(home).getNextStartedActivity();
		ViewEventActivity view = Robolectric.buildActivity(ViewEventActivity.class, open).setup().get();
		TextView likes = view.findViewById(R.id.textView_like_tip);
		// The event screen must show the like count before the like is given.
		waitFor("the event", () -> likes.getText().toString().equals("0 like"));
		view.findViewById(R.id.button_event_like).performClick();
		// The screen counts the like at once; the server's answer comes later.
		waitFor("the like", () -> likes.getText().toString().equals("1 like")
				&& TestSupport.call("POST", "client/get_recommends", PalendarCookie.getCookie(), "begin", "0", "count", "1000").toString().contains("\"islike\":1"));
		view.findViewById(R.id.view_event_left_button).performClick();
		// The event screen's result goes back to home, which updates the recommended item.
		shadowOf(home).receiveResult(open, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
		assertTrue(item.isLike());
		assertEquals(1, item.getLikeCount());
		// A movie takes back the like of the event it suggested.
		KiwiRecommendItem.KiwiRecommendMovieItem movie = new KiwiRecommendItem.KiwiRecommendMovieItem(new JSONObject().put("title", "Up"));
		KiwiSuggestEvent liked = movie.suggestEvent();
		liked.setLike(true);
		assertTrue(movie.mergeLikeStatusWithEvent(liked));
		assertTrue(movie.isLike());
		// The server counted it.
		long now = System.currentTimeMillis() / 1000;
		// Asks for recommendations within the next hour; the concert, set five minutes after its
		// creation, must fall inside it.
		JSONArray events = TestSupport.call("GET", "client/get_recommends?count=50&begin=" + now + "&end=" + (now + 3600),
				PalendarCookie.getCookie()).optJSONArray("events");
		for (int i = 0; i < events.length(); i++) {
			if (events.optJSONObject(i).optString("title").equals("Open air concert")) {
				assertEquals(1, events.optJSONObject(i).optInt("like_count"));
				assertEquals(1, events.optJSONObject(i).optInt("islike"));
				// The first match is checked, and the test ends there.
				return;
			}
		}
		fail("not recommended any more");
	}

	private static int position(Gallery gallery, String title) {
		// Returns the first item with that name, or -1 when none matches.
		for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
			if (title.equals(((KiwiRecommendItem) gallery.getAdapter().getItem(i)).getName())) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void firstUseGuideShowsOnlyAfterSignUp() {
		// The device owner's profile, which sign-up reads names from: empty here.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(new String[] { "display_name" }); }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		String eve = mail("eve");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.welcome_sign_up).performClick();
		EmailSignUpActivity up = next(main, EmailSignUpActivity.class);
		((TextView) up.findViewById(R.id.first_name)).setText("Eve");
		((TextView) up.findViewById(R.id.last_name)).setText("Tester");
		((TextView) up.findViewById(R.id.email_address)).setText(eve);
		((TextView) up.findViewById(R.id.password)).setText(PWD);
		up.findViewById(R.id.sign_up_btn).performClick();
		waitFor("sign-up", () -> shadowOf(up).peekNextStartedActivity() != null);
		ConnectGoogleActivity connect = next(up, ConnectGoogleActivity.class);
		// Skipping the Google connection goes straight to the home screen.
		connect.findViewById(R.id.imageView_skip).performClick();
		next(connect, HomeActivity.class);
		Dialog guide = ShadowDialog.getLatestDialog();
		// The first home screen after sign-up shows the guide dialog.
		assertTrue(guide instanceof LeadDialog && guide.isShowing());
		// Gives the dialog window focus, as it would get on screen, before its OK button is used.
		guide.onWindowFocusChanged(true);
		guide.findViewById(R.id.btn_ok).performClick();
		// OK closes the guide.
		assertFalse(guide.isShowing());
		signOut();

		logIn(eve);
		// After a later login, any guide among the dialogs shown in this test must be the one from
		// sign-up.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertTrue(d == guide || !(d instanceof LeadDialog));
		}
	}
}
