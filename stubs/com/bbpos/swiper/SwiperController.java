// Stand-in for com.bbpos.swiper.SwiperController of the BBPOS swiper SDK (card dongle on the audio
// jack, not served by any repository). It has no audio: the dongle is simulated. A test or a run
// plugs it in or out with setDevicePresent and swipes a card with simulateSwipe or
// simulateDecodeError; the controller then calls its listener as the dongle would.
package com.bbpos.swiper;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SwiperController {

    public enum SwiperControllerState {
        STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING
    }

    public enum DecodeResult {
        DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR
    }

    public interface SwiperStateChangedListener {
        void onNoDeviceDetected();

        void onWaitingForDevice();

        void onDevicePlugged();

        void onDeviceUnplugged();

        void onError(String message);

        void onInterrupted();

        void onTimeout();

        void onWaitingForCardSwipe();

        void onDecodingStart();

        void onDecodeCompleted(String encTrack, String ksn, String formatID, String maskedPAN, String cardHolderName,
                String expDate, String partialTrack);

        void onDecodeError(DecodeResult decodeResult);
    }

    /** Whether the (simulated) dongle is in the audio jack. */
    private static volatile boolean devicePresent;

    /** Controllers not yet deleted; all of them hear the one dongle. */
    private static final List<SwiperController> controllers = new CopyOnWriteArrayList<SwiperController>();

    private final SwiperStateChangedListener listener;
    private volatile SwiperControllerState state = SwiperControllerState.STATE_IDLE;
    private volatile boolean detectDeviceChange;

    public SwiperController(Context context, SwiperStateChangedListener listener) {
        this.listener = listener;
        controllers.add(this);
    }

    /**
     * With detection on, the listener hears onDevicePlugged / onDeviceUnplugged.
     */
    public void setDetectDeviceChange(boolean detect) {
        detectDeviceChange = detect;
    }

    public boolean isDevicePresent() {
        return devicePresent;
    }

    /**
     * Starts listening for a swipe: with the dongle present the controller records and asks for
     * a card, else it waits for the dongle.
     *
     * @throws IllegalStateException when the controller is not idle
     */
    public void startSwiper() {
        if (state != SwiperControllerState.STATE_IDLE) {
            throw new IllegalStateException("swiper is " + state);
        }
        if (devicePresent) {
            state = SwiperControllerState.STATE_RECORDING;
            listener.onWaitingForCardSwipe();
        } else {
            state = SwiperControllerState.STATE_WAITING_FOR_DEVICE;
            listener.onWaitingForDevice();
        }
    }

    public void stopSwiper() {
        state = SwiperControllerState.STATE_IDLE;
    }

    public SwiperControllerState getSwiperState() {
        return state;
    }

    /**
     * Stops the controller and lets go of the dongle; the controller hears nothing more.
     */
    public void deleteSwiper() {
        stopSwiper();
        controllers.remove(this);
    }

    /**
     * Test hook: plugs the simulated dongle in (true) or pulls it out (false). Controllers with
     * device detection on hear onDevicePlugged / onDeviceUnplugged. A controller waiting for the
     * dongle starts recording when it comes; one that is recording or decoding when it goes
     * waits for it again.
     */
    public static void setDevicePresent(boolean present) {
        if (devicePresent == present) {
            return;
        }
        devicePresent = present;
        for (SwiperController c : controllers) {
            if (present) {
                if (c.detectDeviceChange) {
                    c.listener.onDevicePlugged();
                }
                if (c.state == SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
                    c.state = SwiperControllerState.STATE_RECORDING;
                    c.listener.onWaitingForCardSwipe();
                }
            } else {
                if (c.detectDeviceChange) {
                    c.listener.onDeviceUnplugged();
                }
                if (c.state != SwiperControllerState.STATE_IDLE) {
                    c.state = SwiperControllerState.STATE_WAITING_FOR_DEVICE;
                    c.listener.onWaitingForDevice();
                }
            }
        }
    }

    /**
     * Test hook: pulls the simulated dongle out without telling anyone and forgets every
     * controller made so far, so the next test starts from scratch.
     */
    public static void reset() {
        devicePresent = false;
        controllers.clear();
    }

    /**
     * Test hook: swipes a card through the simulated dongle. Every controller that is recording
     * decodes it (onDecodingStart, then onDecodeCompleted with these values) and goes idle.
     *
     * @return false when no controller was recording (nothing heard the swipe)
     */
    public static boolean simulateSwipe(String encTrack, String ksn, String formatID, String maskedPAN,
            String cardHolderName, String expDate, String partialTrack) {
        boolean heard = false;
        for (SwiperController c : controllers) {
            if (c.beginDecoding()) {
                heard = true;
                c.state = SwiperControllerState.STATE_IDLE;
                c.listener.onDecodeCompleted(encTrack, ksn, formatID, maskedPAN, cardHolderName, expDate, partialTrack);
            }
        }
        return heard;
    }

    /**
     * Test hook: a swipe that the simulated dongle cannot decode. Every controller that is
     * recording calls onDecodingStart, then onDecodeError(result), and goes idle.
     *
     * @return false when no controller was recording
     */
    public static boolean simulateDecodeError(DecodeResult result) {
        boolean heard = false;
        for (SwiperController c : controllers) {
            if (c.beginDecoding()) {
                heard = true;
                c.state = SwiperControllerState.STATE_IDLE;
                c.listener.onDecodeError(result);
            }
        }
        return heard;
    }

    private boolean beginDecoding() {
        if (!devicePresent || state != SwiperControllerState.STATE_RECORDING) {
            return false;
        }
        state = SwiperControllerState.STATE_DECODING;
        listener.onDecodingStart();
        return true;
    }
}
