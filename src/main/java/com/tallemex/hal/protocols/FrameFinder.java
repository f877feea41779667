package com.tallemex.hal.protocols;

import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The FrameFinder receives read-window size byte arrays, parses the bytes in
 * each for a start-of-frame (SOF) and end-of-frame (EOF) signal, and stores
 * the resulting frame bytes in a Queue. If more than one frame is packed in the
 * incoming data packet, then multiple frames will be stored for processing. A
 * frame that is split between data packets will be properly reconstructed so
 * long as the data arrives in the proper order.
 * <p>
 * The FrameFinder is usable by any input device that the programmer wishes to
 * extract only frames from. A read operation from an InputStream, for instance,
 * may return with anywhere from zero to several frames worth of data.
 * 
 */
public class FrameFinder {

	private final Logger log = LoggerFactory.getLogger(getClass().getSimpleName());
	private final byte[] buffer;
	private final byte sof;
	private final byte eof;
	
	private int len = 0;
	/**
	 * Partial-frame state persists across scan calls, so a frame split over several reads is
	 * rebuilt if the pieces arrive in order.
	 */
	private boolean inFrame = false;

	/**
	 * A plain LinkedList, so scan, hasFrame and getFrame need to run on one thread at a time.
	 */
	Deque<byte[]> frames = new LinkedList<byte[]>();

	/**
	 * Create a FrameFinder.
	 * 
	 * @param sof
	 *            the delimiter signaling the beginning of a frame.
	 * @param eof
	 *            the delimiter signaling the end of a frame.
	 * @param bufferSize
	 *            the size of the buffer holding the frame being assembled.
	 */
	public FrameFinder(byte sof, byte eof, int bufferSize) {
		this.sof = sof;
		this.eof = eof;
		this.buffer = new byte[bufferSize];
	}

	/**
	 * Search the specified data for frames.
	 * <p>
	 * If frames are found, copies of them are made and added onto the frames
	 * Queue ({@link #hasFrame} returns true, and the next frame can be
	 * retrieved using {@link #getFrame}).
	 * </p>
	 * 
	 * @param input
	 *            a buffer containing zero or more frames.
	 * @return <code>true</code> if at least one frame is found, and
	 *         <code>false</code> otherwise
	 * 
	 */
	public boolean scan(byte[] input) {
		log.debug("received {} bytes", input.length);
		boolean foundFrame = false;
		for (byte b : input) {
			// This check runs before the next byte is stored, so a frame of exactly buffer.length
			// bytes, EOF included, still fits (1024 bytes with a 1024 buffer). The byte that
			// triggered the drop is then handled as outside a frame, so a SOF there starts a new
			// frame.
			if (inFrame && len >= buffer.length) {
				// the frame does not fit in the buffer: drop it and resync on the next SOF
				log.warn("discarding frame exceeding {} bytes", buffer.length);
				len = 0;
				inFrame = false;
			}
			if (inFrame) {
				// A SOF inside a frame, other than the skipped repeat, is stored as data and does
				// not restart the frame.
				if (b == eof) {
					log.debug("found a frame");
					buffer[len++] = b;
					frames.add(Arrays.copyOf(buffer, len));
					len = 0;
					inFrame = false;
					foundFrame = true;
				}
				else if (b != sof || len != 1){
					// a repeated SOF directly after the first one is skipped
					buffer[len++] = b;
				}
			}
			else if (b == sof) {
				// Bytes outside a frame are ignored until a SOF arrives.
				buffer[len++] = b;
				inFrame = true;
			}
		}

		return foundFrame;
	}

	/**
	 * Returns true if there is one or more frames.
	 * 
	 * @return <code>true</code> if there is one or more received frames, or
	 *         <code>false</code> if none
	 */
	public boolean hasFrame() {
		return !frames.isEmpty();
	}

	/**
	 * Returns the next bytes from the received frame queue.
	 * 
	 * @return A byte array containing a frame
	 * @throws java.util.NoSuchElementException
	 *             if no frame exists
	 */
	public byte[] getFrame() {
		return frames.remove();
	}
}
