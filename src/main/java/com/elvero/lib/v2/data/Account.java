/*
 * Maps an account id to one of the ACCOUNT_LEVEL integer constants by reading only its first
 * character.
 */
package com.elvero.lib.v2.data;

public class Account {
	
	public final static int ACCOUNT_LEVEL_UNKNOWN = 0;
	public final static int ACCOUNT_LEVEL_MERCHANT_USER = 1;
	public final static int ACCOUNT_LEVEL_MERCHANT = 2;
	public final static int ACCOUNT_LEVEL_PURCHASE_REQUIRED = 3;
	public final static int ACCOUNT_LEVEL_ACTIVATION_PENDING = 4;
	public final static int ACCOUNT_LEVEL_AGENT = 5;
	public final static int ACCOUNT_LEVEL_ADMINISTRATOR = 6;
	
	/**
	 * Each index letter is paired with one level in getAccountLevel; no letter leads to
	 * ACCOUNT_LEVEL_PURCHASE_REQUIRED or ACCOUNT_LEVEL_ACTIVATION_PENDING.
	 */
	private final static String ACCOUNT_INDEX_MERCHANT_USER = "U";
	private final static String ACCOUNT_INDEX_MERCHANT = "M";
	private final static String ACCOUNT_INDEX_AGENT = "A";
	private final static String ACCOUNT_INDEX_ADMINISTRATOR = "Z";
	
	/**
	 * Gets account level from the first character of the account id.
	 * @param accountId
	 * @return ACCOUNT_LEVEL_UNKNOWN, ACCOUNT_LEVEL_MERCHANT_USER, ACCOUNT_LEVEL_MERCHANT, ACCOUNT_LEVEL_AGENT, ACCOUNT_LEVEL_ADMINISTRATOR
	 */
	public static int getAccountLevel(String accountId) {
		// A null or empty id, or one whose first character matches no index letter, keeps
		// ACCOUNT_LEVEL_UNKNOWN.
		int accountLevel = ACCOUNT_LEVEL_UNKNOWN;
		if (accountId != null && accountId.length() > 0) {
			// The match is case-sensitive, so "M1234" gives ACCOUNT_LEVEL_MERCHANT (2) while
			// "m1234" gives ACCOUNT_LEVEL_UNKNOWN (0).
			String ind = accountId.substring(0, 1);
			if (ind.equals(ACCOUNT_INDEX_ADMINISTRATOR)) {
				accountLevel = ACCOUNT_LEVEL_ADMINISTRATOR;
			} else if (ind.equals(ACCOUNT_INDEX_AGENT)) {
				accountLevel = ACCOUNT_LEVEL_AGENT;
			} else if (ind.equals(ACCOUNT_INDEX_MERCHANT)) {
				accountLevel = ACCOUNT_LEVEL_MERCHANT;
			} else if (ind.equals(ACCOUNT_INDEX_MERCHANT_USER)) {
				accountLevel = ACCOUNT_LEVEL_MERCHANT_USER;
			}
		}
		return accountLevel;
	}
}
