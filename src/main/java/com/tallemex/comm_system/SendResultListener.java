package com.tallemex.comm_system;

/**
 * <p>
 * SendResultListener is used to listen for the result of a single send.
 * </p>
 */
public interface SendResultListener {
	
	/**
	 * A successful send.
	 * 
	 * @param sendData
	 *            the data that was sent along with all of the associated metadata.
	 * @param responseData
	 *            the data returned from the sent request.
	 */
	public void onSendSuccess(DataParcel sendData, byte[] responseData);
	
	/**
	 * An error occurred while trying to send the request.
	 * 
	 * @param error
	 *            the data that was sent, the error code, and the text, providing information about the error.
	 * @param responseData
	 *            the data returned from the sent request, if any.
	 */
	public void onSendError(ErrorParcel error, byte[] responseData);
}
