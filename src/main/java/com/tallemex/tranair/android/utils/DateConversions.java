/*
 * Formats a date as full weekday, full month name and two-digit day in US English, or a time as
 * 12-hour hours, minutes and AM/PM marker in the default locale. Any formatting exception is
 * logged and null is returned.
 */
package com.tallemex.tranair.android.utils;

import com.tallemex.tranair.android.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateConversions {
	public static String getStringForDate() {
		return getStringForDate(new Date());
	}
	public static String getStringForDate(Date theDate) {
		SimpleDateFormat sdf;

		try {
			sdf = new SimpleDateFormat("EEEE, MMMM dd", Locale.US);
			return sdf.format(theDate);
		} catch (Exception e) {
			Log.e("TranAir", "exception while getting String For Date", e);
			return null;
		}
	}		
	/**
	 * The no-argument overloads format the current moment from new Date().
	 */
	public static String getStringForTime() {
		Date theDate = new Date();
		SimpleDateFormat sdf;
		try {
			sdf = new SimpleDateFormat("h:mm a");
			return sdf.format(theDate);
		} catch (Exception e) {
			Log.e("TranAir", "exception while getting String For Time", e);
			return null;
		}
	}
	public static String getStringForTime(Date theDate) {
		SimpleDateFormat sdf;
		try {
			sdf = new SimpleDateFormat("h:mm a");
			return sdf.format(theDate);
		} catch (Exception e) {
			Log.e("TranAir", "exception while getting String For Time", e);
			return null;
		}
	}
}
