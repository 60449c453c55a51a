package com.draviria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.draviria.base.PalendarConfig;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.teltelix.kiwi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, under Robolectric: the stand-in server on the loopback port that
 * kiwi.host names, the application from the manifest, then the manifest's launcher activity. It
 * prints what the screen shows and saves a picture of it as screen.png in the build directory.
 * Not a test of the suite: run it with {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		// Started first, so the backend answers by the time the launcher activity runs.
		TestSupport.startServer();
		Application app = RuntimeEnvironment.getApplication();
		Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Runs the work posted to the main thread, so the first screen finishes starting.
		shadowOf(Looper.getMainLooper()).idle();
		// Without -Dstart.email, the launcher screen is shown as is. The password has a default
		// when not given.
		String email = System.getProperty("start.email");
		if (email != null) {
			screen = logIn(screen, email, System.getProperty("start.password", "secret1"));
		}

		System.out.println("App " + app.getClass().getName() + ", backend " + System.getProperty("kiwi.host"));
		System.out.println("Screen " + screen.getClass().getName() + ":");
		View root = screen.getWindow().getDecorView();
		print(root);
		// With the configured qualifiers, 360 x 640 dp at xhdpi gives about 720 x 1280 px.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File png = new File(System.getProperty("buildDir", "target"), "screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png + " (" + picture.getWidth() + "x" + picture.getHeight() + ")");
	}

	/**
	 * Makes the account on the stand-in server as the app's sign-up does, logs in through the
	 * welcome and login screens, and follows the screens the app opens until it settles.
	 */
	private static Activity logIn(Activity screen, String email, String password) throws Exception {
		// The password is sent as its SHA-256 hash, as sign-up does. Opening the stream sends the
		// request; the reply is not read.
		new URL(PalendarConfig.DEFAULT_WEB_URL, "user/json_register?first_name=Ana&last_name=Lopez&email=" + email
				+ "&pwd=" + IOUtils.sha256(password)).openStream().close();
		screen.findViewById(R.id.welcome_login).performClick();
		// A click only records the started intent; open builds the activity.
		screen = open(shadowOf(screen).getNextStartedActivity());
		((TextView) screen.findViewById(R.id.email_address)).setText(email);
		((TextView) screen.findViewById(R.id.password)).setText(password);
		screen.findViewById(R.id.login_btn).performClick();
		// Follows each started activity until one starts nothing more. For each screen, it waits
		// until that screen starts another, or until sync returns something other than -1 while
		// the screen is still open.
		for (Activity from = screen; from != null; from = open(shadowOf(screen).getNextStartedActivity())) {
			screen = from;
			Activity a = screen;
			TestSupport.waitFor("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null
					|| KiwiManager.syncManager.syncSuccess() != -1 && !a.isFinishing());
		}
		return screen;
	}

	/** Creates, starts and resumes the activity that the intent names; null for no intent. */
	private static Activity open(Intent i) throws Exception {
		// The class is loaded from the intent's component, so only explicit intents work.
		return i == null ? null : Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
				.asSubclass(Activity.class), i).setup().get();
	}

	/** Prints each shown text view (button, label, field with its hint) in layout order. */
	private static void print(View v) {
		// A hidden view and all of its children are skipped.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// EditText is checked first because it is also a TextView. Clickable text that is not
			// a field counts as a button.
			String kind = v instanceof EditText ? "field" : v.isClickable() ? "button" : "text";
			// An empty view with no hint prints nothing.
			if (t.getText().length() > 0) {
				System.out.println("  " + kind + ": " + t.getText());
			} else if (t.getHint() != null) {
				System.out.println("  " + kind + " (hint): " + t.getHint());
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i));
			}
		}
	}
}
