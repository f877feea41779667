/*
 * Builds the Swipe implementation for a reader type, given as a SwipeType or its name.
 */
package com.tallemex.audioswipe;

import android.content.Context;

import java.util.Locale;

public class SwipeFactory {

    public static Swipe newSwipe(String type, Context context) {
        // Upper-casing with Locale.US makes "unipay" pick UNIPAY; an unknown name makes valueOf
        // throw IllegalArgumentException.
        return newSwipe(SwipeType.valueOf(type.toUpperCase(Locale.US)), context);
    }

    public static Swipe newSwipe(SwipeType type, Context context) {
        if (context == null) {
            throw new NullPointerException();
        }
        Swipe swipe;
        switch (type) {
        case M10: swipe = new M10(context); break;
        case UNIPAY: swipe = new UniPay(context); break;
        default: throw new RuntimeException("this shouldn't happen");
        }
        return swipe;
    }

    private SwipeFactory() { }
}
