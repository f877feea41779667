/*
 * Static helpers that cut text around marker tags by first occurrence, check numeric input, and
 * round doubles to text.
 */
package com.allavik.util;

import java.math.BigDecimal;

public class Utils {

	public static String getNode(String buf, String begTag, String endTag) {
		String s = "";
		if (buf != null && !buf.equals("")) {
			int start = buf.indexOf(begTag);
			int end = buf.indexOf(endTag);
			if (start >=0 && end >=0) {
				// Start and end are each the first occurrence in buf, so for <a>x</a> with tags
				// <a> and </a> the result is x. An endTag found before the end of begTag makes
				// substring throw.
				s = buf.substring(start + begTag.length(), end);
			}
		}
		return s;
	}
	
	public static String getNodeBeforeTag(String buf, String endTag) {
		String s = "";
		if (buf != null && !buf.equals("")) {
			int end = buf.indexOf(endTag);
			if (end >=0 && end < buf.length()) {
				s = buf.substring(0, end);
			}
		}
		return s;
	}
	
	public static String getNodeAfterTag(String buf, String begTag) {
		String s = "";
		if (buf != null && !buf.equals("")) {
			int beg = buf.indexOf(begTag);
			if (beg >=0 && beg + begTag.length() < buf.length()) {
				s = buf.substring(beg + begTag.length());
			}
		}
		return s;
	}
	
	public static boolean isNumeric(String amount) {
		boolean z = false;
		if (amount != null && !amount.equals("")) {
			try {
				// Only whole numbers in int range pass, so 12.5 and 3000000000 both return false.
				Integer.parseInt(amount);
				z = true;
			} catch (Exception ex) {
			}
		}
		return z;
	}
	
	public static boolean isNegativeNbr(String amount) {
		return (amount != null && !amount.equals("") && amount.indexOf("-") == 0);
	}
	
	public static String round(double d, int decimalPlace){
		// valueOf goes through the double's shortest decimal text, so round(2.345, 2) gives 2.35
		// with half-up rounding.
		return BigDecimal.valueOf(d).setScale(decimalPlace,BigDecimal.ROUND_HALF_UP).toString();
	}
}
