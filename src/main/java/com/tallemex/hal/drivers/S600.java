/*
 * Drives a meter over the common frame protocol. Each connector state change on the attached
 * client triggers a config request ('c'), and the reply's byte 19 sets the printer line width that
 * getLineWidth returns. The driver also sends config flags ('g') and a go-vacant command ('v').
 * attach adds the connection listener after super.attach, and detach removes it before
 * super.detach.
 */
package com.tallemex.hal.drivers;

import android.util.Log;

import com.tallemex.hal.bluetooth.client.Client;
import com.tallemex.hal.bluetooth.client.ClientAdapter;
import com.tallemex.hal.bluetooth.client.ClientListener;
import com.tallemex.hal.bluetooth.common.ConnectorState;
import com.tallemex.hal.protocols.CommonFrame;
import com.tallemex.hal.protocols.FrameListener;

/**
 * S600 meter.
 */
public class S600 extends CommonMeter
{
	private static final int FRAME_SIZE = 255;
	public static final byte REPORT_METER_CONFIG = 'c';
	public static final byte TRIP_DATA_TLC = '&';
	public static final byte REQUEST_METER_CONFIG = 'c';
	public static final byte REQUEST_TRIP_DATA_TLC = '&';
	public static final byte PING = 'p';
	
	/**
	 * Holds 24 until a config reply arrives; afterwards it holds whatever the last reply set.
	 */
	private int lineWidth = 24;
	
	// listen to ConnectorState change in order to request meter config
	private final ClientListener listener = new ClientAdapter()
	{
		@Override
		public void onConnectorState(Client client, ConnectorState state)
		{
			// Any state change, whatever the state, sends a new config request.
			requestConfig();
		}
	};
	
	public S600()
	{
		// listen for meter config
		protocol.addFrameListener(new FrameListener<CommonFrame>()
		{
			@Override
			public void onFrameReceived(CommonFrame frame)
			{
				if (frame.getType() == REPORT_METER_CONFIG)
				{
					byte[] data = frame.getData();
					// byte 19 of the meter config holds the printer line width
					if (data.length >= 20)
					{
						// '0' gives 16, '1' gives 24 and '2' gives 32. Any other byte falls back
						// to 24, while a config shorter than 20 bytes gives 16.
						switch (data[19])
						{
						case '0':
							lineWidth = 16;
							break;
						case '1':
							lineWidth = 24;
							break;
						case '2':
							lineWidth = 32;
							break;
						default:
							Log.d("", "unrecognized line width byte");
							lineWidth = 24;
							break;
						}
					}
					else
					{
						Log.d("", "meter config does not include line width");
						lineWidth = 16;
					}
					
					Log.d("", "line width set to " + lineWidth);
				}
			}
		});
	}

	@Override
	public void attach(Client client)
	{
		super.attach(client);
		client.addListener(listener);
	}
	
	@Override
	public void detach()
	{
		// Skips removal when no client is set, so detach works without a prior attach.
		if (protocol.getClient() != null)
		{
			protocol.getClient().removeListener(listener);
		}
		super.detach();
	}
	
	@Override
	public int getLineWidth()
	{
		return lineWidth;
	}
	
	@Override
	public int getFrameSize()
	{
		return FRAME_SIZE;
	}

	public void requestConfig()
	{
		CommonFrame req = new CommonFrame(REQUEST_METER_CONFIG);
		// Sent with no callback; the reply is handled only by the frame listener set up in the
		// constructor.
		protocol.send(req, null, 'c');
	}

	@Override
	public void setConfig(boolean validation, boolean runningFare, boolean pingOnHired)
	{
		// make sure the number of booleans is the same as the number of bytes...
		boolean[] b = { validation, runningFare, pingOnHired };
		byte[] c = new byte[b.length];
		for (int i = 0; i < c.length; i++)
		{
			// Each flag becomes ASCII '1' or '0' in the order validation, runningFare,
			// pingOnHired, so (true, false, true) sends "101".
			c[i] = (b[i]) ? (byte) 0x31 : (byte) 0x30;
		}
		CommonFrame frame = new CommonFrame((byte) 'g', c);
		protocol.send(frame, null, null);
	}
	
	@Override
	public void goVacant()
	{
		CommonFrame req = new CommonFrame((byte) 'v');
		protocol.send(req, null, null);		
	}

	@Override
	public boolean isGoVacantSupported()
	{
		return true;
	}

	@Override
	public int getEndingState()
	{
		return 2;
	}
}
