/*
 * Driver for a meter that also acts as a printer and card reader over CommonProtocol. Outgoing
 * requests are CommonFrames with a one-byte type and an ASCII payload, passed to protocol.send.
 * Incoming frames reach the anonymous FrameListener, which checks the length, parses fixed-width
 * ASCII fields and sends the results to the matching listener set. The listener sets are
 * copy-on-write, so listeners can be added or removed while a dispatch is iterating. Subclasses
 * supply going vacant, configuration and the print layout limits.
 */
package com.tallemex.hal.drivers;

import android.content.Context;
import android.graphics.Bitmap;

import com.tallemex.hal.devices.Meter;
import com.tallemex.hal.devices.MeterListener;
import com.tallemex.hal.devices.Printer;
import com.tallemex.hal.devices.PrinterListener;
import com.tallemex.hal.devices.Swipe;
import com.tallemex.hal.devices.SwipeListener;
import com.tallemex.hal.protocols.CommonFrame;
import com.tallemex.hal.protocols.CommonProtocol;
import com.tallemex.hal.protocols.FrameListener;
import com.tallemex.hal.protocols.SendCallback;
import com.tallemex.hal.support.PrintUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommonMeter extends BluetoothDriver<CommonFrame> implements Meter, Printer, Swipe {
  /**
   * Fixed request frames are built once and shared by every instance; enable and disable differ
   * only in their ASCII '1' or '0' payload.
   */
  private static final CommonFrame enableFrame = new CommonFrame((byte) 71, new byte[] { '1' } );
  private static final CommonFrame disableFrame = new CommonFrame((byte) 71, new byte[] { '0' } );
  private static final CommonFrame requestTripDataFrame = new CommonFrame((byte) 68);
  private static final CommonFrame requestStatisticsFrame = new CommonFrame((byte) 78);
  private static final CommonFrame requestPrinterStatusFrame = new CommonFrame((byte) 72);
  private static final CommonFrame clearStatisticsFrame = new CommonFrame((byte) 80);

  private final Logger log = LoggerFactory.getLogger(this.getClass().getSimpleName());
  private final Set<MeterListener> meterListeners = new CopyOnWriteArraySet<MeterListener>();
  private final Set<PrinterListener> printerListeners = new CopyOnWriteArraySet<PrinterListener>();
  private final Set<SwipeListener> swipeListeners = new CopyOnWriteArraySet<SwipeListener>();
  /**
   * Last hired state that was dispatched; it starts at VACANT, so a first VACANT frame is not
   * reported.
   */
  private int hiredState = MeterListener.VACANT;

  @Override
  protected CommonProtocol newProtocol() {
    return new CommonProtocol();
  }

  @Override
  protected FrameListener<CommonFrame> newFrameListener() {
    return new FrameListener<CommonFrame>() {
      @Override
      public void onFrameReceived(CommonFrame frame) {
        log.debug("processing frame");

        byte[] data = frame.getData();
        byte type = frame.getType();
        switch (type) {
          case 65: // METER_HIRED_STATE
            if (!hasLength(data, 1, "METER_HIRED_STATE")) {
              return;
            }
            // The digit arrives as ASCII, and subtracting 48 ('0') turns '2' into 2; any result
            // outside 0..3 is rejected.
            int hiredState = data[0] - 48;
            if (hiredState < 0 || hiredState > 3) {
              log.error("unexpected hired state '{}'", data[0]);
              return;
            }
            // Only changes are dispatched: a repeated state is logged and dropped, so listeners
            // see each transition once.
            if (CommonMeter.this.hiredState != hiredState) {
              CommonMeter.this.hiredState = hiredState;
              log.debug("dispatching METER_HIRED_STATE {} to {} listeners", hiredState, meterListeners.size());
              for (MeterListener listener : meterListeners) {
                listener.onHiredState(hiredState);
              }
            } else {
              log.warn("ignored METER_HIRED_STATE {}", hiredState);
            }
            break;
          case 66: // METER_ERROR_STATE
            if (!hasLength(data, 1, "METER_ERROR_STATE")) {
              return;
            }
            // Unlike the hired state this is not range-checked, so a byte of '7' yields 7.
            int errorState = frame.getData()[0] - 48;
            log.debug("dispatching METER_ERROR_STATE {} to {} listeners", errorState, meterListeners.size());
            for (MeterListener listener : meterListeners) {
              listener.onErrorState(errorState);
            }
            break;
          case 67: { // CC_DATA
            if (!hasLength(data, 52, "CC_DATA")) {
              return;
            }
            // The PAN occupies bytes 0-18 and is padded with NULs; everything from the first NUL
            // on is cut off.
            String pan = new String(data, 0, 19);
            int nulPos = pan.indexOf((char) 0);
            if (nulPos != -1) {
              pan = pan.substring(0, nulPos);
            }

            // The two date fields are swapped: bytes 21-22 come first. For example,
            // '2','5','1','2' at offsets 19..22 gives "1225".
            String expirationDate = new String(data, 21, 2) + new String(data, 19, 2);

            log.debug("dispatching CC_DATA to {} listeners", swipeListeners.size());
            // Track data is read from byte 19, so it includes the date bytes, and it ends at the
            // first NUL.
            String track2 = new String(data, 19, 33);
            nulPos = track2.indexOf((char) 0);
            if (nulPos != -1) {
              track2 = track2.substring(0, nulPos);
            }

            // For example, pan "4111" and track data "2512" give ";4111=2512?".
            track2 = ';' + pan + '=' + track2 + '?';

            for (SwipeListener listener : swipeListeners) {
              listener.onSwipe(pan, expirationDate, track2);
            }
            break;
          }
          case 70: // PRINTER_STATUS
            if (!hasLength(data, 1, "PRINTER_STATUS")) {
              return;
            }
            int status;
            // The status bytes map in reverse order: '0' is ERROR, '1' is BUSY and '2' is READY;
            // any other byte returns without notifying listeners.
            switch (data[0]) {
              case '0':
                status = PrinterListener.STATUS_ERROR;
                break;
              case '1':
                status = PrinterListener.STATUS_BUSY;
                break;
              case '2':
                status = PrinterListener.STATUS_READY;
                break;
              default:
                log.debug("unexpected printer status '{}'", data[0]);
                return;
            }

            log.debug("dispatching PRINTER_STATUS {} to {} listeners", status, printerListeners.size());
            for (PrinterListener listener : printerListeners) {
              listener.onPrinterStatus(status);
            }
            break;
          case 74: { // METER_STATUS
            if (!hasLength(data, 3, "METER_STATUS")) {
              return;
            }
            int hiredState0 = data[0] - 48;
            int errorState0 = data[1] - 48;
            // Only '1' means paused; the hired and error digits are passed through without range
            // checks and do not update hiredState.
            boolean inPauseMode = (data[2] == '1');

            log.debug("dispatching METER_STATUS to {} listeners", meterListeners.size());
            for (MeterListener listener : meterListeners) {
              listener.onMeterStatus(hiredState0, errorState0, inPauseMode);
            }
            break;
          }
          case 75: { // TRIP_DATA
            if (!hasLength(data, 36, "TRIP_DATA")) {
              return;
            }
            // These are fixed-width ASCII decimal fields: fare 0-7, tax 8-15, extra 16-19, total
            // 20-27, soc 28-35. parseInt throws NumberFormatException on any field that is not a
            // number.
            int fare = Integer.parseInt(new String(data, 0, 8));
            int tax = Integer.parseInt(new String(data, 8, 8));
            int extra = Integer.parseInt(new String(data, 16, 4));
            int total = Integer.parseInt(new String(data, 20, 8));
            int soc = Integer.parseInt(new String(data, 28, 8));

            log.debug("dispatching TRIP_DATA to {} listeners", meterListeners.size());
            for (MeterListener listener : meterListeners) {
              // No flag field is parsed, so 0 is passed, and soc fills the distance parameter.
              listener.onTripData(fare, extra, 0, tax, total, soc);
            }
            break;
          }
          case 79: { // STATISTICS
            if (!hasLength(data, 61, "STATISTICS")) {
              return;
            }
            // Byte 0 is the enabled flag, followed by six 10-digit fields from offset 1; a
            // 10-digit value above Integer.MAX_VALUE makes parseInt throw.
            boolean enabled = (data[0] == '1');

            int fares = Integer.parseInt(new String(data, 1, 10));
            int extras = Integer.parseInt(new String(data, 11, 10));
            int taxes = Integer.parseInt(new String(data, 21, 10));
            int distance = Integer.parseInt(new String(data, 31, 10));
            int socDistance = Integer.parseInt(new String(data, 41, 10));
            int trips = Integer.parseInt(new String(data, 51, 10));

            for (MeterListener listener : meterListeners) {
              // The argument order differs from the parse order: socDistance goes before distance
              // to match onMeterStatistics(soc, distance).
              listener.onMeterStatistics(enabled, fares, extras, taxes, socDistance, distance, trips);
            }
            break;
          }
          // Listed so that this type is not logged as unexpected.
          case 76: // GO_VACANT
            // nothing to do.
            break;
          case 104: { // RUNNING_FARE
            if (!hasLength(data, 16, "RUNNING_FARE")) {
              return;
            }
            int fare = Integer.parseInt(new String(data, 0, 8));
            int extra = Integer.parseInt(new String(data, 8, 8));

            log.debug("dispatching RUNNING_FARE to {} listeners", meterListeners.size());
            for (MeterListener listener : meterListeners) {
              listener.onRunningFare(fare, extra);
            }
            break;
          }
          default:
            log.warn("unexpected frame type: '{}'", (char) type);
        }
      }
    };
  }

  /**
   * Null data counts as zero bytes, and data longer than required is accepted.
   */
  private boolean hasLength(byte[] data, int length, String frameName) {
    if (data == null || data.length < length) {
      log.warn("ignored {} frame with {} bytes of data", frameName, data == null ? 0 : data.length);
      return false;
    }
    return true;
  }

  @Override
  public void setEnabled(boolean enabled, SendCallback callback) {
    protocol.send(enabled ? enableFrame : disableFrame, callback, null);
  }

  @Override
  public void requestTripData(SendCallback callback) {
    // 75 is the same type the listener handles as TRIP_DATA, so the reply arrives through
    // onTripData.
    protocol.send(requestTripDataFrame, callback, (byte) 75);
  }

  @Override
  public void requestStatistics() {
    // No callback is passed; the reply, type 79, reaches listeners through onMeterStatistics.
    protocol.send(requestStatisticsFrame, null, (byte) 79);
  }

  @Override
  public void clearStatistics() {
    protocol.send(clearStatisticsFrame, null, null);
  }

  @Override
  public void setExtras(int extras) {
    // The value is zero-padded to four digits, so 75 becomes "0075"; values above 9999 produce
    // more than four digits.
    if (extras < 0) {
      throw new IllegalArgumentException("value cannot be negative");
    }

    CommonFrame frame = new CommonFrame((byte) 106, String.format("%04d", extras).getBytes());
    protocol.send(frame, null, null);
  }

  @Override
  public void print(Bitmap image, SendCallback callback) {
    // Bitmap printing is not supported, so the callback gets false at once.
    callback.onResponse(false);
  }

  @Override
  public void print(String text, SendCallback callback) {
    // PrintUtil splits the text using the subclass frame size and line width. Each payload becomes
    // a type-69 frame, and the frames go out as one batch with one callback.
    List<byte[]> framePayload = PrintUtil.splitFrames(text, getFrameSize(), getLineWidth());
    List<CommonFrame> frames = new LinkedList<CommonFrame>();
    for (byte[] payload : framePayload) {
      frames.add(new CommonFrame((byte) 69, payload));
    }

    protocol.send(frames, callback);
  }

  @Override
  public void requestPrinterStatus(SendCallback callback) {
    // 'F' is char 70, the type the listener handles as PRINTER_STATUS.
    protocol.send(requestPrinterStatusFrame, callback, 'F');
  }

  @Override
  public boolean isImageSupported() {
    return false;
  }

  @Override
  public boolean canPromptForTip() {
    return false;
  }

  @Override
  public void promptForTip(SendCallback callback) {
    // Tip prompting is not supported, matching canPromptForTip, so the callback gets false at
    // once.
    callback.onResponse(false);
  }

  @Override
  public void requestSwipe(final SendCallback callback) {
  }

  @Override
  public void addPrinterListener(PrinterListener listener) {
    printerListeners.add(listener);
  }

  @Override
  public void removePrinterListener(PrinterListener listener) {
    printerListeners.remove(listener);
  }

  @Override
  public void removePrinterListeners() {
    printerListeners.clear();
  }

  @Override
  public void addSwipeListener(SwipeListener listener) {
    swipeListeners.add(listener);
  }

  @Override
  public void removeSwipeListener(SwipeListener listener) {
    swipeListeners.remove(listener);
  }

  @Override
  public void removeSwipeListeners() {
    swipeListeners.clear();
  }

  @Override
  public void addMeterListener(MeterListener listener) {
    meterListeners.add(listener);
  }

  @Override
  public void removeMeterListener(MeterListener listener) {
    meterListeners.remove(listener);
  }

  @Override
  public void removeMeterListeners() {
    meterListeners.clear();
  }

  /**
   * No Context is needed, so setContext ignores its argument.
   */
  public boolean needsContext() {
    return false;
  }

  public void setContext(Context context){
    return;
  }

  @Override
  public abstract int getFrameSize();

  @Override
  public abstract int getLineWidth();
}
