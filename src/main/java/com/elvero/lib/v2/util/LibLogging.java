/*
 * Writes tagged messages to Android's Log at debug, info, warning or error level under one fixed
 * log tag, formatted as "tag: message". Nothing is written unless LibManager.isShowLog() returns
 * true, which is checked on every call.
 */
package com.elvero.lib.v2.util;

import android.util.Log;

import com.elvero.lib.v2.LibManager;

public class LibLogging {
	static String logcat = "";

	public static void writeLibLogDebug(String tag, String message) {
		if (LibManager.isShowLog()) {
			Log.d("DialCabLib", tag + ": " + message);
		}
	}

	public static void writeLibLogInfo(String tag, String message) {
		if (LibManager.isShowLog()) {
			Log.i("DialCabLib", tag + ": " + message);
		}
	}

	public static void writeLibLogError(String tag, String message) {
		if (LibManager.isShowLog()) {
			Log.e("DialCabLib", tag + ": " + message);
		}
	}

	public static void writeLibLogWarning(String tag, String message) {
		if (LibManager.isShowLog()) {
			Log.w("DialCabLib", tag + ": " + message);
		}
	}

	public static void addLibLogLogcat(String type, String tag) {}

	public static void writeLibLogLogcat() {}

	/**
	 * Appends the exception's toString() after the message, separated by " - ".
	 */
	public static void writeLibLogException(String tag, String message,
			Exception e) {
		if (LibManager.isShowLog()) {
			Log.e("DialCabLib", tag + ": " + message + " - " + e);
		}
	}

	public static void writeLibLogException(String tag, Exception e) {
		if (LibManager.isShowLog()) {
			Log.e("DialCabLib", tag + ": " + e + " - " + e);
		}
	}
}
