/*
 * Drives an IDTech uniMag Shuttle card reader through its library. setContext must run first: it
 * builds the reader with this class's callback, forces a fixed connection profile, then registers
 * for events. requestSwipe only asks for the serial number; the callback's command result for that
 * reply starts the swipe. Unencrypted card data is matched for track 2, and card, expiry and raw
 * text go to every registered listener.
 */
package com.tallemex.hal.drivers;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;

import com.tallemex.hal.devices.Swipe;
import com.tallemex.hal.devices.SwipeListener;
import com.tallemex.hal.protocols.SendCallback;
import com.tallemex.hal.support.Track2Matcher;
import com.tallemex.tranair.TranAirSettings;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support Shuttle swipe.
 */
public class Shuttle implements Swipe
{
	private static final Logger log = LoggerFactory.getLogger(Shuttle.class.getSimpleName());
	
	/**
	 * Null until setContext, so requestSwipe called earlier throws NullPointerException.
	 */
	private uniMagReader mReader;
	private Context mContext;
	private final Set<SwipeListener> mListeners = new CopyOnWriteArraySet<SwipeListener>();
	
	/**
	 * Receives reader events. Most of them are only logged; the command result and card data
	 * events carry the swipe flow.
	 */
	private class ReaderCallback implements uniMagReaderMsg
	{
		@Override
		public void onReceiveMsgAutoConfigProgress(int progress)
		{
			log.debug("onReceiveMsgAutoConfigProgress({})", progress);
		}
		
		@Override
		public void onReceiveMsgAutoConfigProgress(int selectedVol, double threshold, String elapsedTime)
		{
			log.debug("onReceiveMsgAutoConfigProgress({}, {}, \"{}\")", new Object[] { selectedVol, threshold, elapsedTime });
		}
		
		@Override
		public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile)
		{
			log.debug("onReceiveMsgAutoConfigCompleted({})", profile);
		}
				
		@Override
		public void onReceiveMsgToConnect()
		{
			log.debug("onReceiveMsgToConnect()");			
		}
		
		@Override
		public void onReceiveMsgConnected()
		{
			log.debug("onReceiveMsgConnected()");
		}
		
		@Override
		public void onReceiveMsgDisconnected()
		{
			log.debug("onReceiveMsgDisconnected()");
		}
				
		@Override
		public void onReceiveMsgTimeout(String timeout)
		{
			log.debug("onReceiveMsgTimeout(\"{}\")", timeout);
		}
		
		@Override
		public void onReceiveMsgToSwipeCard()
		{
			log.debug("onReceiveMsgToSwipeCard()");
		}
		
		@Override
		public void onReceiveMsgProcessingCardData()
		{
			log.debug("onReceiveMsgProcessingCardData()");
		}
				
		@Override
		public void onReceiveMsgCardData(byte flagOfEncryption, byte[] msrData)
		{
			log.debug("onReceiveMsgCardData({}, [{} bytes])", flagOfEncryption, msrData.length);
			// only unencrypted data can be used
			if (flagOfEncryption == 0)
			{
				// Decoded with the platform default charset before track 2 is searched for.
				final String data = new String(msrData);
				
				final Track2Matcher t2m = new Track2Matcher();
				// When no track 2 matches, the swipe is only logged and listeners hear nothing.
				if (t2m.find(data))
				{
					final String card = t2m.getCard();
					final String exp = t2m.getExpMMYY();
					
					for (SwipeListener listener : mListeners)
					{
						listener.onSwipe(card, exp, data);
					}
				}
				else
				{
					log.warn("no track2 found");
				}
			}
			else
			{
				log.warn("bogus flags - probably a swipe timeout");
			}
		}

		@Override
		public void onReceiveMsgCommandResult(int cmd, byte[] data)
		{
			log.debug("onReceiveMsgCommandResult({}, [{} bytes])", cmd, data.length);
			// a successful serial number reply starts the swipe
			if (cmd == 0x7 && data.length > 3 && data[0] == 0x6)
			{
				mReader.setTimeoutOfSwipeCard(60);
				mReader.startSwipeCard();
			}
		}
		
		@Override
		public void onReceiveMsgFailureInfo(int operationId, String message)
		{
			log.debug("onReceiveMsgFailureInfo({}, \"{}\")", operationId, message);
		}
		
		@Override
		public boolean getUserGrant(int type, String tip)
		{
			log.debug("getUserGrant({}, \"{}\")", type, tip);
			// Only request type 1 is refused; every other type is granted.
			boolean granted = true;
			if (type == 1)
			{
				// deny user grant; means the file will not be updated from server.
				log.warn("denied request to download XML");
				granted = false;
			}
			return granted;
		}

		@Deprecated
		@Override
		public void onReceiveMsgSDCardDFailed(String sdTypeResult)
		{
			log.debug("onReceiveMsgSDCardDFailed(\"{}\")", sdTypeResult);
		}

		@Override
		public void onReceiveMsgToCalibrateReader()
		{
		}
	}
	
	@Override
	public void setContext(Context context)
	{
		if (context == null)
		{
			throw new NullPointerException("context is null");
		}
		
		// The reader keeps the application context rather than the caller's, so it does not hold
		// on to a shorter-lived component.
		mContext = context.getApplicationContext();
		
		mReader = new uniMagReader(new ReaderCallback(), mContext, uniMagReader.ReaderType.SHUTTLE);
		mReader.setVerboseLoggingEnable(true);
		
		// The profile is applied before registerListen, so the reader connects with these fixed
		// values rather than running auto config.
		forceConfig();
		
		mReader.registerListen();
	}
	
	/**
	 * Builds a fixed profile. The baud rate is the only value read from settings; all other values
	 * are constants, and the profile is passed to connectWithProfile.
	 */
	private void forceConfig()
	{
		log.debug("forcing template_9600_1");
		
		StructConfigParameters config = new StructConfigParameters();
		
		config.setDirectionOutputWave((short)1);
		config.setFrequenceInput(48000);
		config.setFrequenceOutput(48000);
		config.setRecordBufferSize(8192);
		config.setRecordReadBufferSize(8192 * 20);
		config.setWaveDirection(1);
		config.set_Low((short) (-10000)); 
		config.set_High((short) 10000);
		config.set__Low((short) (-2000));			
		config.set__High((short) 2000); 
		config.sethighThreshold((short) 4000);
		config.setlowThreshold((short) (-4000));				
		config.setdevice_Apm_Base(25000.0);
		config.setMin((short) 2);
		config.setMax((short) 8);
		config.setBaudRate(TranAirSettings.getIdTechBaud());
		config.setPreAmbleFactor((short) 2);
		config.setShuttleChannel((byte) 0x30);
		config.setForceHeadsetPlug((short) 0); // NO 		
		config.setUseVoiceRecognition((short) 1); // YES
		config.setVolumeLevelAdjust((short) 0);		
		
		mReader.connectWithProfile(config);
	}
	
	@Override
	public void requestSwipe(SendCallback sendCallback)
	{
		// The callback is not used; the swipe itself is started later in onReceiveMsgCommandResult
		// when the serial number reply arrives.
		mReader.sendCommandGetSerialNumber();
	}
	
	@Override
	public boolean needsContext()
	{
		return true;
	}

	@Override
	public void addSwipeListener(SwipeListener listener)
	{
		// Null listeners are rejected here, so the dispatch loop never meets one.
		if (listener == null)
		{
			throw new NullPointerException();
		}
		mListeners.add(listener);
	}
	
	@Override
	public void removeSwipeListener(SwipeListener listener)
	{
		mListeners.remove(listener);
	}
	
	@Override
	public void removeSwipeListeners()
	{
		mListeners.clear();
	}
	
	@Override
	public boolean canPromptForTip()
	{
		return false;
	}
	
	@Override
	public void promptForTip(SendCallback sendCallback)
	{
		// Callers should check canPromptForTip, which is false, because this always throws.
		throw new UnsupportedOperationException();
	}
}
