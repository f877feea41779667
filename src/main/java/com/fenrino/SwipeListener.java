/*
 * Callbacks a SwipeHandler invokes on power start and stop, plug connect and disconnect, and raw
 * and parsed data.
 */
package com.fenrino;

public interface SwipeListener {
    public void onStarted(SwipeEvent swipeEvent);

    public void onStopped(SwipeEvent swipeEvent);

    public void onConnected(SwipeEvent swipeEvent);

    public void onDisconnected(SwipeEvent swipeEvent);

    public void onReadData(SwipeEvent swipeEvent);

    public void onParseData(SwipeEvent swipeEvent);
}
