package com.tallemex.comm_system;

/**
 * <p>
 * OnReceiveListener is used to listen for data and errors reported by a {@link Getter}.
 * </p>
 */
public interface OnReceiveListener {
	/**
	 * <p>
	 * Upon a successful reception of a finite unit of data, onReceive is called by the {@link Getter}, which passes information
	 * about the just-received data.
	 * </p>
	 * 
	 * @param data
	 *            The data that was received.
	 */
	public void onReceive(DataParcel data);
	
	/**
	 * <p>
	 * Upon receiving an error, onReceiveError is called by the {@link Getter}, which passes information about the error that
	 * occurred.
	 * </p>
	 * 
	 * @param error
	 *            The error that occurred.
	 */
	public void onReceiveError(ErrorParcel error);
}
