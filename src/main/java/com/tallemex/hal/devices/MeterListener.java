/*
 * Callbacks for meter events, plus the integer hired states that CommonMeter passes to
 * onHiredState. VACANT 0 through HIRED_TIME_OFF 3 is the same range it accepts from
 * METER_HIRED_STATE frames.
 */
package com.tallemex.hal.devices;

public interface MeterListener extends DeviceListener {
  static final int VACANT = 0;
  static final int HIRED = 1;
  static final int TIME_OFF = 2;
  static final int HIRED_TIME_OFF = 3;
  static final int STATISTICS = 3;

  public void onHiredState(int state);
  public void onErrorState(int error);
  public void onTripData(int fare, int extra, int flag, int tax, int total, int distance);
  public void onRunningFare(int fare, int extra);
  public void onMeterStatus(int state, int error, boolean inPauseMode);
  public void onMeterStatistics(boolean enabled, int fare, int extra, int tax, int soc, int distance, int trips);
}
