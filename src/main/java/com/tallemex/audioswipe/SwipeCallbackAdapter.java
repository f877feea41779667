/*
 * Empty bodies for every SwipeCallback method, so a listener subclasses this and overrides only
 * the events it needs.
 */
package com.tallemex.audioswipe;

public abstract class SwipeCallbackAdapter implements SwipeCallback {

    @Override
    public void onConnected() { }

    @Override
    public void onDetected() { }

    @Override
    public void onRemoved() { }

    @Override
    public void onReady() { }

    @Override
    public void onCancel() { }

    @Override
    public void onTimeout() { }

    @Override
    public void onSwipe(String swipe) { }

    @Override
    public void onError(SwipeError type, String message, Throwable t) { }

}
