/*
 * Adapts a UniPayReader to the Swipe interface by turning its messages into SwipeCallback events.
 * The constructor wires an internal message handler, registers the reader, and copies a bundled
 * config XML from a raw resource into app-private storage, then loads it from there. getSwipe
 * sends the enable command, and a result for command 201 starts the card swipe.
 * onReceiveMsgToSwipeCard then fires onReady, and card data ends as onSwipe, onError or onTimeout.
 */
package com.tallemex.audioswipe;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zallatia.unipay.StructConfigParameters;
import com.zallatia.unipay.UniPayReader;
import com.zallatia.unipay.UniPayReaderMsg;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniPay implements Swipe {
    private static final String CONFIG_XML_FILENAME = "idt_unimagcfg_default.xml";
    private static final Logger log = LoggerFactory.getLogger(UniPay.class.getSimpleName());
    private final SwipeCallbackSupport callbackSupport = new SwipeCallbackSupport();
    private final UniPayReader reader;
    private final Handler handler = new Handler();
    private boolean connected;
    private boolean detected;

    public UniPay(Context context) {
        UniPayReaderMsg internalCallback = new UniPayReaderMsg() {

            @Override
            public void onReceiveMsgConnected() {
                // The reader's connected message marks the device detected, while
                // onReceiveMsgToConnect sets connected.
                detected = true;
                callbackSupport.onDetected();
            }

            @Override
            public void onReceiveMsgToConnect() {
                connected = true;
                callbackSupport.onConnected();
            }

            @Override
            public void onReceiveMsgDisconnected() {
                connected = false;
                detected = false;
                callbackSupport.onRemoved();
            }

            @Override
            public void onReceiveMsgCommandResult(int command, byte[] response) {
                // Results are matched by command number: 201 starts the card swipe, 202 reports a
                // cancel, 205 is checked for an acknowledgement, and anything else is logged.
                switch (command) {
                case 201:
                    reader.startSwipeCard();
                    break;
                case 202:
                    callbackSupport.onCancel();
                    break;
                case 205:
                    // An empty response counts as a failure; either way the outcome is only
                    // logged.
                    if (response.length > 0 && response[0] == 0x06) { // ACK
                        log.debug("onReceiveMsgCommandResult cmdDefaultMSRSetting ok");
                    } else {
                        log.warn("onReceiveMsgCommandResult cmdDefaultMSRSetting fail");
                    }
                    break;
                default:
                    log.warn("onReceiveMsgCommandResult {} {}", command, new String(response));
                    break;
                }
            }

            @Override
            public boolean getUserGrant(final int command, final String message) {
                // Only command 0 is granted; every other command is refused by returning false.
                boolean grant = false;
                // The grant must be returned from this call, so a call from another thread is only
                // logged, not re-posted.
                if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                    log.warn("callback in bogus thread [{}]", Thread.currentThread().getName());
                }
                switch (command) {
                case 0:
                    grant = true;
                    break;
                case 1:
                case 4:
                    // Posting the NOT_SUPPORTED error to handler makes listeners run on handler's
                    // thread rather than the reader's.
                    handler.post(new Runnable(){

                        @Override
                        public void run() {
                            log.debug("getUserGrant {} {}", command, message);
                            callbackSupport.onError(SwipeError.NOT_SUPPORTED, message, null);
                        }

                    });
                    break;
                default:
                    log.warn("getUserGrant {} {}", command, message);
                    break;
                }
                return grant;
            }

            /**
             * <p>UniPayReader generates callbacks in a thread other than the main thread!</p>
             */
            @Override
            public void onReceiveMsgFailureInfo(final int index, final String message) {
                // Errors reach listeners only on the main thread; a call from another thread
                // re-posts itself with the same arguments.
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    log.debug("onReceiveMsgFailureInfo {} {}", index, message);
                    callbackSupport.onError(SwipeError.NOT_SUPPORTED, message, null);
                } else {
                    log.warn("callback in bogus thread [{}]",Thread.currentThread().getName());
                    handler.post(new Runnable(){

                        @Override
                        public void run() {
                            onReceiveMsgFailureInfo(index, message);
                        }
                        
                    });
                }
            }

            @Override
            public void onReceiveMsgTimeout(String message) {
                log.warn("onReceiveMsgTimeout {}", message);
                callbackSupport.onTimeout();
            }

            @Override
            public void onReceiveMsgToSwipeCard() {
                callbackSupport.onReady();
            }

            @Override
            public void onReceiveMsgCardData(byte bytCardSrc, byte[] data) {
                // Bit 0x01 of the source byte marks raw data and bit 0x04 encrypted data, and
                // either one rejects the swipe. For example, 0x05 sets both and gives
                // INVALID_SWIPE, while 0x02 sets neither and moves on to the text checks.
                boolean raw = (bytCardSrc & 0x01) != 0x00;
                boolean encrypted = (bytCardSrc & 0x04) != 0x00;
                String swipe = new String(data);
                if (encrypted || raw) {
                    callbackSupport.onError(SwipeError.INVALID_SWIPE, null, null);
                } else if (swipe.startsWith("\003\000")) {
                    log.warn("received garbage data on swipe timeout");
                    callbackSupport.onTimeout();
                } else {
                    callbackSupport.onSwipe(swipe);
                }
            }

            @Override
            public void onReceiveMsgSDCardDFailed(String message) {
                log.warn("onReceiveMsgSDCardDFailed {}", message);
            }

            @Override
            public void onReceiveMsgICCNotifyInfo(byte[] data, String message) { }

            @Override
            public void onReceiveMsgAutoConfigProgress(int progress) {
                log.warn("onReceiveMsgAutoConfigProgress {}", progress);
            }

            @Override
            public void onReceiveMsgAutoConfigProgress(int progress, double index, String message) {
                log.warn("onReceiveMsgAutoConfigProgress {} {} {}", progress, index, message);
            }

            @Override
            public void onReceiveMsgAutoConfigCompleted(StructConfigParameters config) {
                log.warn("onReceiveMsgAutoConfigCompleted {}", config);
            }

            @Override
            public void onReceiveMsgProcessingCardData() {
                log.warn("onReceiveMsgProcessingCardData");
            }

        };
        reader = new UniPayReader(internalCallback, context);
        reader.registerListen();
        // A failed copy is only logged, so the reader is still pointed at whatever file exists at
        // that path.
        try {
            copyConfigXml(context);
        } catch (IOException e) {
            log.warn("problem copying config XML", e);
        }
        reader.setXMLFileNameWithPath(context.getFileStreamPath(CONFIG_XML_FILENAME).getPath());
        reader.loadingConfigurationXMLFile(false);
        log.debug("config loaded");
    }

    @Override
    public void addCallback(SwipeCallback callback) {
        callbackSupport.addCallback(callback);
    }

    @Override
    public boolean removeCallback(SwipeCallback callback) {
        return callbackSupport.removeCallback(callback);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isDetected() {
        return detected;
    }

    @Override
    public void setTimeout(int timeout) {
        // The value goes straight to the reader and is not stored here.
        reader.setTimeoutOfSwipeCard(timeout);
    }

    @Override
    public void getSwipe() {
        reader.sendCommandEnableSwipingMSRCard();
    }

    @Override
    public void cancelSwipe() {
        // onCancel fires here right away, separately from the command 202 result, which also fires
        // it.
        reader.stopSwipeCard();
        callbackSupport.onCancel();
    }

    @Override
    public void destroy() {
        reader.release();
        reader.unregisterListen();
    }

    /**
     * Replaces the private copy on every construction: the old file is deleted, then the resource
     * is streamed across in 32 KB chunks. The finally block closes both streams even when reading
     * or writing throws, and that IOException still reaches the caller.
     */
    private static void copyConfigXml(Context context) throws IOException { 
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getResources().openRawResource(R.raw.idt_unimagcfg_default);
            context.deleteFile(CONFIG_XML_FILENAME);
            out = context.openFileOutput(CONFIG_XML_FILENAME, Context.MODE_PRIVATE);
            byte[] buffer = new byte[32768];
            for (int b = in.read(buffer); b != -1; b = in.read(buffer)) {
                out.write(buffer, 0, b);
            }
        } finally {
            close(out);
            close(in);
        }
        log.debug("config XML copied");
    }

    /**
     * Skips null, and logs and swallows IOException, so a failed close neither prevents the other
     * stream from closing nor replaces the copy's own exception.
     */
    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                log.warn("error closing closeable", e);
            }
        }
    }

}
