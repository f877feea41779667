package com.tallemex.hal.protocols;

import com.tallemex.hal.bluetooth.client.Client;

/**
 * Variant for printers that need time to finish printing. After a print frame
 * is acknowledged, it waits two seconds before sending the next frame. Busy
 * and ready frames are not handled specially.
 */
public class CommonProtocol_TimedPrint extends CommonProtocol{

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
						messageQueue.remove();
						retryCount = 0;
						sendFrame();
					}
				}
			}
			
			else if (frame.isAck()) {
				synchronized (messageQueue) {
					if (!messageQueue.isEmpty()) {
						// Here print frames complete on ACK, even if they have a response type.
						// The queue lock stays held through the 2000 ms pause, so other queue
						// operations wait until the next frame is sent.
						if (messageQueue.peek().peekFrame().isPrint()) {
							removeFrame();
							
							// delay 2 seconds
							try {
								Thread.sleep(2000);
							} 
							catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
							sendFrame();
						}
						else if (!messageQueue.peek().hasResponseType()) {
							removeFrame();
							sendFrame();
						}
					}
				}
			}

			else {
				// send ACK
				log.debug("sending ACK");
				send(ackBytes);

				// see if this message is awaiting a response
				synchronized (messageQueue) {
					// Only the head message is matched. A response meant for a later message is
					// still ACKed and dispatched but completes nothing.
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
