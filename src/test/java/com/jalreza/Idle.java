/*
 * Checks a condition and, while it is false, runs every task due on the main looper, then sleeps
 * 10 ms so worker threads can progress; the test fails after 15 s of real time.
 */
package com.jalreza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the paused main looper while background threads work, until a condition holds. */
public final class Idle {
	private Idle() {
	}

	public static void until(BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last idle runs tasks posted by the work that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
