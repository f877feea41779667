/*
 * Contract for charging a cost and tip from track data, returning a PaymentResult.
 */
package com.tallemex.tranair.payment;

import java.math.BigDecimal;

public interface PaymentProcessor {
    PaymentResult processTrack2Payment(String trackData, BigDecimal cost, BigDecimal tip) throws IndexOutOfBoundsException,
            NullPointerException;
}
