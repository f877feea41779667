package com.tallemex.hal.protocols;

import com.tallemex.hal.bluetooth.client.Client;

/**
 * Variant that does not handle busy and ready frames specially.
 */
public class CommonProtocol_NoBusy extends CommonProtocol {

	/**
	 * Type 'L' frames fall through to the last branch. They are ACKed and dispatched like data,
	 * and busy is never set.
	 */
	@Override
	public void onInput(Client client, byte[] data) {
		// scan for frames and return if none found
		if (!frameFinder.scan(data)) {
			return;
		}

		// check receivedFrames and service as necessary
		while (frameFinder.hasFrame()) {
			CommonFrame frame = newFrame(frameFinder.getFrame());
			log.debug("received frame - type {}", (char) frame.getType());
			if (!frame.isValid()) {
				
				// send NACK
				log.debug("sending NACK");
				send(nackBytes);
			}

			else if (frame.isNack()) {
				log.warn("received NACK");
				if (retryCount < MAX_RETRIES) {
					synchronized (messageQueue) {
						sendFrame();
					}
				}
				else {
					log.debug("removing message");
					synchronized (messageQueue) {
						// This drops the whole message, not just its head frame.
						messageQueue.remove();
						retryCount = 0;
						sendFrame();
					}
				}
			}
			
			else if (frame.isAck()) {
				synchronized (messageQueue) {
					// Any head frame without a response type completes on ACK, print frames
					// included.
					if (!messageQueue.isEmpty() && !messageQueue.peek().hasResponseType()) {
						removeFrame();
						sendFrame();
					}
				}
			}
			
			else {
				// send ACK
				log.debug("sending ACK");
				send(ackBytes);

				// see if this message is awaiting a response
				synchronized (messageQueue) {
					if (!messageQueue.isEmpty() && messageQueue.peek().hasResponseType()) {
						if (messageQueue.peek().getResponseType() == frame.getType()) {
							// remove the message and advance next message
							removeFrame();
							sendFrame();
						}
					}
				}

				// dispatch to listeners
				log.debug("dispatching to {} listeners", receiveListeners.size());
				for (FrameListener<CommonFrame> listener : receiveListeners) {
					listener.onFrameReceived(frame);
				}
			}
		}
	}
}
