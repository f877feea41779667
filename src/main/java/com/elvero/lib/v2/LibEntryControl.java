/*
 * Converts between dates and a compact "yyyyMMddHHmmssZ" text form, parses loose boolean text,
 * checks card numbers, card expiry dates, e-mail addresses and signature size, and encodes a
 * Transaction's amounts into a pipe-delimited item list. The control...DataEntry validators
 * collect human-readable problem messages into one comma-separated string through
 * addMissingObject, returning an empty string when nothing was found. The card validators share
 * the same amount checks and call isValidCardExpirationDate, which calls the month and year
 * checks. All methods are static and there are no fields, so no state is shared between calls;
 * each date method builds its own SimpleDateFormat or Calendar per call.
 */
package com.elvero.lib.v2;

import android.util.Patterns;

import com.elvero.lib.v2.data.Transaction;
import com.elvero.lib.v2.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LibEntryControl {

	/**
	 * Formats in the JVM default time zone; the trailing Z pattern letter writes that zone's
	 * offset, such as +0000, so reverseDateFormatLong can read the text back to the same instant.
	 * Milliseconds are not in the pattern and are dropped.
	 */
	public static String parseDate(long date_milli) {

		Date date = new Date(date_milli);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US);
		return sdf.format(date);
	}

	/**
	 * Same pattern and zone handling as the long overload, for a caller that already holds a Date.
	 */
	public static String parseDate(Date date) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US);
		return sdf.format(date);
	}

	/**
	 * Accepts numeric or word forms: "1" gives true, any other integer such as "0" or "2" gives
	 * false, and non-numeric text goes to Boolean.parseBoolean, where only "true" in any letter
	 * case gives true. Null or empty input gives false.
	 */
	public static boolean reverseBoolean(String d) {
		boolean b = false;
		boolean control = false;
		if (d != null && !d.equals("")) {

			try {
				int i = Integer.parseInt(d);
				// Marks that the text was an integer, so the word parse below is skipped even when
				// the integer was not 1.
				control = true;
				if (i == 1 ) {
					b = true;
				}else{
					b = false;
				}

			} catch (Exception e) {
			}

			if (!control) {
				try {
					b = Boolean.parseBoolean(d);
				} catch (Exception e) {
				}

			}
		}
		return b;
	}

	/**
	 * Inverse of parseDate(long): expects fourteen digits of year to second followed by a zone
	 * offset. Null, empty or unparseable text returns 0 instead of throwing, so callers cannot
	 * tell a failure from the epoch itself.
	 */
	public static long reverseDateFormatLong(String d) {

		long date_milli = 0;
		if (d != null && !d.equals("")) {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US);
			Date date;
			try {
				date = f.parse(d);
				date_milli = date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date_milli;
	}

	/**
	 * Same parsing as reverseDateFormatLong, but a failure or empty input returns null rather than
	 * 0.
	 */
	public static Date reverseDateFormatDate(String d) {

		Date date = null;
		if (d != null && !d.equals("")) {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US);

			try {
				date = f.parse(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	/**
	 * Zero-pads each part to two digits and concatenates year then month: yy 5 and mm 3 give
	 * "0503", yy 27 and mm 11 give "2711". Values of 100 or more are not padded or cut, so 2027
	 * and 11 give "202711".
	 */
	protected static String parseExpiration(int yy, int mm) {
		String p = "";

		if (yy < 10) {
			p = p + "0";
		}
		p = p + yy;

		if (mm < 10) {
			p = p + "0";
		}

		p = p + mm;

		return p;
	}

	/**
	 * A null signature passes only when canBeEmpty is true. A non-null one passes when its Base64
	 * text is at most 30000 characters, so the limit applies to the encoded length, not to the raw
	 * byte count.
	 */
	public static boolean isSignatureValid(boolean canBeEmpty, byte[] signature) {

		boolean signature_valid = false;
		if (signature == null) {
			// if signature can be empty return true
			if (canBeEmpty) {
				signature_valid = true;
			} else {
				signature_valid = false;
			}
		} else {
			String signature64 = Base64.encodeToString(signature, false);
			if (signature64.length() <= 30000) {
				signature_valid = true;
			} else {
				signature_valid = false;
			}

		}
		return signature_valid;
	}

	/**
	 * Uses Android's EMAIL_ADDRESS pattern with matches(), so the whole sequence must be an
	 * address; surrounding spaces or extra text fail. Null returns false instead of reaching the
	 * matcher.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	// builds the item list as "code|amount|quantity|label|" entries after the "A0|" header
	protected static String parseDetail(Transaction t) {

		// Output starts with the "A0|" header, and each amount above zero appends one
		// code|amount|1|label| group, in the fixed order below.
		String transaction_details = "";
		transaction_details += "A0|";
		int amount;

		// Zero or negative amounts add no group, so a transaction with no positive amounts yields
		// just "A0|".
		if (t.getItemProductAmount() > 0) {
			amount = t.getItemProductAmount();
			transaction_details += "403|" + String.valueOf(amount) + "|1|Product|";
		}

		if (t.getItemFareAmount() > 0) {
			// The flat rate is folded into the fare line and only when the fare itself is
			// positive: fare 300 and flat rate 50 give "404|350|1|Fare|", while a flat rate with
			// zero fare is not sent.
			amount = t.getItemFareAmount() + t.getItemFlatRateAmount();
			transaction_details += "404|" + String.valueOf(amount) + "|1|Fare|";
		}

		if (t.getItemExtraAmount() > 0) {
			amount = t.getItemExtraAmount();
			transaction_details += "400|" + String.valueOf(amount) + "|1|Extra|";
		}

		if (t.getItemTaxAmount() > 0) {
			amount = t.getItemTaxAmount();
			transaction_details += "611|" + String.valueOf(amount) + "|1|Tax|";
		}

		if (t.getGratuityAmount() > 0) {
			amount = t.getGratuityAmount();
			transaction_details += "406|" + String.valueOf(amount) + "|1|Gratuity|";
		}

		if (t.getItemFeeAmount() > 0) {
			amount = t.getItemFeeAmount();
			transaction_details += "400|" + String.valueOf(amount) + "|1|Item Fee|";
		}

		if (t.getCartFeeAmount() > 0) {
			amount = t.getCartFeeAmount();
			transaction_details += "400|" + String.valueOf(amount) + "|1|Cart Fee|";
		}

		if (t.getTransactionConvenienceFeeAmount() > 0) {
			amount = t.getTransactionConvenienceFeeAmount();
			transaction_details += "400|" + String.valueOf(amount) + "|1|Transaction Fee|";
		}

		// discounts are sent as negative amounts
		if (t.getItemDiscountAmount() > 0) {
			// Example: an item discount of 150 is written as "400|-150|1|Item Discount|".
			amount = -t.getItemDiscountAmount();
			transaction_details += "400|" + String.valueOf(amount) + "|1|Item Discount|";
		}

		if (t.getCartDiscountAmount() > 0) {
			amount = -t.getCartDiscountAmount();
			transaction_details += "400|" + String.valueOf(amount) + "|1|Cart Discount|";
		}

		if (t.getTransactionConvenienceDiscountAmount() > 0) {
			amount = -t.getTransactionConvenienceDiscountAmount();
			transaction_details += "400|" + String.valueOf(amount) + "|1|Transaction Discount|";
		}

		if (t.getTollAmount() > 0) {
			amount = t.getTollAmount();
			transaction_details += "400|" + String.valueOf(amount) + "|1|Toll|";
		}

		if (t.getSurchargeAmount() > 0) {
			amount = t.getSurchargeAmount();
			transaction_details += "400|" + String.valueOf(amount) + "|1|Surcharge|";
		}

		// Example: product 500, fare 300, flat rate 50 and tax 40, all else zero, give
		// "A0|403|500|1|Product|404|350|1|Fare|611|40|1|Tax|".
		return transaction_details;
	}

	/**
	 * Anything Double.valueOf accepts counts, including forms such as "1e3", "NaN" and "Infinity";
	 * text it rejects prints a stack trace and returns false.
	 */
	public static boolean isNumber(String n) {
		try {
			Double.valueOf(n).doubleValue();
			return true;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Luhn checksum over a digits-only string; the number is valid when the total is a multiple of
	 * 10. Example "59": 5 is doubled to 10, whose digits sum to 1, plus 9 gives 10, so it returns
	 * true.
	 */
	public static boolean validCreditCardNumber(String n) {
		try {
			int i, j, k, checksum;
			// count creditcard numbers
			j = n.length();
			String[] s1 = new String[j];

			String s;
			for (i = 0; i < n.length(); i++) {
				s1[i] = "" + n.charAt(i);
			}
			checksum = 0;
			// Walks from the rightmost digit two places at a time, adding that digit unchanged
			// plus the doubled digit just left of it, so every second digit from the right is the
			// one doubled.
			for (i = s1.length - 1; i >= 0; i -= 2) {
				if (i > 0) {
					k = Integer.valueOf(s1[i - 1]).intValue() * 2;
					if (k > 9) {
						s = "" + k;
						// A doubled digit is at most 18, so adding its two decimal digits gives a
						// single digit: 7 doubled is 14, counted as 1 + 4 = 5.
						k = Integer.valueOf(s.substring(0, 1)).intValue()
								+ Integer.valueOf(s.substring(1)).intValue();
					}
					checksum = checksum + Integer.valueOf(s1[i]).intValue() + k;
				} else {
					// Reached only when the length is odd, leaving the leftmost digit unpaired; it
					// is added without doubling.
					checksum = checksum + Integer.valueOf(s1[0]).intValue();
				}
			}
			if (checksum % 10 == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// Any character that is not a decimal digit makes Integer.valueOf throw, which lands
			// here and returns false.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Month must be 1 to 12, matching card printing, not Calendar's zero-based months.
	 */
	public static boolean isValidCardExpirationMonth(int mm) {
		if (mm < 1 || mm > 12) {
			return false;
		} else {

			return true;
		}
	}

	/**
	 * Two-digit years become 2000 plus the value; the result must lie between the current year and
	 * twenty years after it, both ends included. Years of 100 or more are used as given.
	 */
	public static boolean isValidCardExpirationYear(int yy) {
		// control if yy > than current yy
		if (yy < 100) {
			yy += 2000;
		}
		Calendar c = Calendar.getInstance(Locale.getDefault());
		int current_yy = c.get(Calendar.YEAR);

		if (yy < current_yy || yy > (current_yy + 20)) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isValidCardExpirationDate(int mm, int yy) {

		// control if yy > than current yy
		if (yy < 100) {
			// Normalised here as well so the same-year comparison below sees a four-digit year;
			// isValidCardExpirationYear then leaves it unchanged because it is no longer below
			// 100.
			yy += 2000;
		}

		if (isValidCardExpirationMonth(mm) && isValidCardExpirationYear(yy)) {

			Calendar c = Calendar.getInstance(Locale.getDefault());
			int current_yy = c.get(Calendar.YEAR);

			// same year
			if (yy == current_yy) {
				// control in months

				int current_mm = c.get(Calendar.MONTH);

				// check if mm is upper the current month
				if (mm <= current_mm) {

					// Calendar.MONTH counts from 0, so in March it is 2: mm 3 passes and mm 2
					// fails, which means a card whose printed month is the current month is still
					// accepted.
					return false;
				} else {

					return true;
				}

			} else {
				// Any later year within the range is valid whatever the month.
				return true;
			}

		} else {

			return false;
		}

	}

	/**
	 * Reads the whole file as text with lines joined and no separators kept, so lines "ab" and
	 * "cd" come back as "abcd". The reader uses the platform default encoding.
	 */
	protected static String getContents(File aFile) {
		StringBuilder contents = new StringBuilder();

		try {
			// use buffering, reading one line at a time
			// FileReader always assumes default encoding is OK!
			BufferedReader input = new BufferedReader(new FileReader(aFile));
			try {
				String line = null; // not declared within while loop

				while ((line = input.readLine()) != null) {
					contents.append(line);

				}
			}

			finally {
				// Closing in finally releases the file even when readLine throws partway through.
				input.close();
			}
		}

		catch (IOException ex) {
			ex.printStackTrace();
		}

		// On any IOException, including a missing file, the stack trace is printed and whatever
		// was read so far is returned, possibly the empty string.
		return contents.toString();

	}

	/**
	 * Validates a swiped, unencrypted card transaction; each failed check adds one message and an
	 * empty result means every check passed.
	 */
	protected static String controlSwipedCardNonEncryptedDataEntry(boolean isDemo, Transaction t) {

		String missing = "";

		// Demo mode skips only the terminal id check; all amount and card checks still run.
		if (!isDemo) {

			if (t.getTerminalId() == null) {
				missing = addMissingObject(missing, "Terminal Id null");
			} else if (t.getTerminalId().equals("")) {
				missing = addMissingObject(missing, "Terminal Id empty");
			}
		}

		// The amount checks form one else-if chain, so at most one amount message is reported, the
		// first that fails in this order: total 0 with tax -1 yields only "Total Amount <= 0".
		if (t.getTransactionTotalAmount() <= 0) {
			missing = addMissingObject(missing, "Total Amount <= 0");
		} else if (t.getTransactionItemTypedAmount() < 0) {
			missing = addMissingObject(missing, "Transaction Amount < 0");
		} else if (t.getItemTaxAmount() < 0) {
			missing = addMissingObject(missing, "Tax Amount < 0");
		} else if (t.getGratuityAmount() < 0) {
			missing = addMissingObject(missing, "Gratuity Amount < 0");
		}

		else if (t.getItemFeeAmount() < 0) {
			missing = addMissingObject(missing, "Item Fee Amount < 0");
		} else if (t.getItemDiscountAmount() < 0) {
			missing = addMissingObject(missing, "Item Discount Amount < 0");
		} else if (t.getCartFeeAmount() < 0) {
			missing = addMissingObject(missing, "Cart Fee Amount < 0");
		} else if (t.getCartDiscountAmount() < 0) {
			missing = addMissingObject(missing, "Cart Discount Amount < 0");
		} else if (t.getTransactionConvenienceFeeAmount() < 0) {
			missing = addMissingObject(missing, "Transaction Fee Amount < 0");
		} else if (t.getTransactionConvenienceDiscountAmount() < 0) {
			missing = addMissingObject(missing, "Transaction Discount Amount < 0");
		} else if (t.getTollAmount() < 0) {
			missing = addMissingObject(missing, "Toll Amount < 0");
		} else if (t.getSurchargeAmount() < 0) {
			missing = addMissingObject(missing, "Surcharge Amount < 0");
		}

		if (t.getCardInfo().getCardHolderName() == null) {
			missing = addMissingObject(missing, "Card Holder Name null");
		}

		if (t.getCardInfo().getCardNumber() == null) {
			missing = addMissingObject(missing, "Card Number null");
		} else if (t.getCardInfo().getCardNumber().length() < 14) {
			// Only the length is checked here, at least 14 characters; the Luhn check in
			// validCreditCardNumber is not applied.
			missing = addMissingObject(missing, "Card Number Length < 14");
		}

		// Expiry uses the same month, year and current-month rules as isValidCardExpirationDate,
		// with two-digit years accepted.
		if (!isValidCardExpirationDate(t.getCardInfo().getCardExpirationMonth(), t.getCardInfo().getCardExpirationYear())) {

			missing = addMissingObject(missing, "Invalid Card Expiration");
		}

		if (t.getCardInfo().getCardAdditionalData() == null) {
			missing = addMissingObject(missing, "Card Additional Data null");
		} else if (t.getCardInfo().getCardAdditionalData().equals("")) {
			missing = addMissingObject(missing, "Card Additional Data empty");
		}

		return missing;

	}

	/**
	 * Runs the same checks as the unencrypted swipe, plus the card reader serial number and the
	 * encrypted-data array.
	 */
	protected static String controlSwipedCardEncryptedDataEntry(boolean isDemo, Transaction t) {

		String missing = "";

		if (!isDemo) {

			if (t.getTerminalId() == null) {
				missing = addMissingObject(missing, "Terminal Id null");
			} else if (t.getTerminalId().equals("")) {
				missing = addMissingObject(missing, "Terminal Id empty");
			}
		}

		if (t.getCardReaderSN() == null) {
			missing = addMissingObject(missing, "Card Reader SN null");
		} else if (t.getCardReaderSN().equals("")) {
			missing = addMissingObject(missing, "Card Reader SN empty");
		}

		if (t.getTransactionTotalAmount() <= 0) {
			missing = addMissingObject(missing, "Total Amount <= 0");
		} else if (t.getTransactionItemTypedAmount() < 0) {
			missing = addMissingObject(missing, "Transaction Amount < 0");
		} else if (t.getItemTaxAmount() < 0) {
			missing = addMissingObject(missing, "Tax Amount < 0");
		} else if (t.getGratuityAmount() < 0) {
			missing = addMissingObject(missing, "Gratuity Amount < 0");
		}

		else if (t.getItemFeeAmount() < 0) {
			missing = addMissingObject(missing, "Item Fee Amount < 0");
		} else if (t.getItemDiscountAmount() < 0) {
			missing = addMissingObject(missing, "Item Discount Amount < 0");
		} else if (t.getCartFeeAmount() < 0) {
			missing = addMissingObject(missing, "Cart Fee Amount < 0");
		} else if (t.getCartDiscountAmount() < 0) {
			missing = addMissingObject(missing, "Cart Discount Amount < 0");
		} else if (t.getTransactionConvenienceFeeAmount() < 0) {
			missing = addMissingObject(missing, "Transaction Fee Amount < 0");
		} else if (t.getTransactionConvenienceDiscountAmount() < 0) {
			missing = addMissingObject(missing, "Transaction Discount Amount < 0");
		} else if (t.getTollAmount() < 0) {
			missing = addMissingObject(missing, "Toll Amount < 0");
		} else if (t.getSurchargeAmount() < 0) {
			missing = addMissingObject(missing, "Surcharge Amount < 0");
		}

		if (t.getCardInfo().getCardHolderName() == null) {
			missing = addMissingObject(missing, "Card Holder Name null");
		}

		if (t.getCardInfo().getCardNumber() == null) {
			missing = addMissingObject(missing, "Card Number null");
		} else if (t.getCardInfo().getCardNumber().length() < 14) {
			missing = addMissingObject(missing, "Card Number Length < 14");
		}

		if (!isValidCardExpirationDate(t.getCardInfo().getCardExpirationMonth(), t.getCardInfo().getCardExpirationYear())) {

			missing = addMissingObject(missing, "Invalid Card Expiration");
		}

		if (t.getCardInfo().getCardAdditionalData() == null) {
			missing = addMissingObject(missing, "Card Additional Data null");
		} else if (t.getCardInfo().getCardAdditionalData().equals("")) {
			missing = addMissingObject(missing, "Card Additional Data empty");
		}

		if (t.getCardInfo().getCardEncryptedData() == null) {
			missing = addMissingObject(missing, "Card Encrypted Data null");
		} else if (t.getCardInfo().getCardEncryptedData().length < 7) {
			// Requiring at least seven elements guards the fixed index reads below; only elements
			// 0, 2, 3 and 4 are inspected, the rest just have to exist.
			missing = addMissingObject(missing, "Card Encrypted Data Length < 7");
		} else {

			if (t.getCardInfo().getCardEncryptedData()[0] == null) {
				missing = addMissingObject(missing, "Card Encrypted Data - Card Reader SN null");
			} else if (t.getCardInfo().getCardEncryptedData()[0].equals("")) {
				missing = addMissingObject(missing, "Card Encrypted Data - Card Reader SN empty");
			}

			try {
				// Element 2 must be integer text; a null element also fails parseInt and is
				// caught, giving the same message.
				Integer.parseInt(t.getCardInfo().getCardEncryptedData()[2]);
			} catch (Exception e) {
				missing = addMissingObject(missing, "Card Encrypted Data - Data Length Number");
			}

			if (t.getCardInfo().getCardEncryptedData()[3] == null) {
				missing = addMissingObject(missing, "Card Encrypted Data - Data null");
			} else if (t.getCardInfo().getCardEncryptedData()[3].equals("")) {
				missing = addMissingObject(missing, "Card Encrypted Data - Data empty");
			}

			if (t.getCardInfo().getCardEncryptedData()[4] == null) {
				missing = addMissingObject(missing, "Card Encrypted Data - KSN null");
			} else if (t.getCardInfo().getCardEncryptedData()[4].equals("")) {
				missing = addMissingObject(missing, "Card Encrypted Data - KSN empty");
			}

		}

		return missing;

	}

	/**
	 * Keyed entry adds CVV, billing zip and billing address but drops the card additional data
	 * check used by the swipe validators.
	 */
	protected static String controlKeyedEntryCardNonEncryptedDataEntry(boolean isDemo, Transaction t) {

		String missing = "";

		if (!isDemo) {

			if (t.getTerminalId() == null) {
				missing = addMissingObject(missing, "Terminal Id null");
			} else if (t.getTerminalId().equals("")) {
				missing = addMissingObject(missing, "Terminal Id empty");
			}
		}

		if (t.getTransactionTotalAmount() <= 0) {
			missing = addMissingObject(missing, "Total Amount <= 0");
		} else if (t.getTransactionItemTypedAmount() < 0) {
			missing = addMissingObject(missing, "Transaction Amount < 0");
		} else if (t.getItemTaxAmount() < 0) {
			missing = addMissingObject(missing, "Tax Amount < 0");
		} else if (t.getGratuityAmount() < 0) {
			missing = addMissingObject(missing, "Gratuity Amount < 0");
		}

		else if (t.getItemFeeAmount() < 0) {
			missing = addMissingObject(missing, "Item Fee Amount < 0");
		} else if (t.getItemDiscountAmount() < 0) {
			missing = addMissingObject(missing, "Item Discount Amount < 0");
		} else if (t.getCartFeeAmount() < 0) {
			missing = addMissingObject(missing, "Cart Fee Amount < 0");
		} else if (t.getCartDiscountAmount() < 0) {
			missing = addMissingObject(missing, "Cart Discount Amount < 0");
		} else if (t.getTransactionConvenienceFeeAmount() < 0) {
			missing = addMissingObject(missing, "Transaction Fee Amount < 0");
		} else if (t.getTransactionConvenienceDiscountAmount() < 0) {
			missing = addMissingObject(missing, "Transaction Discount Amount < 0");
		} else if (t.getTollAmount() < 0) {
			missing = addMissingObject(missing, "Toll Amount < 0");
		} else if (t.getSurchargeAmount() < 0) {
			missing = addMissingObject(missing, "Surcharge Amount < 0");
		}

		if (t.getCardInfo().getCardHolderName() == null) {
			missing = addMissingObject(missing, "Card Holder Name null");
		}

		if (t.getCardInfo().getCardNumber() == null) {
			missing = addMissingObject(missing, "Card Number null");
		} else if (t.getCardInfo().getCardNumber().length() < 14) {
			missing = addMissingObject(missing, "Card Number Length < 14");
		}

		if (!isValidCardExpirationDate(t.getCardInfo().getCardExpirationMonth(), t.getCardInfo().getCardExpirationYear())) {

			missing = addMissingObject(missing, "Invalid Card Expiration");
		}

		// These three are checked for null only, so an empty string passes.
		if (t.getCardInfo().getCardCVVNumber() == null) {
			missing = addMissingObject(missing, "Card CVV null");
		}

		if (t.getCardInfo().getCardBillingZipCode() == null) {
			missing = addMissingObject(missing, "Billing Zip Code null");
		}

		if (t.getCardInfo().getCardBillingAddress() == null) {
			missing = addMissingObject(missing, "Billing Address null");
		}

		return missing;

	}

	/**
	 * Cash needs only the terminal id outside demo mode and the same single amount check chain; no
	 * card data is looked at.
	 */
	protected static String controlCashDataEntry(boolean isDemo, Transaction t) {

		String missing = "";

		if (!isDemo) {

			if (t.getTerminalId() == null) {
				missing = addMissingObject(missing, "Terminal Id null");
			} else if (t.getTerminalId().equals("")) {
				missing = addMissingObject(missing, "Terminal Id empty");
			}

		}

		if (t.getTransactionTotalAmount() <= 0) {
			missing = addMissingObject(missing, "Total Amount <= 0");
		} else if (t.getTransactionItemTypedAmount() < 0) {
			missing = addMissingObject(missing, "Transaction Amount < 0");
		} else if (t.getItemTaxAmount() < 0) {
			missing = addMissingObject(missing, "Tax Amount < 0");
		} else if (t.getGratuityAmount() < 0) {
			missing = addMissingObject(missing, "Gratuity Amount < 0");
		}

		else if (t.getItemFeeAmount() < 0) {
			missing = addMissingObject(missing, "Item Fee Amount < 0");
		} else if (t.getItemDiscountAmount() < 0) {
			missing = addMissingObject(missing, "Item Discount Amount < 0");
		} else if (t.getCartFeeAmount() < 0) {
			missing = addMissingObject(missing, "Cart Fee Amount < 0");
		} else if (t.getCartDiscountAmount() < 0) {
			missing = addMissingObject(missing, "Cart Discount Amount < 0");
		} else if (t.getTransactionConvenienceFeeAmount() < 0) {
			missing = addMissingObject(missing, "Transaction Fee Amount < 0");
		} else if (t.getTransactionConvenienceDiscountAmount() < 0) {
			missing = addMissingObject(missing, "Transaction Discount Amount < 0");
		} else if (t.getTollAmount() < 0) {
			missing = addMissingObject(missing, "Toll Amount < 0");
		} else if (t.getSurchargeAmount() < 0) {
			missing = addMissingObject(missing, "Surcharge Amount < 0");
		}

		return missing;

	}

	/**
	 * The transaction id is skipped in demo mode, but a null signature is flagged in every mode;
	 * the size limit in isSignatureValid is not applied here.
	 */
	protected static String controlSignatureDataEntry(boolean isDemo, String transactionId, byte[] signature) {

		String missing = "";

		if (!isDemo) {

			if (transactionId == null) {
				missing = addMissingObject(missing, "Transaction Id null");
			} else if (transactionId.equals("")) {
				missing = addMissingObject(missing, "Transaction Id empty");
			}

		}

		if (signature == null) {
			missing = addMissingObject(missing, "Signature null");
		}

		return missing;

	}

	/**
	 * isDemo is not used: the serial number is required in every mode.
	 */
	protected static String controlCardReaderActivationDataEntry(boolean isDemo, String cardReaderSN) {

		String missing = "";

		if (cardReaderSN == null) {
			missing = addMissingObject(missing, "Card Reader SN null");
		} else if (cardReaderSN.equals("")) {
			missing = addMissingObject(missing, "Card Reader SN empty");
		}

		return missing;

	}

	/**
	 * Returns the empty string, meaning nothing missing, whatever isDemo is; each of the following
	 * single-argument control...DataEntry methods does the same.
	 */
	protected static String controlDeviceAssociationToMerchantDataEntry(boolean isDemo) {

		return "";

	}

	protected static String controlUserAuthenticationDataEntry(boolean isDemo) {

		return "";

	}

	protected static String controlAdministratorListDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlAdministratorCreateDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlAdministratorEditDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlAdministratorInfoDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlAgentListDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlAgentCreateDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlAgentEditDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlAgentInfoDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlMerchantListDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlMerchantCreateDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlMerchantSignUpDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlMerchantEditDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlMerchantInfoDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlMerchantUserListDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlMerchantUserCreateDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlMerchantUserEditDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlMerchantUserTypeDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlMerchantUserInfoDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlMerchantUserActivateDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlAgentActivateDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlMerchantActivateDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlTerminalListDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlTerminalCreateDataEntry(boolean isDemo) {
		return "";

	}
	
	protected static String controlProcessTransactionListDataEntry(boolean isDemo) {
		return "";
		
	}

	protected static String controlTerminalEditDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlTerminalInfoDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlTerminalActivateDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlTerminalUpdateDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlCardReaderListDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlCardReaderCreateDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlCardReaderEditDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlCardReaderInfoDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlCardReaderActivateDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlCardReaderUpdateDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlEmailNewDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlAdministratorRemoveDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlAgentRemoveDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlMerchantRemoveDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlMerchantUserRemoveDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlTransactionRefundDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlTransactionRemoveDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlTerminalRemoveDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlCardReaderRemoveDataEntry(boolean isDemo) {
		return "";

	}

	protected static String controlTransactionInfoDataEntry(boolean isDemo) {
		return "";

	}

	/**
	 * Appends one message, separating with ", " after the first: "Terminal Id null" then "Card
	 * Number null" gives "Terminal Id null, Card Number null".
	 */
	private static String addMissingObject(String missing, String obj) {

		if (missing.equals("")) {

			missing = obj;
		} else {

			missing += ", " + obj;
		}

		return missing;
	}

	/**
	 * Each occurrence of the delimiter closes one field, and text after the last delimiter is not
	 * returned: "A0|403|" with "|" gives ["A0", "403"], which fits strings ending in the
	 * delimiter, as parseDetail produces. Only a one-character c can match, since each comparison
	 * is against a single character.
	 */
	public static String[] split(String str, String c) {

		int lenght = str.length();
		int i, j, last, count, first;
		String[] array;
		count = 0;
		first = 0;

		// First pass counts delimiters so the array can be sized before filling.
		for (i = 0; i < lenght; i++) {
			if (str.substring(i, i + 1).equals(c))
				count++;
		}

		array = new String[count];

		for (j = 0, i = 0; i < lenght; i++) {
			if (str.substring(i, i + 1).equals(c)) {
				last = i + 1;
				// Takes the text from the end of the previous field up to this delimiter; two
				// adjacent delimiters give an empty field.
				array[j] = str.substring(first, last - 1);
				first = last;
				j++;

			}

		}

		return array;
	}

	/**
	 * Joins the items with ", " after an optional "label: " prefix: label "Items" with ["a", "b"]
	 * gives "Items: a, b"; a null label gives "a, b", and an empty list leaves only the prefix.
	 */
	public static String getListToString(String label, List<String> datas) {

		String data = "";

		if (label != null) {

			data += label + ": ";

		}

		for (int i = 0; i < datas.size(); i++) {

			if (i != 0) {

				data += ", ";
			}

			data += datas.get(i);

		}

		return data;

	}

}
