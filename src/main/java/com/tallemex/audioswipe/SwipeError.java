/*
 * Error kinds that reader implementations pass to SwipeCallback.onError.
 */
package com.tallemex.audioswipe;

public enum SwipeError {
    NOT_DETECTED, NOT_SUPPORTED, INVALID_SWIPE, OTHER,
}
