/*
 * Forwards each level to the matching android.util.Log call, passing tag, message and any
 * throwable: d goes to d, info to i, warn to w, e to e, and severe to wtf.
 */
package com.apptimize;

/**
 * Logging over android.util.Log
 */
public class Log {

	public static boolean branchFlag;

	public static void d(String tag, String message) {
		android.util.Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		android.util.Log.i(tag, message);
	}

	public static void warn(String tag, String message) {
		android.util.Log.w(tag, message);
	}

	public static void e(String tag, String message, Throwable error) {
		android.util.Log.e(tag, message, error);
	}

	public static void severe(String tag, String message, Throwable error) {
		android.util.Log.wtf(tag, message, error);
	}
}
