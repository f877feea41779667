// Stand-in for com.bugsense.trace.BugSenseHandler, the client of the BugSense crash-report service
// (not served by any repository). It sends nothing: it writes the session start, crash extra data,
// events and exceptions to the Android log.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BugSenseHandler {

    private static final String TAG = "BugSense";

    private static final Map<String, String> crashExtraData = new LinkedHashMap<String, String>();

    private BugSenseHandler() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started for " + context.getPackageName());
    }

    /**
     * Keeps a key/value that goes with every later exception report.
     */
    public static synchronized void addCrashExtraData(String key, String value) {
        crashExtraData.put(key, value);
        Log.i(TAG, "extra data " + key + "=" + value);
    }

    public static void sendEvent(String event) {
        Log.i(TAG, "event: " + event);
    }

    public static synchronized void sendException(Exception e) {
        Log.e(TAG, "exception, extra data " + crashExtraData, e);
    }
}
