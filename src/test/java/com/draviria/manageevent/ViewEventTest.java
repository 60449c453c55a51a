/*
 * Drives the event screen and the screens it starts under Robolectric against the test server that
 * setUp starts, checking both what they show and what they save and sync. Each test signs up or
 * switches accounts, builds events through the event manager, opens ViewEventActivity with an
 * intent and clicks views by id. Child screens asked for with startActivityForResult are built by
 * child() and answered through back(), which share the static started map. Uploads, syncs and
 * news-feed arrivals are awaited with waitFor conditions, and every logout is preceded by
 * TestSupport.waitForQuiet.
 */
package com.draviria.manageevent;

import static com.draviria.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.draviria.TestSupport;
import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiReminder;
import com.draviria.manager.KiwiEventManager.KiwiSpan;
import com.draviria.manager.KiwiManager;
import com.draviria.newsfeed.KiwiNewsFeed;
import com.draviria.pic.PalendarPicHandler;
import com.draviria.utils.IOUtils;
import com.draviria.view.ButtonAlertInfo;
import com.draviria.view.LazyRingView;
import com.draviria.view.RingView;
import com.draviria.web.PalendarCookie;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Viewing an event and the jobs that start on its screen. */
@RunWith(RobolectricTestRunner.class)
public class ViewEventTest {
	/**
	 * One password serves every account the tests create, whether registered through the app or
	 * directly on the server, so switchTo can log in to any of them.
	 */
	private static final String PWD = "secret12";
	/** The request each child screen was started for. */
	private static final java.util.Map<Activity, IntentForResult> started = new java.util.HashMap<Activity, IntentForResult>();

	@Before
	public void setUp() {
		// Runs before every test, so each test starts with the server up and no one signed in
		// unless the test logs in.
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		// Tests that end signed in are logged out only after the app's work has gone quiet; a test
		// that ends logged out needs nothing here.
		if (KiwiManager.sessionManager.isLogin()) {
			TestSupport.waitForQuiet();
			KiwiManager.logout();
		}
	}

	private static String mail(String who) {
		// The nanoTime suffix keeps each address new across tests and runs, so a server
		// registration never meets an address already taken.
		return who + System.nanoTime() + "@example.com";
	}

	private static void signUp(String email, String first) {
		KiwiManager.sessionManager.register(email, PWD, first, "Tester");
		// Sign-up counts as done only once the first sync has succeeded and a default label
		// exists, because newEvent files new events under that label.
		waitFor("sign-up of " + email, () -> KiwiManager.sessionManager.isLogin() && KiwiManager.syncManager.syncSuccess() == 1
				&& KiwiManager.labelManager.defaultLabel() != null);
	}

	/** A user who signed up on another device. */
	private static String otherUser(String who) {
		String email = mail(who);
		// Registers on the server directly, with the password hashed by SHA-256, and expects res
		// 0. The app's own session is untouched, so whoever is signed in stays signed in.
		assertEquals(0, TestSupport.call("POST", "user/json_register", "", "email", email, "pwd", IOUtils.sha256(PWD),
				"first_name", who, "last_name", "Tester").optInt("res", -1));
		return email;
	}

	/**
	 * Logs out once the app's own work has ended (a sync still running would die on the closed
	 * database with its syncing flag set, and no sync would run again), and logs in as this user.
	 */
	private static void switchTo(String email) {
		TestSupport.waitForQuiet();
		KiwiManager.logout();
		KiwiManager.sessionManager.login(email, PWD);
		// Waits for the database too, and checks the signed-in email, so a test never reads the
		// previous user's data.
		waitFor("log-in of " + email, () -> KiwiManager.sessionManager.isLogin() && KiwiManager.databaseHelper != null
				&& email.equals(KiwiManager.sessionManager.getSelfUser().getLoginEmail()));
	}

	private static KiwiContact guest(String email) {
		KiwiContact c = new KiwiContact();
		c.setAddress(email);
		// The first three characters of the address become the name, so an address shorter than
		// three characters would throw; for a guest address beginning "dave" this gives "dav".
		c.setName(email.substring(0, 3));
		c.setType(KiwiContact.KiwiContactType.KiwiContactTypeEmail);
		return c;
	}

	/** A saved event of the signed-in user, tomorrow at this hour. */
	private static KiwiEvent newEvent(String title, String rrule, KiwiContact... guests) {
		// 86400000 ms is one day, so the event starts tomorrow. Reading it back by UID returns the
		// stored copy rather than the object createEventInCalendar returned.
		KiwiEvent e = KiwiManager.eventManager.eventWithUID(KiwiManager.eventManager.createEventInCalendar(
				KiwiManager.labelManager.defaultLabel(), new Date(System.currentTimeMillis() + 86400000L)).getUid2445(), "");
		e.setTitle(title);
		if (rrule != null)
			e.setrRule(rrule);
		// Keeps the contacts the new event already carries and adds the guests after them.
		ArrayList<KiwiContact> all = new ArrayList<KiwiContact>(e.getContacts());
		for (KiwiContact g : guests)
			all.add(g);
		e.setContacts(all);
		// Saved for all occurrences, so a repeating rule reaches the whole serial.
		assertTrue(KiwiManager.eventManager.saveEvent(e, KiwiSpan.PPYSpanAllEvents));
		return e;
	}

	/** Opens the event as a news-feed item does (by id), or as a day card does (the event itself). */
	private static ViewEventActivity view(KiwiEvent e, boolean card) {
		Intent i = new Intent(KiwiManager.getApplicationContext(), ViewEventActivity.class);
		if (card) {
			i.putExtra("event", e);
		} else {
			i.putExtra("event_id", e.getUid2445());
			i.putExtra("recurrenceID", e.getRecurrenceID());
		}
		// setup() runs the activity through create, start and resume, as Android would when
		// opening it.
		ViewEventActivity a = Robolectric.buildActivity(ViewEventActivity.class, i).setup().get();
		// Loading may be asynchronous; any non-empty title counts, including a load-failure
		// message.
		waitFor("the event on screen", () -> text(a, R.id.tv_title).length() > 0);
		return a;
	}

	private static ViewEventActivity view(KiwiEvent e) {
		return view(e, false);
	}

	/** Starts the screen that a asked for with startActivityForResult, as Android would. */
	private static <T extends Activity> T child(Activity a, Class<T> type, int requestCode) {
		// Takes the next pending request, so children must be collected in the order the screen
		// started them.
		IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(type.getName(), request.intent.getComponent().getClassName());
		assertEquals(requestCode, request.requestCode);
		// Built from the very intent the parent sent, so the child sees the same extras.
		T child = Robolectric.buildActivity(type, request.intent).setup().get();
		started.put(child, request);
		return child;
	}

	/** Hands the finished child's result back to the screen that started it. */
	private static void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// Fails with a NullPointerException if the child did not come from child(), since the map
		// then has no request to remove.
		shadowOf(parent).receiveResult(started.remove(child).intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Chooses the row with this text in the shown action sheet (ButtonAlert). */
	private static void choose(int textId) {
		String want = KiwiManager.getApplicationContext().getString(textId);
		// Reads the rows of the latest dialog, so the sheet must already be showing.
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((ButtonAlertInfo) list.getAdapter().getItem(i)).getText().equals(want)) {
				// A null view is enough here, because only position and id reach the list's click
				// listener.
				list.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError("no row " + want);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewShowsTimePlaceDescriptionLabelGuestsAndPoster() {
		signUp(mail("ann"), "Ann");
		// A 40 by 30 bitmap of one colour; its width is what later tells the downloaded poster
		// apart from any placeholder.
		Bitmap poster = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		poster.eraseColor(0xff3366cc);
		AtomicReference<String> key = new AtomicReference<String>();
		// The upload answers through a callback map, and its "value" entry is the key the event
		// stores as its picture.
		PalendarPicHandler.uploadPic(poster, d -> key.set((String) d.get("value")));
		waitFor("poster upload", () -> key.get() != null);

		KiwiEvent e = newEvent("Team lunch", null, guest("bob@elsewhere.test"));
		e.setLocation("Pier 7");
		e.setDesc("Bring the slides");
		e.setPicture(key.get());
		assertTrue(KiwiManager.eventManager.saveEvent(e, KiwiSpan.PPYSpanAllEvents));

		ViewEventActivity a = view(e);
		assertEquals("Team lunch", text(a, R.id.tv_title));
		assertEquals(e.timeSummary(), text(a, R.id.textView_event_time));
		assertEquals("Pier 7", text(a, R.id.textView_event_location));
		assertEquals("Bring the slides", text(a, R.id.textView_event_description));
		assertEquals(KiwiManager.labelManager.defaultLabel().getColor(), ((RingView) a.findViewById(R.id.imageView_label)).getColor());
		ImageButton logo = a.findViewById(R.id.imgbtn_logo);
		// The poster counts as shown only once the button holds a bitmap of the uploaded width.
		waitFor("the poster", () -> logo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 40);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_organizer_guests_invitefriend).getVisibility());
		android.view.ViewGroup guests = a.findViewById(R.id.layout_event_guests);
		// The first guest row is the added guest, whose name guest() cut from the address.
		assertEquals("bob", ((TextView) guests.getChildAt(0).findViewById(R.id.tv_guest_name)).getText().toString());
		// Scrolled to the organizer and drawn as the device draws it once the picture has come (the
		// avatar and label rings need their radius).
		LazyRingView organizer = a.findViewById(R.id.iv_event_organizer);
		waitFor("the organizer's picture", () -> organizer.getImage() != null);
		organizer.requestRectangleOnScreen(new android.graphics.Rect(0, 0, organizer.getWidth(), organizer.getHeight()), true);
		View screen = a.getWindow().getDecorView();
		// Draws the whole window onto an offscreen bitmap. The native graphics mode makes the
		// drawing real, and the test passes as long as drawing does not throw.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void editTheTitleThroughEventCreation() {
		signUp(mail("ann"), "Ann");
		KiwiEvent e = newEvent("Draft plan", null);
		ViewEventActivity a = view(e);
		a.findViewById(R.id.tv_title).performClick();
		// Clicking the title starts the edit screen with request code 1001.
		EventCreationActivity edit = child(a, EventCreationActivity.class, 1001);
		((EditText) edit.findViewById(R.id.edt_event_title)).setText("Final plan");
		// The right button of the title bar saves, and the screen finishes once the save is done.
		edit.findViewById(R.id.right_btn_layout).performClick();
		waitFor("the edit screen to close", edit::isFinishing);
		// The edit screen's result must reach the event screen before the title there can change.
		back(a, edit);
		waitFor("the new title", () -> text(a, R.id.tv_title).equals("Final plan"));
		// The dirty flag clears when the sync has sent the change, so the title read next is the
		// synced one.
		waitFor("the change synced", () -> !KiwiManager.eventManager.eventWithUID(e.getUid2445(), "").isDirty());
		assertEquals("Final plan", KiwiManager.eventManager.eventWithUID(e.getUid2445(), "").getTitle());
	}

	/** Opens the edit screen of the event, as its title on the event screen does. */
	private static EventCreationActivity edit(ViewEventActivity a) {
		a.findViewById(R.id.tv_title).performClick();
		return child(a, EventCreationActivity.class, 1001);
	}

	@Test
	public void theEditScreenLeavesAnUntouchedEventAndSavesRemindersAllRemoved() {
		signUp(mail("ann"), "Ann");
		KiwiEvent bare = newEvent("Walk", null);
		// An event with no reminders at all: the edit screen must handle a null list.
		bare.setReminders(null);
		assertTrue(KiwiManager.eventManager.saveEvent(bare, KiwiSpan.PPYSpanAllEvents));
		EventCreationActivity untouched = edit(view(bare));
		// A back key press, down then up, must close an edit screen that was left unchanged, with
		// no prompt.
		untouched.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		untouched.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(untouched.isFinishing());

		KiwiEvent e = newEvent("Dentist", null);
		KiwiReminder hour = new KiwiReminder();
		hour.setAdvance(1);
		hour.setUnit(KiwiReminder.TimeUnit.TimeUnitHour);
		hour.setType(KiwiReminder.ReminderType.ReminderTypePopup);
		e.setReminders(new ArrayList<KiwiReminder>(java.util.Arrays.asList(hour)));
		assertTrue(KiwiManager.eventManager.saveEvent(e, KiwiSpan.PPYSpanAllEvents));
		EventCreationActivity changed = edit(view(e));
		// The reminders screen answers with no "reminders" once every row is swiped away.
		changed.findViewById(R.id.btn_more).performClick();
		changed.findViewById(R.id.btn_reminders).performClick();
		RemindersActivity r = child(changed, RemindersActivity.class, 2);
		// Answers request code 2 with an empty bundle, with no "reminders" extra, which is what
		// the reminders screen sends once every row is gone.
		shadowOf(changed).receiveResult(started.remove(r).intent, Activity.RESULT_OK, new Intent().putExtras(new android.os.Bundle()));
		changed.findViewById(R.id.right_btn_layout).performClick();
		waitFor("the edit screen to close", changed::isFinishing);
		waitFor("the reminders removed and synced", () -> {
			KiwiEvent saved = KiwiManager.eventManager.eventWithUID(e.getUid2445(), "");
			// Null and empty both count as all reminders removed.
			return !saved.isDirty() && (saved.getReminders() == null || saved.getReminders().isEmpty());
		});
	}

	@Test
	public void savingARepeatingEventWhileItsPosterUploadsStillAsksWhichOccurrences() {
		signUp(mail("ann"), "Ann");
		KiwiEvent e = newEvent("Stand-up", "FREQ=DAILY;COUNT=3");
		EventCreationActivity edit = edit(view(e));
		edit.findViewById(R.id.imgbtn_upload_poster).performClick();
		// Picks the first entry of the poster source dialog, which starts a picture request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		// The picture comes back as a bitmap in the "data" extra of the result.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// As while a slow upload still runs: the stand-in's answer has come, the flag is not yet set.
		waitFor("the upload", () -> ReflectionHelpers.<Boolean>getField(edit, "uploadIsFinished"));
		// Setting the flag back to false makes the save below run as if the upload were still
		// under way.
		ReflectionHelpers.setField(edit, "uploadIsFinished", false);
		edit.findViewById(R.id.right_btn_layout).performClick();
		// The upload is still running: "continue" saves without waiting, and the scope is asked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main thread's pending work so the scope sheet is showing before it is checked
		// for.
		shadowOf(Looper.getMainLooper()).idle();
		// The screen stays open until a scope is chosen for the repeating event.
		assertFalse(edit.isFinishing());
		choose(R.string.event_view_change_tip_all);
		assertTrue(edit.isFinishing());
	}

	/** The events between now and 30 days on, by start. */
	private static List<KiwiEvent> upcoming() {
		// 30 * 86400000L is computed as a long (2,592,000,000), which would overflow an int.
		List<KiwiEvent> all = KiwiManager.eventManager.eventsFromDate(new Date(), new Date(System.currentTimeMillis() + 30 * 86400000L));
		// Sorts in place by start, so callers can pick occurrence n by position.
		java.util.Collections.sort(all, (x, y) -> x.getDtStart().compareTo(y.getDtStart()));
		return all;
	}

	/** The occurrences of the serial between now and 30 days on, as day cards hold them, by start. */
	private static List<KiwiEvent> serial(String uid) {
		List<KiwiEvent> out = new ArrayList<KiwiEvent>();
		for (KiwiEvent o : upcoming())
			if (uid.equals(o.getUid2445()))
				out.add(o);
		return out;
	}

	private static List<Date> occurrences(String uid) {
		List<Date> out = new ArrayList<Date>();
		for (KiwiEvent o : serial(uid))
			out.add(o.getDtStart());
		return out;
	}

	private static KiwiEvent occurrence(String uid, int n) {
		// Counts only the occurrences still upcoming, so after deletions n refers to the shrunken
		// list.
		return serial(uid).get(n);
	}

	/** Opens occurrence n as the day card does, and deletes it with the given scope. */
	private static void delete(String uid, int n, int scope) {
		// Opens the occurrence itself, as a day card does, so the deletion works on that
		// occurrence.
		ViewEventActivity a = view(occurrence(uid, n), true);
		a.findViewById(R.id.button_event_del).performClick();
		choose(scope);
		// Choosing a scope closes the event screen straight away.
		assertTrue(a.isFinishing());
	}

	@Test
	public void deleteThisFollowingOrAllOccurrencesOfARepeatingEvent() {
		signUp(mail("ann"), "Ann");
		String uid = newEvent("Stand-up", "FREQ=DAILY;COUNT=6").getUid2445();
		List<Date> all = occurrences(uid);
		// A daily rule with COUNT=6 gives six starts, all inside the 30-day window.
		assertEquals(6, all.size());
		delete(uid, 1, R.string.event_view_change_tip_this);
		// Deleting index 1 with "this" removes only the second start.
		assertEquals(java.util.Arrays.asList(all.get(0), all.get(2), all.get(3), all.get(4), all.get(5)), occurrences(uid));
		// Index 2 of the shortened list is the original fourth start (all.get(3)), so "following"
		// removes the original fourth, fifth and sixth and leaves the first and third.
		delete(uid, 2, R.string.event_view_change_tip_following);
		assertEquals(java.util.Arrays.asList(all.get(0), all.get(2)), occurrences(uid));
		// "All" on what remains removes the serial outright.
		delete(uid, 0, R.string.event_view_change_tip_all);
		assertEquals(0, occurrences(uid).size());
		// The event is gone by UID only once the deletion has been synced.
		waitFor("the delete synced", () -> KiwiManager.eventManager.eventWithUID(uid, "") == null);
	}

	/** The titles of the events between now and 30 days on, by start. */
	private static List<String> titles() {
		List<String> out = new ArrayList<String>();
		for (KiwiEvent o : upcoming())
			out.add(o.getTitle());
		return out;
	}

	@Test
	public void anEditedOccurrenceTakesLaterChangesAndGivesWayToThisAndFollowing() {
		signUp(mail("ann"), "Ann");
		String uid = newEvent("Stand-up", "FREQ=DAILY;COUNT=6").getUid2445();
		KiwiEvent o = occurrence(uid, 3);
		o.setTitle("Moved");
		// The fourth occurrence becomes its own edited occurrence.
		assertTrue(KiwiManager.eventManager.saveEvent(o, KiwiSpan.PPYSpanThisEvent));
		// The event screen saves its label, picture, reminder and guest changes for all events.
		o = occurrence(uid, 3);
		o.setLocation("Room 2");
		// A change saved for all events still reaches the edited occurrence.
		assertTrue(KiwiManager.eventManager.saveEvent(o, KiwiSpan.PPYSpanAllEvents));
		assertEquals("Room 2", occurrence(uid, 3).getLocation());
		o = occurrence(uid, 2);
		o.setTitle("Later");
		// From the third occurrence on, the new title replaces both the serial's title and the
		// fourth occurrence's own title, so only the first two keep "Stand-up". The titles cover
		// every upcoming event, but this account has no others.
		assertTrue(KiwiManager.eventManager.saveEvent(o, KiwiSpan.PPYSpanFutureEvents));
		assertEquals(java.util.Arrays.asList("Stand-up", "Stand-up", "Later", "Later", "Later", "Later"), titles());
	}

	private static KiwiContact.KiwiContactAttendStatus answerOf(String uid, String email) {
		// Gives null when the event is absent or no contact has this address.
		KiwiEvent e = KiwiManager.eventManager.eventWithUID(uid, "");
		if (e != null)
			for (KiwiContact c : e.getContacts())
				if (c.getAddress().equals(email))
					return c.getAttendStatus();
		return null;
	}

	@Test
	public void answerAnInvitationAndTheOrganizerSeesIt() {
		String bob = otherUser("bob"), ann = mail("ann");
		signUp(ann, "Ann");
		String uid = newEvent("Board games", null, guest(bob)).getUid2445();
		// The organizer's last edit, in milliseconds, taken just after saving.
		long edited = System.currentTimeMillis();
		waitFor("the invitation sent", () -> !KiwiManager.eventManager.eventWithUID(uid, "").isDirty());

		switchTo(bob);
		waitFor("the invitation", () -> KiwiManager.eventManager.eventWithUID(uid, "") != null);
		ViewEventActivity a = view(KiwiManager.eventManager.eventWithUID(uid, ""));
		// A guest who has not answered yet sees the RSVP prompt.
		assertEquals("Please RSVP to this event", text(a, R.id.textView_attend_tip));
		// The server stamps changes in whole seconds, and the organizer's app takes its copy only when
		// that stamp is not before her own edit (in ms): a guest answers in a later second.
		waitFor("a later second", () -> System.currentTimeMillis() / 1000 > edited / 1000);
		// Each answer button changes the prompt straight away; only the last answer, no, is
		// synced.
		a.findViewById(R.id.button__event_attend).performClick();
		assertEquals("You are going to this event", text(a, R.id.textView_attend_tip));
		a.findViewById(R.id.button_event_maybe).performClick();
		assertEquals("You said maybe to this event", text(a, R.id.textView_attend_tip));
		a.findViewById(R.id.button_event_no).performClick();
		assertEquals("You are not going to this event", text(a, R.id.textView_attend_tip));
		waitFor("the answer synced", () -> !KiwiManager.eventManager.eventWithUID(uid, "").isDirty());

		switchTo(ann);
		// The organizer's copy changes only after a sync in her session has taken the guest's
		// answer.
		waitFor("the organizer to see the answer",
				() -> answerOf(uid, bob) == KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusNo);
	}

	private static KiwiContact guest(String email, KiwiContact.KiwiContactAttendStatus answer) {
		KiwiContact c = guest(email);
		c.setAttendStatus(answer);
		return c;
	}

	@Test
	public void guestListByAnswerAndAGuestsDetails() {
		signUp(mail("ann"), "Ann");
		KiwiEvent e = newEvent("Picnic", null, guest("carol@elsewhere.test", KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusYes),
				guest("dave@elsewhere.test", KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusMaybe),
				guest("erin@elsewhere.test"));
		ViewEventActivity a = view(e);
		((android.view.ViewGroup) a.findViewById(R.id.layout_event_guests)).getChildAt(0).performClick();
		GuestsListAttendOrNotActivity list = child(a, GuestsListAttendOrNotActivity.class, 19);
		// The counts include the contacts the new event already held as well as the three guests,
		// and the guest with no answer counts as awaiting.
		assertEquals("Yes (2)", text(list, R.id.tv_attend_yes));
		assertEquals("Maybe (1)", text(list, R.id.tv_attend_maybe));
		assertEquals("No (0)", text(list, R.id.tv_attend_no));
		assertEquals("Awaiting (1)", text(list, R.id.tv_attend_awaiting));
		// Opens the maybe section so its list is shown and its rows can be clicked.
		list.findViewById(R.id.attend_maybe_title_layout).performClick();
		ListView maybe = list.findViewById(R.id.attend_maybe_list);
		assertEquals(View.VISIBLE, maybe.getVisibility());
		// The only maybe row is the second guest, and clicking it starts the guest's detail screen
		// with a plain startActivity.
		maybe.performItemClick(null, 0, 0);
		Intent info = shadowOf(list).getNextStartedActivity();
		GuestsInfoActivity guest = Robolectric.buildActivity(GuestsInfoActivity.class, info).setup().get();
		// The detail screen shows the name guest() cut from the address, and then the address.
		assertEquals("dav", text(guest, R.id.txtView_guest_name));
		assertEquals("dave@elsewhere.test", text(guest, R.id.textView1));
	}

	@Test
	public void changeTheRemindersOfAnEvent() {
		signUp(mail("ann"), "Ann");
		KiwiEvent e = newEvent("Dentist", null);
		ViewEventActivity a = view(e, true);
		a.findViewById(R.id.button_event_reminder).performClick();
		// The reminder button of the event screen asks for request code 18.
		RemindersActivity r = child(a, RemindersActivity.class, 18);
		ExpandableListView list = r.findViewById(R.id.expendlist);
		// Group 0 must be expanded before its child rows exist.
		list.expandGroup(0);
		// The "add another reminder" row, time "1 hour".
		list.getExpandableListAdapter().getChildView(0, 4, false, null, list).findViewById(R.id.textView_time).performClick();
		// Saving sends the chosen reminders back to the event screen.
		r.findViewById(R.id.right_btn_layout).performClick();
		back(a, r);
		// With more than one reminder, the button shows the many-reminders text.
		assertEquals(a.getString(R.string.event_view_reminder_tip_many), ((TextView) a.findViewById(R.id.button_event_reminder)).getText());
		waitFor("the reminders synced", () -> !KiwiManager.eventManager.eventWithUID(e.getUid2445(), "").isDirty());
		List<String> saved = new ArrayList<String>();
		for (KiwiReminder k : KiwiManager.eventManager.eventWithUID(e.getUid2445(), "").getReminders())
			saved.add(k.getAdvance() + " " + k.getUnit() + " " + k.getType());
		// The stored order is asserted: the email reminder before the popup reminder, both one
		// hour ahead.
		assertEquals(java.util.Arrays.asList("1 TimeUnitHour ReminderTypeEmail", "1 TimeUnitHour ReminderTypePopup"), saved);
	}

	/** Ann's public event; then the given user, signed in, opens it from the recommendations. */
	private static ViewEventActivity recommended(String title, String viewer) {
		signUp(mail("ann"), "Ann");
		KiwiEvent e = newEvent(title, null);
		// Only a public event can be opened by another user.
		e.setType(KiwiEvent.EventType.EventTypePublic);
		e.setLocation("Town hall");
		assertTrue(KiwiManager.eventManager.saveEvent(e, KiwiSpan.PPYSpanAllEvents));
		waitFor("the event synced", () -> !KiwiManager.eventManager.eventWithUID(e.getUid2445(), "").isDirty());
		switchTo(viewer);
		// These are the extras a recommendation passes; the empty recurrenceID selects the event
		// as a whole.
		Intent i = new Intent(KiwiManager.getApplicationContext(), ViewEventActivity.class).putExtra("event_id", e.getUid2445())
				.putExtra("recurrenceID", "").putExtra("rtype", 0).putExtra("is_like", false).putExtra("like_count", 0);
		ViewEventActivity a = Robolectric.buildActivity(ViewEventActivity.class, i).setup().get();
		waitFor("the event on screen", () -> text(a, R.id.tv_title).equals(title));
		assertEquals("Town hall", text(a, R.id.textView_event_location));
		// Shown because the viewer is not the organizer.
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_identity_others).getVisibility());
		return a;
	}

	/** The email share of the event's screen: the guests typed on the guest screen, a message, save. */
	private static void shareByEmail(ViewEventActivity a, String message, String... emails) {
		a.findViewById(R.id.iv_share_email).performClick();
		// The email share starts the invite screen with request code 20, and its guest button
		// starts the guest screen with code 2.
		InviteFriendsActivity invite = child(a, InviteFriendsActivity.class, 20);
		invite.findViewById(R.id.textView_add_guests).performClick();
		GuestAddActivity add = child(invite, GuestAddActivity.class, 2);
		for (int n = 0; n < emails.length; n++) {
			// A copy the lambda can capture; each address typed must add exactly one chosen guest
			// to the running count.
			int chosen = n + 1;
			((MyScrollView) add.findViewById(R.id.mScrollView)).autoCompleteTv.setText(emails[n] + ",");
			waitFor("the guest chosen", () -> add.getmDataForChosen().size() == chosen);
		}
		add.findViewById(R.id.right_btn_layout).performClick();
		// Hands the chosen guests back before the message is typed and the invite is saved.
		back(invite, add);
		((EditText) invite.findViewById(R.id.editText_reason)).setText(message);
		invite.findViewById(R.id.right_btn_layout).performClick();
		back(a, invite);
	}

	/** The signed-in user's news-feed item of this kind, once it has come. */
	private static KiwiNewsFeed feedItem(KiwiNewsFeed.NewsFeedActivity kind) {
		AtomicReference<KiwiNewsFeed> item = new AtomicReference<KiwiNewsFeed>();
		waitFor("the news-feed item", () -> {
			List<KiwiNewsFeed> feeds = KiwiManager.newsFeedManager.getLocalNewsFeeds();
			// A null list simply waits for the next poll. When several items match, the last one
			// wins.
			for (int n = 0; feeds != null && n < feeds.size(); n++)
				if (feeds.get(n).getActivity() == kind)
					item.set(feeds.get(n));
			return item.get() != null;
		});
		return item.get();
	}

	@Test
	public void shareARecommendedEventWithAFriendByEmail() throws Exception {
		String bob = otherUser("bob"), carl = otherUser("carl");
		// Verified before the share, as the sharing account in this test.
		TestSupport.verifyEmail(bob);
		ViewEventActivity a = recommended("Book swap", bob);
		// The message is left empty; only the chosen addresses matter.
		shareByEmail(a, "", carl);

		switchTo(carl);
		KiwiNewsFeed shared = feedItem(KiwiNewsFeed.NewsFeedActivity.NewsfeedActivityShare);
		assertEquals("Book swap", shared.getEventTitle());
		Intent i = new Intent(KiwiManager.getApplicationContext(), ViewEventActivity.class)
				.putExtra("event_id", shared.getEventUID()).putExtra("recurrenceID", shared.getEventRID());
		ViewEventActivity c = Robolectric.buildActivity(ViewEventActivity.class, i).setup().get();
		waitFor("the shared event on screen", () -> text(c, R.id.tv_title).equals("Book swap"));
	}

	@Test
	public void shareOnesOwnEventByEmail() {
		String ann = otherUser("ann"), carl = otherUser("carl"), dora = mail("dora");
		TestSupport.verifyEmail(ann);
		switchTo(ann);
		// The default label is needed by newEvent and appears only after the first sync under this
		// login.
		waitFor("the first sync", () -> KiwiManager.labelManager.defaultLabel() != null);
		KiwiEvent e = newEvent("Open studio", null);
		e.setType(KiwiEvent.EventType.EventTypePublic);
		assertTrue(KiwiManager.eventManager.saveEvent(e, KiwiSpan.PPYSpanAllEvents));
		ViewEventActivity a = view(KiwiManager.eventManager.eventWithUID(e.getUid2445(), ""), true);
		shareByEmail(a, "Come and see", carl, dora);

		android.view.ViewGroup guests = a.findViewById(R.id.layout_event_guests);
		// The screen lists two guests while the event holds three contacts: the two shared
		// addresses and the contact the event already carried.
		assertEquals(2, guests.getChildCount());
		assertEquals(3, KiwiManager.eventManager.eventWithUID(e.getUid2445(), "").getContacts().size());
		waitFor("the guests synced", () -> !KiwiManager.eventManager.eventWithUID(e.getUid2445(), "").isDirty());
		// Fetches the event from the server with the session cookie and checks that both addresses
		// are stored there, including the address that has no account.
		String onServer = TestSupport.call("POST", "client/event_detail", PalendarCookie.getCookie(), "event_id", e.getUid2445()).toString();
		assertTrue(onServer.contains("\"addr\":\"" + carl + "\"") && onServer.contains("\"addr\":\"" + dora + "\""));
		switchTo(carl);
		// The registered recipient gets an invite item, not a share item.
		assertEquals("Open studio", feedItem(KiwiNewsFeed.NewsFeedActivity.NewsfeedActivityInvite).getEventTitle());
	}

	@Test
	public void anotherUsersPrivateEventDoesNotLoad() {
		String bob = otherUser("bob");
		signUp(mail("ann"), "Ann");
		KiwiEvent e = newEvent("Private dinner", null);
		waitFor("the event synced", () -> !KiwiManager.eventManager.eventWithUID(e.getUid2445(), "").isDirty());
		switchTo(bob);
		// The event has the default type, so the other user gets the load-failure text in the
		// title; view() accepts that text as a loaded title.
		ViewEventActivity a = view(e);
		assertEquals(a.getString(R.string.event_view_load_failed_tip), text(a, R.id.tv_title));
	}
}
