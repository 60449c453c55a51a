/*
 * Runs the side menu's settings screens as a freshly registered user under Robolectric, then
 * checks the result both in the app's managers and in the JSON the server returns. Each test
 * registers a new account, waits for the first sync, and only then builds HomeActivity. The
 * teardown waits for background work to settle, logs out and clears the cookie. Screens are
 * reached by clicking a row: the shadow records the start intent, and next builds the target
 * activity from it. Server checks go through get with the app's current cookie, and waitFor polls
 * anything that completes on another thread.
 */
package com.draviria.home.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.draviria.TestSupport;
import com.draviria.base.PalendarConfig;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiLabel;
import com.draviria.event.KiwiReminder;
import com.draviria.home.HomeActivity;
import com.draviria.home.LoginActivity;
import com.draviria.home.MainActivity;
import com.draviria.home.SettingCalendarActivity;
import com.draviria.home.label.ManageAddOrEditLabelsActivity;
import com.draviria.home.label.ManageLabelsActivity;
import com.draviria.manager.KiwiEventManager;
import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiSettingsManager;
import com.draviria.manager.KiwiSettingsManager.PPYNotificationType;
import com.draviria.utils.CropImageHelper;
import com.draviria.utils.LangUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.PalendarCookie;
import com.teltelix.kiwi.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The side menu's settings, profile, labels and log out, run as a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Registered in signIn, then reused as the current password in the profile test and for the
	 * second login after log out.
	 */
	private static final String PWD = "secret1";
	private String email;
	private HomeActivity home;

	@Before
	public void signIn() {
		TestSupport.startServer();
		// nanoTime keeps each test's address distinct, so every test starts from an account with
		// no earlier changes.
		email = "p9-" + System.nanoTime() + "@example.com";
		KiwiManager.sessionManager.register(email, PWD, "Ann", "Lee");
		TestSupport.waitFor("sign-up", () -> KiwiManager.sessionManager.isLogin());
		// HomeActivity is built only after the first sync and a loaded invitation type, so the
		// screens it opens read synced settings.
		TestSupport.waitFor("first sync", () -> KiwiManager.syncManager.syncSuccess() == 1
				&& KiwiManager.settingManager.getInvitationNotificationType() != null);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	@After
	public void signOut() {
		// Lets the test's pending saves and syncs finish before logout ends the session.
		TestSupport.waitForQuiet();
		KiwiManager.logout();
		// Without this the next test's get calls would still carry this account's session.
		PalendarCookie.setCookie(null);
	}

	/** Clicks a row of the side menu and starts the screen it opens. */
	private <T extends Activity> T menu(int row, Class<T> cls) {
		// Robolectric does not launch anything on click; it only records the intent, which next
		// then turns into a running activity.
		home.getSlidingMenu().getView().findViewById(row).performClick();
		return next(home, cls);
	}

	/**
	 * Consumes the next recorded intent, so two calls in a row return two different starts. It
	 * fails when nothing was started or the target class differs, and setup takes the activity
	 * through create, start and resume.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, it);
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	private static <T extends Activity> T setting(SettingsActivity settings, int row, Class<T> cls) {
		settings.findViewById(row).performClick();
		return next(settings, cls);
	}

	private SettingsActivity settings() {
		return menu(R.id.setting, SettingsActivity.class);
	}

	/**
	 * Takes the most recently shown dialog in the whole process. Idling the main looper runs work
	 * posted by the click handler before the caller's asserts.
	 */
	private static void clickDialog(int button) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", d);
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GET of the stand-in server with the app's session. */
	private static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(PalendarConfig.DEFAULT_HOST + path).openConnection();
		// With no cookie set the request goes out without a session.
		if (PalendarCookie.getCookie() != null) {
			c.setRequestProperty("Cookie", PalendarCookie.getCookie());
		}
		// getInputStream throws for an HTTP error status, so the polling lambdas catch exceptions
		// and treat them as not done yet.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The user object that the server holds for the cookie's session, used to prove profile edits
	 * were stored there.
	 */
	private static JSONObject me() throws Exception {
		return new JSONObject(get("client/me")).getJSONObject("user");
	}

	private static JSONObject serverSettings() throws Exception {
		return new JSONObject(get("client/settings")).getJSONObject("settings");
	}

	/**
	 * Depth-first search for an exact text match. isShown also requires every ancestor to be
	 * visible, so rows of a hidden list do not count.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sends a lone ACTION_DOWN at (1,1) with no matching UP, so only touch-down handling runs and
	 * no click fires.
	 */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	@Test
	public void profileChangesNamePasswordAndPhoto() throws Exception {
		// Names are edited first, then the password is tried with a wrong current password and
		// then with the right one.
		UserinfoEditActivity edit = setting(settings(), R.id.profile, UserinfoEditActivity.class);
		((EditText) edit.findViewById(R.id.first_name)).setText("Bea");
		((EditText) edit.findViewById(R.id.last_name)).setText("Moss");
		// Touching the current-password field is what reveals the new-password field, as the next
		// assert checks.
		tap(edit.findViewById(R.id.change_pass));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.new_pass).getVisibility());
		((EditText) edit.findViewById(R.id.change_pass)).setText("wrong-one");
		((EditText) edit.findViewById(R.id.new_pass)).setText("newpass2");
		edit.getRightButton().performClick();
		// The server refuses the wrong current password, so the screen stays open.
		TestSupport.waitFor("password refused",
				() -> edit.getString(R.string.change_pass_alert).equals(ShadowToast.getTextOfLatestToast()));
		// A refused password leaves the screen open, yet the following line shows the new first
		// name was already stored.
		assertFalse(edit.isFinishing());
		assertEquals("Bea", me().getString("first_name"));

		((EditText) edit.findViewById(R.id.change_pass)).setText(PWD);
		edit.getRightButton().performClick();
		// Finishing the screen is the sign that the server accepted PWD as the current password.
		TestSupport.waitFor("password saved", edit::isFinishing);
		assertEquals("Moss", me().getString("last_name"));
		// Proves the new password works with a direct login call: a random 10-character token, and
		// the password formatted against it by WebUtils. The test expects res to be 0.
		String token = LangUtils.getRandomString(10);
		JSONObject login = new JSONObject(get("user/json_login?email=" + email + "&token=" + token + "&pwd="
				+ WebUtils.formatPassword(token, "newpass2")));
		assertEquals(0, login.getInt("res"));

		UserinfoEditActivity profile = setting(settings(), R.id.profile, UserinfoEditActivity.class);
		// Item 0 of the photo dialog starts the camera request, which is checked through its
		// request code.
		profile.findViewById(R.id.photo).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, 0, 0);
		assertEquals(CropImageHelper.REQUEST_CAMERA, shadowOf(profile).getNextStartedActivityForResult().requestCode);
		// An 8x8 bitmap under the "data" extra; receiveResult feeds it to the screen's
		// onActivityResult as if the camera had returned it.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(profile).receiveResult(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, photo);
		TestSupport.waitFor("photo uploaded", () -> {
			try {
				// Polls until the server's headpic value starts with "p"; a failed read counts as
				// not yet.
				return me().getString("headpic").startsWith("p");
			} catch (Exception e) {
				return false;
			}
		});
		// The new photo goes back to the side menu.
		profile.onBackPressed();
		// Back passes need_update_photo to the caller so that the side menu reloads the picture.
		assertTrue(shadowOf(profile).getResultIntent().getBooleanExtra("need_update_photo", false));
	}

	@Test
	public void profileVerifiesAddsAndRemovesAnEmail() throws Exception {
		// This time from the side menu's user row.
		home.getSlidingMenu().getView().findViewById(R.id.userinfo).performClick();
		// The controller is kept so the screen can be paused and resumed after the mail link is
		// opened.
		ActivityController<UserinfoEditActivity> c = Robolectric
				.buildActivity(UserinfoEditActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		UserinfoEditActivity profile = c.get();
		assertEquals(email, ((TextView) profile.findViewById(R.id.primary_eaddr)).getText().toString());
		// Another address can be added only once the first one is verified.
		profile.findViewById(R.id.confirm).performClick();
		// The positive button confirms sending the verification mail.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor("verification mail", () -> {
			try {
				// Waits until the phrase appears at least twice on the mailbox page. split drops a
				// trailing empty piece, so an occurrence at the very end of the page would not
				// count.
				return get("misc/goto_email_server?email=" + email).split("Verify your email").length > 2;
			} catch (Exception e) {
				return false;
			}
		});
		// The first matching verify_email link is fetched with get, which stands for the user
		// following it.
		Matcher link = Pattern.compile("user/verify_email\\?token=\\w+").matcher(get("misc/goto_email_server?email=" + email));
		assertTrue(link.find());
		get(link.group());
		// Back from the mail, the screen reloads the user.
		c.pause().resume();
		// isVerifiedEmail returns null once the address is verified, as the wait in both test
		// classes relies on.
		TestSupport.waitFor("verified", () -> KiwiManager.sessionManager.isVerifiedEmail() == null);

		// Prefixing "o" gives a second address that is as unique as the first.
		String other = "o" + email;
		profile.findViewById(R.id.add_account).performClick();
		ViewGroup rows = (ViewGroup) profile.findViewById(R.id.other_contact);
		// One click of add_account adds exactly one empty contact row.
		assertEquals(1, rows.getChildCount());
		((EditText) rows.getChildAt(0).findViewById(R.id.contact_email)).setText(other);
		profile.getRightButton().performClick();
		TestSupport.waitFor("email added", () -> KiwiManager.sessionManager.getSelfUser().getEmails().size() == 2);
		assertTrue(me().getJSONArray("emails").toString().contains(other));

		// Opened again, the screen loads the added address into the first contact row.
		profile = setting(settings(), R.id.profile, UserinfoEditActivity.class);
		rows = (ViewGroup) profile.findViewById(R.id.other_contact);
		EditText row = (EditText) rows.getChildAt(0).findViewById(R.id.contact_email);
		assertEquals(other, row.getText().toString());
		// A long click asks before removing; the row is gone at once, before saving, and the save
		// then sends the removal.
		row.performLongClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, rows.getChildCount());
		profile.getRightButton().performClick();
		TestSupport.waitFor("email removed", () -> KiwiManager.sessionManager.getSelfUser().getEmails().size() == 1);
		assertFalse(me().getJSONArray("emails").toString().contains(other));
	}

	@Test
	public void defaultEventSettingsReachTheServer() throws Exception {
		// Each row below opens an inline list; the item positions are given in the trailing
		// comments.
		DefaultSettingActivity screen = setting(settings(), R.id.default_settings, DefaultSettingActivity.class);
		screen.findViewById(R.id.event_duration).performClick();
		ListView durations = (ListView) screen.findViewById(R.id.event_dur_listview);
		shadowOf(durations).performItemClick(2); // 2 hours
		screen.findViewById(R.id.reminder).performClick();
		shadowOf((ListView) screen.findViewById(R.id.reminder_listview)).performItemClick(4); // 1 hour before
		screen.findViewById(R.id.remind_me_by).performClick();
		ListView by = (ListView) screen.findViewById(R.id.remind_me_by_listview);
		shadowOf(by).performItemClick(0); // email off: phone only
		screen.getRightButton().performClick();
		// Save finishes the screen synchronously, while the reminders reach the server later.
		assertTrue(screen.isFinishing());

		// The two-hour choice is stored as a duration whose getTime is 2.
		assertEquals(2, KiwiManager.settingManager.getDefaultEventDuration().getTime());
		// Both default reminders: one hour before, the popup one kept and the email one off.
		TestSupport.waitFor("reminders saved", () -> {
			try {
				String r = serverSettings().getJSONArray("reminder").toString();
				// Both entries are matched by their exact serialized text, so the keys must come
				// back in this order and without spaces.
				return r.contains("\"t\":3,\"tu\":2,\"ta\":1") && r.contains("\"t\":0,\"tu\":2,\"ta\":1");
			} catch (Exception e) {
				return false;
			}
		});

		// A removed default reminder is gone from the list and from what the next start reads.
		KiwiReminder removed = KiwiManager.settingManager.getDefaultReminder().get(0);
		// Counted before the removal, so that left is the size expected afterwards.
		int left = KiwiManager.settingManager.getDefaultReminder().size() - 1;
		KiwiManager.settingManager.removeDefaultReminder(removed);
		assertFalse(KiwiManager.settingManager.getDefaultReminder().contains(removed));
		// A new KiwiSettingsManager reads what was persisted, as the next app start would; null
		// counts as an empty list.
		ArrayList<KiwiReminder> stored = new KiwiSettingsManager().getDefaultReminder();
		assertEquals(left, stored == null ? 0 : stored.size());
		assertFalse(stored != null && stored.contains(removed));
	}

	@Test
	public void notificationSettingsPerKind() throws Exception {
		NotificationActivity screen = setting(settings(), R.id.notification, NotificationActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.notification_listview);
		// populateItems creates the row views so that getChildAt returns real rows.
		shadowOf(list).populateItems();
		// Each click switches one channel off for that row's kind.
		list.getChildAt(0).findViewById(R.id.notification_email).performClick(); // invitations: phone only
		list.getChildAt(2).findViewById(R.id.notification_phone).performClick(); // cancellations: email only
		screen.getRightButton().performClick();
		TestSupport.waitFor("notification saved",
				() -> KiwiManager.settingManager.getCancelNotificationType() == PPYNotificationType.PPYNotificationTypeEmail
						&& KiwiManager.settingManager.getInvitationNotificationType() == PPYNotificationType.PPYNotificationTypePopup);
		// The server copy must match the two clicks: invitation email is 0 and Android is 1, and
		// event_update is 1 while android_update_of_cancel is 0.
		JSONObject notify = serverSettings().getJSONObject("notify");
		assertEquals(0, notify.getInt("invitation"));
		assertEquals(1, notify.getInt("android_invitation"));
		assertEquals(1, notify.getInt("event_update"));
		assertEquals(0, notify.getInt("android_update_of_cancel"));
	}

	@Test
	public void labelsAreCreatedRenamedRecolouredAndDeleted() throws Exception {
		home.getSlidingMenu().getView().findViewById(R.id.manage_label).performClick();
		ActivityController<ManageLabelsActivity> c = Robolectric
				.buildActivity(ManageLabelsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		ManageLabelsActivity labels = c.get();
		ListView list = (ListView) labels.findViewById(R.id.label_list);
		// A new account starts with a single label, the default one.
		assertEquals(1, list.getAdapter().getCount());

		// The default label has no delete button.
		shadowOf(list).performItemClick(0);
		ManageAddOrEditLabelsActivity edit = next(labels, ManageAddOrEditLabelsActivity.class);
		assertEquals(View.GONE, edit.findViewById(R.id.delete_label).getVisibility());

		labels.findViewById(R.id.add_label).performClick();
		edit = next(labels, ManageAddOrEditLabelsActivity.class);
		((EditText) edit.findViewById(R.id.label_name)).setText("Gym");
		// Grid position 5 is stored as colour index 6, position plus one; position 9 later gives
		// 10.
		shadowOf((GridView) edit.findViewById(R.id.label_gridView)).performItemClick(5);
		save(labels, edit);
		assertEquals(2, list.getAdapter().getCount());
		KiwiLabel gym = (KiwiLabel) list.getAdapter().getItem(1);
		assertEquals("Gym", gym.getName());
		assertEquals(6, gym.getColorIndex());

		shadowOf(list).performItemClick(1);
		edit = next(labels, ManageAddOrEditLabelsActivity.class);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.delete_label).getVisibility());
		((EditText) edit.findViewById(R.id.label_name)).setText("Pool");
		save(labels, edit);
		// A rename alone keeps colour 6.
		assertEquals(6, KiwiManager.labelManager.labelWithID(gym.getID()).getColorIndex());

		shadowOf(list).performItemClick(1);
		edit = next(labels, ManageAddOrEditLabelsActivity.class);
		shadowOf((GridView) edit.findViewById(R.id.label_gridView)).performItemClick(9);
		save(labels, edit);
		KiwiLabel pool = KiwiManager.labelManager.labelWithID(gym.getID());
		assertEquals("Pool", pool.getName());
		assertEquals(10, pool.getColorIndex());
		assertEquals("Pool", ((KiwiLabel) list.getAdapter().getItem(1)).getName());

		KiwiManager.startSyncJob();
		// The sync must have sent both the new name and the colour, matched as adjacent fields in
		// the server's JSON.
		TestSupport.waitFor("label on the server", () -> serverLabels().contains("\"name\":\"Pool\",\"color\":10"));

		// Opened again after the sync, the label now has its server key.
		home.getSlidingMenu().getView().findViewById(R.id.manage_label).performClick();
		// A new screen from the menu binds a new list, and later clicks use this list.
		c = Robolectric.buildActivity(ManageLabelsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		list = (ListView) c.get().findViewById(R.id.label_list);
		shadowOf(list).performItemClick(1);
		edit = next(c.get(), ManageAddOrEditLabelsActivity.class);
		((EditText) edit.findViewById(R.id.label_name)).setText("Pond");
		save(c.get(), edit);
		// The sync comes a second on, so the server stamps its copy (in whole seconds) later than the rename.
		Thread.sleep(1000);
		KiwiManager.startSyncJob();
		TestSupport.waitFor("rename on the server", () -> serverLabels().contains("\"name\":\"Pond\""));
		// Waits for the rename's sync to settle before the delete starts.
		TestSupport.waitForQuiet();

		// Deleted after the rename's sync, it stays deleted.
		shadowOf(list).performItemClick(1);
		edit = next(c.get(), ManageAddOrEditLabelsActivity.class);
		edit.findViewById(R.id.delete_label).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		// Pause and resume reload the list, which is back to the default label only.
		c.pause().resume();
		assertEquals(1, list.getAdapter().getCount());
		KiwiManager.startSyncJob();
		TestSupport.waitFor("label gone from the server", () -> !serverLabels().contains("Pond"));
		// The local copy disappears only after the sync has applied the delete.
		TestSupport.waitFor("label gone here", () -> KiwiManager.labelManager.labelWithID(gym.getID()) == null);
	}

	private static String serverLabels() {
		try {
			// Any failure gives an empty string: a contains check on it is then false and a
			// negated one true.
			return get("client/calendars");
		} catch (Exception e) {
			return "";
		}
	}

	/** Saves the label editor and hands its result back to the list. */
	private static void save(ManageLabelsActivity labels, ManageAddOrEditLabelsActivity edit) {
		// The editor's own intent serves as the request intent when its result is handed to the
		// list screen.
		edit.getRightButton().performClick();
		assertTrue(edit.isFinishing());
		shadowOf(labels).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	@Test
	public void hiddenLabelLeavesTheHomeScreen() throws Exception {
		// The label and event are made through the managers, not the UI, so the test only
		// exercises the visibility toggle.
		KiwiLabel gym = new KiwiLabel();
		gym.setName("Gym");
		gym.setColorIndex(4);
		assertTrue(KiwiManager.labelManager.createLabel(gym));
		KiwiEvent swim = KiwiManager.eventManager.createEventInCalendar(gym, new Date());
		swim.setTitle("Swim");
		assertTrue(KiwiManager.eventManager.saveEvent(swim, KiwiEventManager.KiwiSpan.PPYSpanAllEvents));
		View screen = home.getWindow().getDecorView();
		TestSupport.waitFor("event shown", () -> shows(screen, "Swim"));

		SettingCalendarActivity calendars = menu(R.id.label_title, SettingCalendarActivity.class);
		ListView list = (ListView) calendars.findViewById(R.id.label_list);
		// Row 0 is the All row, as used below, and the new label sits at row 2.
		assertEquals("Gym", ((KiwiLabel) list.getAdapter().getItem(2)).getName());
		shadowOf(list).performItemClick(2);
		assertFalse(KiwiManager.labelManager.labelWithID(gym.getID()).isVisible());
		// Hiding a single label also clears the visible flag of the All row.
		assertFalse(((KiwiLabel) list.getAdapter().getItem(0)).isVisible());
		TestSupport.waitFor("event hidden", () -> !shows(screen, "Swim"));

		// The "All" row shows every label again.
		shadowOf(list).performItemClick(0);
		assertTrue(KiwiManager.labelManager.labelWithID(gym.getID()).isVisible());
		TestSupport.waitFor("event shown again", () -> shows(screen, "Swim"));
	}

	@Test
	public void contactUsOpensTheStorePageAndAFeedbackMail() throws Exception {
		ContactUsActivity contact = setting(settings(), R.id.contact_us, ContactUsActivity.class);
		contact.findViewById(R.id.like_kiwi).performClick();
		Intent store = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store link is built from the app's own package name.
		assertEquals("market://details?id=" + contact.getPackageName(), store.getDataString());
		contact.findViewById(R.id.feedback).performClick();
		Intent mail = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@app-host.example", mail.getDataString());
	}

	@Test
	public void logOutReturnsToWelcomeAndTheNextLoginWorks() throws Exception {
		// Kept so the test can prove the server no longer accepts this session after logout.
		String oldCookie = PalendarCookie.getCookie();
		SettingsActivity settings = settings();
		settings.findViewById(R.id.log_out).performClick();
		// Logout completes when the next screen has been started; peek leaves the intent for next
		// below.
		TestSupport.waitFor("logged out", () -> shadowOf(settings).peekNextStartedActivity() != null);
		assertFalse(KiwiManager.sessionManager.isLogin());
		assertTrue(settings.isFinishing());
		// A raw connection is used because get would throw on the 401 status instead of returning
		// it.
		HttpURLConnection old = (HttpURLConnection) new URL(PalendarConfig.DEFAULT_HOST + "client/me").openConnection();
		old.setRequestProperty("Cookie", oldCookie);
		assertEquals(401, old.getResponseCode());

		MainActivity main = next(settings, MainActivity.class);
		// CLEAR_TASK removes the signed-in screens from the back stack.
		assertTrue((main.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		main.findViewById(R.id.welcome_login).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		((EditText) login.findViewById(R.id.email_address)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(PWD);
		login.findViewById(R.id.login_btn).performClick();
		// Login completes when the login screen starts its next activity.
		TestSupport.waitFor("logged in", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertTrue(KiwiManager.sessionManager.isLogin());
		assertEquals(email, me().getString("email"));
	}
}
