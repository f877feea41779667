/*
 * Callback for frames a protocol passes up after its own handling.
 */
package com.tallemex.hal.protocols;

public interface FrameListener<T extends AbstractFrame> {

	public void onFrameReceived(T frame);
}
