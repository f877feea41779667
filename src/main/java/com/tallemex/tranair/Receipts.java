package com.tallemex.tranair;

import java.util.LinkedList;

/**
 * Class which maintains a record of recent receipts.
 */
public class Receipts {
    /**
     * Upper bound on stored receipts. Once it is exceeded, the oldest ones are dropped.
     */
    private static final int MAX_SIZE = 50;
    private static final LinkedList<ReceiptInfo> receipts = new LinkedList<ReceiptInfo>();

    /**
     * Put a receipt into the receipt book. Maintains a cap for how
     * many receipts to store.
     *
     * @param receipt the receipt to store
     */
    public static void put(final ReceiptInfo receipt) {
        // New receipts go at the tail, so removing from the head keeps the 50 most recent.
        receipts.addLast(receipt);

        // maintain receipt queue
        while (receipts.size() > MAX_SIZE) {
            receipts.removeFirst();
        }
    }

}
