/*
 * Thin static wrappers that pass tag, message and optional throwable unchanged to the matching
 * android.util.Log debug and error calls; the private constructor blocks instances.
 */
package com.ralvelor.nfclib.utils;

import android.util.Log;

/**
 * Static logging of NfcLib over android.util.Log. The ILogger module (defaultimpl.NxpLogger)
 * writes through these methods.
 */
public final class NxpLogUtils {

	private NxpLogUtils() {
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void d(String tag, String message, Throwable throwable) {
		Log.d(tag, message, throwable);
	}

	public static void e(String tag, String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}
}
