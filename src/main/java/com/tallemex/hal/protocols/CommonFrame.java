package com.tallemex.hal.protocols;

import java.util.Arrays;

/**
 * Represents a common protocol Frame.
 * <pre>
 * ____________________________________________________________________________
 * | SOF | TYPE |  LEN  | DATA | BCC | EOF |
 * 0x02    0x#    0x#  0x# ... 0x#    0x03
 *       (char)  (hex)
 * </pre>
 */
public class CommonFrame extends AbstractFrame {

	// -------------------------------------------------------------------------
	// constants

	/** Client "ACK" frame type. **/
	public static final byte ACK = 'Z';

	/** Client "NACK" frame type. **/
	public static final byte NACK = 'Y';

	/** Client "Enable Meter" frame type. **/
	public static final byte ENABLE_METER = 'G';

	/** Client "Request Trip Data" frame type. **/
	public static final byte REQUEST_TRIP_DATA = 'D';

	/** Client "Request Meter Status" frame type. **/
	public static final byte REQUEST_METER_STATUS = 'I';

	/** Client "Request Printer Status" frame type. **/
	public static final byte REQUEST_PRINTER_STATUS = 'H';

	/** Client "Pulsar Block Print" frame type. **/
	public static final byte PULSAR_BLOCK_PRINT = 'E';

	/** Client "Centrodyne Block Print" frame type. **/
	public static final byte CENTRODYNE_BLOCK_PRINT = 'd';

	/** Client "Request Statistics" frame type. **/
	public static final byte REQUEST_STATISTICS = 'N';

	/** Client "Clear Statistics" frame type. ***/
	public static final byte CLEAR_STATISTICS = 'P';

	/** Client "Report Statistics" frame type. **/
	public static final byte REPORT_STATISTICS = 'O';

	/** "CC Data" frame type. **/
	public static final byte CC_DATA = 'C';

	/** Client "Set Fare" frame type. **/
	public static final byte SET_FARE = 'i';

	/** Client "Running Fare" frame type. **/
	public static final byte RUNNING_FARE = 'h';

	/** Client "Set Extras" frame type. **/
	public static final byte SET_EXTRAS = 'j';

	/** Server Meter "Hired" state frame type. **/
	public static final byte METER_HIRED_STATE = 'A';

	/** Server Meter "Error" state frame type. **/
	public static final byte METER_ERROR_STATE = 'B';

	/** Server "Trip Data" frame type. **/
	public static final byte TRIP_DATA = 'K';

	/** Server "Meter Status" frame type. **/
	public static final byte METER_STATUS = 'J';

	/** Server "Meter Busy" frame type. **/
	public static final byte METER_BUSY = 'L';

	/** Server "Printer Status" frame type. **/
	public static final byte PRINTER_STATUS = 'F'; 

	// -------------------------------------------------------------------------
	// contructors

	/**
	 * Constructs a CommonFrame.
	 * 
	 * @param frame
	 *            a byte array containing the contents of a frame. This array is
	 *            not checked for validity
	 */
	public CommonFrame(byte[] frame) {
		super(frame);
	}

	/**
	 * Constructs a CommonFrame.
	 * 
	 * @param type
	 *            the TYPE of this Frame
	 */
	public CommonFrame(byte type) {
		// Builds a complete frame with LEN 0, BCC and EOF, unlike the byte[] constructor, which
		// takes the bytes as given.
		super(getBytes(type));
	}

	/**
	 * Constructs a CommonFrame.
	 * 
	 * @param type
	 *            the TYPE of this Frame
	 * @param data
	 *            a byte[] of data to include in this Frame
	 */
	public CommonFrame(byte type, byte[] data) {
		super(getBytes(type, data));
	}

	// -------------------------------------------------------------------------
	// public instance methods

	@Override
	protected boolean checkValid() {
		// SOF (0x02), EOF (0x03) and a matching BCC
		return (frame[0] == 2 
				&& frame[frame.length - 1] == 3
				&& frame[frame.length - 2] == bcc(frame, 0, frame.length - 2));
	}

	@Override
	public byte getType() {
		return frame[1];
	}

	@Override
	public byte[] getData() {
		// Skips SOF, TYPE and LEN, and drops BCC and EOF. LEN is never read, so the data length
		// comes from the array size.
		return Arrays.copyOfRange(frame, 3, frame.length - 2);
	}

	// -------------------------------------------------------------------------
	// static methods

	/**
	 * Helper method to get a frame with only a type.
	 * 
	 * @param type
	 *            the frame type.
	 * @return the {@code CommonFrame} as a byte array
	 */
	public static byte[] getBytes(byte type) {
		// A type-only frame still carries LEN 0, so it is 5 bytes long.
		return getBytes(type, new byte[0]);
	}

	/**
	 * Builds a byte array representing a frame of the specified type and data.
	 * 
	 * @param type
	 *            the frame type.
	 * @param data
	 *            the data to add to the frame.
	 * @return the {@code CommonFrame} as a byte array
	 */
	public static byte[] getBytes(byte type, byte[] data) {
		// LEN is a single byte. After the (byte) cast, 0-255 fits, with 255 stored as 0xFF.
		if (data.length > 255) {
			throw new IllegalArgumentException("data length must be 0-255");
		}

		// The layout is SOF, TYPE, LEN, data, BCC, EOF, so an empty frame is 5 bytes.
		byte[] frame = new byte[5 + data.length];

		frame[0] = 2;
		frame[1] = type;
		frame[2] = (byte) data.length;

		System.arraycopy(data, 0, frame, 3, data.length);

		// BCC is written after the data because it covers SOF, TYPE, LEN and data. For type 'Z'
		// (0x5A) with no data, 0x02 ^ 0x5A ^ 0x00 = 0x58, giving 02 5A 00 58 03.
		frame[frame.length - 2] = bcc(frame, 0, frame.length - 2);
		frame[frame.length - 1] = 3;

		return frame;
	}

	/**
	 * Performs simple XOR on a data set
	 * 
	 * @param data
	 *            a byte array to check
	 * @param start
	 *            the beginning of the data to XOR (inclusive)
	 * @param end
	 *            the end of the data to XOR (exclusive)
	 * @return a single byte representing the XOR value of the specified data set
	 */
	private static byte bcc(byte[] data, int start, int end) {
		// The XOR of an empty range is 0.
		byte bcc = 0;
		for (int i = start; i < end; i++) {
			bcc ^= data[i];
		}
		return bcc;
	}

	/**
	 * Checks if this frame represents an ACK signal.
	 * 
	 * @return <code>true</code> if this Frame represents an ACK signal, or
	 *         <code>false</code> if not
	 */
	@Override
	public boolean isAck() {
		return getType() == ACK;
	}
	
	/**
	 * Checks if this frame represents an NACK signal.
	 * 
	 * @return <code>true</code> if this Frame represents an NACK signal, or
	 *         <code>false</code> if not
	 */
	@Override
	public boolean isNack() {
		return getType() == NACK;
	}
	
	/**
	 * Checks if this frame is a block print frame (type 'E' or 'd').
	 * 
	 * @return <code>true</code> if this Frame is a block print frame, or
	 *         <code>false</code> if not
	 */
	@Override
	public boolean isPrint() {
		// Both block print types count. FrameProtocol accepts only print frames in multi-frame
		// messages.
		return getType() == PULSAR_BLOCK_PRINT || getType() == CENTRODYNE_BLOCK_PRINT;
	}
	
	/**
	 * Busy and ready share type 'L', and the first data byte tells them apart. An 'L' frame with
	 * any other first byte is neither.
	 */
	@Override
	public boolean isBusy() {
		// meter busy: type = 'L', data = '0'
		return (getType() == METER_BUSY  
				&& getData()[0] == '0');
	}
	
	@Override 
	public boolean isReady() {
		// meter not busy: type = 'L', data = '1'
		return (getType() == METER_BUSY  
				&& getData()[0] == '1');
	}
}
