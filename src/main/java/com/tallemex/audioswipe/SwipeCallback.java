/*
 * Events a Swipe implementation reports to listeners, from connection through swipe data, timeout
 * and errors.
 */
package com.tallemex.audioswipe;

public interface SwipeCallback {
    void onConnected();

    void onDetected();

    void onRemoved();

    void onReady();

    void onCancel();

    void onTimeout();

    void onSwipe(String swipe);

    void onError(SwipeError type, String message, Throwable t);
}
