/*
 * Adapts an M10 audio swipe reader to the Swipe device interface. setContext builds the reader and
 * registers one callback, and requestSwipe asks it for a swipe. Each raw swipe string the track-2
 * matcher accepts goes to every listener as card number, MMYY expiry and raw data. setContext must
 * run before requestSwipe, since m10 starts null.
 */
package com.tallemex.hal.drivers;

import android.content.Context;

import com.tallemex.audioswipe.SwipeCallback;
import com.tallemex.audioswipe.SwipeCallbackAdapter;
import com.tallemex.audioswipe.Track2Matcher;
import com.tallemex.hal.devices.Swipe;
import com.tallemex.hal.devices.SwipeListener;
import com.tallemex.hal.protocols.SendCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class M10Wrapper implements Swipe {
    private com.tallemex.audioswipe.M10 m10;

    /**
     * Copy-on-write lets listeners be added or removed while onSwipe iterates.
     */
    private final List<SwipeListener> listeners = new CopyOnWriteArrayList<SwipeListener>();

    private final Track2Matcher matcher = new Track2Matcher();
    private final SwipeCallback callback = new SwipeCallbackAdapter() {
        @Override
        public void onSwipe(String data) {
            // Swipes the matcher rejects reach no listener.
            if (matcher.find(data)) {
                String card = matcher.getCard();
                String exp = matcher.getExpMMYY();
                for (SwipeListener listener : listeners) {
                    listener.onSwipe(card, exp, data);
                }
            }
        }
    };

    @Override
    public boolean canPromptForTip() {
        return false;
    }

    @Override
    public void promptForTip(SendCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void requestSwipe(SendCallback callback) {
        // The SendCallback is unused; results arrive only through the listeners.
        m10.getSwipe();
    }

    @Override
    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeSwipeListener(SwipeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void removeSwipeListeners() {
        listeners.clear();
    }

    @Override
    public boolean needsContext() {
        return true;
    }

    @Override
    public void setContext(Context context) {
        // Destroys any earlier reader first, so repeated calls leave one reader holding the
        // callback.
        if (m10 != null) {
            m10.destroy();
            m10 = null;
        }
        m10 = new com.tallemex.audioswipe.M10(context);
        m10.addCallback(callback);
    }
}
