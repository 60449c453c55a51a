/*
 * Runs the start-up flows as a user meets them from the launcher's welcome screen: email sign-up,
 * email login first with a wrong then the right password, refusal of an empty email, a forgotten
 * password, and Facebook login, against the local test server. Each next screen is opened from the
 * intent the previous activity started, through open, which records its controller in opened so
 * signOut can close every screen afterwards. setUp clears the session cookie and registers a
 * contacts provider whose one row supplies the owner's name, and signOut lets syncs and requests
 * end before closing screens, the Facebook session and the user's session. Results are read from
 * screen fields, toasts, dialogs, the session manager and the server's mailbox page.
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
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.os.Looper;
import android.widget.TextView;

import com.draviria.TestSupport;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.draviria.web.PalendarCookie;
import com.facebook.Session;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The start screens, each job run from the launcher's welcome screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

	/**
	 * Static because the static helpers fill it; signOut empties it after each test so screens
	 * never carry over.
	 */
	private static final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void setUp() {
		TestSupport.startServer();
		PalendarCookie.setCookie(null); // a signed-out start: no other test class's session cookie
		// The device's contacts provider, holding the owner's profile that sign-up prefills names from.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(new String[] { "display_name" });
				c.addRow(new Object[] { "Ana Lopez" });
				return c;
			}
			// The remaining provider methods do nothing, as the tests only read from it.
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
	}

	/**
	 * Ends as a fresh start would find the app: screens closed (they drop their Facebook and login
	 * listeners), no user, no cookie, no Facebook session.
	 */
	@After
	public void signOut() {
		if (KiwiManager.sessionManager.isLogin()) {
			// A first sync still running when the screens close or the user logs out would race
			// them, so its end is awaited, then any other work.
			TestSupport.waitFor("the first sync", () -> KiwiManager.syncManager.syncSuccess() != -1);
			TestSupport.waitForQuiet();
		}
		// Screens are torn down newest first, so a screen is destroyed before the one that started
		// it; each goes through pause, stop and destroy as on a real exit.
		for (int i = opened.size() - 1; i >= 0; i--) {
			opened.get(i).pause().stop().destroy();
		}
		opened.clear();
		Session s = Session.getActiveSession();
		if (s != null) {
			// Clearing the token information means the next test finds no cached Facebook login.
			s.closeAndClearTokenInformation();
		}
		KiwiManager.logout();
		PalendarCookie.setCookie(null);
	}

	/** The manifest's launcher activity, started as the home screen starts it, showing the welcome. */
	private static Activity launch() {
		// The intent the home screen would use, looked up from the manifest's launcher entry; the
		// assertion ties that entry to MainActivity.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(
				RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		return open(MainActivity.class, launcher);
	}

	/** Starts the activity that {@code from} asked for, checking that it is {@code cls}. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent from the record; if nothing was started it is
		// null and the test fails on it.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return open(cls, i);
	}

	private static <T extends Activity> T open(Class<T> cls, Intent i) {
		// setup() takes the activity through creation, start and resume and makes it visible.
		ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		opened.add(c);
		return c.get();
	}

	private static Activity click(Activity a, int id) {
		// The click handler runs on the test thread; any network answer arrives later, which is
		// why tests wait after clicks.
		a.findViewById(id).performClick();
		return a;
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** An account made on the server the way the app's sign-up makes it. */
	private static void account(String email, String password) throws Exception {
		// Registers with the server's JSON sign-up, sending the password's SHA-256 hash as the app
		// does; "res":0 in the answer marks success.
		assertTrue(TestSupport.page("user/json_register?first_name=Ana&last_name=Lopez&email=" + email + "&pwd="
				+ IOUtils.sha256(password)).contains("\"res\":0"));
	}

	@Test
	public void signUpByEmailSignsInAndTheServerHoldsTheUser() throws Exception {
		String email = "start-up-" + System.nanoTime() + "@example.org";
		// A Google account on the device gives sign-up an address to prefill, checked below next
		// to the last name that comes from the contacts provider.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ana@gmail.com", "com.google"));
		Activity up = next(click(launch(), R.id.welcome_sign_up), EmailSignUpActivity.class);
		assertEquals("Lopez", ((TextView) up.findViewById(R.id.last_name)).getText().toString());
		assertEquals("ana@gmail.com", ((TextView) up.findViewById(R.id.email_address)).getText().toString());
		type(up, R.id.email_address, email);
		type(up, R.id.password, "secret1");
		click(up, R.id.sign_up_btn);
		// peek leaves the intent recorded, so the following assertion can still take it and check
		// it opens ConnectGoogleActivity.
		TestSupport.waitFor("sign-up", () -> shadowOf(up).peekNextStartedActivity() != null);
		assertTrue(KiwiManager.sessionManager.isLogin());
		assertEquals(ConnectGoogleActivity.class.getName(),
				shadowOf(up).getNextStartedActivity().getComponent().getClassName());
		// The server's mailbox for the new address holds a verify_email link, so sign-up triggered
		// the verification mail.
		assertTrue(TestSupport.page("misc/goto_email_server?email=" + email).contains("verify_email"));
	}

	@Test
	public void logInByEmailShowsTheServersMessageOnAWrongPassword() throws Exception {
		String email = "start-in-" + System.nanoTime() + "@example.org";
		account(email, "secret1");
		Activity login = next(click(launch(), R.id.welcome_login), LoginActivity.class);
		type(login, R.id.email_address, email);
		type(login, R.id.password, "wrong-one");
		click(login, R.id.login_btn);
		// ProgressDialog extends AlertDialog and the login screen shows one while waiting, so the
		// wait skips it and stops at the error dialog.
		TestSupport.waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The error dialog's view is the TextView holding the server's own message.
		assertEquals("Wrong email or password", ((TextView) shadowOf(dialog).getView()).getText().toString());
		assertFalse(KiwiManager.sessionManager.isLogin());
		// The dialog is dismissed so the retry below starts from a clear screen.
		dialog.dismiss();

		type(login, R.id.password, "secret1");
		click(login, R.id.login_btn);
		// The login screen finishes itself once the server accepts the password, so that is the
		// signal of success.
		TestSupport.waitFor("login", () -> login.isFinishing());
		assertEquals(email, KiwiManager.sessionManager.getSelfUser().getLoginEmail());
		// The loading screen shows only while the first sync has not ended; either way the calendar follows.
		Intent home = shadowOf(login).getNextStartedActivity();
		if (LoadingAnimActivity.class.getName().equals(home.getComponent().getClassName())) {
			Activity loading = open(LoadingAnimActivity.class, home);
			TestSupport.waitFor("the first sync", () -> shadowOf(loading).peekNextStartedActivity() != null);
			home = shadowOf(loading).getNextStartedActivity();
		}
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
	}

	@Test
	public void anEmptyEmailIsRefusedBeforeAnyRequest() {
		Activity up = next(click(launch(), R.id.welcome_sign_up), EmailSignUpActivity.class);
		type(up, R.id.email_address, "");
		type(up, R.id.password, "secret1");
		click(up, R.id.sign_up_btn);
		// The toast is posted through the main looper, so the looper is run before reading it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(up.getString(R.string.email_empty_alert), ShadowToast.getTextOfLatestToast());
		assertTrue(up.findViewById(R.id.email_address).hasFocus());
		// No dialog at all, not even a progress one, shows the empty email stopped sign-up before
		// any request went out.
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void forgottenPasswordSendsTheRequest() throws Exception {
		String email = "start-pwd-" + System.nanoTime() + "@example.org";
		account(email, "secret1");
		Activity login = next(click(launch(), R.id.welcome_login), LoginActivity.class);
		Activity forgot = next(click(login, R.id.forget_password), ForgotPwdActivity.class);
		type(forgot, R.id.email_address, email);
		// right_btn_layout is the send control of the forgotten-password screen.
		click(forgot, R.id.right_btn_layout);
		String sent = "An email to reset your password has been sent to " + email;
		TestSupport.waitFor("the answer", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
		// The mailbox page holding a reset_pwd link shows the server sent the reset mail, not only
		// that the app showed its toast.
		assertTrue(TestSupport.page("misc/goto_email_server?email=" + email).contains("reset_pwd"));
	}

	@Test
	public void facebookLoginThroughTheStandInsSignsIn() {
		Activity login = next(click(launch(), R.id.welcome_login), LoginActivity.class);
		click(login, R.id.facebook_login_btn);
		// The Facebook login goes through the test server, and the login screen finishing marks it
		// done.
		TestSupport.waitFor("Facebook login", () -> login.isFinishing());
		assertTrue(KiwiManager.sessionManager.isLogin());
		// The signed-in user's email ends in @facebook.invalid, which shows the account came from
		// the Facebook login.
		assertTrue(KiwiManager.sessionManager.getSelfUser().getLoginEmail().endsWith("@facebook.invalid"));
	}
}
