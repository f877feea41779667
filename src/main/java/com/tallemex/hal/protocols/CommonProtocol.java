/*
 * Turns raw Client input into CommonFrames and runs the send queue inherited from FrameProtocol.
 * Each complete frame from the FrameFinder is handled in turn. A frame with a bad SOF, EOF or BCC
 * gets a NACK. Busy and ready frames set or clear the busy flag. NACK and ACK frames retry or
 * advance the head message. Any other frame is ACKed, may complete a message waiting for that
 * response type, and is passed to listeners. Queue, retry and busy changes are made under the
 * messageQueue lock.
 */
package com.tallemex.hal.protocols;

import com.tallemex.hal.bluetooth.client.Client;

public class CommonProtocol extends FrameProtocol<CommonFrame> {

	/**
	 * The 1024-byte buffer caps frame size; the finder drops longer frames and waits for the next
	 * 0x02.
	 */
	@Override
	protected FrameFinder newFrameFinder() {
		// frames start with 0x02 and end with 0x03
		return new FrameFinder((byte) 2, (byte) 3, 1024);
	}

	@Override
	protected CommonFrame newFrame(byte[] bytes) {
		return new CommonFrame(bytes);
	}

	@Override
	protected CommonFrame newAckFrame() {
		return new CommonFrame(CommonFrame.ACK);
	}

	@Override
	protected CommonFrame newNackFrame() {
		return new CommonFrame(CommonFrame.NACK);
	}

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
			// Validity is checked first, so a corrupt frame is NACKed before its type is trusted.
			if (!frame.isValid()) {
				
				// send NACK
				log.debug("sending NACK");
				send(nackBytes);
			}
			
			else if (frame.isBusy()) {
				// set busy flag
				log.debug("channel is busy");
				synchronized (messageQueue) {
					busy = true;
				}
			}
			
			else if (frame.isReady()) {
				// clear busy flag
				log.debug("channel is ready");
				send(ackBytes);
				synchronized (messageQueue) {
					busy = false;

					// A ready frame completes a pending print frame; after a 100 ms pause the next
					// frame goes out. Otherwise checkRetry resends only when not busy and
					// RETRY_TIMEOUT has passed.
					if (!messageQueue.isEmpty() && messageQueue.peek().peekFrame().isPrint()) {
						removeFrame();

						// delay 100 milliseconds
						try {
							Thread.sleep(100);
						}
						catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						sendFrame();
					}
					else {
						checkRetry();
					}
				}
			}
			
			else if (frame.isNack()) {
				log.warn("received NACK");
				// retryCount counts sends of the current frame; after MAX_RETRIES (5) the whole
				// message is dropped.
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
					// Print frames are not completed by ACK; they wait for the ready frame.
					if (!messageQueue.isEmpty() && !messageQueue.peek().hasResponseType()
							&& !messageQueue.peek().peekFrame().isPrint()) {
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
					// A CC_DATA frame also clears the busy flag.
					if (frame.getType() == CommonFrame.CC_DATA) {
						synchronized(messageQueue) {
							busy = false;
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
