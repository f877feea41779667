/*
 * Contract for a fare meter: enabling it, ending a trip, setting output options, requesting trip
 * data and statistics, and registering MeterListener callbacks. CommonMeter implements the shared
 * parts, and P2030R fills in vacancy handling and configuration.
 */
package com.tallemex.hal.devices;

import com.tallemex.hal.protocols.SendCallback;

public interface Meter {
  public void setEnabled(boolean enabled, SendCallback callback);
  public void goVacant();
  public boolean isGoVacantSupported();
  public int getEndingState();
  public void setConfig(boolean receiptsEnabled, boolean runningFareEnabled, boolean pingOnHiredEnabled);
  public void requestTripData(SendCallback callback);
  public void requestStatistics();
  public void clearStatistics();
  public void setExtras(int extras);
  public void addMeterListener(MeterListener listener);
  public void removeMeterListener(MeterListener listener);
  public void removeMeterListeners();
}
