/*
 * Drives a Bluetooth printer that also reads cards. Print text is split into numbered 'D' frames,
 * status is asked for with an 'S' frame, and a swipe is asked for with an 'H' frame. Incoming 'H'
 * frames are parsed into card number, expiry and raw track 2, and these are handed to every
 * registered swipe listener. Listeners live in copy-on-write sets, so they can be added or removed
 * while a frame is being dispatched.
 */
package com.tallemex.hal.drivers;

import android.content.Context;
import android.graphics.Bitmap;

import com.tallemex.hal.devices.Printer;
import com.tallemex.hal.devices.PrinterListener;
import com.tallemex.hal.devices.Swipe;
import com.tallemex.hal.devices.SwipeListener;
import com.tallemex.hal.protocols.FenriNoFrame;
import com.tallemex.hal.protocols.FrameListener;
import com.tallemex.hal.protocols.FrameProtocol;
import com.tallemex.hal.protocols.P25Protocol;
import com.tallemex.hal.protocols.SendCallback;
import com.tallemex.hal.support.PrintUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support P25 printer.
 */
public class P25 extends BluetoothDriver<FenriNoFrame> implements Printer, Swipe
{
	// printer
	protected static final FenriNoFrame bridgeOnFrame = new FenriNoFrame((byte) 'D', new byte[] {}, 0);
	protected static final FenriNoFrame bridgeOffFrame = new FenriNoFrame((byte) 'D', new byte[] {}, 0);
	private static final FenriNoFrame requestPrinterStatusFrame = new FenriNoFrame((byte) 'S');
	
	private final Logger log = LoggerFactory.getLogger(getClass().getSimpleName());
	/**
	 * Copy-on-write sets let listeners be added or removed from any thread while a dispatch loop
	 * iterates over a snapshot.
	 */
	private final Set<PrinterListener> printerListeners = new CopyOnWriteArraySet<PrinterListener>();
	private final Set<SwipeListener> swipeListeners = new CopyOnWriteArraySet<SwipeListener>();
	
	@Override
	public boolean isBridgeModeSupported()
	{
		return true;
	}
	
	@Override
	public void setBridgeMode(boolean on, SendCallback callback)
	{
		protocol.send(on ? bridgeOnFrame : bridgeOffFrame, callback, null);
	}
	
	@Override
	protected FrameProtocol<FenriNoFrame> newProtocol()
	{
		return new P25Protocol();
	}
	
	@Override
	protected FrameListener<FenriNoFrame> newFrameListener()
	{
		return new FrameListener<FenriNoFrame>()
		{
			@Override
			public void onFrameReceived(FenriNoFrame frame)
			{
				log.debug("processing frame");
				// Builds one debug line of the whole frame. Bytes 33 to 126 print as quoted
				// characters and the rest print as hex, so space (32) prints as "20". The mask
				// 0xFF turns negative bytes into two digits, so -1 prints as "ff".
				final StringBuilder sb = new StringBuilder();
				sb.append("frame bytes:");
				for (byte b : frame.getBytes())
				{
					sb.append(' ');
					if ((b > 32) && (b < 127))
					{
						sb.append('\'');
						sb.append((char) b);
						sb.append('\'');
					}
					else
					{
						sb.append(Integer.toHexString(0xFF & b));
					}
				}
				log.debug(sb.toString());
				
				final byte[] data = frame.getData();
				
				final byte type = frame.getType();
				switch (type)
				{
				// Magnetic Stripe Data from Card Reader
				case 'H':
				{
					String track2 = "";
					
					// The outer check keeps the 4-digit length read in bounds. A non-digit length
					// makes Integer.parseInt throw NumberFormatException, and nothing here catches
					// it.
					if (data.length >= 5) // each track is prefixed with its number and a 4 digit length
					{
						if (data[0] == (byte) '1')
						{
							// 1234ABC... 2345DEF...
							// |--4---|5...| |--4---|6...
							int track1len = 5 + Integer.parseInt(new String(data, 1, 4));
							if ((data.length >= track1len + 5) && (data[track1len] == (byte) '2'))
							{
								int track2off = track1len;
								int track2len = Integer.parseInt(new String(data, track2off + 1, 4));
								if (data.length >= track2off + track2len + 5)
								{
									track2 = new String(data, track2off + 5, track2len);
								}
							}
						}
						else if (data[0] == (byte) '2')
						{
							// 1234ABC...
							// |--4---|5...
							int track2len = Integer.parseInt(new String(data, 1, 4));
							// For data holding only track 2, such as "20004DEFG": the length is 4,
							// 9 >= 4 + 5 holds, and track2 = "DEFG".
							if (data.length >= track2len + 5)
							{
								track2 = new String(data, 5, track2len);
							}
						}
					}
					
					// The raw value is kept before the edge characters are trimmed, so listeners
					// get both the trimmed fields and the raw track.
					final String rawTrack2 = track2;
					
					String card = "";
					String exp = "";
					
					if (track2.length() > 0)
					{
						// Drops one non-digit character at each end, leaving only the digits and
						// the '=' separator.
						if (!Character.isDigit(track2.charAt(0)))
						{
							track2 = track2.substring(1);
						}
						if (!Character.isDigit(track2.charAt(track2.length() - 1)))
						{
							track2 = track2.substring(0, track2.length() - 1);
						}
						
						int sep = track2.indexOf('=');
						if (sep == -1)
						{
							card = track2;
						}
						else
						{
							card = track2.substring(0, sep);
							// The four characters after '=' are reordered from the stored
							// year-month into month-year. For "1234567890123456=2512101", card =
							// "1234567890123456" and exp = "12" + "25" = "1225".
							exp =
								new StringBuilder(track2.substring(sep + 3, sep + 5)).append(track2.substring(sep + 1,
									sep + 3)).toString();
						}
					}
					
					// Listeners are called even when no track 2 was found; card, exp and raw are
					// then all empty strings.
					for (SwipeListener listener : swipeListeners)
					{
						listener.onSwipe(card, exp, rawTrack2);
					}
					
					break;
				}
				
				default:
					log.warn("unexpected frame type: '{}'", (char) type);
				}
			}
		};
	}
	
	@Override
	public void print(Bitmap bmp, SendCallback sendCallback)
	{
	}
	
	@Override
	public void print(String str, SendCallback sendCallback)
	{
		// The splitter uses the 3000-byte frame size and 24-character line width. Each part
		// becomes a 'D' frame numbered by its index from 0, and the whole list goes out in one
		// send with the caller's callback.
		final List<byte[]> parts = PrintUtil.splitFrames(str, getFrameSize(), getLineWidth());
		final List<FenriNoFrame> frames = new LinkedList<FenriNoFrame>();
		for (int i = 0; i < parts.size(); i++)
		{
			frames.add(new FenriNoFrame((byte) 'D', parts.get(i), i));
		}
		protocol.send(frames, sendCallback);
	}
	
	@Override
	public void requestPrinterStatus(SendCallback sendCallback)
	{
		protocol.send(requestPrinterStatusFrame, sendCallback, null);
	}
	
	@Override
	public int getLineWidth()
	{
		return 24;
	}
	
	@Override
	public int getFrameSize()
	{
		return 3000;
	}
	
	@Override
	public boolean isImageSupported()
	{
		return true;
	}
	
	@Override
	public void addPrinterListener(PrinterListener printerListener)
	{
		printerListeners.add(printerListener);
	}
	
	@Override
	public void removePrinterListener(PrinterListener printerListener)
	{
		printerListeners.remove(printerListener);
	}
	
	@Override
	public void removePrinterListeners()
	{
		printerListeners.clear();
	}
	
	// Swipe
	
	@Override
	public boolean canPromptForTip()
	{
		return false;
	}
	
	@Override
	public void promptForTip(SendCallback sendCallback)
	{
		// No frame is sent; the callback is told false at once, so it must not be null.
		sendCallback.onResponse(false);
	}
	
	@Override
	public void requestSwipe(SendCallback sendCallback)
	{
		// Asks for a swipe with payload "99". The card data comes back later as an 'H' frame
		// through the frame listener above.
		protocol.send(new FenriNoFrame((byte) 'H', "99".getBytes(), 0), sendCallback, 'H');
	}
	
	@Override
	public void addSwipeListener(SwipeListener swipeListener)
	{
		swipeListeners.add(swipeListener);
	}
	
	@Override
	public void removeSwipeListener(SwipeListener swipeListener)
	{
		swipeListeners.remove(swipeListener);
	}
	
	@Override
	public void removeSwipeListeners()
	{
		swipeListeners.clear();
	}
	
	@Override
	public boolean needsContext()
	{
		// No Context is needed, so setContext below does nothing.
		return false;
	}
	
	@Override
	public void setContext(Context context)
	{
	}
}
