/*
 * Callback interface for a vehicle's changes: status, booking, pending or incomplete payments,
 * zone updates and reset requests, each delivered as its own event type.
 */
package com.tallemex.tranair;

import com.tallemex.tranair.payment.PaymentIncompleteEvent;
import com.tallemex.tranair.payment.PaymentPendingEvent;

public interface VehicleStatusListener {

    void statusChanged(VehicleStatusEvent event);

    void bookingChanged(BookingEvent event);

    void paymentPending(PaymentPendingEvent event);

    void paymentIncomplete(PaymentIncompleteEvent event);

    void zonesUpdated(ZoneUpdateEvent event);

    void resetRequested(VehicleResetEvent event);

}
