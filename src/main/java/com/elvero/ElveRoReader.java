/*
 * Drives a MagTek card reader and reports its connection state and swiped card data to a
 * caller-supplied Handler. The constructor records the phone's audio mode, ringer mode,
 * speakerphone flag and music volume, then creates the MagTekSCRA engine bound to an internal
 * callback. start mutes music audio, sets normal audio mode and reopens the device, and for device
 * type 1 it first loads audio settings from a saved file, the configuration web service, or
 * per-model defaults. The callback maps device states onto reader states, and after a completed
 * transfer it parses the tracks into a Bundle and saves any newly loaded configuration XML. stop
 * restores the recorded audio settings and closes the device.
 */
package com.elvero;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.magtek.mobile.android.scra.ConfigParam;
import com.magtek.mobile.android.scra.MTSCRAException;
import com.magtek.mobile.android.scra.MagTekSCRA;
import com.magtek.mobile.android.scra.ProcessMessageResponse;
import com.magtek.mobile.android.scra.SCRAConfiguration;
import com.magtek.mobile.android.scra.SCRAConfigurationDeviceInfo;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.android.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

/**
 * This class implements Card Reader functionality.
 */
public class ElveRoReader {
	
	/**
	 * Log tag used by all of this class's log calls except the "Device" and "Swipe" messages.
	 */
	private static final String TAG = ElveRoReader.class.getSimpleName();
	public static final int CARD_READER_MAGTEK_MAGNESAFE = 1;
	/**
	 * Placed as the last element of the encrypted-data array built in displayResponseData.
	 */
	public static final String CARD_TYPE_SWIPED = "C";
	
	/** Device is idle. */
    public static final int STATUS_CARD_READER_IDLE = 1;
    
    /** Card reader is processing swipe. */
    public static final int STATUS_CARD_READER_PROCESSCARD = 2;
    
    /** Represents a successful transaction result. */
    private static final String TRAN_RESULT_SUCCESS = "S";
    
    /** Magtek URL for obtaining device configuration profiles.*/
    public static final String CONFIGWS_URL = "https://deviceconfig.magensa.net/service.asmx";

    /** Username for obtaining device configuration profiles .*/
    private static final String CONFIGWS_USERNAME = "YOUR_CONFIGWS_USERNAME";

    /** Password for obtaining device configuration profiles .*/
    private static final String CONFIGWS_PASSWORD = "YOUR_CONFIGWS_PASSWORD";

    /** Reader type for obtaining device configuration profiles .*/
    private static final int CONFIGWS_READERTYPE = 0;

    /** Name of local MagTek configuration file .*/
    public static final String CONFIG_FILE = "MTSCRADevConfig.cfg";
	
	/**
	 * Used only to open the private configuration file in readSettingsFile and writeSettings.
	 */
	Context mContext;
    /**
     * Reader state written only through setState: 0 after disconnect, 1 while connecting, 2 once
     * connected.
     */
    private int mState;
    private Handler mHandler;
    /**
     * Music volume captured in the constructor and again in start; closeDevice and the disconnect
     * callback put the stream back to this level.
     */
    AudioManager mAudioMgr;
    int currentVolume = 0;
    /** Magnetic card reader engine. */
    private MagTekSCRA mMTSCRA;
    /** Current device state. */
    private int mIntCurrentDeviceStatus;
    
    /** Current MagTek device configuration. */
    String mStringLocalConfig;
    
    /** Speakerphone state before start. */
    boolean oldIsSpeakerPhoneOn;
    
    /** Audio mode before start. */
    int oldAudioMode;
    
    /** Ringer mode before start. */
    int oldRingerMode;
	
    /**
     * Audio mode, ringer mode and speakerphone flag are captured only here, so stop restores the
     * values from construction time, not from the latest start.
     */
    public ElveRoReader(Context context, Handler handler, AudioManager audioMgr) {
		mContext = context;
		mHandler = handler;
		mAudioMgr = audioMgr;
		currentVolume = mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);

        oldAudioMode = audioMgr.getMode();
        oldRingerMode = audioMgr.getRingerMode();
        oldIsSpeakerPhoneOn = audioMgr.isSpeakerphoneOn();
        
        // Starts in state 0 without notifying the handler.
        setState(0, false);
		// Instance field initializers run before the constructor body, so mSCRADataHandler is
		// already built when it is passed to the engine.
		mMTSCRA = new MagTekSCRA(mSCRADataHandler);
		// Must follow the engine's creation because initializeData calls clearBuffers on it.
		initializeData();
	}
	
    /**
     * Updates the reader state and optionally notifies the handler.
     * 
     * @param state new state
     * @param notify whether to send the new state to the handler
     */
    private synchronized void setState(int state, boolean notify) {
        // Logs the transition as old -> new, for example "setState() 1 -> 2".
        Log.i(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        if (notify) {
            // The new state travels in arg1; arg2 is fixed at -1.
            mHandler.obtainMessage(Index.READER_STATE_CHANGED, state, -1).sendToTarget();
        }

    }
    
    /**
     * Return the current connection state. */
    public synchronized int getState() {
        return mState;
    }
    
    /**
     * Re-reading the volume here means the later restore returns the level from just before this
     * start. Music stays at 0 until the callback reports a connection and raises it to the
     * maximum.
     */
    public void start() {
        Log.d(TAG, "start");
        currentVolume = mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        mAudioMgr.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        mAudioMgr.setMode(AudioManager.MODE_NORMAL);
        mAudioMgr.setSpeakerphoneOn(false);
        startListening();
    }

    
    /**
     * Closing an already connected device first makes openDevice always start from a closed
     * device.
     */
    private void startListening() {
	
	    if (mMTSCRA.isDeviceConnected()) {
		    closeDevice();
	    }
	
	    openDevice();
	}

    /**
     * The music volume is set to 0 here, but closeDevice, reached through stopListening, then sets
     * it back to currentVolume, so that level is what remains.
     */
    public void stop() {
        Log.d(TAG, "stop");
        mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        mAudioMgr.setMode(oldAudioMode);
        mAudioMgr.setRingerMode(oldRingerMode);
        mAudioMgr.setSpeakerphoneOn(oldIsSpeakerPhoneOn);
        stopListening();
    }
    
    /**
     * Buffers are cleared and the status reset before the device is closed.
     */
    public void stopListening()
	{
		initializeData();
		
		closeDevice();
	}
	
	private void initializeData() {
        mMTSCRA.clearBuffers();

        // Initialize device state variable (disconnected).
        mIntCurrentDeviceStatus = 0;
    }
	
    /**
     * Returns whether the MagTek device is connected.
     * @return true if the device is connected; otherwise, false
     */
    public boolean isPlayingPowerSound() {
        // Reports the engine's connection flag directly; it does not read mState.
        return mMTSCRA.isDeviceConnected();
    }
    
    /*
     * MagTek Platform-Specific Magnetic Card Reader Routines.
     */
    
    /**
     * Connects to MagTek device.
     */
    private void openDevice() {
        try {
        	Log.d(TAG, "Opening Device");
            // Audio jack device
            if (mMTSCRA.getDeviceType() == 1) {
                // Only device type 1 gets audio settings; other types open with whatever
                // configuration the engine already has.
                setupAudioParameters();
            }
            // Skipped when setupAudioParameters throws. The device then stays closed and mHandler
            // gets message 3.
            mMTSCRA.openDevice();
        } catch (MTSCRAException ex) {
            Log.w(TAG, "error opening device", ex);
            // An open failure is reported with the same message code as a failed swipe, with both
            // args set to -1.
            mHandler.obtainMessage(Index.CARD_SWIPED_ERROR_PARSING, -1, -1).sendToTarget();
        }
    }
    
    /**
     * Disconnects from MagTek device.
     */
    public void closeDevice() {
    	// The music volume below is restored whether or not an engine exists.
    	if (mMTSCRA != null) {
    		mMTSCRA.closeDevice();
    	}
        mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }
    
    /**
     * Reads entire contents of given file.
     * 
     * @param context context
     * @param filePath file path
     * @return entire contents of file
     */
    public static String readSettingsFile(Context context, String filePath) throws IOException {
        // The character buffer is sized from available() and filled by a single read call. A
        // missing file makes openFileInput throw, which getConfigurationLocal catches.
        FileInputStream fis = context.openFileInput(filePath);
        InputStreamReader isr = new InputStreamReader(fis);  
        char[] inputBuffer = new char[fis.available()];  
        isr.read(inputBuffer);  
        String data = new String(inputBuffer);  

        // The reader is closed before the stream it wraps.
        isr.close();
        fis.close();
        
        return data;
    }
    
    /**
     * MODE_PRIVATE replaces any earlier file contents. The writer is closed in finally so its data
     * is flushed even if write throws; fos.close then runs only when no exception escaped.
     */
    public static void writeSettings(Context context, String data, String filePath) throws IOException {
        FileOutputStream fos = context
                .openFileOutput(filePath, Context.MODE_PRIVATE);
        OutputStreamWriter osw = new OutputStreamWriter(fos);
        try {
            osw.write(data);
        } finally {
            osw.close();
        }
        fos.close();
    }


    /**
     * Retrieves MagTek configuration.
     * @param model model
     * @return retrieved local configuration; otherwise, empty string
     */
    String getConfigurationLocal(String model) {
        
        // The model argument is used only in this log line; the file name is the same for every
        // model.
        Log.e(TAG, "BUILD MODEL: " + model);
        // Stays empty when reading fails, and an empty result makes setupAudioParameters ask the
        // web service.
        String strXMLConfig = "";
        
        try {
            strXMLConfig = readSettingsFile(mContext, CONFIG_FILE);
        } catch (Exception ex) {
            Log.w(TAG, "error getting configuration", ex);
        }
        
        if (strXMLConfig == null) {
        	strXMLConfig = "";
        }
        
        return strXMLConfig;
    }

    /**
     * Saves MagTek configuration to file.
     * @param configXml configuration XML
     */
    void setConfigurationLocal(String configXml) {
        // A failed write is only logged, so with no saved file the next open asks the web service
        // again.
        try {
            writeSettings(mContext, configXml, CONFIG_FILE);
        } catch (Exception ex) {
            Log.w(TAG, "error setting configuration", ex);
        }
    }

    /**
     * Logs contents of a configuration XML response.
     * @param pResponse process message response
     */
    static void dumpWebConfigResponse(ProcessMessageResponse pResponse) {
        // Only logs. Every exception is caught here so that logging cannot interrupt
        // setupAudioParameters. Per-configuration blocks are logged only when the payload status
        // number is 0 and at least one configuration exists, while the payload status lines are
        // logged whenever Payload and its StatusCode are non-null.
        try {
            if (pResponse != null) {
                if (pResponse.Payload != null && pResponse.Payload.StatusCode != null) {
                    String strDisplay;
                    if (pResponse.Payload.StatusCode.Number == 0
                            && pResponse.Payload.SCRAConfigurations.size() > 0) {
                        for (int i = 0; i < pResponse.Payload.SCRAConfigurations.size(); i++) {
                            SCRAConfiguration tConfig = ((SCRAConfiguration) pResponse.Payload.SCRAConfigurations.elementAt(i));
                            strDisplay = "********* Config:" + Integer.toString(i + 1) + "***********\n";
                            strDisplay += "DeviceInfo:Model:" + tConfig.DeviceInfo.getProperty(5) + "\n";
                            strDisplay += "DeviceInfo:Device:" + tConfig.DeviceInfo.getProperty(4) + "\n";
                            strDisplay += "DeviceInfo:Firmware:" + tConfig.DeviceInfo.getProperty(2) + "\n";
                            strDisplay += "DeviceInfo.Platform:" + tConfig.DeviceInfo.getProperty(3) + "\n";
                            strDisplay += "DeviceInfo:Product:" + tConfig.DeviceInfo.getProperty(6) + "\n";
                            strDisplay += "DeviceInfo:Release:" + tConfig.DeviceInfo.getProperty(1) + "\n";
                            strDisplay += "DeviceInfo:SDK:" + tConfig.DeviceInfo.getProperty(0) + "\n";
                            strDisplay += "DeviceInfo:Status:" + tConfig.DeviceInfo.getProperty(7) + "\n";
                            strDisplay += "ReaderType.Name:" + tConfig.ReaderType.getProperty(2) + "\n";
                            strDisplay += "ReaderType.Type:" + tConfig.ReaderType.getProperty(1) + "\n";
                            strDisplay += "ReaderType.Version:" + tConfig.ReaderType.getProperty(0) + "\n";
                            strDisplay += "ReaderType.SDK:" + tConfig.ReaderType.getProperty(3) + "\n";
                            strDisplay += "StatusCode.Description:" + tConfig.StatusCode.Description + "\n";
                            strDisplay += "StatusCode.Number:" + tConfig.StatusCode.Number + "\n";
                            strDisplay += "StatusCode.Version:" + tConfig.StatusCode.Version + "\n";
                            
                            // Each configuration parameter adds three lines: name, type and value.
                            for (int j = 0; j < tConfig.ConfigParams.size(); j++) {
                                strDisplay += "ConfigParam.Name:"
                                        + ((ConfigParam) tConfig.ConfigParams.elementAt(j)).Name
                                        + "\n";
                                strDisplay += "ConfigParam.Type:"
                                        + ((ConfigParam) tConfig.ConfigParams.elementAt(j)).Type
                                        + "\n";
                                strDisplay += "ConfigParam.Value:"
                                        + ((ConfigParam) tConfig.ConfigParams.elementAt(j)).Value
                                        + "\n";
                            }
                            strDisplay += "*********  Config:" + Integer.toString(i + 1)
                                    + "***********\n";
                            
                            Log.e(TAG, strDisplay);
                        }
                    }
                    strDisplay = "Payload.StatusCode.Version:"
                            + pResponse.Payload.StatusCode.getProperty(2) + "\n";
                    strDisplay += "Payload.StatusCode.Number:"
                            + pResponse.Payload.StatusCode.getProperty(0) + "\n";
                    strDisplay += "Payload.StatusCode.Description:"
                            + pResponse.Payload.StatusCode.getProperty(1) + "\n";
                    
                    Log.e(TAG, strDisplay);
                }
            } else {
                Log.e(TAG, "Configuration Not Found");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception:" + ex.getMessage());
        }
    }
    /**
     * Applies per-model audio settings for audio jack devices when no configuration profile is available.
     * 
     * @throws MTSCRAException
     */
    void setAudioConfigManual() throws MTSCRAException {
        
        // Upper-casing with Locale.US keeps the comparisons below independent of the device's
        // default locale.
        String model = Build.MODEL.toUpperCase(Locale.US);
        
        Log.e("Device", "Model: " + model);
        
        try {
            // Only the first branch matches by substring; the others need exact model names. Each
            // branch passes a single parameter string ending in a comma, and models matching none
            // of them get the same VRECOG source as the third branch.
            if (model.contains("DROID RAZR") || model.equals("TRANSFORMER TF101")
                    || model.contains("XT910")) {
                Log.e(TAG, "Found Setting 48000 for :" + model);
                mMTSCRA.setConfigurationParams("INPUT_SAMPLE_RATE_IN_HZ=48000,");
                
            } else if (model.equals("DROID PRO") || model.equals("MB508") || model.equals("DROIDX")
                    || model.equals("DROID2") || model.equals("MB525")) {
                Log.e(TAG, "Found Setting 32000 for :" + model);
                mMTSCRA.setConfigurationParams("INPUT_SAMPLE_RATE_IN_HZ=32000,");
                
            } else if (model.equals("GT-I9300") || model.equals("SPH-L710") || model.equals("SGH-T999")
                    || model.equals("SCH-I535") || model.equals("SCH-R530") || model.equals("SAMSUNG-SGH-I747")
                    || model.equals("M532") || model.equals("GT-N7100") || model.equals("GT-N7105")
                    || model.equals("SAMSUNG-SGH-I317") || model.equals("SCH-I605") || model.equals("SCH-R950")
                    || model.equals("SGH-T889") || model.equals("SPH-L900") || model.equals("GT-P3113")) {

                Log.e(TAG, "Found Setting VRECOG for :" + model);
                mMTSCRA.setConfigurationParams("INPUT_AUDIO_SOURCE=VRECOG,");
            } else {
                if (model.equals("XT907")) {
                    Log.e(TAG, "Found Setting 0 for :" + model);
                    mMTSCRA.setConfigurationParams("INPUT_WAVE_FORM=0,");
                } else {
                    Log.e(TAG, "using default settings for :" + model);
                    mMTSCRA.setConfigurationParams("INPUT_AUDIO_SOURCE=VRECOG,");
                }
            }
        } catch (MTSCRAException ex) {
            Log.e(TAG, "Exception:" + ex.getMessage());
            // Only the message is carried into the new exception; the original stack trace is not
            // attached.
            throw new MTSCRAException(ex.getMessage());
        }
    }
    
    /**
     * Set the required audio configuration parameters through the following process Check for previously saved received
     * configuration if saved Load the saved configuration to the MTSCRA Else make a web call for the configuration
     * based on the device information Load the configuration to the MTSCRA If web call fails manually load the
     * configuration
     * 
     * @throws MTSCRAException
     */
    void setupAudioParameters() throws MTSCRAException {
        
        // Cleared at the start so that XML from an earlier call is not saved after this call
        // fails.
        mStringLocalConfig = "";
        try {
            
            String strXMLConfig = getConfigurationLocal(Build.MODEL.toUpperCase(Locale.US));
            // A saved file takes priority, and the web service is asked only when the file is
            // missing or empty. Once a file exists, the manual per-model settings are used only if
            // its XML cannot be parsed or an MTSCRAException is thrown.
            if (strXMLConfig.length() > 0) {
                
                Log.e(TAG, "Setting Configuration Locally From XML....");
                Log.e(TAG, "Configuration ..." + strXMLConfig);
                
                // If it is a valid XML, then load it to the device
                ProcessMessageResponse pResponse = mMTSCRA.getConfigurationResponse(strXMLConfig);
                
                // A null result means the saved text did not parse, and control falls through to
                // the manual settings.
                if (pResponse != null) {
                    
                    dumpWebConfigResponse(pResponse);
                    Log.e(TAG, "Setting Configuration From Response....");
                    mMTSCRA.setConfigurationResponse(pResponse);
                    
                }
                // Kept only when the saved XML was parsed. It is written back to the file after
                // the next completed transfer.
                if (pResponse != null) {
                    mStringLocalConfig = strXMLConfig;
                    return;
                }
            } else {
                
                Log.e(TAG, "Retrieve Configuration From Web....");
                
                // Properties 3 and 5 are the indices that dumpWebConfigResponse logs as Platform
                // and Model.
                SCRAConfigurationDeviceInfo pDeviceInfo = new SCRAConfigurationDeviceInfo();
                pDeviceInfo.setProperty(3, "Android");
                pDeviceInfo.setProperty(5, Build.MODEL.toUpperCase(Locale.US));
                
                // An empty or unparsable reply falls through to setAudioConfigManual below.
                strXMLConfig = mMTSCRA.getConfigurationXML(CONFIGWS_USERNAME, CONFIGWS_PASSWORD,
                        CONFIGWS_READERTYPE, pDeviceInfo, TranAirSettings.getEndpoint(CONFIGWS_URL), 10000);
                
                if (strXMLConfig.length() > 0) {
                    ProcessMessageResponse pResponse = mMTSCRA.getConfigurationResponse(strXMLConfig);
                    Log.e(TAG, "Configuration ..." + strXMLConfig);
                    
                    if (pResponse != null) {
                        
                        dumpWebConfigResponse(pResponse);
                        Log.e(TAG, "Setting Configuration From Response....");
                        mMTSCRA.setConfigurationResponse(pResponse);
                        // Kept in memory here and written to the file only when a later transfer
                        // ends, so the next open can use it without the web service.
                        mStringLocalConfig = strXMLConfig;
                        return;
                    }
                }
            }
        } catch (MTSCRAException ex) {
            // Any engine error in the file or web path is logged and ends in the manual settings
            // below.
            Log.e(TAG, "MTSCRA error", ex);
        }
        
        // Reached when neither the file nor the web service gave an XML, when the saved or fetched
        // XML could not be parsed, or when an MTSCRAException was thrown above.
        Log.e(TAG, "Setting Configuration Manually....");
        try {
            // An exception from the manual path reaches openDevice, which then skips opening the
            // device and posts the error message.
            setAudioConfigManual();
        } catch (MTSCRAException ex) {
            Log.e(TAG, "Exception:" + ex.getMessage());
            throw new MTSCRAException(ex.getMessage());
        }
    }
	
	/*
	 * MagTek Swipe Handler. Handles events.
	 */
	private Handler mSCRADataHandler = new Handler(new SCRAHandlerCallback());
	
	/**
	 * A true return tells the Handler the message was consumed, so its own handleMessage is not
	 * called. Only cases 2 and 3 with a non-null obj, and case 4, return true.
	 */
	private class SCRAHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
            boolean lMoreMessages = false;
            
            try {
                switch (msg.what) {
                
                    // Device state changed
                    case 1:
                        // Engine states map onto reader states as 0 to 0, 1 to 2 and 2 to 1, and
                        // each change is sent to mHandler.
                        switch (msg.arg1) {
                            case 0:
                                mIntCurrentDeviceStatus = 0;
                                setState(0, true);
    							Log.e(TAG, "DEVICE_STATE_DISCONNECTED");
                                // On disconnect the music volume goes back to the level recorded
                                // before start.
                                mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                break;
                            
                            case 1:
                                mIntCurrentDeviceStatus = 1;
                                setState(2, true);
    							Log.e(TAG, "DEVICE_STATE_CONNECTED");
                                // On connect the music volume is set to the stream maximum, where
                                // it stays until a disconnect or closeDevice.
                                mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                break;
                            case 2:
                                mIntCurrentDeviceStatus = 2;
                                setState(1, true);
    							Log.e(TAG, "DEVICE_STATE_CONNECTING");
                                break;
                            
                            default:
                                break;
                        }
                        break;
                    
                    // Transaction started
                    case 2:
                        // A start message with a null obj is left to the Handler.
                        if (msg.obj != null) {
                            lMoreMessages = true;
                            Log.e(TAG, "Transfer started");
                        	
                        }
                        break;
                    
                    // Transaction ended
                    case 3:
                        if (msg.obj != null) {
                            Log.e(TAG, "Transfer ended");
                            
                            // reads data
                            displayResponseData();
                            
                            // The device serial is stored again after every completed transfer.
                            TranAirSettings.setMagTekSerial(mMTSCRA.getDeviceSerial());
                            
                            // Clearing obj here comes after the card data has been read and sent.
                            msg.obj = null;
                            
                            // save the configuration locally
                            if (mStringLocalConfig.length() > 0) {
                                setConfigurationLocal(mStringLocalConfig);
                                mStringLocalConfig = "";
                            }
                            
                            lMoreMessages = true;
                        }
                        break;
                    
                    // Reader error
                    case 4:
                        // Reader errors are forwarded with the same code used for open failures.
                        mHandler.obtainMessage(Index.CARD_SWIPED_ERROR_PARSING, -1, -1).sendToTarget();
                        lMoreMessages = true;
                        break;
                    
                    default:
    					Log.e(TAG, "Default");
                        break;
                }
            }
            catch (Exception ex) {
				// If a case throws, lMoreMessages keeps its earlier value; for example, an
				// exception inside displayResponseData in case 3 returns false and skips saving
				// the configuration.
				Log.w(TAG, "error in handler callback", ex);
			}
            
            return lMoreMessages;
        }
	};
	
	/**
	 * Builds a diagnostic summary logged under the "Swipe" tag, then parses the masked tracks and
	 * sends the card data to mHandler.
	 */
	private void displayResponseData() {
        String strDisplay = "";
        String strResponse = mMTSCRA.getResponseData();
        
        if (strResponse != null) {
            strDisplay += "Response.Length=" + strResponse.length() + "\n";
        }
                
        strDisplay += "EncryptionStatus=" + mMTSCRA.getEncryptionStatus() + "\n";
        strDisplay += "SDK.Version=" + mMTSCRA.getSDKVersion() + "\n";
        strDisplay += "Reader.Type=" + mMTSCRA.getDeviceType() + "\n";
        strDisplay += "Track.Status=" + mMTSCRA.getTrackDecodeStatus() + "\n";
        strDisplay += "KSN=" + mMTSCRA.getKSN() + "\n";
        strDisplay += "MagnePrint.Status=" + mMTSCRA.getMagnePrintStatus() + "\n";
        strDisplay += "Card.PANLength=" + mMTSCRA.getCardPANLength() + "\n";
        strDisplay += "Device.Serial=" + mMTSCRA.getDeviceSerial() + "\n";
        strDisplay += "SessionID=" + mMTSCRA.getSessionID() + "\n";
        strDisplay += "Card.Status=" + mMTSCRA.getCardStatus() + "\n";
        strDisplay += "Firmware.Partnumber=" + mMTSCRA.getFirmware() + "\n";
        strDisplay += "MagTek.SN=" + mMTSCRA.getMagTekDeviceSerial() + "\n";
        strDisplay += "TLV.Version=" + mMTSCRA.getTLVVersion() + "\n";
        strDisplay += "HashCode=" + mMTSCRA.getHashCode() + "\n";
        
        String tstrTkStatus = mMTSCRA.getTrackDecodeStatus();
        
        // The decode status holds two characters per track; "010000", for example, gives track 1
        // "01", track 2 "00" and track 3 "00".
        if (tstrTkStatus.length() >= 6) {
            String tstrTk1Status = tstrTkStatus.substring(0, 2);
            String tstrTk2Status = tstrTkStatus.substring(2, 4);
            String tstrTk3Status = tstrTkStatus.substring(4, 6);
            Log.e(TAG, "Track1.Status=" + tstrTk1Status);
            Log.e(TAG, "Track2.Status=" + tstrTk2Status);
            Log.e(TAG, "Track3.Status=" + tstrTk3Status);
            if (tstrTk1Status.equalsIgnoreCase("01") || tstrTk2Status.equalsIgnoreCase("01")
                    || tstrTk3Status.equalsIgnoreCase("01")) {
                // success
            }
        }
        Log.i("Swipe", strDisplay);
        
        // Package track data and encrypted data for the handler.
		String cardTracksData[] = new String[] { mMTSCRA.getTrack1Masked(), mMTSCRA.getTrack2Masked()};
		// Seven entries in a fixed order: device serial, "1", masked track 2 length minus 2 (a
		// 39-character track gives "38"), track 2 from getTrack2, KSN, "S" and "C".
		String cardEncryptedData[] = new String[] { mMTSCRA.getDeviceSerial(), String.valueOf(0x01), String.valueOf(mMTSCRA.getTrack2Masked().length() - 2),
				mMTSCRA.getTrack2(), mMTSCRA.getKSN(), TRAN_RESULT_SUCCESS, CARD_TYPE_SWIPED };
		// Both arrays here are non-null and have seven entries, so translateCreditCardData sends
		// CARD_SWIPED from this path.
		String[] cardData = translateCardData(cardTracksData);
		translateCreditCardData(cardData, cardEncryptedData);
    }
	
	/*** Convenience method to separate card data into individual variables
	 */
	public static String[] translateCardData(String[] cardTracksData) {
		// New card data
		String cardNumber = "", expiryMonth = "", expiryYear = "", cardHolderName = "", additionalNumber = "", cvvNumber = "";
		// zipCode and cvvNumber are never filled from the tracks and are returned as empty
		// strings.
		String zipCode = "";
		// Old card data
		String cardTrack1 = cardTracksData[0];
		String cardTrack2 = cardTracksData[1];
		
		// Extract information from track 2 (e.g. ;4012001037484447=14061011234567891011?)
		String separator = "=";
		// Tracing the sample: '=' is at index 17, the number is characters 1 to 16
		// ("4012001037484447", skipping the leading ';'), then year "14", month "06", and the
		// additional number "1011234567891011" stops before the final character.
		int indexSeparator = cardTrack2.indexOf(separator);
		if (indexSeparator != -1) {
			cardNumber = cardTrack2.substring(1, indexSeparator);
			// With fewer than five characters after '=', the year, month and additional number
			// stay empty while the card number is still set.
			if (cardTrack2.length() > (indexSeparator + 5)) {
				expiryYear = cardTrack2.substring(indexSeparator + 1, indexSeparator + 3);
				expiryMonth = cardTrack2.substring(indexSeparator + 3, indexSeparator + 5);
				additionalNumber = cardTrack2.substring(indexSeparator + 5, cardTrack2.length() - 1);
			}
		}
		
		// Extract information from track 1 (e.g. B4012001037484447^VISA TEST CARD^140610112345?)
		separator = "^";
		// In the sample the name is "VISA TEST CARD", the text between the first two '^'. Without
		// a second '^' the name stays empty.
		indexSeparator = cardTrack1.indexOf(separator);
		if (indexSeparator != -1) {
			int indexSeparator2 = cardTrack1.indexOf(separator, indexSeparator + 1);
			if (indexSeparator2 != -1) {
				cardHolderName = cardTrack1.substring(indexSeparator + 1, indexSeparator2);
			}
			// Trim extra spaces
			int i = cardHolderName.length();
			// Trailing spaces are removed but at least one character is kept: "SMITH/J   " becomes
			// "SMITH/J", while a name of a single space stays " ".
			while (i > 1 && cardHolderName.substring(i - 1, i).equals(" ")) {
				cardHolderName = cardHolderName.substring(0, cardHolderName.length() - 1);
				i--;
			}
		}
		
		// The fixed order is name, number, expiry month, expiry year, additional number, CVV, ZIP,
		// and receivers read the "card_data" array by these indices.
		String[] toBeReturned = new String[7];
		toBeReturned[0] = cardHolderName;
		toBeReturned[1] = cardNumber;
		toBeReturned[2] = expiryMonth;
		toBeReturned[3] = expiryYear;
		toBeReturned[4] = additionalNumber;
		toBeReturned[5] = cvvNumber;
		toBeReturned[6] = zipCode;
		return toBeReturned;
	}
	
	/*** Sends the parsed card data and the encrypted card data to the handler, or an error message
	 * if either is missing or incomplete.
	 */
	public void translateCreditCardData(String[] cardData, String[] cardEncryptedData) {
		
		// Check whether card data is present
		if ((cardData == null) || (cardEncryptedData == null)) {
			// A null array sends only the error message, with no card data.
			mHandler.obtainMessage(Index.CARD_SWIPED_ERROR_PARSING, -1, -1).sendToTarget();
			return;
		}
		
		// Send the resulting data back to parent
		if ((cardData.length < 7) || (cardEncryptedData.length < 7)) {
			// Arrays shorter than seven entries are also rejected.
			mHandler.obtainMessage(Index.CARD_SWIPED_ERROR_PARSING, -1, -1).sendToTarget();
		} else {
			Message msg = mHandler.obtainMessage(Index.CARD_SWIPED, -1, -1);
			Bundle data = new Bundle();
			// The receiver reads the parsed array under "card_data" and the encrypted-data array
			// under "card_data_enc".
			data.putStringArray("card_data", cardData);
			data.putStringArray("card_data_enc", cardEncryptedData);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}
}
