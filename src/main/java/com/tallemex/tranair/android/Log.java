/*
 * Forwards each call to android.util.Log and also records it in an in-memory ring of the last 1000
 * entries. dump() renders that ring oldest-first as text, wrapped in XML-style tags headed by
 * UNIT_ID and TA_VERSION. Other code sets both public strings. log and dump are both synchronized
 * on the class, so a dump never interleaves with a write to the ring.
 */
package com.tallemex.tranair.android;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class Log {

	/**
	 * One recorded entry; the timestamp is stored already formatted as text.
	 */
	private static class Tuple {
		public int level;
		public String tag;
		public String message;
		public Throwable throwable;
		public String timestamp;
	}

	/**
	 * Uses the platform's level values, so println priorities map to the same letters in
	 * levelString.
	 */
	private static final int VERBOSE = android.util.Log.VERBOSE;
	private static final int DEBUG = android.util.Log.DEBUG;
	private static final int INFO = android.util.Log.INFO;
	private static final int WARN = android.util.Log.WARN;
	private static final int ERROR = android.util.Log.ERROR;
	private static final int ASSERT = android.util.Log.ASSERT;

	public static String TA_VERSION = "";
	public static String UNIT_ID = "";

	private static final int NUM_ENTRIES = 1000;
	/**
	 * Index of the next slot to write; once the ring is full it is also the oldest entry.
	 */
	private static int curr = 0;

	/**
	 * Grows by appends up to NUM_ENTRIES entries, after which slots are overwritten in place.
	 */
	private static final ArrayList<Tuple> cache = new ArrayList<Tuple>(
			NUM_ENTRIES);

	public static int d(String tag, String message) {
		log(DEBUG, tag, message, null);
		return android.util.Log.d(tag, message);
	}

	public static int d(String tag, String message, Throwable t) {
		log(DEBUG, tag, message, t);
		return android.util.Log.d(tag, message, t);
	}

	public static int e(String tag, String message) {
		log(ERROR, tag, message, null);
		return android.util.Log.e(tag, message);
	}

	public static int e(String tag, String message, Throwable t) {
		log(ERROR, tag, message, t);
		return android.util.Log.e(tag, message, t);
	}

	public static int i(String tag, String message) {
		log(INFO, tag, message, null);
		return android.util.Log.i(tag, message);
	}

	public static int i(String tag, String message, Throwable t) {
		log(INFO, tag, message, t);
		return android.util.Log.i(tag, message, t);
	}

	public static int v(String tag, String message) {
		log(VERBOSE, tag, message, null);
		return android.util.Log.v(tag, message);
	}

	public static int v(String tag, String message, Throwable t) {
		log(VERBOSE, tag, message, t);
		return android.util.Log.v(tag, message, t);
	}

	public static int w(String tag, String message) {
		log(WARN, tag, message, null);
		return android.util.Log.w(tag, message);
	}

	public static int w(String tag, String message, Throwable t) {
		log(WARN, tag, message, t);
		return android.util.Log.w(tag, message, t);
	}

	public static int w(String tag, Throwable t) {
		// Records an empty message alongside the throwable.
		log(WARN, tag, "", t);
		return android.util.Log.w(tag, t);
	}

	public static int wtf(String tag, String message) {
		log(ASSERT, tag, message, null);
		return android.util.Log.wtf(tag, message);
	}

	public static int wtf(String tag, String message, Throwable t) {
		log(ASSERT, tag, message, t);
		return android.util.Log.wtf(tag, message, t);
	}

	public static int wtf(String tag, Throwable t) {
		// Delegates to the three-argument form, so the entry is recorded only once.
		return wtf(tag, "", t);
	}

	public static int println(int priority, String tag, String message) {
		// Any priority is recorded; values outside the six levels print as "X" in the dump.
		log(priority, tag, message, null);
		return android.util.Log.println(priority, tag, message);
	}

	public static boolean isLoggable(String tag, int level) {
		return android.util.Log.isLoggable(tag, level);
	}

	public static String getStackTrace(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}

	private synchronized static void log(int level, String tag, String message,
			Throwable t) {
		Tuple tup = new Tuple();

		Date date = new Date();
		// Timestamp.toString gives local time as yyyy-mm-dd hh:mm:ss.fffffffff.
		tup.timestamp = new Timestamp(date.getTime()).toString();
		tup.level = level;
		// A null tag or message is stored as "" so the dump does not print "null".
		tup.tag = tag == null ? "" : tag;
		tup.message = message == null ? "" : message;
		tup.throwable = t;

		// Until the ring fills, curr equals the size and the entry is appended; after 1000 entries
		// curr has wrapped, so the 1002nd entry overwrites index 1.
		if (curr < cache.size())
			cache.set(curr, tup);
		else
			cache.add(tup);

		curr++;
		curr %= NUM_ENTRIES;
	}

	public synchronized static String dump() {
		// Starts with room for 400000 characters; the builder grows past that if needed.
		StringBuilder sb = new StringBuilder(400000);

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<TA-dump>");
		sb.append("<unit-id>");
		sb.append(UNIT_ID);
		sb.append("</unit-id>");
		sb.append("<dump>");
		sb.append(TA_VERSION);
		sb.append("\n\n");

		int i, cacheSize = cache.size();
		// Prints oldest-first: after 1003 entries curr is 3, so indexes 3..999 print, then 0..2;
		// before the ring fills, curr equals the size and this loop prints nothing.
		for (i = curr; i < cacheSize; i++) {
			Tuple temp = cache.get(i);
			if (temp != null) {
				sb.append(temp.timestamp);
				sb.append("  ");
				sb.append(levelString(temp.level));
				sb.append("  ");
				sb.append(temp.tag);
				sb.append("  ");
				sb.append(temp.message);
				sb.append("\n");

				if (temp.throwable != null) {
					sb.append("\n");
					// Stack traces come from android.util.Log.getStackTraceString.
					sb.append(getStackTrace(temp.throwable));
					sb.append("\n\n");
				}
			}
		}

		// Wrapped-around part: the newest entries, from index 0 up to curr - 1.
		for (i = 0; i < curr; i++) {
			Tuple temp = cache.get(i);
			if (temp != null) {
				sb.append(temp.timestamp);
				sb.append("  ");
				sb.append(levelString(temp.level));
				sb.append("  ");
				sb.append(temp.tag);
				sb.append("  ");
				sb.append(temp.message);
				sb.append("\n");

				if (temp.throwable != null) {
					sb.append("\n");
					sb.append(getStackTrace(temp.throwable));
					sb.append("\n\n");
				}
			}
		}

		sb.append("</dump>");
		sb.append("</TA-dump>");
		return sb.toString();
	}

	/**
	 * Maps each level to the one-letter code used in dump lines.
	 */
	private static String levelString(int level) {
		String s;
		switch (level) {
			case VERBOSE :
				s = "v";
				break;
			case DEBUG :
				s = "d";
				break;
			case INFO :
				s = "i";
				break;
			case WARN :
				s = "w";
				break;
			case ERROR :
				s = "e";
				break;
			case ASSERT :
				s = "a";
				break;
			default :
				s = "X";
				break;
		}
		return s;
	}
}
