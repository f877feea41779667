package com.tallemex.comm_system;

/**
 * <p>
 * NetworkConnectionStateListener is a listener interface used to listen for changes in the network connectivity of the system. Upon
 * the receipt of a change, {@link #onConnected()} or {@link #onDisconnected()} is called, depending on the nature of the change.
 * </p>
 */
public interface NetworkConnectionStateListener {
	/**
	 * Upon being called, the implementation is assured that there is at least one active network connection.
	 */
	public void onConnected();
	
	/**
	 * Upon being called, the implementation is assured that there is no active network connection.
	 */
	public void onDisconnected();
}
