/*
 * Holds static state shared across the app's screens. It has integer flags that name input, fare
 * and settings screens, plus the jobs being offered, worked on and measured, and loading,
 * processing and restriction flags. Screens read and write these fields directly; the tip screen,
 * for example, reads CURRENT_JOB in onCreate, so a job must be assigned before such a screen
 * starts.
 */
package com.tallemex.tranair.android;

import com.tallemex.tranair.Job;

public class TranAirActionParams {

	// ////////////////////////////////////////////////////////////////////////////////
	// Flag Integers
	// ////////////////////////////////////////////////////////////////////////////////
	public final static int METER_FARE = 10;
	public final static int BOOK_SCREEN = 1;
	public final static int BID_SCREEN = 2;
	public final static int FLAG_SCREEN = 3;
	public final static int STC_SCREEN = 4;
	public final static int MANUAL_FARE_SCREEN = 5;
	public final static int FARE_SCREEN = 6;
	public final static int VOUCHER_SCREEN = 7;
	public final static int MILEAGE_SCREEN = 8;
	public final static int TOLL_SCREEN = 9;
	public final static int SPLIT_CARD_AMOUNT_SCREEN = 13;
	public final static int SPLIT_VOUCHER_SCREEN = 14;
	public final static int ODOMETER_SCREEN = 12;
	/**
	 * MILEAGE_START and MILEAGE_END reuse 1 and 2, the same values as BOOK_SCREEN and BID_SCREEN,
	 * so the value alone can't tell them apart from those screen flags.
	 */
	public final static int MILEAGE_START = 1;
	public final static int MILEAGE_END = 2;
	// ////////////////////////////////////////////////////////////////////////////////
	// End Flags
	// ////////////////////////////////////////////////////////////////////////////////
	public final static int SIGNAL_LOST_PANIC_DELAY = 180000;

	// ////////////////////////////////////////////////////////////////////////////////
	// End Flag Integers
	// ////////////////////////////////////////////////////////////////////////////////

	public static boolean dropOffMap = false;
	public static boolean isLoaded = false;
	public static boolean isComplete = false;
	public static Job OFFERED_JOB;
	/**
	 * The job the tip screen works on; it stays null until something assigns it.
	 */
	public static Job CURRENT_JOB;
	public static Job MILEAGE_JOB;
	public static boolean firstLoad = true;
	public static boolean firstLoadZones = true;
	public static boolean creditCardProcessing = false;
	public static boolean enableRestriction = false;

	/**
	 * These selectors start at 0, which matches none of the flag constants above.
	 */
	public static int inputScreenType = 0;
	public static int fareScreenType = 0;
	public static int configurationScreenType = 0;
	public static int mileageType = 0;

	public static String RECEIPT_ADDRESS = "";

	// Settings Change Restriction Controls
	public static final int ENABLED_SETTINGS = 100;
	/**
	 * The two settings restriction states have distinct values, 100 and 50.
	 */
	public static final int DISABLED_SETTINGS = 50;
	
	// Last time we had a successful poll to the server
	public static long lastPollingSuccess = System.currentTimeMillis();
}
