/*
 * Acts as an S600 meter but swaps in CommonProtocol_NoBusy and sends print text as 'd' frames. The
 * data of every such frame starts with the byte '2'.
 */
package com.tallemex.hal.drivers;

import com.tallemex.hal.protocols.CommonFrame;
import com.tallemex.hal.protocols.CommonProtocol;
import com.tallemex.hal.protocols.CommonProtocol_NoBusy;
import com.tallemex.hal.protocols.SendCallback;
import com.tallemex.hal.support.PrintUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * S620 meter. same as the S600 except it uses the No Busy protocol and prefixes print frames.
 */
public class S620 extends S600
{
	@Override
	protected CommonProtocol newProtocol()
	{
		return new CommonProtocol_NoBusy();
	}
	
	@Override
	public void print(String str, SendCallback sendCallback)
	{
		// One byte is reserved for the prefix, so with S600's 255-byte frame size each part holds
		// at most 254 bytes and each frame's data holds at most 255.
		final List<byte[]> parts = PrintUtil.splitFrames(str, getFrameSize() - 1, getLineWidth());
		final List<CommonFrame> frames = new LinkedList<CommonFrame>();
		for (byte[] part : parts)
		{
			byte[] data = new byte[part.length + 1];
			data[0] = (byte) '2';
			System.arraycopy(part, 0, data, 1, part.length);
			frames.add(new CommonFrame((byte) 'd', data));
		}
		protocol.send(frames, sendCallback);
	}
}
