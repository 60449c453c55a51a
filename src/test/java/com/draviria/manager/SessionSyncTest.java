/*
 * Robolectric tests that drive the app's session, label, event and sync managers against a server
 * started for each test, then check the outcome both locally and on the server through raw calls
 * that carry the app's own cookie. Each test signs up a fresh account, waits on conditions through
 * TestSupport.waitFor, and ends by letting background work settle before logging out.
 */
package com.draviria.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.draviria.TestSupport;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiEventSerial;
import com.draviria.event.KiwiLabel;
import com.draviria.home.LoginActivity;
import com.draviria.home.setting.ContactUsActivity;
import com.draviria.utils.LangUtils;
import com.draviria.web.PalendarCookie;
import com.teltelix.kiwi.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-up, login and calendar/event sync through the app's managers against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SessionSyncTest {
	private static final String PWD = "secret1";
	private String email;

	@Before
	public void setUp() {
		TestSupport.startServer();
		// The nanosecond clock gives every test its own address, so a sign-up never reuses an
		// account made earlier.
		email = "s" + System.nanoTime() + "@example.com";
	}

	@After
	public void tearDown() {
		// Waiting first lets pending requests finish under the session they started in, before
		// logout ends it.
		TestSupport.waitForQuiet();
		KiwiManager.logout();
	}

	/** Signs up as EmailSignUpActivity does, and waits for the answer that ends the sign-up. */
	private void register() {
		// A one-slot array because the lambda can only capture effectively final locals; null
		// means no answer has arrived yet.
		final Object[] answer = new Object[1];
		KiwiManager.sessionManager.setListener(dict -> answer[0] = dict.get("value"));
		KiwiManager.sessionManager.register(email, PWD, "Ann", "Lee");
		TestSupport.waitFor("sign-up", () -> answer[0] != null);
		assertEquals("register_suc", answer[0]);
	}

	private static JSONObject server(String method, String path, String... fields) {
		// Passing the app's current cookie makes these direct calls act as the signed-in user.
		return TestSupport.call(method, path, PalendarCookie.getCookie(), fields);
	}

	/** A label and a timed event in it, made through the managers as the screens make them. */
	private static KiwiEvent createLabelAndEvent() {
		KiwiLabel label = new KiwiLabel();
		label.setName("Work");
		label.setColorIndex(3);
		assertTrue(KiwiManager.labelManager.createLabel(label));
		// Integer division drops seconds and milliseconds, e.g. 125000 ms becomes 2 × 60000 =
		// 120000, so the start compared after the round trip has no sub-minute part.
		KiwiEvent e = KiwiManager.eventManager.createEventInCalendar(label, new Date(System.currentTimeMillis() / 60000 * 60000));
		e.setTitle("Meeting");
		assertTrue(KiwiManager.eventManager.saveEvent(e, KiwiEventManager.KiwiSpan.PPYSpanAllEvents));
		// A new label's events go up in the sync after the one that created the label on the server.
		TestSupport.waitFor("the label on the server", () -> LangUtils.isNotEmpty(label("Work").getKey()));
		KiwiManager.syncManager.startSyncData();
		// Clearing of the dirty flag marks the upload as done; the event is then read back so the
		// caller gets the stored copy rather than the object passed to saveEvent.
		TestSupport.waitFor("the event on the server", () -> !KiwiManager.eventManager.eventWithUID(e.getUid2445(), "").isDirty());
		return KiwiManager.eventManager.eventWithUID(e.getUid2445(), "");
	}

	private static KiwiLabel label(String name) {
		java.util.List<KiwiLabel> all = KiwiManager.labelManager.allLabels();
		// A null list is treated as empty, so the helper returns null instead of throwing.
		for (KiwiLabel l : all == null ? new java.util.ArrayList<KiwiLabel>() : all)
			if (l.getName().equals(name))
				return l;
		return null;
	}

	@Test
	public void labelAndEventReachTheServerAndComeBackBySync() throws Exception {
		register();
		KiwiEvent e = createLabelAndEvent();
		KiwiLabel work = label("Work");
		JSONArray onServer = server("GET", "client/events/" + work.getKey()).getJSONArray("events");
		assertEquals(1, onServer.length());
		assertEquals("Meeting", onServer.getJSONObject(0).getString("title"));

		TestSupport.waitForQuiet();
		KiwiManager.logout();
		Context app = KiwiManager.getApplicationContext();
		// Wiping every database after logout forces the login to rebuild all local data from the
		// server alone.
		for (String db : app.databaseList())
			app.deleteDatabase(db);
		KiwiManager.sessionManager.login(email, PWD);
		// The helper is checked first because label lookups need the database that login reopens.
		TestSupport.waitFor("sync after login", () -> KiwiManager.databaseHelper != null && label("Work") != null
				&& KiwiManager.eventManager.eventWithUID(e.getUid2445(), "") != null);
		KiwiEvent back = KiwiManager.eventManager.eventWithUID(e.getUid2445(), "");
		assertEquals("Meeting", back.getTitle());
		assertEquals(e.getDtStart(), back.getDtStart());
		// The event must point at the label as recreated in the rebuilt database, not at its old
		// local ID.
		assertEquals(label("Work").getID(), back.getCalendarID());

		// A serial without a last-modified date or events, as an empty reply parses, still sends its tags.
		KiwiEventSerial bare = KiwiEventSerial.eventSerialFromJsonDictionary(new JSONObject().put("etag", "e1").put("uid", "u1"));
		JSONObject sent = bare.jsonDictionary();
		assertEquals("e1", sent.getString("etag"));
		assertEquals("u1", sent.getString("uid"));
	}

	@Test
	public void syncPullsWhatChangedOnTheServerAndDropsWhatIsGone() throws Exception {
		register();
		KiwiEvent e = createLabelAndEvent();
		String key = label("Work").getKey();

		// Another device renames the event a moment later: the calendar's ctag and the event's etag change.
		JSONObject serial = server("POST", "client/events_multiget", "cal_id", key, "uids", "[\"" + e.getUid2445() + "\"]")
				.getJSONArray("events").getJSONObject(0);
		// One second past now, in seconds, so the server copy is strictly newer than the client's.
		long later = System.currentTimeMillis() / 1000 + 1;
		serial.put("last_modified", later).getJSONArray("events").getJSONObject(0).put("title", "Moved meeting").put("last_modified", later);
		// A res of 0 is the server's success answer here.
		assertEquals(0, server("POST", "client/events", "cal_id", key, "uid", e.getUid2445(), "event", serial.toString()).getInt("res"));
		KiwiManager.syncManager.startSyncData();
		TestSupport.waitFor("the change", () -> "Moved meeting".equals(KiwiManager.eventManager.eventWithUID(e.getUid2445(), "").getTitle()));
		assertNotEquals(e.getEtag(), KiwiManager.eventManager.eventWithUID(e.getUid2445(), "").getEtag());
		JSONArray labels = server("GET", "client/calendars").getJSONArray("labels");
		// Only the first two labels are checked, so Work is expected to be one of them.
		String ctag = labels.getJSONObject(0).getString("key").equals(key) ? labels.getJSONObject(0).getString("ctag")
				: labels.getJSONObject(1).getString("ctag");
		// The local label must catch up with the ctag the server now reports, not merely get the
		// new event.
		TestSupport.waitFor("the server's ctag", () -> ctag.equals(label("Work").getCtag()));

		// Another device deletes it.
		assertEquals(0, server("DELETE", "client/events/" + key + "/" + e.getUid2445()).getInt("res"));
		KiwiManager.syncManager.startSyncData();
		TestSupport.waitFor("the delete", () -> KiwiManager.eventManager.eventWithUID(e.getUid2445(), "") == null);
	}

	@Test
	public void anExpiredSessionLogsInAgain() throws Exception {
		register();
		TestSupport.waitForQuiet();
		KiwiManager.logout();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.email_address)).setText(email);
		((TextView) login.findViewById(R.id.password)).setText(PWD);
		login.findViewById(R.id.login_btn).performClick();
		TestSupport.waitFor("the calendar", () -> shadowOf(login).getNextStartedActivity() != null);
		TestSupport.waitForQuiet();
		String cookie = PalendarCookie.getCookie();
		// Ending the session on the server invalidates the cookie the app still holds.
		server("GET", "user/json_logout");
		// The result starts true so the false assertion proves the callback ran; the second slot
		// only records that it ran.
		final boolean[] answer = new boolean[] { true, false };
		KiwiManager.sessionManager.updateUserInformationWithCallback((result, msg) -> {
			answer[0] = result;
			answer[1] = true;
		});
		TestSupport.waitFor("the refused call", () -> answer[1]);
		assertFalse(answer[0]);
		// A changed cookie shows the app logged in again by itself after the refusal.
		TestSupport.waitFor("the new session", () -> !cookie.equals(PalendarCookie.getCookie()));
		TestSupport.waitForQuiet();
		assertEquals(email, server("GET", "client/me").getJSONObject("user").getString("email"));
		assertTrue(KiwiManager.sessionManager.isLogin());
		// Reaching a second calendar here would mean the finished login screen reacted to the
		// silent re-login.
		assertNull("the login screen, long done, opens a second calendar", shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aPasswordChangedElsewhereEndsTheSessionAndTheNewOneSignsIn() throws Exception {
		register();
		TestSupport.waitForQuiet();
		// An open screen gives somewhere to observe the app leaving for the welcome screen.
		Activity open = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
		server("POST", "user/json_forget_pwd", "email", email);
		// The reset link from the mail sets the new password, making the saved one stale.
		TestSupport.page(TestSupport.mailLink(email, "user/reset_pwd") + "&pwd=secret2");
		server("GET", "user/json_logout");
		// The app's next call is refused; logging in again with the saved password fails too.
		KiwiManager.sessionManager.updateUserInformationWithCallback(null);
		TestSupport.waitFor("the welcome screen", () -> shadowOf(open).getNextStartedActivity() != null);
		assertFalse(KiwiManager.sessionManager.isLogin());
		KiwiManager.sessionManager.login(email, "secret2");
		TestSupport.waitFor("the login with the new password", () -> KiwiManager.sessionManager.isLogin());
	}
}
