package com.elvero.lib.v2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores terminal identity values as strings in one SharedPreferences file, named by
 * LibManager.getSharedPreferencesNameTerminal(). Every method reopens the file by that name, so
 * all methods read and write the same data.
 */
public class TerminalManager {
	
	/**
	 * These strings are the persisted keys. Renaming one leaves values already stored under the
	 * old key unreachable.
	 */
	private final static String AGENT_ID = "agent_id";
	private final static String AGENT_DBA = "agent_dba";
	private final static String MERCHANT_ID = "merchant_id";
	private final static String MERCHANT_DBA = "merchant_dba";
	private final static String DEVICE_ID = "device_id";
	private final static String TERMINAL_ID = "terminal_id";
	
	/**
	 * Gets an Editor for the terminal Shared Preferences, used for inserts, updates and deletes.
	 * @param mContext Context
	 * @return Returns the SharedPreferences.Editor.
	 */
	protected final SharedPreferences.Editor getWriteableEditor(Context mContext) {
		// Mode 0 is Context.MODE_PRIVATE. Nothing is saved until the caller commits or applies the
		// returned editor.
		SharedPreferences prefs = mContext.getSharedPreferences(LibManager.getSharedPreferencesNameTerminal(), 0);
		return prefs.edit();
	}
	
	/**
	 * Removes all data of Shared preference.
	 * @param mContext
	 * @return Returns boolean value whether the data is cleared or not.
	 */
	protected static boolean clearAllData(Context mContext) {
		// clear() drops every key in the file, including any not defined in this class. The
		// getters then fall back to "".
		SharedPreferences prefs = mContext.getSharedPreferences(LibManager.getSharedPreferencesNameTerminal(), 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		// commit() writes synchronously and returns false if the data could not be persisted.
		return editor.commit();
	}
	
	/**
	 * Resets all terminal data of Shared preference to empty values.
	 * @param mContext
	 */
	protected static void clearTerminalData(Context mContext) {
		// Each setter commits on its own, so this makes six separate writes, not one atomic
		// change. Their results are ignored, and a failure part way leaves the earlier fields
		// already blank. Unlike clearAllData, the keys stay in the file, holding "".
		setAgentId(mContext, "");
		setAgentDBA(mContext, "");
		setMerchantId(mContext, "");
		setMerchantDBA(mContext, "");
		setDeviceId(mContext, "");
		setTerminalId(mContext, "");
	}
	
	
	/**
	 * Gets AgentId from Shared Preferences.</br> Shared Preference name is
	 * SharedPreferencesNameTerminal.</br> Key is AGENT_ID.
	 * @param mContext
	 * @return String
	 */
	protected static String getAgentId(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(LibManager.getSharedPreferencesNameTerminal(), 0);
		// A missing key reads as "", so a value never set and one blanked by clearTerminalData
		// look the same.
		return prefs.getString(AGENT_ID, "");
	}
	
	/**
	 * Adds AgentId to Shared Preferences.</br> Shared Preference name is
	 * SharedPreferencesNameTerminal.</br> Key is AGENT_ID.
	 * @param mContext
	 * @param data
	 * @return Return true if the new values were successfully written to
	 *         persistent storage
	 */
	protected static boolean setAgentId(Context mContext, String data) {
		SharedPreferences prefs = mContext.getSharedPreferences(LibManager.getSharedPreferencesNameTerminal(), 0);
		// commit() blocks until written. The returned flag reports whether the value reached
		// storage.
		return prefs.edit().putString(AGENT_ID, data).commit();
	}
	
	/**
	 * Gets AgentDBA from Shared Preferences.</br> Shared Preference name is
	 * SharedPreferencesNameTerminal.</br> Key is AGENT_DBA.
	 * @param mContext
	 * @return String
	 */
	protected static String getAgentDBA(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(LibManager.getSharedPreferencesNameTerminal(), 0);
		return prefs.getString(AGENT_DBA, "");
	}
	
	/**
	 * Adds AgentDBA to Shared Preferences.</br> Shared Preference name is
	 * SharedPreferencesNameTerminal.</br> Key is AGENT_DBA.
	 * @param mContext
	 * @param data
	 * @return Return true if the new values were successfully written to
	 *         persistent storage
	 */
	protected static boolean setAgentDBA(Context mContext, String data) {
		SharedPreferences prefs = mContext.getSharedPreferences(LibManager.getSharedPreferencesNameTerminal(), 0);
		return prefs.edit().putString(AGENT_DBA, data).commit();
	}
	
	/**
	 * Gets MerchantId from Shared Preferences.</br> Shared Preference name is
	 * SharedPreferencesNameTerminal.</br> Key is MERCHANT_ID.
	 * @param mContext
	 * @return String
	 */
	protected static String getMerchantId(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(LibManager.getSharedPreferencesNameTerminal(), 0);
		return prefs.getString(MERCHANT_ID, "");
	}
	
	/**
	 * Adds MerchantId to Shared Preferences.</br> Shared Preference name is
	 * SharedPreferencesNameTerminal.</br> Key is MERCHANT_ID.
	 * @param mContext
	 * @param data
	 * @return Return true if the new values were successfully written to
	 *         persistent storage
	 */
	protected static boolean setMerchantId(Context mContext, String data) {
		SharedPreferences prefs = mContext.getSharedPreferences(LibManager.getSharedPreferencesNameTerminal(), 0);
		return prefs.edit().putString(MERCHANT_ID, data).commit();
	}
	
	/**
	 * Gets MerchantDBA from Shared Preferences.</br> Shared Preference name is
	 * SharedPreferencesNameTerminal.</br> Key is MERCHANT_DBA.
	 * @param mContext
	 * @return String
	 */
	protected static String getMerchantDBA(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(LibManager.getSharedPreferencesNameTerminal(), 0);
		return prefs.getString(MERCHANT_DBA, "");
	}
	
	/**
	 * Adds MerchantDBA to Shared Preferences.</br> Shared Preference name is
	 * SharedPreferencesNameTerminal.</br> Key is MERCHANT_DBA.
	 * @param mContext
	 * @param data
	 * @return Return true if the new values were successfully written to
	 *         persistent storage
	 */
	protected static boolean setMerchantDBA(Context mContext, String data) {
		SharedPreferences prefs = mContext.getSharedPreferences(LibManager.getSharedPreferencesNameTerminal(), 0);
		return prefs.edit().putString(MERCHANT_DBA, data).commit();
	}
	
	/**
	 * Gets DeviceID from Shared Preferences.</br> Shared Preference name is
	 * SharedPreferencesNameTerminal.</br> Key is DEVICE_ID.
	 * @param mContext
	 * @return String
	 */
	protected static String getDeviceID(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(LibManager.getSharedPreferencesNameTerminal(), 0);
		return prefs.getString(DEVICE_ID, "");
	}
	
	/**
	 * Adds DeviceID to Shared Preferences.</br> Shared Preference name is
	 * SharedPreferencesNameTerminal.</br> Key is DEVICE_ID.
	 * @param mContext
	 * @param data
	 * @return Return true if the new values were successfully written to
	 *         persistent storage
	 */
	protected static boolean setDeviceId(Context mContext, String data) {
		SharedPreferences prefs = mContext.getSharedPreferences(LibManager.getSharedPreferencesNameTerminal(), 0);
		return prefs.edit().putString(DEVICE_ID, data).commit();
	}
	
	/**
	 * Gets TerminalID from Shared Preferences.</br> Shared Preference name is
	 * SharedPreferencesNameTerminal.</br> Key is TERMINAL_ID.
	 * @param mContext
	 * @return String
	 */
	protected static String getTerminalId(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(LibManager.getSharedPreferencesNameTerminal(), 0);
		return prefs.getString(TERMINAL_ID, "");
	}
	
	/**
	 * Adds TerminalID to Shared Preferences.</br> Shared Preference name is
	 * SharedPreferencesNameTerminal.</br> Key is TERMINAL_ID.
	 * @param mContext
	 * @param data
	 * @return Return true if the new values were successfully written to
	 *         persistent storage
	 */
	protected static boolean setTerminalId(Context mContext, String data) {
		SharedPreferences prefs = mContext.getSharedPreferences(LibManager.getSharedPreferencesNameTerminal(), 0);
		return prefs.edit().putString(TERMINAL_ID, data).commit();
	}
	
}
