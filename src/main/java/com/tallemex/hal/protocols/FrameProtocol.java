package com.tallemex.hal.protocols;

import com.tallemex.hal.bluetooth.client.Client;
import com.tallemex.hal.bluetooth.client.ClientListener;
import com.tallemex.hal.bluetooth.client.ClientState;
import com.tallemex.hal.bluetooth.common.ConnectorState;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for protocols that use a Frame structure.
 * 
 */
public abstract class FrameProtocol<T extends AbstractFrame> implements ClientListener {

	// -------------------------------------------------------------------------
	// constants

	protected static final int RETRY_TIMEOUT = 3000;
	/**
	 * retryCount counts every send, so a frame goes out at most 5 times: one send and four
	 * resends.
	 */
	protected static final int MAX_RETRIES = 5;

	// -------------------------------------------------------------------------
	// instance data

	protected final Timer timer = new Timer(true);
	protected final Logger log = LoggerFactory.getLogger(getClass().getSimpleName());

	/**
	 * These initializers call abstract methods before the subclass is constructed, so the
	 * implementations must not use subclass instance fields. The ACK and NACK bytes are built once
	 * and reused.
	 */
	protected final FrameFinder frameFinder = newFrameFinder();
	protected final byte[] ackBytes = newAckFrame().getBytes();
	protected final byte[] nackBytes = newNackFrame().getBytes();

	protected final Set<FrameListener<T>> receiveListeners = new CopyOnWriteArraySet<FrameListener<T>>();
	/**
	 * The head message is the one in flight. messageQueue and busy are read and changed only while
	 * holding this queue's lock.
	 */
	protected final Queue<Message<T>> messageQueue = new LinkedList<Message<T>>();
	/**
	 * Guards only client. send holds it too, so attach and detach cannot swap the client mid-send.
	 */
	private final Object clientLock = new Object();

	protected boolean busy; // are we in a busy state?
	protected int retryCount = 0; // number of retries for current frame
	private Client client;
	private long sentTime = 0;

	// -------------------------------------------------------------------------
	// abstract methods

	protected abstract FrameFinder newFrameFinder();

	protected abstract T newFrame(byte[] bytes);

	protected abstract T newAckFrame();

	protected abstract T newNackFrame();

	// -------------------------------------------------------------------------
	// protected methods

	protected void removeFrame() {
		// Drops the head frame of the head message, and the message itself once its last frame is
		// gone. Resets retryCount so the next frame starts a fresh count. Does nothing on an empty
		// queue.
		synchronized (messageQueue) {
			if (!messageQueue.isEmpty()) {
				log.debug("removing first frame");
				Message<T> message = messageQueue.peek();
				message.removeFrame();
				if (!message.hasNextFrame()) {
					log.debug("removing message");
					messageQueue.remove();
				}
				retryCount = 0;
			}
		}
	}

	/**
	 * Sends the head frame again without removing it. It stays at the head until an ACK, a
	 * matching response or the retry limit removes it.
	 */
	protected void sendFrame() {
		synchronized (messageQueue) {
			if (!messageQueue.isEmpty()) {
				T frame = messageQueue.peek().peekFrame();
				log.debug("sending next frame - type {}, retry {}", (char) frame.getType(), retryCount);

				StringBuilder sb = new StringBuilder();
				for (byte b : frame.getBytes()) {
					sb.append(' ');
					sb.append(b & 0xff);
				}
				log.debug("frame content:{}", sb.toString());

				send(frame.getBytes());
				++retryCount;
				// The timer fires 2 * 3000 = 6000 ms after this send. checkRetry resends only when
				// more than 3000 ms have passed since the latest send, so a timer left from an
				// earlier send does not resend early.
				sentTime = System.currentTimeMillis();

				// retry if no response after timeout expires
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						log.debug("timed retry check");
						checkRetry();
					}
				}, 2 * RETRY_TIMEOUT);
			}
		}
	}

	/**
	 * Does nothing while busy or within 3000 ms of the last send. Once retryCount reaches 5, the
	 * head frame is dropped before the next one is sent.
	 */
	protected void checkRetry() {
		synchronized (messageQueue) {
			if (!busy && (System.currentTimeMillis() - sentTime > RETRY_TIMEOUT)) {
				if (retryCount >= MAX_RETRIES) {
					removeFrame();
				}
				sendFrame();
			}
		}
	}

	/** Send data over the Client. */
	protected void send(byte[] bytes) {
		// An IOException is logged and not rethrown. The frame stays queued, so the retry timer
		// still resends it.
		synchronized (clientLock) {
			try {
				if (client != null) {
					client.send(bytes);
				}
			}
			catch (IOException e) {
				log.error("error sending data", e);
			}
		}
	}

	// -------------------------------------------------------------------------
	// public methods

	public void addFrameListener(FrameListener<T> listener) {
		receiveListeners.add(listener);
	}

	public void removeFrameListener(FrameListener<T> listener) {
		receiveListeners.remove(listener);
	}

	// -------------------------------------------------------------------------
	// ClientListener methods

	@Override
	public void onConnectorState(Client client, ConnectorState state) {

	}

	@Override
	public void onClientState(Client client, ClientState state) {

	}

	/** Report whether this protocol is attached to a Client. */
	public boolean isAttached() {
		synchronized (clientLock) {
			return client != null;
		}
	}

	/** Get the Client being monitored. */
	public Client getClient() {
		synchronized (clientLock) {
			return client;
		}
	}

	/** Attach to a Client. */
	public void attach(Client client) {
		synchronized (clientLock) {
			if (client == null) {
				throw new NullPointerException();
			}
			// Attaching the same client again changes nothing, so the listener is never registered
			// twice. A different client replaces the current one.
			if (this.client != client) {
				detach();

				// attach to client and register as a listener
				this.client = client;
				client.addListener(this);
			}
		}
	}

	/** Detach from the Client (if attached). */
	public void detach() {
		synchronized (clientLock) {
			if (client != null) {

				// remove listener and detach from client
				client.removeListener(this);
				client = null;
			}
		}
	}

	// -------------------------------------------------------------------------
	// send methods

	/**
	 * Send a message.
	 * 
	 * @param frame
	 *            the frame to send
	 */
	public void send(T frame, SendCallback callback, Character responseType) {
		// ACK and NACK are refused because this layer sends them itself from ackBytes and
		// nackBytes.
		if (!frame.isValid()) {
			throw new IllegalArgumentException("invalid frame");
		}
		if (frame.isAck() || frame.isNack()) {
			throw new IllegalArgumentException("protocol layer generates ACK and NACK frames");
		}

		queueMessage(new Message<>(frame, callback, responseType));
	}

	public void send(T frame, SendCallback callback, byte responseType) {
		send(frame, callback, Character.valueOf((char) responseType));
	}

	/**
	 * Send multiple frames.
	 * <p>
	 * Only print frames are allowed in multi-frame messages.
	 * </p>
	 * 
	 * @param frames
	 *            the frames to send
	 */
	public void send(Collection<T> frames, SendCallback callback) {
		// check for invalid frame types
		for (T frame : frames) {
			// Every frame is checked before anything is queued, so a rejected collection leaves
			// the queue unchanged.
			if (!frame.isPrint()) {
				throw new IllegalArgumentException("only print frames are allowed in multi-frame messages");
			}
		}

		queueMessage(new Message<T>(frames, callback));
	}

	private void queueMessage(Message<T> message) {
		log.debug("queueing message with {} frame(s), type '{}'", message.getFrameCount(),
				(char) message.peekFrame().getType());
		boolean sendNow;
		synchronized (messageQueue) {
			// see if this is the only message in the queue
			sendNow = messageQueue.isEmpty();

			// add new message to processing queue
			log.debug("{} messages already in queue", messageQueue.size());
			messageQueue.add(message);

			// send now or check retry as appropriate
			if (sendNow && !busy) {
				sendFrame();
			}
			else {
				checkRetry();
			}
		}
	}
}
