package com.renrerel.skreen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs what is posted to the UI thread, as the app's looper would, until a condition holds. */
public final class MainLooper {

	private MainLooper() {
	}

	/**
	 * Runs queued UI-thread work between checks of the condition and fails once 30000 ms pass
	 * without it holding.
	 */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The pause gives background threads, such as network tasks, time to post their
			// results.
			Thread.sleep(10);
		}
	}
}
