package com.tallemex.hal.support;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds an ISO 7813 track 2 (";PAN=YYMM SSS discretionary?") in a card reader's output.
 */
public class Track2Matcher {

	private static final Pattern TRACK2 = Pattern.compile(";(\\d{1,19})=(\\d{2})(\\d{2})(\\d{0,3})([^?]*)\\?");

	private String card;
	private String expMMYY;
	private String discretionaryData;

	/** Looks for track 2 in the data; the getters hold its parts when it returns true. */
	public boolean find(String data) {
		if (data == null) {
			return false;
		}
		Matcher m = TRACK2.matcher(data);
		if (!m.find()) {
			return false;
		}
		card = m.group(1);
		expMMYY = m.group(3) + m.group(2);
		discretionaryData = m.group(5);
		return true;
	}

	public String getCard() {
		return card;
	}

	/** The expiry as MMYY; the track holds it as YYMM. */
	public String getExpMMYY() {
		return expMMYY;
	}

	/** What follows the expiry and the service code. */
	public String getDiscretionaryData() {
		return discretionaryData;
	}
}
