/*
 * Drives an audio-jack card reader through a SwipeHandler and reports its events to registered
 * SwipeCallbacks. When the reader connects, a background test runs while onParseData watches for a
 * magic-prefixed message, which marks the device as detected. Only a detected device can be
 * powered on by getSwipe. After power-on, the next magic message switches it to plaintext mode,
 * starts the optional timeout and fires onReady, and the next message that is not an
 * acknowledgement is delivered as the swipe.
 */
package com.tallemex.audioswipe;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fenrino.Settings;
import com.fenrino.SwipeEvent;
import com.fenrino.SwipeHandler;
import com.fenrino.SwipeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class M10 implements Swipe {
    private static final Logger log = LoggerFactory.getLogger(M10.class.getSimpleName());
    private final SwipeCallbackSupport callbackSupport = new SwipeCallbackSupport();
    private final SwipeHandler swipeHandler;
    private final Settings settings;
    /**
     * Bound to the looper of the constructing thread, so work re-posted by onParseData lands on
     * the main thread only when this object is built there.
     */
    private final Handler handler = new Handler();
    /**
     * Powers the reader off and clears the request when no swipe arrives in time. It is removed on
     * swipe, cancel, disconnect and destroy.
     */
    private final Runnable timeoutTask;
    private boolean detected;
    /**
     * True while the detection test runs, so isDetected reports false even if the magic message
     * has already set detected.
     */
    private boolean detecting;
    private boolean connected;
    private int timeout;

    /**
     * Set by getSwipe and cleared on swipe, timeout, cancel or disconnect. It stops a second
     * powerOn and gates swipe handling in onParseData.
     */
    private boolean swipeRequested;

    public M10(Context context) {
        swipeHandler = new SwipeHandler(context);
        settings = new Settings(swipeHandler);
        swipeHandler.addSwipeListener(new SwipeListener() {

            @Override
            public void onConnected(SwipeEvent e) {
                connected = true;
                // onPreExecute and onPostExecute run on the main thread around the background
                // test; onPostExecute reads detected, which onParseData sets when the test draws a
                // magic-prefixed reply.
                new AsyncTask<Void, Void, Void>() {
                    protected void onPreExecute() {
                        detecting = true;
                        callbackSupport.onConnected();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        swipeHandler.test();
                        return null;
                    }

                    protected void onPostExecute(Void result) {
                        detecting = false;
                        // Without a magic reply during the test, listeners get NOT_DETECTED and
                        // getSwipe keeps refusing until a later connect succeeds.
                        if (detected) {
                            swipeHandler.setWritable(true);
                            swipeHandler.setMode(1);
                            callbackSupport.onDetected();
                        } else {
                            callbackSupport.onError(SwipeError.NOT_DETECTED, null, null);
                        }
                    }
                }.execute();
            }

            @Override
            public void onDisconnected(SwipeEvent e) {
                // The pending timeout is removed first so it cannot fire onTimeout after the
                // device is gone.
                handler.removeCallbacks(timeoutTask);
                connected = false;
                detected = false;
                swipeRequested = false;
                callbackSupport.onRemoved();
            }

            @Override
            public void onStarted(SwipeEvent e) { }

            @Override
            public void onStopped(SwipeEvent e) { }

            /**
             * <p>SwipeHandler generates callbacks in a thread other than the main thread!</p>
             */
            @Override
            public void onParseData(SwipeEvent e) {
                // State is only touched on the main thread; a call from any other thread re-posts
                // the same event to handler.
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    String swipe = convertSwipe(e.getValue());
                    // A magic prefix means different things by phase: before detection it confirms
                    // the device, and during a requested swipe it signals that the reader is
                    // powered and ready.
                    boolean magic = swipe.startsWith("\377\000");
                    if (!detected) {
                        if (magic) {
                            detected = true;
                        }
                    } else if (swipeRequested) {
                        if (magic) {
                            log.debug("setting plaintext mode returned {}", settings.writeMode(Settings.TYPE_PLAINTEXT));
                            if (timeout > 0) {
                                // timeout is in seconds, so 30 gives a 30000 ms delay; zero or
                                // less schedules nothing.
                                handler.postDelayed(timeoutTask, timeout * 1000);
                            }
                            callbackSupport.onReady();
                        } else if (swipe.startsWith("ok")) {
                            log.debug("swipe acknowledged plaintext mode");
                        } else {
                            handler.removeCallbacks(timeoutTask);
                            swipeRequested = false;
                            swipeHandler.powerOff();
                            callbackSupport.onSwipe(swipe);
                        }
                    }
                } else {
                    log.warn("callback in bogus thread [{}]", Thread.currentThread().getName());
                    handler.post(new Runnable(){

                        @Override
                        public void run() {
                            onParseData(e);
                        }

                    });
                }
            }

            @Override
            public void onReadData(SwipeEvent e) { }

        });
        timeoutTask = new Runnable(){

            @Override
            public void run() {
                swipeHandler.powerOff();
                swipeRequested = false;
                callbackSupport.onTimeout();
            }
            
        };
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
        return detected && !detecting;
    }

    @Override
    public void setTimeout(int timeout) {
        swipeHandler.setTimeout(timeout);
        this.timeout = timeout;
    }

    @Override
    public void getSwipe() {
        // Without detection, listeners get NOT_DETECTED at once and nothing is powered on.
        if (detected) {
            if (!swipeRequested) {
                swipeRequested = true;
                swipeHandler.powerOn();
            } else {
                log.warn("#getSwipe() called while swipeRequested == true");
            }
        } else {
            callbackSupport.onError(SwipeError.NOT_DETECTED, null, null);
        }
    }

    @Override
    public void cancelSwipe() {
        // With no swipe pending this does nothing and fires no onCancel.
        if (swipeRequested) {
            handler.removeCallbacks(timeoutTask);
            swipeRequested = false;
            swipeHandler.powerOff();
            callbackSupport.onCancel();
        }
    }

    @Override
    public void destroy() {
        handler.removeCallbacks(timeoutTask);
        swipeHandler.powerOff();
        swipeHandler.onDestroy();
    }

    /**
     * Turns space-separated hex tokens into one char each, so "6f 6b" gives chars 0x6f and 0x6b,
     * that is "ok". A token that is not hex, including the single empty token from an empty input,
     * makes Integer.parseInt throw NumberFormatException.
     */
    private static String convertSwipe(String swipe) {
        StringBuilder sb = new StringBuilder();
        for (String s : swipe.split(" ")) {
            sb.append((char) Integer.parseInt(s, 16));
        }
        return sb.toString();
    }

}
