/*
 * Creates events from the home screen's create button under Robolectric, driving the child screens
 * for place, guests, description, reminders and poster, then checks the event as the server
 * returns it and in the home list. signIn registers a fresh account and waits for the session,
 * database, default label and default reminders. It then verifies the email, because guests need a
 * verified account, and only then builds HomeActivity. child starts a screen for result and stores
 * its intent in the static started; back replays that intent to the parent, so each child call
 * must be followed by its back. onServer reads the server's events for a label on a separate
 * thread.
 */
package com.draviria.manageevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.draviria.TestSupport;
import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiLabel;
import com.draviria.event.KiwiReminder;
import com.draviria.home.HomeActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.CropImageHelper;
import com.draviria.utils.LangUtils;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Creating an event from the home screen's create button, with the child screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class EventCreationTest {
	/**
	 * Written by child and read by back. Each child call overwrites it, so calls must alternate
	 * child then back.
	 */
	private static ShadowActivity.IntentForResult started;
	private HomeActivity home;

	/** A new verified user, signed in through the session manager, with the calendars synced. */
	@Before
	public void signIn() throws Exception {
		TestSupport.startServer();
		String email = "creator" + System.nanoTime() + "@example.com";
		KiwiManager.sessionManager.register(email, "secret1", "Eve", "Creator");
		TestSupport.waitFor("sign-in", () -> KiwiManager.sessionManager.isLogin() && KiwiManager.databaseHelper != null
				&& KiwiManager.labelManager.defaultLabel() != null && KiwiManager.settingManager.getDefaultReminder() != null);
		// The user opens the link of the verification mail, so guests may be invited.
		TestSupport.verifyEmail(email);
		// Reloads the user so that the verified state reaches the session manager.
		KiwiManager.sessionManager.updateUserInfomations();
		TestSupport.waitFor("verified email", () -> KiwiManager.sessionManager.isVerifiedEmail() == null);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	@After
	public void signOut() {
		TestSupport.waitForQuiet();
		KiwiManager.logout();
	}

	/** The home screen's create button, and the screen it starts. */
	private EventCreationActivity openCreation() {
		home.findViewById(R.id.right_btn_layout).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(EventCreationActivity.class.getName(), intent.getComponent().getClassName());
		// The extra must be a Calendar; the late-evening test edits it before building the screen.
		assertTrue(intent.getSerializableExtra("current_date") instanceof Calendar);
		return Robolectric.buildActivity(EventCreationActivity.class, intent).setup().get();
	}

	/** Runs the child screen that a started, with the intent and request code a sent. */
	private static <T extends Activity> T child(Activity a, Class<T> type, int requestCode) {
		started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** The child's result goes back to the screen that started it. */
	private static void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Turns a wheel of the shown date picker as a finger would: new value, then the change callback. */
	private static void turn(int wheelId, int value) {
		// NumberPicker.setValue does not notify listeners, so the listener is called by hand with
		// the old and new values.
		NumberPicker p = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(wheelId);
		int old = p.getValue();
		p.setValue(value);
		shadowOf(p).getOnValueChangeListener().onValueChange(p, old, value);
	}

	private static void pickRow(int listId, int position) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(listId);
		// A dialog's list has no size until it is measured and laid out; 480x2000 leaves room for
		// every row, so getChildAt(position) exists.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		// performItemClick returns true only when an item click listener handled the click.
		assertTrue(list.performItemClick(list.getChildAt(position), position, position));
	}

	private static void title(Activity a, String text) {
		((EditText) a.findViewById(R.id.edt_event_title)).setText(text);
	}

	private static void save(Activity a) {
		a.findViewById(R.id.right_btn_layout).performClick();
	}

	/** Texts shown in the home screen's event list of the shown day. */
	private List<String> homeEvents() {
		// Texts outside event_list are gathered too, so any visible label with the same text also
		// matches.
		List<String> texts = new ArrayList<String>();
		collect(home.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (v instanceof ListView && v.getId() == R.id.event_list) {
			ListAdapter ad = ((ListView) v).getAdapter();
			// Each adapter row is built fresh with getView, so rows that were never laid out are
			// counted as well.
			for (int i = 0; ad != null && i < ad.getCount(); i++)
				collect(ad.getView(i, null, (ViewGroup) v), texts);
		} else if (v instanceof TextView) {
			texts.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
		}
	}

	/**
	 * Blocks until the retrieval thread ends. The last event with a matching title wins, and the
	 * result is null when none matches or the list is null.
	 */
	private static KiwiEvent onServer(KiwiLabel label, String title) {
		AtomicReference<KiwiEvent> found = new AtomicReference<KiwiEvent>();
		Thread t = new Thread(() -> {
			ArrayList<KiwiEvent> events = KiwiManager.syncManager.retrieveEventListInCalendar(label);
			for (int i = 0; events != null && i < events.size(); i++)
				if (title.equals(events.get(i).getTitle()))
					found.set(events.get(i));
		});
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		return found.get();
	}

	@Test
	public void createdEventIsSavedShownAtHomeAndReachesTheServer() throws Exception {
		EventCreationActivity a = openCreation();
		title(a, "Team lunch");

		// Start 10:00, end 12:30 of the chosen day, on the date-time wheels.
		a.findViewById(R.id.txt_start_date).performClick();
		// 10:00 on the start wheels; the end is set to 12:30 the same way.
		turn(R.id.numberPicker_solar_hour, 10);
		turn(R.id.numberPicker_solar_min, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.my_btn_done).performClick();
		a.findViewById(R.id.txt_end_date).performClick();
		turn(R.id.numberPicker_solar_hour, 12);
		turn(R.id.numberPicker_solar_min, 30);
		ShadowDialog.getLatestDialog().findViewById(R.id.my_btn_done).performClick();

		// Location: the map screen, then the typed place is geocoded by the stand-in server.
		a.findViewById(R.id.btn_location).performClick();
		// The map screen is started with request code 1, the guests screen with 3, description
		// with 4 and reminders with 2.
		EventMapActivity map = child(a, EventMapActivity.class, 1);
		((EditText) map.findViewById(R.id.edt_map_place)).setText("Cafe Central, Paris");
		save(map);
		back(a, map);
		// Geocoding answers asynchronously; a latitude of 0.0 means no answer yet.
		TestSupport.waitFor("geocoded place", () -> (Double) ReflectionHelpers.getField(a, "latitude") != 0.0);
		assertEquals(48.8566, (Double) ReflectionHelpers.getField(a, "latitude"), 1e-4);

		// Guests: the guest screen, a typed address ends with a space.
		a.findViewById(R.id.btn_guests).performClick();
		// btn_guests shows the guest field, and clicking that field opens the guest screen.
		a.findViewById(R.id.edt_guests).performClick();
		GuestAddActivity guests = child(a, GuestAddActivity.class, 3);
		EditText field = ((MyScrollView) guests.findViewById(R.id.mScrollView)).autoCompleteTv;
		// The trailing space turns the typed address into a chip.
		field.setText("ann@example.com ");
		TestSupport.waitFor("guest chip", () -> guests.getmDataForChosen().size() == 1);
		save(guests);
		back(a, guests);

		// Description: the description tab opens its editor.
		a.findViewById(R.id.btn_description).performClick();
		EventDescariptionActivity desc = child(a, EventDescariptionActivity.class, 4);
		((EditText) desc.findViewById(R.id.editText_description)).setText("Bring the slides");
		save(desc);
		back(a, desc);

		// More: weekly repeat, the label, and one more reminder (1 hour before).
		a.findViewById(R.id.btn_more).performClick();
		a.findViewById(R.id.btn_repeat).performClick();
		// Row 2 of the repeat list is the weekly rule checked at the end.
		pickRow(R.id.lv_repeat, 2);
		a.findViewById(R.id.btn_label).performClick();
		// Row 0 of the label list is the group header, so row 1 is the first label.
		pickRow(R.id.lv_label, 1);
		// The label list opens with its group's header.
		ListView labels = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_label);
		assertEquals("KIWI Calendars", ((TextView) labels.getChildAt(0)).getText().toString());
		a.findViewById(R.id.btn_reminders).performClick();
		RemindersActivity rem = child(a, RemindersActivity.class, 2);
		ExpandableListView groups = (ExpandableListView) rem.findViewById(R.id.expendlist);
		groups.expandGroup(0);
		// The child row is built directly from the adapter; group 0, child 4 is the one-hour
		// choice.
		rem.myAdapter.getChildView(0, 4, true, null, groups).findViewById(R.id.textView_time).performClick();
		save(rem);
		back(a, rem);

		// Poster: taken with the camera (request 10), which returns the picture in "data".
		a.findViewById(R.id.imgbtn_upload_poster).performClick();
		// Item 0 of the dialog is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CropImageHelper.REQUEST_CAMERA, pick.requestCode);
		Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		// Save waits for the poster upload: until it is done the screen offers to wait.
		TestSupport.waitFor("poster upload and save", () -> {
			// Each pass presses save; while the upload is still running a dialog shows, and its
			// negative button is pressed so that the next pass can try again.
			save(a);
			if (!a.isFinishing())
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			return a.isFinishing();
		});

		KiwiLabel label = KiwiManager.labelManager.defaultLabel();
		TestSupport.waitFor("event on the server", () -> onServer(label, "Team lunch") != null);
		KiwiEvent sent = onServer(label, "Team lunch");
		Calendar start = Calendar.getInstance();
		start.setTime(sent.getDtStart());
		assertEquals(10, start.get(Calendar.HOUR_OF_DAY));
		// 10:00 to 12:30 is 150 minutes, that is 9,000,000 ms.
		assertEquals(150 * 60000L, sent.getDtEnd().getTime() - sent.getDtStart().getTime());
		String[] days = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 indexes the days array.
		assertEquals("FREQ=WEEKLY;BYDAY=" + days[start.get(Calendar.DAY_OF_WEEK) - 1], sent.getrRule());
		assertEquals("Cafe Central, Paris", sent.getLocation());
		assertEquals("Bring the slides", sent.getDesc());
		assertTrue(LangUtils.isNotEmpty(sent.getPicture()));
		boolean ann = false;
		for (KiwiContact c : sent.getContacts())
			ann |= "ann@example.com".equals(c.getAddress());
		assertTrue(ann);
		boolean hour = false;
		for (KiwiReminder r : sent.getReminders())
			hour |= r.getAdvance() == 1 && r.getUnit() == KiwiReminder.TimeUnit.TimeUnitHour;
		assertTrue(hour);

		TestSupport.waitFor("event at home", () -> homeEvents().contains("Team lunch"));
	}

	@Test
	public void aLateEveningEventEndsItsDefaultLengthAfterTheStart() {
		home.findViewById(R.id.right_btn_layout).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		Calendar late = (Calendar) intent.getSerializableExtra("current_date");
		// 23:40 of the shown day, so the default length reaches into the next day.
		late.set(Calendar.HOUR_OF_DAY, 23);
		late.set(Calendar.MINUTE, 40);
		EventCreationActivity a = Robolectric.buildActivity(EventCreationActivity.class, intent.putExtra("current_date", late)).setup().get();
		title(a, "Night shift");
		// The start rounds up to midnight; the end shows the next day's hour in 12-hour form.
		assertTrue(((TextView) a.findViewById(R.id.txt_end_date)).getText().toString().endsWith(", 1:00 AM"));
		save(a);
		KiwiLabel label = KiwiManager.labelManager.defaultLabel();
		TestSupport.waitFor("event on the server", () -> onServer(label, "Night shift") != null);
		KiwiEvent sent = onServer(label, "Night shift");
		// The stored length must equal the default duration, converted from seconds to
		// milliseconds.
		assertEquals(KiwiManager.settingManager.getDefaultEventDuration().timeInSeconds() * 1000L,
				sent.getDtEnd().getTime() - sent.getDtStart().getTime());
	}

	@Test
	public void weeklyRepeatFallsOnTheWeekdayOfTheChosenStart() {
		EventCreationActivity a = openCreation();
		title(a, "Yoga");
		a.findViewById(R.id.txt_start_date).performClick();
		NumberPicker day = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker_solar_day);
		// Moves the day one step, up when it is at the minimum and down otherwise, so the value
		// changes but stays in range.
		turn(R.id.numberPicker_solar_day, day.getValue() == day.getMinValue() ? day.getValue() + 1 : day.getValue() - 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.my_btn_done).performClick();
		a.findViewById(R.id.btn_more).performClick();
		a.findViewById(R.id.btn_repeat).performClick();
		pickRow(R.id.lv_repeat, 2);
		save(a);
		KiwiLabel label = KiwiManager.labelManager.defaultLabel();
		TestSupport.waitFor("event on the server", () -> onServer(label, "Yoga") != null);
		KiwiEvent sent = onServer(label, "Yoga");
		Calendar start = Calendar.getInstance();
		start.setTime(sent.getDtStart());
		String[] days = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
		assertEquals("FREQ=WEEKLY;BYDAY=" + days[start.get(Calendar.DAY_OF_WEEK) - 1], sent.getrRule());
	}

	@Test
	public void leavingWithUnsavedChangesAsksFirst() {
		EventCreationActivity a = openCreation();
		title(a, "Half typed");
		// Both the down and the up event of the back key are sent, as a real key press would send
		// them.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs work posted by the button before the dialog's state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(a.isFinishing());

		// The title bar's left button asks too; yes leaves without saving.
		a.findViewById(R.id.left_button).performClick();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		// Leaving without saving must add nothing to the home list.
		assertFalse(homeEvents().contains("Half typed"));
	}

	/**
	 * The code keeps untitled events: saveEvent leaves the title empty and KiwiEvent shows an empty
	 * title as default_title, so the event is saved and shown as "New event".
	 */
	@Test
	public void eventWithoutTitleIsSavedAsNewEvent() {
		EventCreationActivity a = openCreation();
		save(a);
		assertTrue(a.isFinishing());
		KiwiLabel label = KiwiManager.labelManager.defaultLabel();
		// The untitled event comes back from the server with getTitle equal to "New event".
		TestSupport.waitFor("untitled event on the server", () -> onServer(label, "New event") != null);
		TestSupport.waitFor("untitled event at home", () -> homeEvents().contains("New event"));
	}
}
