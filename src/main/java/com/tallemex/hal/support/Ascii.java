/*
 * Holds named byte constants for ASCII control characters; the private constructor keeps the class
 * from being instantiated.
 */
package com.tallemex.hal.support;

public class Ascii {

	public static final byte NUL = 0x00;
	public static final byte ACK = 0x06;
	/**
	 * NACK and NAK hold the same value, 0x15, so either name works.
	 */
	public static final byte NACK = 0x15;
	public static final byte NAK = 0x15;
	public static final byte CR = 0x0D;
	public static final byte ESC = 0x1B;
	public static final byte ETX = 0x03;
	public static final byte EOT = 0x04;
	public static final byte ENQ = 0x05;
	public static final byte SOH = 0x01;
	public static final byte STX = 0x02;
	public static final byte LF = 0x0A;

	private Ascii() {
		// intentionally left blank
	}

}
