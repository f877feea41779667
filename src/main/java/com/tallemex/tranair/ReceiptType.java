package com.tallemex.tranair;

/**
 * Specifies the different types of receipts printed by the app.
 */
public enum ReceiptType {

    /**
     * Pre-authorization receipt. (credit card only).
     */
    PRE_AUTH,

    /**
     * Printed copy for merchant. (credit card only).
     */
    MERCHANT,

    /**
     * Printed copy for passenger.
     */
    CUSTOMER

}
