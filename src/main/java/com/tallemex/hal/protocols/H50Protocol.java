package com.tallemex.hal.protocols;

import com.tallemex.hal.bluetooth.client.Client;

/**
 * Same frame handling as P25Protocol except that busy frames are not checked here, so in this
 * override busy is only ever cleared.
 */
public class H50Protocol extends P25Protocol {

	@Override
	public void onInput(Client client, byte[] data) {
		if (!frameFinder.scan(data)) {
			return;
		}
		while (frameFinder.hasFrame()) {
			FenriNoFrame frame = newFrame(frameFinder.getFrame());
      log.debug("received frame - type '{}' ({})", (char) frame.getType(), frame.getType());
      if (!frame.isValid()) {
      	// send negative response to the printer
      	log.debug("sending NACK");
      	send(nackBytes);
      } else {
      	if (frame.isReady()) {
      		log.debug("channel is ready");
      		// clear busy state and move on to the next message
      		synchronized (messageQueue) {
      			busy = false;
      			/*
      			 * If we already sent a message and we're not waiting on a response, the
      			 * next read frame may not be the response. Move on to the next message...
      			 */
      			if (!messageQueue.isEmpty() && messageQueue.peek().peekFrame().isPrint()) {
      				removeFrame();
      				sendFrame();
      			} else {
      			  // otherwise, check for a retry
      				checkRetry();
      			}
      		}
      	} else {
      		// frame is NACK
      		if (frame.isNack()) {
      			log.warn("received NACK");
      			// While retryCount is below 5 the head frame is resent; from 5 on, the whole
      			// message is dropped and retryCount reset so the next message starts at zero.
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
      		} else {
      			// frame is ACK
      			if (frame.isAck()) {
      				synchronized (messageQueue) {
      					// ACK advances only a frame that expects no response and is not a print;
      					// print frames wait for READY instead.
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
		      			// Only a frame whose type equals the head message's response type
		      			// completes it; the frame still reaches listeners below whether or not it
		      			// matched.
		      			if (!messageQueue.isEmpty() && messageQueue.peek().hasResponseType() && messageQueue.peek().getResponseType() == frame.getType()) {
		      				busy = false;
		      				// we DO have a next message, and we DID send the current one
		      				removeFrame();
		      				sendFrame();
		      			}
	      			}
	      			log.debug("dispatching to {} listeners", receiveListeners.size());
	      			for (FrameListener<FenriNoFrame> listener : receiveListeners) {
	      				listener.onFrameReceived(frame);
	      			}
	      		}
      		}
      	}
      }
		}
	}
	
}
