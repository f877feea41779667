/*
 * Common contract for card reader drivers: callbacks, state queries, requesting or cancelling a
 * swipe, release.
 */
package com.tallemex.audioswipe;

public interface Swipe {
    void addCallback(SwipeCallback callback);

    boolean removeCallback(SwipeCallback callback);

    boolean isConnected();

    boolean isDetected();

    void setTimeout(int timeout);

    void getSwipe();

    void cancelSwipe();

    void destroy();
}
