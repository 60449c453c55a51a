package com.draviria;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draviria.base.PalendarConfig;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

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
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}
}
