package com.tallemex.hal.protocols;

import com.tallemex.hal.bluetooth.client.Client;
import com.tallemex.hal.support.Ascii;

/**
 * Implementation details for the FenriNo protocol.
 */
public class P25Protocol extends FrameProtocol<FenriNoFrame> {

	/**
	 * Creates a new FrameFinder with a start delimiter of 0xC0, stop
	 * delimiter of 0xC1, and a max buffer size of 1024 bytes
	 */
	@Override
	protected FrameFinder newFrameFinder() {
		// The casts are needed because 192 and 193 exceed byte's range; they are stored as -64 and
		// -63.
		return new FrameFinder((byte) 192, (byte) 193, 1024);
	}

	/**
	 * Creates new FenriNoFrames
	 */
	@Override
	protected FenriNoFrame newFrame(byte[] bytes) {
		return new FenriNoFrame(bytes);
	}

	/**
	 * Creates a new ACK FenriNoFrame
	 */
	@Override
	protected FenriNoFrame newAckFrame() {
		return new FenriNoFrame(Ascii.ACK);
	}

	/**
	 * Creates a new NACK FenriNoFrame
	 */
	@Override
	protected FenriNoFrame newNackFrame() {
		return new FenriNoFrame(Ascii.NACK);
	}

	/**
	 * Checks run in a fixed order: invalid, busy, ready, NACK, ACK, then data. A frame matching an
	 * earlier check never reaches a later one.
	 */
	@Override
	public void onInput(Client client, byte[] data) {
		// scan received data for start/stop delimiters
		if (!frameFinder.scan(data)) {
			return;
		}
		// if we have one or more delimited frames...
		while (frameFinder.hasFrame()) {
			// create a new frame from the data that was received
			FenriNoFrame frame = newFrame(frameFinder.getFrame());
			log.debug("received frame - type '{}' ({})", (char) frame.getType(), frame.getType());
			if (!frame.isValid()) {
				// send negative response to the printer
				log.debug("sending NACK");
				send(nackBytes);
			} else {
				// do some state transition stuff...
				if (frame.isBusy()) {
					log.debug("channel is busy");
					// set busy so we don't send another message until the channel is ready
					synchronized (messageQueue) {
						// Set under the messageQueue lock, the same lock held around every
						// sendFrame call here.
						busy = true;
					}
				} else if (frame.isReady()) {
					log.debug("channel is ready");
					// clear busy state and move on to the next message
					synchronized (messageQueue) {
						busy = false;
						/*
						 * If we already sent a message and we're not waiting on a response, the
						 * next read frame may not be the response. Move on to the next message...
						 */
						if (!messageQueue.isEmpty() && messageQueue.peek().peekFrame().isPrint()) {
							// A print frame gets no response, so READY is taken as its completion:
							// drop it and send the next frame.
							removeFrame();
							sendFrame();
						} else {
							// otherwise, check for a retry
							checkRetry();
						}
					}
				} else if (frame.isNack()) {
					log.warn("received NACK");
					// While retryCount is below 5 the head frame is resent; from 5 on, the message
					// is dropped and the count reset to zero.
					if (retryCount < 5) {
						synchronized (messageQueue) {
							sendFrame();
						}
					} else {
						// max retries reached, remove message from queue
						log.debug("removing message");
						synchronized (messageQueue) {
							messageQueue.remove();
							retryCount = 0;
							sendFrame();
						}
					}
				} else if (frame.isAck()) {
					synchronized (messageQueue) {
						// Print frames wait for READY and response frames wait for their matching
						// data frame, so only the remaining kind advances on ACK.
						if (!messageQueue.isEmpty() && !messageQueue.peek().hasResponseType() && !messageQueue.peek().peekFrame().isPrint()) {
							/*
							 * If we already sent a message and we're not waiting on a
							 * response, the next read frame may not be the response? Move on
							 * to the next message...
							 */
							removeFrame();
							sendFrame();
						}
					}
				} else {
					// frame is real. if we're waiting for a response to a message, this might be it
					synchronized (messageQueue) {
						if (!messageQueue.isEmpty() && messageQueue.peek().hasResponseType() && messageQueue.peek().getResponseType() == frame.getType()) {
							// A matching response also clears busy before the next frame is sent.
							busy = false;
							// we DO have a next message, and we DID send the current one
							removeFrame();
							sendFrame();
						}
					}
					// send to application receivers
					log.debug("dispatching to {} listeners", receiveListeners.size());
					// Every valid data frame reaches the listeners, matched or not.
					for (FrameListener<FenriNoFrame> listener : receiveListeners) {
						listener.onFrameReceived(frame);
					}
				}
			}
		}
	}

}
