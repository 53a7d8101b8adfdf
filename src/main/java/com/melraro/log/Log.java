/*
 * Thin static wrappers over android.util.Log. The level methods pass the caller's tag through, and
 * both println forms log under "melraro", the Throwable one at error level with its stack trace.
 */
package com.melraro.log;

/**
 * The SDK's log, handing on to android.util.Log under the caller's tag; println writes under the
 * tag "melraro".
 */
public class Log {
	public static final boolean DEBUG = true;
	private static final String TAG = "melraro";

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void wtf(String tag, String msg) {
		android.util.Log.wtf(tag, msg);
	}

	public static void println(String msg) {
		android.util.Log.i(TAG, msg);
	}

	public static void println(Throwable e) {
		android.util.Log.e(TAG, e.getMessage(), e);
	}
}
