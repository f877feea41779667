package com.tallemex.comm_system;

/**
 * Provides methods to issue (and make available) unique IDs (based on regular longs).
 */
public class IdFactory {
	/** The next long to be issued. Will be incremented upon every call to
	 * {@link #getId()}. */
	private static long currId = 0;
	
	/**
	 * Returns a new long by returning the current value of currId and incrementing it.
	 * 
	 * @return a new, unique ID for the duration of the app.
	 */
	public static synchronized long getId() {
		// Ids start at 0 and rise by one per call. The counter is static, so ids are unique across
		// all parcels in the process, not per URL.
		return currId++;
	}
	
	/**
	 * Looks for the most recently-issued ID (which may or may not still be in existence).
	 * @return the most recently-issued ID (which may or may not still be in existence).
	 */
	public static synchronized long getLastIdIssued() {
		// Returns -1 if no id has been issued yet.
		return currId - 1;
	}
}
