package com.tallemex.hal.protocols;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Message wrapper for frame-based communication. Messages contain a Queue of {@link AbstractFrame}
 * objects. Messages can be sent to a remote endpoint from higher level application logic on the
 * local endpoint. An empty message does not make sense.
 * 
 * @see FrameProtocol
 * 
 * @param <T> a concrete AbstractFrame implementation
 */
class Message<T extends AbstractFrame> {

	/**
	 * Frames are consumed head first; the message has no more to send once this queue is empty.
	 */
	private final Queue<T> frames = new LinkedList<T>();
	private final SendCallback callback;
	/**
	 * Null means no response is awaited; the multi-frame constructor always leaves it null.
	 */
	private final Character responseType;

	/**
	 * Creates a new Message which contains a single frame
	 * 
	 * @param frame note that frame must not be null
	 * @param callback may be null
	 * @param responseType an application-specific magic number. This can be null if no response is expected.
	 * @throws IllegalArgumentException if frame is null
	 */
	public Message(T frame, SendCallback callback, Character responseType) {
		// Rejecting null here means peekFrame cannot return null right after construction.
		if (frame == null) {
			throw new IllegalArgumentException("tried to create a message with a null frame");
		}
		frames.add(frame);
		this.callback = callback;
		this.responseType = responseType;
	}

	/**
	 * Creates a new Message which contains multiple frames
	 * 
	 * @param frames note that none of the elements of frames may be null
	 * @param callback may be null
	 * @throws NullPointerException if frames is null
	 * @throws IllegalArgumentException if frames is empty or any of its elements are null
	 */
	public Message(Collection<T> frames, SendCallback callback) {
		if (frames == null) {
			throw new NullPointerException();
		}
		if (frames.isEmpty()) {
			throw new IllegalArgumentException("tried to create a message without any frames");
		} else if (frames.contains(null)) {
			throw new IllegalArgumentException("tried to create a message with a null frame");
		}
		// The elements are copied into this queue, so later changes to the caller's collection do
		// not change the message.
		this.frames.addAll(frames);
		this.callback = callback;
		this.responseType = null;
	}

	public boolean hasNextFrame() {
		return !frames.isEmpty();
	}

	public T peekFrame() {
		// Returns null once every frame has been removed.
		return frames.peek();
	}

	public T removeFrame() {
		return frames.poll();
	}

	public boolean hasCallback() {
		return callback != null;
	}

	public SendCallback getCallback() {
		return callback;
	}

	public boolean hasResponseType() {
		return responseType != null;
	}

	public Character getResponseType() {
		return responseType;
	}

	public int getFrameCount() {
		return frames.size();
	}

}
