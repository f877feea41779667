package com.tallemex.comm_system;

/**
 * All codes are negative ints and all distinct, so the code alone tells the error apart, whichever
 * group it comes from. Listeners compare them by value.
 */
public class ErrorCodes {

	/* -- Error codes for Getters -- */
	
	public static final int MISC = -1000;
	public static final int SOCKET_TIMEOUT = -2;
	public static final int IO_EXCEPTION = -100;
	
	/* -- Error codes for Senders -- */
	
	/** Sender.send was called with a URL that the receiver couldn't handle. */
	public static final int WRONG_URL = -1;
	/** Something on the protocol layer that's not an IO_Exception went wrong. */
	public static final int PROTOCOL_EXCEPTION = -3;
	/** No Network is available! */
	public static final int NO_NETWORK = -4;
	/** There is no sender connected to the URL from this error's SendParcel*/
	public static final int NO_SENDER = -5;
	/** The given URL string is malformed */
	public static final int MALFORMED_URL = -6;
	/** Two or more senders share an URL. This *must* be avoided. */
	public static final int SENDER_COLLISION = -7;
	
	/* -- Generic error code -- */
	/** The Getter to which a Listener attempted to register does not exist. */
	public static final int NO_SUCH_GETTER = -8;
	/** A message that was expected to contain XML did not. */
	public static final int NO_XML = -9;

}
