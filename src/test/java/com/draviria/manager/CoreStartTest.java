/*
 * Robolectric tests that start the app's core against the test server, sign up a new user, and
 * then check what the managers read back from the database. One test restarts the app after a
 * sign-up and checks that the saved session returns without a new login. The others check the name
 * and colour rules for labels, deletion of labels, and event ranges with daily repeats, moved
 * occurrences and removed occurrences. Each test first calls signUp. tearDown waits for background
 * work before it logs out.
 */
package com.draviria.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draviria.TestSupport;
import com.draviria.base.PalendarApplication;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiLabel;
import com.draviria.event.KiwiReminder;
import com.draviria.utils.LangUtils;
import com.draviria.web.PalendarCookie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start (Application, managers, database) and what the managers keep in the database. */
@RunWith(RobolectricTestRunner.class)
public class CoreStartTest {
	private String email;

	@Before
	public void setUp() {
		TestSupport.startServer();
		// nanoTime makes the address different for every test, so register always creates a new
		// account instead of meeting one that is already registered.
		email = "c" + System.nanoTime() + "@example.com";
	}

	@After
	public void tearDown() {
		// The wait comes before logout so that background work the test started finishes while the
		// session still exists.
		TestSupport.waitForQuiet();
		KiwiManager.logout();
	}

	/** Signs up (the database is per user), then stops the sync so that the rows stay as the managers wrote them. */
	private void signUp() {
		final Object[] answer = new Object[1];
		// The listener keeps the reply's "value" in a one-slot array, because a lambda cannot
		// assign a local variable. The non-null check below waits for this value.
		KiwiManager.sessionManager.setListener(dict -> answer[0] = dict.get("value"));
		KiwiManager.sessionManager.register(email, "secret1", "Bo", "Yu");
		TestSupport.waitFor("sign-up", () -> answer[0] != null);
		// The default label only appears after the first sync, so this wait confirms the account's
		// data has arrived.
		TestSupport.waitFor("the first sync", () -> KiwiManager.labelManager.defaultLabel() != null);
		TestSupport.waitForQuiet();
		// Sync stops only after the quiet wait, so later writes stay exactly as the managers
		// stored them.
		KiwiManager.stopSyncJob();
	}

	private static Date at(int day, int hour) {
		// Months here are zero-based, so 2 is March: at(4, 10) is 2030-03-04 at 10:00 local time.
		return LangUtils.getDate(2030, 2, day, hour, 0, 0);
	}

	private static KiwiEvent create(KiwiLabel label, String title, Date start, String rrule, KiwiReminder... reminders) {
		KiwiEvent e = KiwiManager.eventManager.createEventInCalendar(label, start);
		e.setTitle(title);
		e.setLocation("Room 4");
		e.setrRule(rrule);
		for (KiwiReminder r : reminders)
			r.setEventUID(e.getUid2445());
		e.setReminders(new ArrayList<KiwiReminder>(java.util.Arrays.asList(reminders)));
		// The all-events span saves the whole series. A false return fails the test here, before
		// the event is used.
		assertTrue(KiwiManager.eventManager.saveEvent(e, KiwiEventManager.KiwiSpan.PPYSpanAllEvents));
		return e;
	}

	/** "title@day:hour" of the events in the range, sorted. */
	private static List<String> range(Date from, Date to) {
		List<String> out = new ArrayList<String>();
		ArrayList<KiwiEvent> events = KiwiManager.eventManager.eventsFromDate(from, to);
		// A null result counts as no events, so the list stays empty instead of throwing.
		for (KiwiEvent e : events == null ? new ArrayList<KiwiEvent>() : events)
			out.add(e.getTitle() + "@" + LangUtils.format("%td:%<tH", e.getDtStart()));
		// Sorting removes any dependence on the manager's order. Zero padding makes string order
		// match time order.
		Collections.sort(out);
		return out;
	}

	@Test
	public void theApplicationStartsTheCoreAndRestoresASavedSignIn() throws Exception {
		PalendarApplication app = (PalendarApplication) RuntimeEnvironment.getApplication();
		assertSame(app, KiwiManager.getApplicationContext());
		assertNotNull(KiwiManager.webDispatcher);
		assertNotNull(KiwiManager.syncManager);
		// Before signUp no one is signed in, so the later restore can only come from saved state.
		assertFalse(KiwiManager.sessionManager.isLogin());

		signUp();
		// The cookie is kept so it can be compared with the one found after the restart.
		String cookie = PalendarCookie.getCookie();
		// The process ends; what it saved stays. The next start finds the saved session.
		KiwiManager.settingManager.settingDB.close();
		KiwiManager.settingManager = null;
		// Closing and clearing the database helper and the contact manager forces onCreate to
		// build them again.
		KiwiManager.databaseHelper.close();
		KiwiManager.databaseHelper = null;
		KiwiManager.contactManager.close();
		KiwiManager.contactManager = null;
		// With the cookie cleared, only the saved session can bring the same cookie back.
		PalendarCookie.setCookie(null);
		app.onCreate();
		assertEquals(email, KiwiManager.sessionManager.getSelfUser().getLoginEmail());
		// Each condition waits for a part of the restart: the rebuilt database helper, the default
		// label, and a sync that reports success as 1.
		TestSupport.waitFor("the restored session's sync", () -> KiwiManager.databaseHelper != null
				&& KiwiManager.labelManager.defaultLabel() != null && KiwiManager.syncManager.syncSuccess() == 1);
		assertEquals("My Calendar", KiwiManager.labelManager.defaultLabel().getName());
		// Getting the old cookie back shows the session was restored rather than created by a new
		// login.
		assertEquals("the saved session, no new login", cookie, PalendarCookie.getCookie());
	}

	@Test
	public void labelsComeBackFromTheDatabaseUnderTheirRules() {
		signUp();
		KiwiLabel work = new KiwiLabel();
		work.setName("Work");
		work.setColorIndex(3);
		assertTrue(KiwiManager.labelManager.createLabel(work));
		KiwiLabel stored = KiwiManager.labelManager.labelWithID(work.getID());
		assertEquals("Work", stored.getName());
		assertEquals(3, stored.getColorIndex());
		// A newly created label is dirty (not yet synced), visible, and not the default label.
		assertTrue(stored.isDirty() && stored.isVisible() && !stored.isDefault());

		KiwiLabel again = new KiwiLabel();
		again.setName("Work");
		again.setColorIndex(4);
		// A second label with the name "Work" is refused even though its colour is different.
		assertFalse("a name in use", KiwiManager.labelManager.createLabel(again));
		again.setName("Home");
		assertTrue(KiwiManager.labelManager.createLabel(again));
		again.setColorIndex(3);
		// The edit is refused because colour 3 already belongs to "Work".
		assertFalse("a colour in use", KiwiManager.labelManager.editLabel(again));
		again.setColorIndex(4);
		again.setName("Family");
		// With a free colour and a new name the edit succeeds, and the stored row shows the new
		// name.
		assertTrue(KiwiManager.labelManager.editLabel(again));
		assertEquals("Family", KiwiManager.labelManager.labelWithID(again.getID()).getName());

		// A label never synced goes at once, and its events with it; the default label stays.
		KiwiEvent e = create(work, "Review", at(4, 10), null);
		// stored has the same ID as work, so this deletes the "Work" label created above.
		assertTrue(KiwiManager.labelManager.deleteLabel(stored));
		assertNull(KiwiManager.labelManager.labelWithID(work.getID()));
		assertNull(KiwiManager.eventManager.eventWithUID(e.getUid2445(), ""));
		// The default label cannot be deleted.
		assertFalse(KiwiManager.labelManager.deleteLabel(KiwiManager.labelManager.defaultLabel()));
	}

	@Test
	public void eventsAndRepeatsComeBackInTheirDateRange() {
		signUp();
		KiwiLabel label = KiwiManager.labelManager.defaultLabel();
		KiwiReminder quarter = new KiwiReminder();
		quarter.setUnit(KiwiReminder.TimeUnit.TimeUnitMin);
		// An advance of 15 in minutes means the reminder fires at 09:45 for an event starting at
		// 10:00.
		quarter.setAdvance(15);
		KiwiEvent dentist = create(label, "Dentist", at(4, 10), null, quarter);
		KiwiEvent back = KiwiManager.eventManager.eventWithUID(dentist.getUid2445(), "");
		assertEquals("Room 4", back.getLocation());
		// create never sets an end, yet the stored end is 11:00, one hour after the start.
		assertEquals(at(4, 11), back.getDtEnd());
		// The organizer is the signed-up user's email.
		assertEquals(email, back.getOrganizer().getAddress());
		assertEquals(15, back.getReminders().get(0).getAdvance());
		// The reminder fires in the quarter hour before the start.
		assertEquals(1, KiwiManager.eventManager.remindersFromDate(at(4, 9), at(4, 10)).size());
		assertEquals(0, KiwiManager.eventManager.remindersFromDate(at(4, 11), at(4, 12)).size());
		// A daily repeat with COUNT=5 gives occurrences at 09:00 on the 5th through the 9th.
		create(label, "Standup", at(5, 9), "FREQ=DAILY;COUNT=5");

		// The range from the 4th at 00:00 to the 7th at 00:00 holds Dentist and the repeats on the
		// 5th and 6th. The one on the 7th at 09:00 falls after the end.
		assertEquals(java.util.Arrays.asList("Dentist@04:10", "Standup@05:09", "Standup@06:09"), range(at(4, 0), at(7, 0)));
		// The range reaches the 20th but stops at the 9th, because COUNT=5 ends the series there.
		assertEquals(java.util.Arrays.asList("Standup@07:09", "Standup@08:09", "Standup@09:09"), range(at(7, 0), at(20, 0)));

		// One occurrence moved and renamed, another removed: the range shows the override and skips the removed one.
		ArrayList<KiwiEvent> later = KiwiManager.eventManager.eventsFromDate(at(7, 0), at(9, 0));
		Collections.sort(later);
		KiwiEvent moved = later.get(0);
		moved.setTitle("Late standup");
		moved.setDtStart(at(7, 11));
		moved.setDtEnd(at(7, 12));
		// The this-event span changes only this occurrence; the other occurrences keep their title
		// and time.
		assertTrue(KiwiManager.eventManager.saveEvent(moved, KiwiEventManager.KiwiSpan.PPYSpanThisEvent));
		// Removing the occurrence on the 8th with the same span leaves the 9th in place.
		assertTrue(KiwiManager.eventManager.removeEvent(later.get(1), KiwiEventManager.KiwiSpan.PPYSpanThisEvent));
		assertEquals(java.util.Arrays.asList("Late standup@07:11", "Standup@09:09"), range(at(7, 0), at(20, 0)));
	}
}
