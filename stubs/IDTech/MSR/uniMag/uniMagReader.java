// Stand-in for IDTech.MSR.uniMag.uniMagReader of the ID TECH UniMag reader SDK (card reader on the
// audio jack, not served by any repository). It has no audio: the reader is simulated. It
// connects when given a profile, answers the serial number command as a connected reader does
// (ACK 0x06 followed by the serial number), and while a swipe is started waits for a test or a run
// to swipe a card with simulateSwipe, or for the swipe timeout.
package IDTech.MSR.uniMag;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import IDTech.MSR.XMLManager.StructConfigParameters;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class uniMagReader {

    public enum ReaderType {
        SHUTTLE
    }

    private static final String TAG = "uniMagReader";

    /** Command id that onReceiveMsgCommandResult reports for the serial number command. */
    private static final int CMD_GET_SERIAL_NUMBER = 0x07;

    private static final byte ACK = 0x06;

    private static final String DEFAULT_SERIAL_NUMBER = "00000000";

    /** Serial number of the simulated reader. */
    private static volatile String serialNumber = DEFAULT_SERIAL_NUMBER;

    /** Readers that have started a swipe and wait for a card. */
    private static final Set<uniMagReader> swiping = new CopyOnWriteArraySet<uniMagReader>();

    private final uniMagReaderMsg msg;
    private final ReaderType readerType;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean verbose;
    private volatile boolean listening;
    private volatile boolean connected;
    private StructConfigParameters profile;
    private volatile int swipeTimeoutSeconds;

    private final Runnable swipeTimeout = new Runnable() {
        @Override
        public void run() {
            if (swiping.remove(uniMagReader.this)) {
                log("swipe timed out");
                msg.onReceiveMsgTimeout("Swipe card timeout");
            }
        }
    };

    public uniMagReader(uniMagReaderMsg msg, Context context, ReaderType readerType) {
        this.msg = msg;
        this.readerType = readerType;
    }

    public void setVerboseLoggingEnable(boolean enable) {
        verbose = enable;
    }

    /**
     * Starts listening to the headset jack.
     */
    public void registerListen() {
        listening = true;
        log("listening");
    }

    /**
     * Connects the reader with the profile: onReceiveMsgToConnect, then onReceiveMsgConnected.
     */
    public boolean connectWithProfile(StructConfigParameters profile) {
        if (profile == null) {
            return false;
        }
        this.profile = profile;
        msg.onReceiveMsgToConnect();
        connected = true;
        log("connected " + readerType);
        msg.onReceiveMsgConnected();
        return true;
    }

    /**
     * Asks the reader for its serial number: the answer comes in onReceiveMsgCommandResult with
     * command id 0x07 and the bytes ACK (0x06) followed by the serial number.
     */
    public boolean sendCommandGetSerialNumber() {
        if (!connected) {
            msg.onReceiveMsgFailureInfo(CMD_GET_SERIAL_NUMBER, "reader not connected");
            return false;
        }
        byte[] serial = serialNumber.getBytes();
        byte[] data = new byte[serial.length + 1];
        data[0] = ACK;
        System.arraycopy(serial, 0, data, 1, serial.length);
        msg.onReceiveMsgCommandResult(CMD_GET_SERIAL_NUMBER, data);
        return true;
    }

    /**
     * Seconds a started swipe waits for a card; 0 waits without end.
     */
    public boolean setTimeoutOfSwipeCard(int seconds) {
        if (seconds < 0) {
            return false;
        }
        swipeTimeoutSeconds = seconds;
        return true;
    }

    /**
     * Waits for a card (onReceiveMsgToSwipeCard); it comes with simulateSwipe, else the swipe
     * times out (onReceiveMsgTimeout).
     */
    public boolean startSwipeCard() {
        if (!connected) {
            msg.onReceiveMsgFailureInfo(0, "reader not connected");
            return false;
        }
        handler.removeCallbacks(swipeTimeout);
        swiping.add(this);
        if (swipeTimeoutSeconds > 0) {
            handler.postDelayed(swipeTimeout, swipeTimeoutSeconds * 1000L);
        }
        msg.onReceiveMsgToSwipeCard();
        return true;
    }

    /**
     * Test hook: sets the serial number the simulated reader answers with.
     */
    public static void setSerialNumber(String serial) {
        serialNumber = serial;
    }

    /**
     * Test hook: swipes a card through the simulated reader. Every reader waiting for a swipe
     * stops waiting and calls onReceiveMsgProcessingCardData, then
     * onReceiveMsgCardData(flagOfEncryption, msrData) (flag 0 is plain data).
     *
     * @return false when no reader was waiting for a swipe
     */
    public static boolean simulateSwipe(byte flagOfEncryption, byte[] msrData) {
        boolean heard = false;
        for (uniMagReader reader : swiping) {
            if (swiping.remove(reader)) {
                heard = true;
                reader.handler.removeCallbacks(reader.swipeTimeout);
                reader.msg.onReceiveMsgProcessingCardData();
                reader.msg.onReceiveMsgCardData(flagOfEncryption, msrData.clone());
            }
        }
        return heard;
    }

    /**
     * Test hook: forgets every waiting swipe (without callbacks) and the serial number set.
     */
    public static void reset() {
        for (uniMagReader reader : swiping) {
            reader.handler.removeCallbacks(reader.swipeTimeout);
        }
        swiping.clear();
        serialNumber = DEFAULT_SERIAL_NUMBER;
    }

    private void log(String text) {
        if (verbose) {
            Log.d(TAG, text);
        }
    }
}
