/*
 * Writes Android log lines tagged TAG in the form "from: message". Each method writes nothing when
 * context is null.
 */
package com.elvero.lib;

import android.content.Context;
import android.util.Log;

public class LogManager {

	private static final String TAG = "DialCabLib";
	/**
	 * Debug, info and error output is written only while this is true; it starts false and nothing
	 * here changes it.
	 */
	private static boolean showLog = false;
	
	protected static void writeLogDebug(Context context, String from, String message) {
		if(context != null) {
			if(showLog) {
				Log.d(TAG, from + ": " + message);
			}
		}
	}

	protected static void writeLogInfo(Context context, String from, String message) {
		if(context != null) {
			if(showLog) {
				Log.i(TAG, from + ": " + message);			
			}
		}
	}

	protected static void writeLogError(Context context, String from, String message) {
		if(context != null) {
			if(showLog) {
				Log.e(TAG, from + ": " + message);				
			}
		}
	}

	/**
	 * Unlike the other three methods, warnings ignore showLog.
	 */
	public static void writeLogWarning(Context context, String from, String message) {
		if(context != null) {
				Log.w(TAG, from + ": " + message);
		}
	}
}
