/*
 * Drives the app's background parts through the receivers and services its manifest declares: push
 * messages, notices scheduled at boot, Google event reminders, install referrals, network loss and
 * recovery, and the timed sync, all against the local test server. Each test that needs a user
 * signs one up through the session manager and waits until the app is logged in and has a
 * database. deliver hands an intent to the receiver the package manager resolves for it, and fire
 * triggers a scheduled alarm and then runs the service it starts, because Robolectric runs neither
 * step by itself. Results are read from Robolectric's records of notifications, alarms, toasts and
 * started intents, and from Devices on the server side. tearDown waits for syncs and requests to
 * end before logging out.
 */
package com.draviria.gcm;

import static com.draviria.TestSupport.startServer;
import static com.draviria.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.draviria.base.PalendarConfig;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiLabel;
import com.draviria.google.calendar.GoogleCalendar;
import com.draviria.google.calendar.GoogleEvent;
import com.draviria.google.calendar.GoogleReminder;
import com.draviria.home.MainActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiSyncManager;
import com.draviria.web.PalendarCookie;
import com.teltelix.kiwi.R;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import standin.server.Devices;

/** The background parts (jobs 34-39), reached through the receivers and services of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/**
	 * The Robolectric application, used as the context for receivers and services and as the
	 * source of the shadow records the tests inspect.
	 */
	private Application app;

	@Before
	public void setUp() {
		// startServer returns at once when the server is already up, so every test can call it and
		// share one server.
		startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Signing out while a sync or request still runs could close the database under a
		// background thread, so waitForQuiet comes first; tests that never signed in skip both
		// steps.
		if (KiwiManager.sessionManager.isLogin()) {
			com.draviria.TestSupport.waitForQuiet();
			KiwiManager.logout();
		}
	}

	private String signUp() {
		// nanoTime gives each sign-up a distinct address, so tests sharing one running server do
		// not collide on an account.
		String email = "bg" + System.nanoTime() + "@example.com";
		KiwiManager.sessionManager.register(email, "secret1", "Bea", "Ground");
		// register completes on other threads; the wait covers both the login and the database
		// helper, since the tests read and write KiwiManager.databaseHelper directly afterwards.
		waitFor("sign-up", () -> KiwiManager.sessionManager.isLogin() && KiwiManager.databaseHelper != null);
		return email;
	}

	/** Hands the broadcast to the one receiver the manifest declares for it, as the system would. */
	private void deliver(Intent intent) throws Exception {
		// Resolving through the package manager checks the manifest's receiver declarations;
		// exactly one match is required, so a missing or second receiver for the action fails the
		// test instead of one being picked.
		List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(1, found.size());
		((BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
				.onReceive(app, intent);
		// Runs whatever the receiver posted to the main thread, so the assertions that follow see
		// its effects.
		ShadowLooper.idleMainLooper();
	}

	private Notification onlyNotification() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// Exactly one notification must exist, so a duplicate post also fails here.
		assertEquals(1, all.size());
		return all.get(0);
	}

	/** Fires the alarm and runs the service it starts, as the system would. */
	private void fire(ScheduledAlarm alarm) {
		// fireAlarm sends the alarm's PendingIntent, which only records a service start; the next
		// started-service intent is that start.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocalNotifyService.class.getName(), started.getComponent().getClassName());
		// buildService creates the service and startCommand(0, 1) delivers the intent with no
		// flags and start id 1, as the system would.
		Robolectric.buildService(LocalNotifyService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void pushWithMessageShowsNotificationThatOpensMainWithExtras() throws Exception {
		String email = signUp();
		// The device's push token reaching the server shows that the app finished registering for
		// push before a message is delivered.
		waitFor("push token on the server", () -> Devices.deviceToken(email) != null);

		// The push action with the app's package as category; alert holds the text to show and
		// custom holds JSON whose type value, 3, should travel on to the opened screen.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.teltelix.kiwi")
				.putExtra("alert", "Lunch moved to 1pm").putExtra("custom", "{\"type\":3}");
		deliver(push);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// The receiver takes a wake lock before starting the service, so the lock is held until
		// the service has done its work.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// onHandleIntent is called directly on the test thread; the lock being released afterwards
		// shows the service lets it go once it has handled the message.
		Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		Notification n = onlyNotification();
		assertEquals("Lunch moved to 1pm", shadowOf(n).getContentText());
		// Sending the notification's PendingIntent records the activity start that a tap would
		// cause.
		n.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("is_notification", false));
		// The type comes from the custom JSON of the push, read out of its string and put on the
		// intent as an int.
		assertEquals(3, tap.getIntExtra("type", 0));
	}

	@Test
	public void localNoticesAreScheduledAtBootAndShowWhenTheirAlarmFires() throws Exception {
		signUp();
		// The boot broadcast makes the receiver schedule the repeating local notices for the
		// signed-in user.
		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));

		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(2, alarms.size());
		// The shadow's list order is not relied on: the alarm repeating every day is the daily
		// one, the other must be the weekly one, and the next assertion checks its 7-day interval.
		ScheduledAlarm daily = alarms.get(0).getIntervalMs() == AlarmManager.INTERVAL_DAY ? alarms.get(0) : alarms.get(1);
		ScheduledAlarm weekly = daily == alarms.get(0) ? alarms.get(1) : alarms.get(0);
		assertEquals(7 * AlarmManager.INTERVAL_DAY, weekly.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(daily.getTriggerAtMs());
		// Calendar.getInstance reads the default zone, so the daily notice is due at 08:00 local
		// and the weekly one on Fridays at 16:00.
		assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		at.setTimeInMillis(weekly.getTriggerAtMs());
		assertEquals(Calendar.FRIDAY, at.get(Calendar.DAY_OF_WEEK));
		assertEquals(16, at.get(Calendar.HOUR_OF_DAY));

		// Robolectric keeps the one Intent the receiver fills for both alarms, not a copy each, so
		// both read as the weekly kind here; the weekly one is fired.
		fire(weekly);
		assertEquals(app.getString(R.string.local_notify_tip_weekly_friday), shadowOf(onlyNotification()).getContentText());
	}

	/**
	 * A Google event with a popup reminder due in 2 s, stored as the Google sync stores it once the
	 * first sync is over (the server has no Google account for the user, so that sync clears
	 * Google calendars), and the reminder alarm the app then sets. The service shows a reminder only
	 * within 10 s of its time on the wall clock, which Robolectric does not move.
	 */
	private ScheduledAlarm googleEventReminder(GoogleEvent e) throws Exception {
		// The first sync clears Google calendars, because the server holds no Google account for
		// the user, so the calendar is made only after that sync has ended or it would be wiped.
		waitFor("the first sync", () -> KiwiManager.syncManager.syncSuccess() != -1);
		GoogleCalendar cal = new GoogleCalendar();
		cal.setKey("bea@gmail.example");
		cal.setName("Bea");
		cal.setVisible(true);
		// createGoogleCalendar returns the new row id, which ties the event to the calendar both
		// through its calendar id and its uid.
		long calId = KiwiManager.databaseHelper.createGoogleCalendar(cal);
		// Start is 62 s ahead and the popup reminder is 1 minute before it, so the alarm falls 2 s
		// from now, inside the 10 s window the service accepts.
		long start = System.currentTimeMillis() + 62000;
		e.setUid2445(calId + "#" + e.getTitle());
		e.setCalendarID(calId);
		e.setDtStart(new Date(start));
		e.setDtEnd(new Date(start + 3600000));
		e.setGoogleReminders(new ArrayList<>(Arrays.asList(new GoogleReminder("popup", 1))));
		// The id returned by the insert is set on the event so that a later updateGoogleEvent
		// changes the same row.
		e.setID(KiwiManager.databaseHelper.insertGoogleEvent(e));

		// Scheduling the next reminder runs off the test thread, hence the wait until the alarm
		// manager has one.
		LocalNotifyBroadcastReceiver.setEventStartNotification(app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		waitFor("the reminder alarm", () -> alarms.peekNextScheduledAlarm() != null);
		ScheduledAlarm reminder = alarms.peekNextScheduledAlarm();
		// The trigger equals start minus 60000 ms, the one-minute reminder.
		assertEquals(start - 60000, reminder.getTriggerAtMs());
		return reminder;
	}

	private void fireAtItsTime(ScheduledAlarm alarm) throws Exception {
		// The service compares the alarm's time with the real clock, so the test sleeps until that
		// moment; Math.max stops a negative sleep, which Thread.sleep would refuse, when the time
		// has already passed.
		Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis()));
		fire(alarm);
	}

	@Test
	public void popupReminderOfAGoogleEventShowsAtItsTime() throws Exception {
		signUp();
		GoogleEvent e = new GoogleEvent();
		e.setTitle("Dentist");
		fireAtItsTime(googleEventReminder(e));
		// The text is the event title followed by the start time, so only its fixed opening is
		// compared.
		assertTrue(shadowOf(onlyNotification()).getContentText().toString().startsWith("Dentist starts at "));
	}

	@Test
	public void reminderOfAnEventCancelledSinceShowsNothing() throws Exception {
		signUp();
		GoogleEvent e = new GoogleEvent();
		e.setTitle("Meeting");
		ScheduledAlarm reminder = googleEventReminder(e);
		// The event is cancelled after its alarm was set, so the alarm still fires.
		e.setStatus("cancelled");
		assertTrue(KiwiManager.databaseHelper.updateGoogleEvent(e));
		fireAtItsTime(reminder);
		// No notification means the service reads the event's current state when the alarm fires,
		// not the state at scheduling time.
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void installReferralIsReportedToTheServerOnce() throws Exception {
		// The upload is keyed by the device's Android ID, so setting a known one lets
		// Devices.referrals find it on the server.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-referral-1");
		deliver(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=friend&utm_campaign=invite"));
		// The receiver keeps the referrer in shared preferences until its upload succeeds; the key
		// being gone marks the upload as done.
		waitFor("the referral upload", () -> app.getSharedPreferences(KiwiReferralReceiver.SP_REFER_FILE, 0)
				.getString(KiwiReferralReceiver.SP_REFER_KEY, null) == null);
		// A list of exactly one entry shows the referrer reached the server once, with its query
		// string unchanged.
		assertEquals(Arrays.asList("utm_source=friend&utm_campaign=invite"), Devices.referrals("dev-referral-1"));
	}

	@Test
	public void repeatedNetworkFailuresGoOfflineWithANoticeAndTheNetworkBringsItBack() throws Exception {
		signUp();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With the active network reported as disconnected, each connectivity broadcast counts as
		// a failure.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		for (int i = 0; i < 5; i++) {
			deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		// After five failures the app has shown its offline notice but has not yet switched to
		// offline mode.
		assertFalse(KiwiManager.isOfflineMode());
		assertEquals("No Internet connection available\n       Working in offline mode.", ShadowToast.getTextOfLatestToast());
		deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The sixth failure is the one that turns offline mode on.
		assertTrue(KiwiManager.isOfflineMode());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// One broadcast with a connected network is enough to leave offline mode.
		deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertFalse(KiwiManager.isOfflineMode());
	}

	@Test
	public void backgroundSyncPullsAnEventAddedOnTheServer() throws Exception {
		signUp();
		// Waits for a successful first sync (1), unlike the reminder helper, which accepts any
		// finished one, because the pulled event must land on a synced label.
		waitFor("the first sync", () -> KiwiManager.syncManager.syncSuccess() == 1);
		// The first label's key names the server calendar the new event is put into.
		KiwiLabel label = KiwiManager.databaseHelper.labelsWithFilter(null).get(0);

		// The server rows use Unix seconds, so milliseconds are divided by 1000; the event starts
		// an hour from now and lasts an hour.
		long start = System.currentTimeMillis() / 1000 + 3600;
		JSONObject row = new JSONObject().put("title", "Added elsewhere").put("start", start).put("end", start + 3600)
				.put("rrule", "").put("recurid", "");
		String uid = "srv" + System.nanoTime();
		// The event is sent as url-encoded JSON in the query, in an events array, with a fresh uid
		// so it can be found locally afterwards.
		URL url = new URL(PalendarConfig.DEFAULT_HOST + "client/events?uid=" + uid + "&cal_id="
				+ label.getKey() + "&event=" + URLEncoder.encode(new JSONObject().put("events", new JSONArray().put(row)).toString(), "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setRequestMethod("PUT");
		// Sending the app's own session cookie makes the server treat this request as the
		// signed-in user acting from another client.
		c.setRequestProperty("Cookie", PalendarCookie.getCookie());
		assertEquals(200, c.getResponseCode());
		// The app has not fetched it yet, so the later wait shows the timed sync fetched it.
		assertNull(KiwiManager.databaseHelper.eventsWithUID(uid));

		// Five minutes on, by the looper clock and, as Robolectric does not move it, by the wall
		// clock that the timer also reads.
		Field last = KiwiSyncManager.class.getDeclaredField("mLastTimeStamp");
		last.setAccessible(true);
		// 300000 ms is five minutes, matching the looper time moved forward on the next line, so
		// the sync timer sees its interval as passed by both clocks.
		last.setLong(KiwiManager.syncManager, last.getLong(KiwiManager.syncManager) - 300000);
		ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
		// The sync stores the event on other threads, so the check repeats until it is there with
		// its title.
		waitFor("the pulled event", () -> {
			List<KiwiEvent> events = KiwiManager.databaseHelper.eventsWithUID(uid);
			return events != null && "Added elsewhere".equals(events.get(0).getTitle());
		});
	}
}
