/*
 * Breaks text into byte chunks for printing: each line is wrapped to the print width, then the
 * lines are packed into frames no longer than the frame size.
 */
package com.tallemex.hal.support;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintUtil {

	private static final Logger log = LoggerFactory.getLogger(PrintUtil.class.getSimpleName());
	
	public static List<byte[]> splitFrames(String text, int frameSize, int printWidth) {
		// Requiring frameSize to be at least printWidth means any single wrapped line fits in one
		// frame.
		if (frameSize < 1 || printWidth < 1 || frameSize < printWidth) {
			throw new IllegalArgumentException("this is madness!");
		}
		log.debug("original text:\n{}", text);
		List<byte[]> frames = new LinkedList<byte[]>();
		List<String> lines = new LinkedList<String>();
		// match "\r\n" first so it counts as a single line break
		String[] split = text.split("\r\n|\r|\n");
		for (String line : split) {
			if (line.length() > printWidth) {
				// With width 4, a 10-character line gives pieces of 4, 4 and 2 characters, and
				// only the short last piece gets a newline.
				for (int start = 0; start < line.length(); start += printWidth) {
					String sub = line.substring(start, Math.min(printWidth, line.length() - start) + start);
					if (sub.length() < printWidth) {
						sub += '\n';
					}
					lines.add(sub);
				}
			} else if (line.length() < printWidth) {
				lines.add(line + '\n');
			} else {
				lines.add(line);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			// A frame is flushed before a line would overflow it, and the last, partly filled
			// frame is added after the loop.
			if (sb.length() + line.length() > frameSize) {
				frames.add(sb.toString().getBytes());
				sb.setLength(0);
			}
			sb.append(line);
		}
		frames.add(sb.toString().getBytes());
		log.debug("split text into {} frames", frames.size());
		for (byte[] frame : frames) {
			log.debug("frame ({} bytes):\n{}", frame.length, new String(frame));
		}

		return frames;
	}
	
	private PrintUtil() {
		// intentionally left blank
	}

}
