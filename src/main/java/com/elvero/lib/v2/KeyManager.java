/*
 * Keeps key material for the library in one private SharedPreferences file whose name comes from
 * LibManager: a symmetric key, an entry under PUBLIC_KEY_ENC, a renewal timestamp and a temporary
 * symmetric key. Each getter reopens the file and returns "" or 0 when its entry is absent. Each
 * setter commits synchronously and returns whether the write succeeded. clearKeyData resets the
 * four entries to those same defaults, while clearAllData empties the whole file.
 */
package com.elvero.lib.v2;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvero.lib.v2.util.AESCipher;
import com.elvero.lib.v2.util.LibLogging;

/**
 * Stores the symmetric and public key material in the library's shared preferences.
 * */
public class KeyManager {

	private static final String SYMMETRIC_KEY = "sym_k";
	private static final String PUBLIC_KEY_ENC = "pub_k_enc";
	private static final String PUBLIC_KEY_RENEW = "pub_k_renew";
	private static final String TEMP_SYMMETRIC_KEY = "temp_k";
	

	/**
	 * Returns an editor that has not been committed; nothing written through it is stored until
	 * the caller calls commit or apply. Unlike the other methods here, it is an instance method.
	 */
	protected final SharedPreferences.Editor getWriteableEditor(Context mContext)
	{
		SharedPreferences settings = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		return settings.edit();
	}

	/**
	 * Removes every entry in the file, not just the four keys above, so any other entries kept in
	 * the same file are lost too; returns the result of the commit.
	 */
	protected static boolean clearAllData(Context mContext){
		SharedPreferences settings = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		return editor.commit();

	}

	/**
	 * Makes four separate commits, one per entry, and ignores their results, so a failure partway
	 * through can leave some entries reset and others unchanged.
	 */
	protected static void clearKeyData(Context mContext){
		setSymmetricKey(mContext, "");
		setPublicKeyEnc(mContext, "");
		setPublicKeyRenew(mContext, 0);
		setTempSymmetricKey(mContext, "");
	}

	protected static String getSymmetricKey(Context mContext)
	{
		SharedPreferences settings = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);

		return settings.getString(SYMMETRIC_KEY, "");
	}

	protected static boolean setSymmetricKey(Context mContext, String data)
	{
		SharedPreferences settings = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		return editor.putString(SYMMETRIC_KEY, data).commit();
	}

	protected static String getPublicKeyEnc(Context mContext){
		SharedPreferences settings = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);

		return settings.getString(PUBLIC_KEY_ENC, "");
	}

	protected static boolean setPublicKeyEnc(Context mContext, String data)
	{
		SharedPreferences settings = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		return editor.putString(PUBLIC_KEY_ENC, data).commit();
	}

	protected static long getPublicKeyRenew(Context mContext){
		SharedPreferences settings = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);

		return settings.getLong(PUBLIC_KEY_RENEW, 0);
	}

	protected static boolean setPublicKeyRenew(Context mContext, long data)
	{
		SharedPreferences settings = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		return editor.putLong(PUBLIC_KEY_RENEW, data).commit();
	}

	protected static boolean isPublicKeyRenewal(Context mContext){
		long cDate = System.currentTimeMillis();
		long lastDate = KeyManager.getPublicKeyRenew(mContext);
		
		// 1000*60*60*24*7 = 604,800,000, which fits in an int (max 2,147,483,647), so the int
		// multiplication does not overflow. If no renewal time was ever stored, lastDate is 0, the
		// difference is the whole current epoch time, and the method returns true.
		long sevenDays = 1000 * 60 * 60 * 24 * 7;

		return ((cDate - lastDate) > sevenDays);
	}
	protected static String getTempSymmetricKey(Context mContext){
		SharedPreferences settings = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);

		return settings.getString(TEMP_SYMMETRIC_KEY, "");
	}
	
	protected static boolean setTempSymmetricKey(Context mContext, String data)
	{
		SharedPreferences settings = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		return editor.putString(TEMP_SYMMETRIC_KEY, data).commit();
	}

	protected static void updateTempSymmetricKey(Context mContext){
		String ret="";

		// If key generation throws, ret stays "" and that empty string is still stored below,
		// replacing any earlier temporary key; the error log then receives the empty ret, not the
		// exception text.
		try {
			ret = AESCipher.generateAESKeyString();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Generate AES Key Error", ret);
			e.printStackTrace();
		}

		// The key itself is not written to the log
		LibLogging.writeLibLogError("Generate AES Key Result", (ret != null && !ret.isEmpty()) ? "generated" : "");
		setTempSymmetricKey(mContext, ret);
	}
}
