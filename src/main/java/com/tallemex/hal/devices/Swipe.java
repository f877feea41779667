/*
 * Contract for a card reader: Context injection when needsContext() is true, tip prompting when
 * canPromptForTip() allows it, swipe requests, and SwipeListener registration.
 */
package com.tallemex.hal.devices;

import android.content.Context;

import com.tallemex.hal.protocols.SendCallback;

public interface Swipe {
  public boolean needsContext();
  public void setContext(Context context);
  public boolean canPromptForTip();
  public void promptForTip(SendCallback callback);
  public void requestSwipe(SendCallback callback);
  public void addSwipeListener(SwipeListener listener);
  public void removeSwipeListener(SwipeListener listener);
  public void removeSwipeListeners();
}
