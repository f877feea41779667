/*
 * Stand-in for the MagTek SCRA SDK (com.magtek.mobile.android.scra), a vendor device SDK that is
 * not served: only the members com.elvero.ElveRoReader uses, plus swipe() and swipeError(), with
 * which a test plays the part of the card reader.
 */
package com.magtek.mobile.android.scra;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The card reader engine. It reports to the Handler given at construction:
 * <ul>
 * <li>what 1, device state in arg1: 0 disconnected, 1 connected, 2 connecting;</li>
 * <li>what 2, card data transfer started (obj is the raw response data);</li>
 * <li>what 3, card data transfer ended (obj is the raw response data); the card data getters
 * then hold the swipe;</li>
 * <li>what 4, the reader could not read the card.</li>
 * </ul>
 * There is no audio here: the reader is connected while the device is open, and a card is
 * swiped by calling swipe() (or the static swipeOnConnectedReader()).
 */
public class MagTekSCRA {

    /** Device type of an audio jack reader. */
    public static final int DEVICE_TYPE_AUDIO = 1;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_CONNECTING = 2;

    private static final String SDK_VERSION = "stand-in";

    /** The reader opened last and not closed since, or null. */
    private static MagTekSCRA sConnected;

    private final Handler mHandler;
    private boolean mConnected = false;

    /** Reader settings from setConfigurationParams and setConfigurationResponse. */
    private final Map<String, String> mConfiguration = new LinkedHashMap<String, String>();

    private String mTrack1Masked = "";
    private String mTrack2Masked = "";
    private String mTrack2 = "";
    private String mKSN = "";
    private String mDeviceSerial = "";
    private String mResponseData = "";

    public MagTekSCRA(Handler handler) {
        mHandler = handler;
    }

    public int getDeviceType() {
        return DEVICE_TYPE_AUDIO;
    }

    public void openDevice() {
        if (mConnected) {
            return;
        }
        mHandler.obtainMessage(1, STATE_CONNECTING, 0).sendToTarget();
        mConnected = true;
        synchronized (MagTekSCRA.class) {
            sConnected = this;
        }
        mHandler.obtainMessage(1, STATE_CONNECTED, 0).sendToTarget();
    }

    public void closeDevice() {
        if (!mConnected) {
            return;
        }
        mConnected = false;
        synchronized (MagTekSCRA.class) {
            if (sConnected == this) {
                sConnected = null;
            }
        }
        mHandler.obtainMessage(1, STATE_DISCONNECTED, 0).sendToTarget();
    }

    public boolean isDeviceConnected() {
        return mConnected;
    }

    /**
     * Forgets the last card read.
     */
    public void clearBuffers() {
        mTrack1Masked = "";
        mTrack2Masked = "";
        mTrack2 = "";
        mKSN = "";
        mResponseData = "";
    }

    /**
     * Plays a card swipe on this reader: the card data getters then return these values, and the
     * handler gets what 2 and what 3. Ignored, returning false, while the device is not open.
     *
     * @param track1Masked masked track 1, e.g. "%B4012...^NAME^1406...?"
     * @param track2Masked masked track 2, e.g. ";4012...=1406...?"
     * @param track2 encrypted track 2 (hex text)
     * @param ksn key serial number of the encryption
     * @param deviceSerial serial number of the reader
     */
    public boolean swipe(String track1Masked, String track2Masked, String track2, String ksn,
            String deviceSerial) {
        if (!mConnected) {
            return false;
        }
        mTrack1Masked = track1Masked;
        mTrack2Masked = track2Masked;
        mTrack2 = track2;
        mKSN = ksn;
        mDeviceSerial = deviceSerial;
        mResponseData = track1Masked + track2Masked + "|" + track2 + "|" + ksn + "|" + deviceSerial;
        mHandler.obtainMessage(2, mResponseData).sendToTarget();
        mHandler.obtainMessage(3, mResponseData).sendToTarget();
        return true;
    }

    /**
     * Plays a swipe on the reader that is open (the one ElveRoReader holds). Returns false if no
     * reader is open.
     */
    public static boolean swipeOnConnectedReader(String track1Masked, String track2Masked,
            String track2, String ksn, String deviceSerial) {
        MagTekSCRA reader;
        synchronized (MagTekSCRA.class) {
            reader = sConnected;
        }
        return reader != null && reader.swipe(track1Masked, track2Masked, track2, ksn, deviceSerial);
    }

    /**
     * Plays a swipe the reader could not read: the handler gets what 4. Returns false if no
     * reader is open.
     */
    public static boolean swipeErrorOnConnectedReader() {
        MagTekSCRA reader;
        synchronized (MagTekSCRA.class) {
            reader = sConnected;
        }
        if (reader == null || !reader.mConnected) {
            return false;
        }
        reader.mHandler.obtainMessage(4).sendToTarget();
        return true;
    }

    public String getTrack1Masked() {
        return mTrack1Masked;
    }

    public String getTrack2Masked() {
        return mTrack2Masked;
    }

    public String getTrack2() {
        return mTrack2;
    }

    public String getKSN() {
        return mKSN;
    }

    public String getDeviceSerial() {
        return mDeviceSerial;
    }

    public String getMagTekDeviceSerial() {
        return mDeviceSerial;
    }

    public String getResponseData() {
        return mResponseData;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * Two characters per track, tracks 1 to 3: "01" for a track that was read, "00" for none.
     */
    public String getTrackDecodeStatus() {
        return (mTrack1Masked.length() > 0 ? "01" : "00") + (mTrack2Masked.length() > 0 ? "01" : "00") + "00";
    }

    /**
     * Length of the card number on masked track 2 (between the start sentinel and '='), or 0.
     */
    public int getCardPANLength() {
        int separator = mTrack2Masked.indexOf('=');
        return separator > 0 ? separator - 1 : 0;
    }

    /** Not reported by this stand-in: always "". */
    public String getEncryptionStatus() {
        return "";
    }

    /** Not reported by this stand-in: always "". */
    public String getMagnePrintStatus() {
        return "";
    }

    /** Not reported by this stand-in: always "". */
    public String getSessionID() {
        return "";
    }

    /** Not reported by this stand-in: always "". */
    public String getCardStatus() {
        return "";
    }

    /** Not reported by this stand-in: always "". */
    public String getFirmware() {
        return "";
    }

    /** Not reported by this stand-in: always "". */
    public String getTLVVersion() {
        return "";
    }

    /** Not reported by this stand-in: always "". */
    public String getHashCode() {
        return "";
    }

    /**
     * Takes reader settings as "NAME=VALUE," pairs, e.g. "INPUT_SAMPLE_RATE_IN_HZ=48000,".
     */
    public void setConfigurationParams(String params) throws MTSCRAException {
        for (String pair : params.split(",")) {
            if (pair.trim().length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                throw new MTSCRAException("Invalid configuration parameter: " + pair);
            }
            mConfiguration.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
    }

    /**
     * Reads a configuration service reply (format in ProcessMessageResponse); null if it is not
     * one.
     */
    public ProcessMessageResponse getConfigurationResponse(String xml) {
        return ProcessMessageResponse.parse(xml);
    }

    /**
     * Takes the settings of the first profile whose status number is 0.
     *
     * @throws MTSCRAException when the reply has an error status or no such profile
     */
    public void setConfigurationResponse(ProcessMessageResponse response) throws MTSCRAException {
        if (response.Payload.StatusCode.Number != 0) {
            throw new MTSCRAException("Configuration error " + response.Payload.StatusCode.Number
                    + ": " + response.Payload.StatusCode.Description);
        }
        for (SCRAConfiguration config : response.Payload.SCRAConfigurations) {
            if (config.StatusCode.Number == 0) {
                for (ConfigParam param : config.ConfigParams) {
                    mConfiguration.put(param.Name, param.Value);
                }
                return;
            }
        }
        throw new MTSCRAException("No configuration for this device");
    }

    /**
     * Asks the configuration service at url for the profiles of this phone: POSTs (text/xml,
     * UTF-8)
     *
     * <pre>
     * &lt;GetConfiguration&gt;&lt;Username/&gt;&lt;Password/&gt;&lt;ReaderType&gt;0&lt;/ReaderType&gt;
     *   &lt;DeviceInfo&gt;&lt;SDK/&gt;...&lt;Model/&gt;...&lt;/DeviceInfo&gt;&lt;/GetConfiguration&gt;
     * </pre>
     *
     * and returns the reply body (a ProcessMessageResponse document), or "" when the call fails
     * or the status is not 200.
     */
    public String getConfigurationXML(String username, String password, int readerType,
            SCRAConfigurationDeviceInfo deviceInfo, String url, int timeout) {
        StringBuilder body = new StringBuilder();
        body.append("<GetConfiguration>");
        element(body, "Username", username);
        element(body, "Password", password);
        element(body, "ReaderType", String.valueOf(readerType));
        body.append("<DeviceInfo>");
        for (int i = 0; i < SCRAConfigurationDeviceInfo.NAMES.length; i++) {
            element(body, SCRAConfigurationDeviceInfo.NAMES[i], deviceInfo.getProperty(i));
        }
        body.append("</DeviceInfo></GetConfiguration>");

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void element(StringBuilder out, String name, String value) {
        out.append('<').append(name).append('>');
        String text = value == null ? "" : value;
        out.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        out.append("</").append(name).append('>');
    }
}
