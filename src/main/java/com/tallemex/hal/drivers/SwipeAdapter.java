/*
 * Empty implementation of every fenrino SwipeListener event, so a subclass overrides only the
 * events it needs and silently ignores the rest.
 */
package com.tallemex.hal.drivers;

import com.fenrino.SwipeEvent;
import com.fenrino.SwipeListener;

public class SwipeAdapter implements SwipeListener {
    @Override public void onReadData(SwipeEvent ev) {}
    @Override public void onParseData(SwipeEvent ev) {}
    @Override public void onStarted(SwipeEvent ev) {}
    @Override public void onStopped(SwipeEvent ev) {}
    @Override public void onConnected(SwipeEvent ev) {}
    @Override public void onDisconnected(SwipeEvent ev) {}
}
