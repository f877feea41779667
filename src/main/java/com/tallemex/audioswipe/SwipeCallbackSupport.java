/*
 * Fans each SwipeCallback event out to every registered callback in registration order, and serves
 * as the listener list of both reader classes. The copy-on-write list lets callbacks be added or
 * removed during a dispatch, even from inside a callback, without disturbing the loop already
 * running.
 */
package com.tallemex.audioswipe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class SwipeCallbackSupport implements SwipeCallback {
    private final List<SwipeCallback> callbacks = new CopyOnWriteArrayList<SwipeCallback>();

    /**
     * Null is rejected with NullPointerException; the same callback may be added twice and is then
     * notified twice.
     */
    void addCallback(SwipeCallback callback) {
        if (callback == null) {
            throw new NullPointerException();
        }
        callbacks.add(callback);
    }

    boolean removeCallback(SwipeCallback callback) {
        // Null yields false; otherwise one registration is removed, and the result says whether
        // one was found.
        return callback != null && callbacks.remove(callback);
    }

    @Override
    public void onConnected() {
        // An exception thrown by one callback stops delivery to the ones after it.
        for (SwipeCallback callback : callbacks) {
            callback.onConnected();
        }
    }

    @Override
    public void onDetected() {
        for (SwipeCallback callback : callbacks) {
            callback.onDetected();
        }
    }

    @Override
    public void onRemoved() {
        for (SwipeCallback callback : callbacks) {
            callback.onRemoved();
        }
    }

    @Override
    public void onReady() {
        for (SwipeCallback callback : callbacks) {
            callback.onReady();
        }
    }

    @Override
    public void onCancel() {
        for (SwipeCallback callback : callbacks) {
            callback.onCancel();
        }
    }

    @Override
    public void onTimeout() {
        for (SwipeCallback callback : callbacks) {
            callback.onTimeout();
        }
    }

    @Override
    public void onSwipe(String swipe) {
        for (SwipeCallback callback : callbacks) {
            callback.onSwipe(swipe);
        }
    }

    @Override
    public void onError(SwipeError type, String message, Throwable t) {
        for (SwipeCallback callback : callbacks) {
            callback.onError(type, message, t);
        }
    }

}
