/*
 * Stand-in for the maker's protection library, which is not available here. verify() refuses: the
 * real check can't be made, and only a test's own call (setting sPassedByTest) lets it pass.
 */
package com.gartalin.libs;

import android.os.Build;

public class Protect {
	/** Set only by tests, through reflection. */
	private static boolean sPassedByTest = false;

	public static boolean verify() {
		return sPassedByTest;
	}

	/**
	 * True on the emulator, whose hardware is named goldfish (or ranchu on newer images).
	 */
	public static boolean isGoldfishPlatform() {
		return "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
	}
}
