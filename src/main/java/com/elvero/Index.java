/*
 * Holds reader and card-swipe constants plus helpers that turn an integer amount in cents into a
 * display string: divide by 100, round to two places, pad the text to two decimals, and optionally
 * prefix a dollar sign.
 */
package com.elvero;

public class Index {
	public static final int READER_STATE_NONE = 0;
	public static final int READER_STATE_CHANGED = 1;
	public static final int READER_STATE_CONNECTING = 1;
	public static final int READER_STATE_CONNECTED = 2;
	public static final int CARD_SWIPED = 2;
	public static final int CARD_SWIPED_ERROR_PARSING = 3;
	public static final String CARD_DATA = "card_data";
	public static final String CARD_DATA_ENCRYPTED = "card_data_enc";
	public static final String IK = "YOUR_ELVERO_INTEGRATION_KEY";

	/**
	 * Rounds half up rather than truncating: floor(1.25, 1) gives 12.5 + 0.5 = 13, floor 13,
	 * divided by 10 is 1.3; floor(1.24, 1) gives 12.9, floor 12, result 1.2.
	 */
	public static double floor(double input, int precision) {
		double power = Math.pow(10, precision);
		return Math.floor(input * power + 0.5) / power;
	}

	public static double intAmountToDouble(int amount) {
		// For example 1999 cents becomes 19.99.
		return floor(amount / 100.0, 2);
	}

	public static String displayAmount(int amount) {
		return Index.getAmountFormatted(amount, false, false);
	}
	
	public static String getAmountFormatted(int amountInCents, boolean showCurrency, boolean separeCurrency) {
		return getAmountFormatted(intAmountToDouble(amountInCents), showCurrency, separeCurrency);
	}

	/**
	 * String.valueOf keeps only the digits needed after the point: 19.9 gives "19.9", padded to
	 * "19.90"; 20.0 gives "20.0", padded to "20.00"; with both flags true that becomes "$ 20.00",
	 * and "$20.00" when separeCurrency is false.
	 */
	public static String getAmountFormatted(double amount, boolean showCurrency, boolean separeCurrency) {
		String currencySymbol = "$";
		String amountFormatted = String.valueOf(amount);
		int length =amountFormatted.length();
		int ind = amountFormatted.indexOf(".");
		if(ind != -1){ 
			if(ind == length-1)
				amountFormatted = amountFormatted + "00";
			else if (ind == length-2)
				amountFormatted = amountFormatted + "0";					
		}
		else{
			amountFormatted = amountFormatted + ".00";
		}
		if(showCurrency){
			if(separeCurrency)
				amountFormatted = currencySymbol + " " + amountFormatted;
			else
				amountFormatted = currencySymbol + amountFormatted;
		}
		return amountFormatted;
	}
	
}
