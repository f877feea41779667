/*
 * Holds the outcome of one card swipe as package-settable fields read through public getters.
 * Every string starts empty and success starts false, so a default-constructed instance reads as a
 * failed swipe with no data. The seven-argument constructor fills only the encrypted track, KSN,
 * name, account and expiry fields, and sets success to true.
 */
package com.allavik.player.android.roampayapi;

/**
 * call getters for return values, and for kinds of error messages( card read error, etc)
 *
 */
public class InitiateSwipeResults {

	String track1 = "";
	String encTrack1 = "";

	String track2 = "";
	String encTrack2 = "";

	String accountNum = "";

	String firstName = "";
	String lastName = "";
	String customerName = "";

	String expYear = "";
	String expMonth = "";
	String ksn = "";


	// error msgs in case of read error
	String errorMsg = "";

	Boolean success = false;

	InitiateSwipeResults() { }

	InitiateSwipeResults( String encTrack, String ksn, String formatID,
			String maskedPAN, String cardHolderName, String expDate,
			String partialTrack) {
		this.encTrack1 = encTrack;
		this.ksn = ksn;
		this.firstName = cardHolderName;
		// Twelve asterisks are prefixed to maskedPAN; a null maskedPAN yields the asterisks
		// followed by the text null.
		this.accountNum = "************" + maskedPAN;
		this.success = true;
		// expDate is read year first: for a four-character value, the first two characters become
		// expYear and the last two become expMonth. A null or one-character expDate throws here,
		// before expYear is set.
		this.expYear = expDate.substring(0, 2);
		this.expMonth = expDate.substring(2);
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String msg) {
		this.errorMsg = msg;
	}

	public String getTrack1() {
		return track1;
	}
	public String getEncTrack1() {
		return encTrack1;
	}
	public String getTrack2() {
		return track2;
	}
	public String getEncTrack2() {
		return encTrack2;
	}
	public String getAccountNum() {
		return accountNum;
	}
	public String getFirstName() {
		return firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public String getCustomerName() {
		return customerName;
	}
	public String getExpYear() {
		return expYear;
	}
	public String getExpMonth() {
		return expMonth;
	}
	public String getKsn() {
		return ksn;
	}

	public Boolean getSuccess() {
		return success;
	}

	/** swaps the swiper's year-first expiry date into month-first order */
	protected String parseExpDateFromSwiper(String expDate) {
		// Returns the same split in reverse order, so for a four-character input the last two
		// characters come first; a null or one-character input throws.
		String year = expDate.substring(0, 2);
		String month = expDate.substring(2);
		return month + year;
	}
}
