/*
 * Drives the app's Google-calendar connection end to end under Robolectric, against the server
 * that TestSupport starts. Each test signs up a fresh user and adds a device Google account
 * through the AccountManager shadow. It then works the account dialog and the WebActivity consent
 * page by hand: the form is fetched and submitted over HTTP, and the redirect is fed to the web
 * view's client. Results reach the host activity through the shadow's receiveResult. Outcomes are
 * checked on both sides: in the app's label and setting managers, and in the calendar's events as
 * read straight from the server's API with the app's session cookie. waitClock advances the main
 * looper so that periodic syncs and polls run.
 */
package com.draviria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draviria.TestSupport;
import com.draviria.base.PalendarConfig;
import com.draviria.event.KiwiEvent;
import com.draviria.google.calendar.GoogleCalendar;
import com.draviria.google.calendar.GoogleEvent;
import com.draviria.home.setting.CalendarsActivity;
import com.draviria.home.setting.SettingsActivity;
import com.draviria.login.ThirdLoginManager;
import com.draviria.manageevent.EventCreationActivity;
import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.Constant;
import com.draviria.utils.LangUtils;
import com.draviria.web.PalendarCookie;
import com.draviria.web.WebActivity;
import com.teltelix.kiwi.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Connecting a Google account and syncing its calendars through the stand-in's Google proxy. The
 * sync manager is instrumented so that its System.currentTimeMillis follows the looper's clock, as
 * both run together on a device: its 15 s Google polls then fire when the looper idles 15 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.draviria.manager.KiwiSyncManager")
public class GoogleConnectTest {

	/**
	 * Runs before every test, so the server answers before any sign-up call.
	 */
	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		// The wait comes before logout, so work the test started is not cut off by the session
		// ending.
		TestSupport.waitForQuiet();
		KiwiManager.logout();
	}

	/** Idles the main looper, its clock running (the app syncs every 5 min, polls Google every 15 s), until the condition holds. */
	private static void waitClock(String what, BooleanSupplier condition) {
		// At most 200 rounds of 5 s each is 1000 s of looper time: more than three 5-minute sync
		// periods and many 15 s polls. The condition is checked before each round, so a condition
		// that is already true costs no idling.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			try {
				// idleFor moves only the looper clock, so a real pause lets network threads
				// finish. 200 rounds add up to at least 4 s of real time.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set and goes on looping rather than failing.
				Thread.currentThread().interrupt();
			}
		}
		// Evaluated once more, so a condition met during the last round still passes.
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** Signs up, then opens the connect screen as the sign-up screen does. */
	private static ActivityController<ConnectGoogleActivity> signUp(String email) {
		KiwiManager.sessionManager.register(email, "secret1", "Ana", "Lopez");
		// Waits for both login and the database helper, because later steps read calendars through
		// the managers.
		TestSupport.waitFor("sign-up", () -> KiwiManager.sessionManager.isLogin() && KiwiManager.databaseHelper != null);
		Intent next = new Intent(RuntimeEnvironment.getApplication(), ConnectGoogleActivity.class).putExtra("from_sign_up", true);
		// setup() takes the activity through create, start and resume, so the connect button is
		// live.
		return Robolectric.buildActivity(ConnectGoogleActivity.class, next).setup();
	}

	/**
	 * The user picks the device's Google account in the helper's dialog and answers the server's
	 * consent page in the web screen; its result goes back to the host.
	 */
	private static void chooseAndConsent(ActivityController<? extends Activity> host, String gmail) throws Exception {
		// Consent is granted by default; only the refusal test passes false.
		chooseAndConsent(host, gmail, true);
	}

	private static void chooseAndConsent(ActivityController<? extends Activity> host, String gmail, boolean allow) throws Exception {
		Activity a = host.get();
		// Picks the first row of the account dialog, which is the single Google account the test
		// added.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The start can come after background work, so this waits until a start-for-result is
		// recorded.
		TestSupport.waitFor("the consent page", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
		// Consumes the start so that a later next() reads the following screen.
		ShadowActivity.IntentForResult started = next(a);
		assertEquals(WebActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(Constant.BIND_ACCOUNT_CODE, started.requestCode);
		// The host is paused while the web screen covers it, matching the lifecycle on a device.
		host.pause();
		ActivityController<WebActivity> webController = Robolectric.buildActivity(WebActivity.class, started.intent).setup();
		// Searches the web screen's view tree for its WebView.
		WebView web = webView(webController.get().getWindow().getDecorView());
		String page = started.intent.getStringExtra("url");
		// The web screen must have loaded exactly the url passed in its "url" extra.
		assertEquals(page, shadowOf(web).getLastLoadedUrl());

		// What the user does on the page: the form shows the account, Allow or Deny sends a redirect.
		try (InputStream in = new URL(page).openStream()) {
			// The consent form must carry the chosen account as an input value.
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("value=\"" + gmail + "\""));
		}
		// Appends email and allow=1 or 0 with "&", so the page url is expected to already carry a
		// query string.
		HttpURLConnection submit = (HttpURLConnection) new URL(page + "&email=" + URLEncoder.encode(gmail, "UTF-8")
				+ "&allow=" + (allow ? 1 : 0)).openConnection();
		// Redirects are not followed, so the Location header can be handed to the web view as the
		// page would navigate.
		submit.setInstanceFollowRedirects(false);
		assertEquals(302, submit.getResponseCode());
		// true means the client takes the redirect over itself, and that is what finishes the web
		// screen with a result.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, submit.getHeaderField("Location")));

		WebActivity done = webController.get();
		assertTrue(done.isFinishing());
		webController.destroy();
		// Once destroyed, the web screen must no longer be registered as ThirdLoginManager's
		// listener.
		assertFalse(ThirdLoginManager.getManager().getListener() == done);
		// Resumed before the result is handed over: the answer to the check it starts comes back
		// on a network thread, and the host takes it only once its onResume has registered it.
		host.resume();
		// Passes the web screen's result code and data back under the original request intent.
		shadowOf(a).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** The screen a started next; Robolectric records each start both as started and as started for a result. */
	private static ShadowActivity.IntentForResult next(Activity a) {
		// Robolectric keeps two queues; the plain-start record is dropped so the two stay in step,
		// and the for-result record is returned.
		shadowOf(a).getNextStartedActivity();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private static WebView webView(View v) {
		// Depth-first search that returns the first WebView found, walking the matching child a
		// second time to return it.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (webView(((ViewGroup) v).getChildAt(i)) != null)
				return webView(((ViewGroup) v).getChildAt(i));
		return v instanceof WebView ? (WebView) v : null;
	}

	private static JSONObject server(String method, String path) {
		// Server API call carrying the app's current session cookie, so it acts as the signed-in
		// user.
		return TestSupport.call(method, path, PalendarCookie.getCookie());
	}

	/** The row texts of a list, laid out as on a phone. */
	private static ArrayList<String> rows(ListView list) {
		// A fixed 480x2000 measure and layout make the ListView create its child rows; without
		// them getChildCount stays 0.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(R.id.label_name)).getText().toString());
		return texts;
	}

	/** Texts of the events listed on the home screen's shown day. */
	private static ArrayList<String> homeEvents(HomeActivity home) {
		ArrayList<String> texts = new ArrayList<String>();
		ListView list = eventList(home.getWindow().getDecorView());
		// A missing list gives an empty result; items are read from the adapter, so no layout is
		// needed.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
			texts.add(String.valueOf(((KiwiEvent) list.getAdapter().getItem(i)).getTitle()));
		return texts;
	}

	private static ListView eventList(View v) {
		// Only a shown event_list with an adapter counts, since the screen can hold several such
		// lists and only the visible day's is wanted.
		if (v instanceof ListView && v.getId() == R.id.event_list && v.isShown() && ((ListView) v).getAdapter() != null)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (eventList(((ViewGroup) v).getChildAt(i)) != null)
				return eventList(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** Signs up and connects a Google account on the connect screen, until its calendars are in the app. */
	private static ActivityController<ConnectGoogleActivity> signUpAndConnect(String gmail) throws Exception {
		ActivityController<ConnectGoogleActivity> connect = signUp(gmail.replace("@gmail.com", "@example.org"));
		// Adds a "com.google" account so the chooser dialog has one entry to pick.
		shadowOf(AccountManager.get(connect.get())).addAccount(new Account(gmail, "com.google"));
		connect.get().findViewById(R.id.imageView_connect).performClick();
		chooseAndConsent(connect, gmail);
		// The connection is made and synced; the app polls Google, then offers the calendar choice.
		waitClock("the calendar choice", () -> shadowOf(connect.get()).peekNextStartedActivity() != null
				&& LangUtils.isNotEmpty(KiwiManager.labelManager.allGoogleCalendars()));
		return connect;
	}

	/** The Google calendar's live events on the proxy, as another Google client sees them. */
	private static JSONArray googleEvents(String key) {
		// Returns null when the response has no "items" array.
		return server("GET", "api/calendars/" + key + "/events").optJSONArray("items");
	}

	private static JSONObject googleEvent(String key, String title) {
		JSONArray items = googleEvents(key);
		// Returns the first event whose summary matches exactly, or null when none does.
		for (int i = 0; i < items.length(); i++)
			if (title.equals(items.optJSONObject(i).optString("summary")))
				return items.optJSONObject(i);
		return null;
	}

	/** Adds an event today 15:00-16:00 (device time) on the proxy, sent with a "+08:00" offset as Google clients may. */
	private static void addOnGoogle(String key, String title) throws Exception {
		// Today at 15:00 device time, given as the same instant at +08:00. For example, 15:00 on a
		// UTC device becomes 23:00+08:00, and the app must convert it back to land on today.
		OffsetDateTime at = ZonedDateTime.now().withHour(15).withMinute(0).withSecond(0).withNano(0)
				.withZoneSameInstant(ZoneOffset.ofHours(8)).toOffsetDateTime();
		DateTimeFormatter rfc3339 = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
		JSONObject body = new JSONObject().put("summary", title).put("start", new JSONObject().put("dateTime", at.format(rfc3339)))
				.put("end", new JSONObject().put("dateTime", at.plusHours(1).format(rfc3339)));
		// The proxy is expected to answer a created event with 200.
		assertEquals(200, onGoogle("POST", "api/calendars/" + key + "/events", body));
	}

	/** A Calendar API call on the proxy with a JSON body, as another Google client makes it; the HTTP status. */
	private static int onGoogle(String method, String path, JSONObject body) throws Exception {
		// The path is resolved against DEFAULT_WEB_URL, so it must not start with a slash to keep
		// the base path.
		HttpURLConnection con = (HttpURLConnection) new URL(PalendarConfig.DEFAULT_WEB_URL, path).openConnection();
		con.setRequestMethod(method);
		// The cookie makes the proxy act for the signed-in app user, whose Google connection it
		// uses.
		con.setRequestProperty("Cookie", PalendarCookie.getCookie());
		// A body is sent only when given; DELETE passes null and sends none.
		if (body != null) {
			con.setRequestProperty("Content-Type", "application/json");
			con.setDoOutput(true);
			con.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Reading the status is what sends the request.
		return con.getResponseCode();
	}

	@Test
	public void afterSignUpAGoogleAccountIsConnectedAndItsCalendarsChosen() throws Exception {
		// nanoTime keeps addresses unique, because the server keeps users from earlier tests.
		String gmail = "ana" + System.nanoTime() + "@gmail.com";
		// The screen the connect activity started after syncing is the calendar choice.
		Intent next = next(signUpAndConnect(gmail).get()).intent;
		ChoseGoogleLabelActivity choose = Robolectric.buildActivity(ChoseGoogleLabelActivity.class, next).setup().get();
		ListView list = (ListView) choose.findViewById(R.id.kiwi_list);
		// The first row is "All"; the primary calendar follows, named after the account.
		assertEquals(Arrays.asList("All", gmail), rows(list));
		GoogleCalendar primary = KiwiManager.labelManager.allGoogleCalendars().get(0);
		assertTrue(primary.isVisible());
		// Clicking row 1 hides the primary calendar at once; the next click shows it again.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertFalse(KiwiManager.labelManager.googleCalendarWithID(primary.getID()).isVisible());
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(KiwiManager.labelManager.googleCalendarWithID(primary.getID()).isVisible());
		// Confirming the choice goes on to the home screen.
		choose.findViewById(R.id.right_btn_layout).performClick();
		assertEquals(HomeActivity.class.getName(), next(choose).intent.getComponent().getClassName());
	}

	@Test
	public void aGoogleEventMadeInTheAppReachesGoogleAndOneMadeThereAppearsAfterSync() throws Exception {
		signUpAndConnect("bo" + System.nanoTime() + "@gmail.com");
		String key = KiwiManager.labelManager.defaultGoogleCalendar().getKey();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The home screen's right button opens event creation.
		home.findViewById(R.id.right_btn_layout).performClick();
		Activity create = Robolectric.buildActivity(EventCreationActivity.class, next(home).intent).setup().get();
		((EditText) create.findViewById(R.id.edt_event_title)).setText("Lunch with Bo");
		// The event is saved and pushed by sync; waitClock runs until the proxy lists it.
		create.findViewById(R.id.right_btn_layout).performClick();
		waitClock("the event on Google", () -> googleEvent(key, "Lunch with Bo") != null);

		addOnGoogle(key, "Dentist");
		// Relies on 15:00 today falling on the day the home screen shows, whatever the +08:00
		// offset.
		waitClock("Google's event at home", () -> homeEvents(home).contains("Dentist"));
		// The event made in the app must still be listed after the sync that brought in Google's
		// event.
		assertTrue(homeEvents(home).contains("Lunch with Bo"));
	}

	@Test
	public void aGoogleEventIsEditedAndDeletedInTheApp() throws Exception {
		signUpAndConnect("cy" + System.nanoTime() + "@gmail.com");
		String key = KiwiManager.labelManager.defaultGoogleCalendar().getKey();
		// The event exists on Google before the home screen opens, so the first sync brings it in.
		addOnGoogle(key, "Standup");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitClock("the event at home", () -> homeEvents(home).contains("Standup"));
		ListView list = eventList(home.getWindow().getDecorView());
		int row = homeEvents(home).indexOf("Standup");
		// Clicks by position and id alone; no row view is passed.
		list.performItemClick(null, row, row);
		ViewEventActivity view = Robolectric.buildActivity(ViewEventActivity.class, next(home).intent).setup().get();

		// Tapping the title opens the edit screen for a result.
		view.findViewById(R.id.tv_title).performClick();
		ShadowActivity.IntentForResult edit = next(view);
		// Unchanged, the event (on its calendar's default reminders) is left without a question.
		Activity untouched = Robolectric.buildActivity(EventCreationActivity.class, edit.intent).setup().get();
		// A full back key press, down then up, on the unchanged edit screen.
		untouched.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		untouched.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(untouched.isFinishing());
		// A new event without a known calendar has no default reminders to read.
		assertNull(new GoogleEvent().getGoogleReminders());
		// A second edit screen is built from the same request intent to make a real change.
		Activity creation = Robolectric.buildActivity(EventCreationActivity.class, edit.intent).setup().get();
		((EditText) creation.findViewById(R.id.edt_event_title)).setText("Standup, room 4");
		creation.findViewById(R.id.right_btn_layout).performClick();
		// Saving finishes the screen asynchronously, so this waits before reading the result.
		TestSupport.waitFor("the edit screen to close", creation::isFinishing);
		// Hands the edit result back to the event screen, which then sends the change.
		shadowOf(view).receiveResult(edit.intent, shadowOf(creation).getResultCode(), shadowOf(creation).getResultIntent());
		waitClock("the new title on Google", () -> googleEvent(key, "Standup, room 4") != null);
		// After one edit the proxy reports the event's sequence as 1.
		assertEquals(1, googleEvent(key, "Standup, room 4").getInt("sequence"));

		view.findViewById(R.id.button_event_del).performClick();
		// Confirms the delete dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for an empty calendar, relying on the edited event being the only one on it.
		waitClock("the event gone from Google", () -> googleEvents(key).length() == 0);
		assertFalse(homeEvents(home).contains("Standup, room 4"));
	}

	@Test
	public void disconnectingInCalendarSettingsTakesItsCalendarsOut() throws Exception {
		String gmail = "di" + System.nanoTime() + "@gmail.com";
		// A second nanoTime call gives the app account a different number from the Google account.
		ActivityController<ConnectGoogleActivity> connect = signUp("di" + System.nanoTime() + "@example.org");
		shadowOf(AccountManager.get(connect.get())).addAccount(new Account(gmail, "com.google"));
		// Calendar settings are opened on their own; the connect screen is simply left open.
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.calendars).performClick();
		ActivityController<CalendarsActivity> calendars = Robolectric.buildActivity(CalendarsActivity.class, next(settings).intent)
				.setup();
		// The add_account view shows the connected account and also serves as the button.
		TextView account = (TextView) calendars.get().findViewById(R.id.add_account);
		account.performClick();
		chooseAndConsent(calendars, gmail);
		// Waits until the label shows the connected account and the calendars are synced.
		waitClock("the account shown", () -> account.getText().toString().equals(gmail)
				&& LangUtils.isNotEmpty(KiwiManager.labelManager.allGoogleCalendars()));

		// Clicking the connected account asks to disconnect; the positive button confirms.
		account.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String add = calendars.get().getString(R.string.add_account);
		// Waits until the calendars are gone and the label reads "add account" again.
		waitClock("the calendars gone", () -> LangUtils.isEmpty(KiwiManager.labelManager.allGoogleCalendars())
				&& add.equals(account.getText().toString()));
		// The server must also list no connections for this user.
		assertEquals(0, server("GET", "api/me").getJSONObject("data").getJSONArray("connections").length());
		assertTrue(LangUtils.isEmpty(KiwiManager.settingManager.googleCalendars()));
	}

	@Test
	public void aRefusedConsentOrAnAccountOfAnotherUserConnectsNothing() throws Exception {
		String gmail = "eve" + System.nanoTime() + "@gmail.com";
		// The first user connects the Google account; next() consumes the calendar choice screen.
		next(signUpAndConnect(gmail).get());
		KiwiManager.logout();

		ActivityController<ConnectGoogleActivity> connect = signUp("fay" + System.nanoTime() + "@example.org");
		// The Google account added for the first user is still on the device within this test, so
		// the chooser lists it.
		connect.get().findViewById(R.id.imageView_connect).performClick();
		// Consent is refused first; nothing is connected and the progress dialog must close.
		chooseAndConsent(connect, gmail, false);
		TestSupport.waitFor("the progress dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		connect.get().findViewById(R.id.imageView_connect).performClick();
		// Now consent is allowed, but the account already belongs to the first user, so the app
		// shows the conflict alert.
		chooseAndConsent(connect, gmail, true);
		String conflict = connect.get().getString(R.string.google_conflict_alert);
		// The alert must be showing, and its view must be a TextView holding exactly the conflict
		// text.
		TestSupport.waitFor("the conflict alert", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof TextView
				&& conflict.equals(((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString()));
		// The second user ends with no server connection and no Google calendars in settings.
		assertEquals(0, server("GET", "api/me").getJSONObject("data").getJSONArray("connections").length());
		assertTrue(LangUtils.isEmpty(KiwiManager.settingManager.googleCalendars()));
	}

	/** Google keeps 50 deletions for sync tokens; an older token is refused (410) and the app lists the calendar again. */
	@Test
	public void afterGoogleForgetsTheAppsSyncTokenTheWholeCalendarIsReadAgain() throws Exception {
		signUpAndConnect("gus" + System.nanoTime() + "@gmail.com");
		String key = KiwiManager.labelManager.defaultGoogleCalendar().getKey();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// 51 create-then-delete pairs exceed by one the 50 kept deletions, so the app's stored
		// sync token predates what the server can answer incrementally.
		for (int i = 0; i < 51; i++) {
			// All-day events on a fixed past date, with ids gone0 to gone50, so none shows on
			// today's screen.
			JSONObject e = new JSONObject().put("id", "gone" + i).put("start", new JSONObject().put("date", "2020-01-01"))
					.put("end", new JSONObject().put("date", "2020-01-02"));
			assertEquals(200, onGoogle("POST", "api/calendars/" + key + "/events", e));
			// A delete is expected to answer 204 with no body.
			assertEquals(204, onGoogle("DELETE", "api/calendars/" + key + "/events/gone" + i, null));
		}
		addOnGoogle(key, "Review");
		// The event can only appear if the app falls back to reading the whole calendar after the
		// 410.
		waitClock("Google's event at home", () -> homeEvents(home).contains("Review"));
	}
}
