package com.rallemex.util;

/**
 * Diagnostics. Messages go to the error stream when the "rallemex.debug" system property is
 * set; errors and throwables are always printed. Nothing here throws, except assertTrue.
 */
public final class Debug {

	public static boolean DEBUG = Boolean.getBoolean("rallemex.debug");

	private Debug() {
	}

	public static void debug(String message) {
		if (DEBUG) {
			System.err.println("[DEBUG] " + message);
		}
	}

	public static void debug(Throwable e) {
		if (DEBUG) {
			e.printStackTrace();
		}
	}

	public static void warn(String message) {
		if (DEBUG) {
			System.err.println("[WARN] " + message);
		}
	}

	public static void warn(Throwable e) {
		System.err.println("[WARN] " + e);
		if (DEBUG) {
			e.printStackTrace();
		}
	}

	public static void error(String message) {
		System.err.println("[ERROR] " + message);
	}

	public static void error(Throwable e) {
		e.printStackTrace();
	}

	/**
	 * Throws an IllegalStateException with the message when the condition is false.
	 */
	public static void assertTrue(boolean condition, String message) {
		if (!condition) {
			throw new IllegalStateException(message);
		}
	}
}
