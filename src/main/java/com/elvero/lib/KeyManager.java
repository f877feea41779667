package com.elvero.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvero.lib.v2.util.AESCipher;

public class KeyManager {
	
	//Shared preferences file name
	private static String SHARED_PREFERENCES_NAME = "com.elvero.lib";
	
	//Shared preferences content
	private final static String EMPTY_STRING = ""; //Empty value
	/**
	 * These are the stored preference keys. Renaming one makes earlier saved values unreadable.
	 */
	private final static String SYMMETRIC_KEY = "sym_k"; //Symmetric key
	private final static String PUBLIC_KEY_ENC = "pub_k_enc"; //Public key
	private final static String PUBLIC_KEY_RENEW = "pub_k_renew"; //Public key renewal
	private final static String TEMP_SYMMETRIC_KEY = "temp_k"; //Temporary symmetric key
	/**
	 * 7*24*60*60*1000 = 604,800,000 ms. This fits in an int before it is widened to long.
	 */
	private static final long ONE_WEEK = 7 * 24 * 60 * 60 * 1000; //Milliseconds in one week
	
	/*
	 * Gets a writeable shared preferences editor
	 */
	protected final SharedPreferences.Editor getWriteableEditor(Context mContext) {
		
		// Open shared preferences file 
    	SharedPreferences elveRoPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
    	
    	// The caller must commit or apply, or nothing is written.
    	return elveRoPreferences.edit();
	}
	
	/**
	 * Clears all data stored in shared preferences
	 * 
	 * @return True if success; false otherwise
	 */
	protected static boolean clearAllData(Context mContext) {

		// Clear all shared preferences
		SharedPreferences.Editor editor = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).edit();
	
		editor.clear();

	    // commit() writes synchronously and returns false if the write fails.
	    return editor.commit();
	}
	
	/**
	 * Gets the symmetric key from shared preferences
	 * 
	 * @return SymmetricKey
	 */
	protected static String getSymmetricKey(Context mContext) {

		// Declarations
		String symmetricKey;

		// Try getting symmetric key
		symmetricKey = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).getString(SYMMETRIC_KEY, EMPTY_STRING);
		
		// Returns "" if no key was ever stored.
		return symmetricKey;
	}
	
	/**
	 * Sets the symmetric key in shared preferences
	 * 
	 * @param data
	 *            The symmetric key
	 * @return True if success; false otherwise
	 */
	protected static boolean setSymmetricKey(Context mContext, String data) {

		// Declarations
		SharedPreferences elveRoPreferences;

		// Get Shared Preferences file
		elveRoPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
			
		return elveRoPreferences.edit().putString(SYMMETRIC_KEY, data).commit();
	}
	
	/**
	 * Gets the public key from shared preferences
	 * 
	 * @return PublicKey
	 */
	protected static String getPublicKeyEnc(Context mContext) {

		// Declarations
		String publicKey;

		// Try getting public key
		publicKey = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).getString(PUBLIC_KEY_ENC, EMPTY_STRING);

		return publicKey;
	}
	
	/**
	 * Sets the public key in shared preferences
	 * 
	 * @param data
	 *            The public key
	 * @return True if success; false otherwise
	 */
	protected static boolean setPublicKeyEnc(Context mContext, String data) {

		// Declarations
		SharedPreferences elveRoPreferences;

		// Get Shared Preferences file
		elveRoPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
			
		return elveRoPreferences.edit().putString(PUBLIC_KEY_ENC, data).commit();
	}
	
	/**
	 * Gets the public key renewal date from shared preferences
	 * 
	 */
	protected static long getPublicKeyRenew(Context mContext) {

		// Declarations
		long publicKeyRenew;
		
		// Try getting public key renewal date
		publicKeyRenew = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).getLong(PUBLIC_KEY_RENEW, 0);
		
		return publicKeyRenew;
	}
	
	/**
	 * Sets the public key renewal date in shared preferences
	 * 
	 * @param data
	 *            The public key renewal date
	 * @return True if success; false otherwise
	 */
	protected static boolean setPublicKeyRenew(Context mContext, long data) {

		// Declarations
		SharedPreferences elveRoPreferences;

		// Get Shared Preferences file
		elveRoPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
			
		return elveRoPreferences.edit().putLong(PUBLIC_KEY_RENEW, data).commit();
	}
	
	/**
	 * Checks if a public key renewal is needed
	 * 
	 */
	protected static boolean isPublicKeyRenewal(Context mContext) {

		// Declarations
		Boolean retVal;
		
		// Compare last public key renewal date with current date
		if((System.currentTimeMillis() - getPublicKeyRenew(mContext)) > ONE_WEEK) {			
			retVal = true;
		} else {
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * Gets the temporary symmetric key from shared preferences
	 * 
	 * @return tempSymmetricKey
	 */
	protected static String getTempSymmetricKey(Context mContext) {

		// Declarations
		String symmetricKey;

		// Try getting temporary symmetric key
		symmetricKey = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).getString(TEMP_SYMMETRIC_KEY, EMPTY_STRING);
		
		return symmetricKey;
	}
	
	/**
	 * Sets the temporary symmetric key in shared preferences
	 * 
	 * @param data
	 *            The temporary symmetric key
	 * @return True if success; false otherwise
	 */
	protected static boolean setTempSymmetricKey(Context mContext, String data) {

		// Declarations
		SharedPreferences elveRoPreferences;

		// Get Shared Preferences file
		elveRoPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
			
		return elveRoPreferences.edit().putString(TEMP_SYMMETRIC_KEY, data).commit();
	}
	
	/**
	 * Creates the temporary symmetric key in shared preferences
	 */
	protected static void updateTempSymmetricKey(Context mContext) {
		
		// Declarations
		String aesKey = EMPTY_STRING;

		// Generate AES Key
		try {
        	// If generation throws, aesKey stays "" and that empty value is still stored,
        	// replacing any earlier temporary key.
        	aesKey = AESCipher.generateAESKeyString();
		} catch (Exception ex) {
			LogManager.writeLogError(mContext, "Generate AES Key Error", aesKey);
			ex.printStackTrace();
        }
		LogManager.writeLogError(mContext, "Generate AES Key Result", (aesKey != null && !aesKey.isEmpty()) ? "generated" : "");
		
		//Store AES Key in shared preferences
		setTempSymmetricKey(mContext, aesKey);
	}

}
