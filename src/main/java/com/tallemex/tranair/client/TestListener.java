/*
 * Test helper that subscribes to a Vehicle's status and job events when it is constructed, and
 * lets a caller block until the vehicle or its current job reaches a given status. The event
 * callbacks log and call notifyAll on this object's monitor. The wait methods check the status,
 * wait once for up to the timeout, then check again. Reset, zone and payment events are only
 * logged.
 */
package com.tallemex.tranair.client;

import com.tallemex.tranair.BookingEvent;
import com.tallemex.tranair.JobStatus;
import com.tallemex.tranair.JobStatusEvent;
import com.tallemex.tranair.JobStatusListener;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleResetEvent;
import com.tallemex.tranair.VehicleStatus;
import com.tallemex.tranair.VehicleStatusEvent;
import com.tallemex.tranair.VehicleStatusListener;
import com.tallemex.tranair.ZoneUpdateEvent;
import com.tallemex.tranair.payment.PaymentIncompleteEvent;
import com.tallemex.tranair.payment.PaymentPendingEvent;

import java.util.logging.Logger;

public class TestListener implements VehicleStatusListener, JobStatusListener
{
  private static final Logger LOG = Logger.getLogger(TestListener.class.getName());
  private static final long ONE_SECOND = 1000L;
  /**
   * Default wait of 15 000 ms, used until setTimeout changes it.
   */
  private static final long DEFAULT_TIMEOUT = 15 * ONE_SECOND;

  private final Vehicle vehicle;
  private long timeout = DEFAULT_TIMEOUT;

  public TestListener(Vehicle vehicle)
  {
    this.vehicle = vehicle;
    vehicle.addVehicleStatusListener(this);
    vehicle.addJobStatusListener(this);
  }

  public void setTimeout(int seconds)
  {
    // For example, setTimeout(30) gives 30 000 ms. ONE_SECOND is a long, so the product is
    // computed as a long. Zero makes wait block until some notification arrives.
    timeout = seconds * ONE_SECOND;
  }

  @Override
  public void resetRequested(VehicleResetEvent event)
  {
    LOG.info("reset requested");
  }

  @Override
  public void zonesUpdated(ZoneUpdateEvent event)
  {
    LOG.info("zones updated");
  }

  @Override
  public synchronized void statusChanged(VehicleStatusEvent event)
  {
    LOG.info("vehicle status changed to " + event.getCurrentStatus());
    notifyAll();
  }

  public boolean waitForStatus(VehicleStatus status)
  {
    return doWaitForStatus(status, timeout);
  }

  public boolean waitForStatus(VehicleStatus status, int seconds)
  {
    return doWaitForStatus(status, seconds * ONE_SECOND);
  }

  private synchronized boolean doWaitForStatus(VehicleStatus status, long millis)
  {
    // Returns true at once when the status already matches, without waiting.
    boolean matched = true;
    if (vehicle.getStatus() != status)
    {
      try
      {
        // Waits only once. Any notifyAll, including one for a different status or a booking, ends
        // the wait, so a status reached only after an intermediate change reports false. An
        // interrupt is swallowed and the status is rechecked.
        wait(millis);
      }
      catch (InterruptedException e)
      {
        /* Do nothing. */
      }

      if (vehicle.getStatus() != status)
      {
        matched = false;
      }
    }

    return matched;
  }

  @Override
  public synchronized void statusChanged(JobStatusEvent event)
  {
    String jobNo = event.getJob().getJobNo();
    // A job with no number is logged as "<default>".
    if (jobNo == null) jobNo = "<default>";

    LOG.info("job " + jobNo + " status changed to " + event.getCurrentStatus());
    notifyAll();
  }

  public boolean waitForStatus(JobStatus status)
  {
    return doWaitForStatus(status, timeout);
  }

  public boolean waitForStatus(JobStatus status, int seconds)
  {
    return doWaitForStatus(status, seconds * ONE_SECOND);
  }

  private synchronized boolean doWaitForStatus(JobStatus status, long millis)
  {
    boolean matched = true;
    // Having no job counts as a mismatch, so this waits for a notification until a job with the
    // wanted status exists.
    if (!vehicle.hasJob() || vehicle.getJob().getStatus() != status)
    {
      try
      {
        wait(millis);
      }
      catch (InterruptedException e)
      {
        /* Do nothing. */
      }

      if (!vehicle.hasJob() || vehicle.getJob().getStatus() != status)
      {
        matched = false;
      }
    }
    return matched;
  }

  @Override
  public synchronized void bookingChanged(BookingEvent event)
  {
    LOG.info("booked into zone " + event.getBookingZone() + " with text '" + event.getBookingText() + "'");
    // Wakes status waiters even though a booking is not what they check; they recheck and may
    // return false early.
    notifyAll();
  }

  @Override
  public void paymentIncomplete(PaymentIncompleteEvent event)
  {
    LOG.info("payment incomplete with reason '" + event.getReason() + "'");
  }

  @Override
  public void paymentPending(PaymentPendingEvent event)
  {
    LOG.info("payment pending with reason '" + event.getReason() + "'");
  }
}
