package com.draviria;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draviria.base.PalendarConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import standin.server.StubServer;

/**
 * Runs the stand-in backend on the loopback port that the kiwi.host setting names (the pom sets it
 * from kiwi.port), and waits for work that the app does on its own threads.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static void startServer() {
		if (StubServer.getPort() != -1) {
			return;
		}
		try {
			StubServer.start(PalendarConfig.DEFAULT_WEB_URL.getPort());
		} catch (BindException e) {
			// Already running, started from another sandbox's class loader.
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds, or fails after 20 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is on the wall clock, which keeps running while the looper is idled.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Idles first so callbacks that background threads posted to the main looper have run
			// before the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Keeps the interrupt visible to the caller; the wait still lasts until the
				// condition holds or the deadline passes.
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** A GET of a stand-in page (the mailbox, a mail's link), as a browser opens it. */
	public static String page(String path) {
		// Resolved against DEFAULT_WEB_URL, so a path without a leading "/" keeps the base path
		// and one with "/" replaces it.
		try (InputStream in = new URL(PalendarConfig.DEFAULT_WEB_URL, path).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first link to this path (with its token) in the stand-in's mails to the address. */
	public static String mailLink(String email, String path) {
		// The token is the run of word characters after "token=", so the match is, for example,
		// "user/verify_email?token=ab12", a relative path that page() can open.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(path + "\\?token=\\w+")
				.matcher(page("misc/goto_email_server?email=" + email));
		// No such link in the mails fails the test here, not later with a null.
		assertTrue(m.find());
		return m.group();
	}

	/** The user opens the verification link of the stand-in's mail to the address. */
	public static void verifyEmail(String email) {
		assertTrue(page(mailLink(email, "user/verify_email")).contains("is verified"));
	}

	/**
	 * Calls the stand-in as another client would: fields name, value, ... sent url-encoded, with the
	 * given session cookie ("PSESSID=..."). Returns the JSON answer, plus "http" = the HTTP status.
	 */
	public static JSONObject call(String method, String path, String cookie, String... fields) {
		try {
			StringBuilder form = new StringBuilder();
			// Fields go in name, value pairs; a trailing name without a value is dropped. Only
			// values are encoded, so ("title", "a b") gives "title=a+b".
			for (int i = 0; i + 1 < fields.length; i += 2)
				form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			HttpURLConnection con = (HttpURLConnection) new URL(PalendarConfig.DEFAULT_WEB_URL, path).openConnection();
			con.setRequestMethod(method);
			con.setRequestProperty("Cookie", cookie);
			// A body is written only when there are fields, because enabling output on
			// HttpURLConnection turns a GET into a POST.
			if (form.length() > 0) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				con.getOutputStream().write(form.toString().getBytes("UTF-8"));
			}
			// This sends the request; the status decides which stream holds the answer.
			int status = con.getResponseCode();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// For 400 and above getInputStream throws, and the JSON answer is read from the error
			// stream.
			try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
				in.transferTo(out);
			}
			// The answer must be a JSON object; an "http" key it already has is overwritten by the
			// status.
			return new JSONObject(out.toString("UTF-8")).put("http", status);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}


	/**
	 * Waits until no sync runs and no request is queued or running (three checks in a row), so that
	 * signing out does not race the app's own background work (a sync thread whose database is
	 * closed under it stops with its syncing flag left set).
	 */
	public static void waitForQuiet() {
		try {
			// Private fields read by reflection, so renaming them breaks this wait with
			// NoSuchFieldException.
			java.lang.reflect.Field syncing = com.draviria.manager.KiwiSyncManager.class.getDeclaredField("mIsSyncing");
			java.lang.reflect.Field pool = com.draviria.web.WebDispatcher.class.getDeclaredField("httpService");
			java.lang.reflect.Field queue = com.draviria.web.WebDispatcher.class.getDeclaredField("requestQueue");
			syncing.setAccessible(true);
			pool.setAccessible(true);
			queue.setAccessible(true);
			// A one-slot array, because the lambda cannot assign a local counter.
			int[] quiet = new int[1];
			waitFor("the app's work to end", () -> {
				try {
					Object web = com.draviria.manager.KiwiManager.webDispatcher;
					boolean idle = !syncing.getBoolean(com.draviria.manager.KiwiManager.syncManager)
							&& ((java.util.concurrent.ThreadPoolExecutor) pool.get(web)).getActiveCount() == 0
							&& ((java.util.List<?>) queue.get(web)).isEmpty();
					// Any busy check sets the count back to zero, so the wait ends only after
					// three idle checks in a row, each at least 20 ms apart.
					quiet[0] = idle ? quiet[0] + 1 : 0;
					return quiet[0] > 2;
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			});
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}
}
