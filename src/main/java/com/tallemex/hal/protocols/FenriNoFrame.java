package com.tallemex.hal.protocols;

import java.util.Arrays;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Layout is SOF 0xC0, TYPE, one ASCII frame-id digit, four ASCII length digits, data, two checksum
 * bytes, EOF 0xC1. Three data bytes give 10 + 3 = 13 bytes before escaping. Type-only frames are
 * just SOF, TYPE, EOF.
 */
public class FenriNoFrame extends AbstractFrame {

	private static final Logger log = LoggerFactory.getLogger(FenriNoFrame.class.getSimpleName());

	// -------------------------------------------------------------------------
	// constants

	public static final byte SOF = (byte) 0xc0;
	public static final byte EOF = (byte) 0xc1;

	public static final byte DATA = 'D';
	public static final byte MSR_REQUEST = 'H';
	public static final byte MSR_RESPONSE = 'H';
	public static final byte STATUS_REQUEST = 'Q';
	public static final byte STATUS_RESPONSE = 'S';

	// -------------------------------------------------------------------------
	// constructors

	/**
	 * Constructs a Frame.
	 * 
	 * @param frame
	 *            a byte array containing the contents of a frame. This array is
	 *            not checked for validity.
	 */
	public FenriNoFrame(byte[] frame) {
		super(frame);
	}

	public FenriNoFrame(byte type) {
		super(getBytes(type));
	}

	public FenriNoFrame(byte type, byte[] data, int frameId) {
		super(getBytes(type, data, frameId));
	}

	@Override
	public byte getType() {
		return frame[1];
	}

	@Override
	public byte[] getData() {

		// DATA and MSR frames: return only the payload between length and checksum
		if (frame[1] == DATA || frame[1] == MSR_REQUEST) {
			// Offsets assume no escaped bytes. 7 skips SOF, type, id and the four length digits; 3
			// drops the checksum pair and EOF.
			return Arrays.copyOfRange(frame, 7, frame.length - 3);
		}

		// all other frames: return everything minus SOF and EOF
		return Arrays.copyOfRange(frame, 1, frame.length - 1);
	}

	@Override
	protected boolean checkValid() {
		return true;
	}

	// -------------------------------------------------------------------------
	// static methods

	public static byte[] getBytes(byte frameType) {

		// DATA frames cannot be sent without data
		if (frameType == DATA) {
			throw new IllegalArgumentException();
		}

		byte[] frame = {
			SOF,				// SOF
			frameType,			// TYPE
			EOF					// EOF
		};

		return frame;
	}

	public static byte[] getBytes(byte type, byte[] data, int frameId) {
		// 9999 is the largest value that fits the four-digit length field. The bridge mode frames
		// are DATA frames with no data (length "0000").
		if (data.length > 9999) {
			throw new IllegalArgumentException("data length must be 0-9999");
		}

		byte[] frame = new byte[10 + data.length];
		frame[0] = SOF;
		frame[1] = type;
		// Only the last decimal digit is sent, so ids 3 and 13 both give '3'.
		frame[2] = (byte) ((frameId % 10) + '0');

		// add 4-digit length
		byte[] lengthBytes = String.format(Locale.US, "%04d", data.length).getBytes();
		System.arraycopy(lengthBytes, 0, frame, 3, lengthBytes.length);

		// compute checksum and add to frame
		byte[] sum = calcChecksum(data);
		frame[frame.length - 3] = sum[0];
		frame[frame.length - 2] = sum[1];
		frame[frame.length - 1] = EOF;

		// add data after length field
		System.arraycopy(data, 0, frame, 7, data.length);

		// pass 1: count number of escape characters to allocate buffer
		int escapes = 0;
		for (int i = 1; i < frame.length - 1; i++) {
			// SOF and EOF are not scanned. Every 0x7D, 0xC0 or 0xC1 between them is escaped,
			// checksum bytes included.
			if (frame[i] == (byte) 0x7d || frame[i] == (byte) 0xc0 || frame[i] == (byte) 0xc1) {
				++escapes;
			}
		}

		// skip if no escape characters found
		if (escapes > 0) {
			log.debug("escaping {} bytes", escapes);

			// pass 2: escape all specials and copy to a new buffer
			byte[] frame2 = new byte[frame.length + escapes];
			frame2[0] = SOF;
			for (int i = 1, j = 1; i < frame.length - 1; i++) {
				if (frame[i] == (byte) 0x7d || frame[i] == (byte) 0xc0 || frame[i] == (byte) 0xc1) {
					frame2[j++] = (byte) 0x7d;
					// Escaping writes 0x7D, then the byte XOR 0x20, so 0xC0 becomes 0x7D 0xE0.
					frame2[j++] = (byte) (frame[i] ^ 0x20);
				}
				else {
					frame2[j++] = frame[i];
				}
			}
			frame2[frame2.length - 1] = EOF;
			frame = frame2;
		}

		return frame;
	}

	/**
	 * Covers data only. Even-index bytes XOR into sum[0] and odd-index bytes into sum[1], so data
	 * {1, 2, 3} gives {1 ^ 3, 2} = {2, 2}.
	 */
	private static byte[] calcChecksum(byte[] data) {
		byte[] sum = new byte[2];
		for (int i = 0; i < data.length; i++) {
			sum[i % 2] ^= data[i];
		}
		return sum;
	}

	// -------------------------------------------------------------------------
	// overridden methods

	@Override
	public boolean isAck() {
		return getType() == 0x06;
	}

	@Override
	public boolean isNack() {
		return getType() == 0x15;
	}

	@Override
	public boolean isPrint() {
		return getType() == DATA;
	}

	@Override
	public boolean isBusy() {
		return getType() == 0x04;
	}

	@Override
	public boolean isReady() {
		return getType() == 0x03;
	}
}
