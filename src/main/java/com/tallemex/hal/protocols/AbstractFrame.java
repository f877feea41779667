package com.tallemex.hal.protocols;

import java.util.Arrays;

/**
 * Frame bytes are copied on construction and again by getBytes, so no caller can change a frame
 * after it is built. Subclasses define the byte layout.
 */
public abstract class AbstractFrame {

	// -------------------------------------------------------------------------
	// instance data

	private Boolean valid;
	protected final byte[] frame;

	// -------------------------------------------------------------------------
	// constructors

	/**
	 * Construct an AbstractFrame.
	 * 
	 * @param frame
	 *            a byte array containing the contents of the frame. This array
	 *            is not checked for validity.
	 * @throws IllegalArgumentException
	 *             if {@code frame} is less than 3 bytes
	 */
	public AbstractFrame(byte[] frame) {
		// Three bytes is the smallest frame with a start, a type and an end byte, so subclasses
		// may always index frame[0], frame[1] and the last byte.
		if (frame.length < 3) {
			throw new IllegalArgumentException("frames must be at least 3 bytes");
		}
		this.frame = Arrays.copyOf(frame, frame.length);
	}

	// -------------------------------------------------------------------------
	// public instance methods

	/**
	 * Get the byte array representing this Frame.
	 * 
	 * @return a defensive copy of the byte array representing this Frame.
	 */
	public byte[] getBytes() {
		return Arrays.copyOf(frame, frame.length);
	}

	/**
	 * Check if this Frame is in valid form.
	 * <p>
	 * This method caches its response, and thus only runs the check the first
	 * time it is called.
	 * </p>
	 * 
	 * @return {@code true} if this Frame is in valid form, or {@code false} if
	 *         it is not
	 */
	public boolean isValid() {
		// null means not checked yet. The bytes never change, so one check is enough. This is not
		// synchronized, so two threads may both run checkValid.
		if (valid == null) {
			valid = checkValid();
		}
		return valid;
	}

	// -------------------------------------------------------------------------
	// abstract instance methods

	/** Check if this Frame is in valid form. */
	protected abstract boolean checkValid();

	/** Get the data (without header or footer) for this frame. */
	public abstract byte[] getData();

	/** Get the type of this frame. */
	public abstract byte getType();

	/** Check if this frame represents an ACK signal. */
	public abstract boolean isAck();

	/** Check if this frame represents a BUSY signal. */
	public abstract boolean isBusy();

	/** Check if this frame represents a system ready signal. */
	public abstract boolean isReady();

	/** Check if this frame represents an NACK signal. */
	public abstract boolean isNack();

	/** Check if this frame represents a PRINT signal. */
	public abstract boolean isPrint();
}
