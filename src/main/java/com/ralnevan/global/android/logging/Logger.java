/*
 * Gate in front of android.util.Log: each call forwards to Log only when the static flag for its
 * level is on. Verbose and debug start off, info, warn and error start on, and no method here
 * changes any flag.
 */
package com.ralnevan.global.android.logging;

import android.util.Log;

public final class Logger {

	/**
	 * These flags are read on every call, so suppressed levels cost only a boolean check.
	 */
	private static boolean VERBOSE_ENABLED = false;
	private static boolean DEBUG_ENABLED = false;
	private static boolean INFO_ENABLED = true;
	private static boolean WARN_ENABLED = true;
	private static boolean ERROR_ENABLED = true;

	public Logger() {
	}

	public static void init() {
		// Nothing to initialize; the log levels are fixed by the field defaults.
	}

	public static void verbose(String tag, String msg) {
		if (VERBOSE_ENABLED) {
			Log.v(tag, msg);
		}
	}

	public static void verbose(String tag, String msg, Throwable thrown) {
		if (VERBOSE_ENABLED) {
			Log.v(tag, msg, thrown);
		}
	}

	public static void debug(String tag, String msg) {
		if (DEBUG_ENABLED) {
			Log.d(tag, msg);
		}
	}

	public static void debug(String tag, String msg, Throwable thrown) {
		if (DEBUG_ENABLED) {
			Log.d(tag, msg, thrown);
		}
	}

	/**
	 * Info is the only level without a Throwable overload.
	 */
	public static void info(String tag, String msg) {
		if (INFO_ENABLED) {
			Log.i(tag, msg);
		}
	}

	public static void warn(String tag, String msg) {
		if (WARN_ENABLED) {
			Log.w(tag, msg);
		}
	}

	public static void warn(String tag, String msg, Throwable thrown) {
		if (WARN_ENABLED) {
			Log.w(tag, msg, thrown);
		}
	}

	public static void error(String tag, String msg) {
		if (ERROR_ENABLED) {
			Log.e(tag, msg);
		}
	}

	public static void error(String tag, String msg, Throwable thrown) {
		if (ERROR_ENABLED) {
			Log.e(tag, msg, thrown);
		}
	}
}
