// Stand-in for com.zallatia.unipaysdk.UMLog, the logger of the UniPay reader SDK engine that the
// project lacks: it writes to the Android log.
package com.zallatia.unipaysdk;

import android.util.Log;

public class UMLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
