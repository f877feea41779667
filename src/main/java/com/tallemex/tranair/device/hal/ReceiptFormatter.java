/*
 * Turns a receipt type and its details into printable text sized to a column count.
 */
package com.tallemex.tranair.device.hal;

import com.tallemex.tranair.ReceiptInfo;
import com.tallemex.tranair.ReceiptType;

public interface ReceiptFormatter {
    String formatReceipt(ReceiptType receiptType, ReceiptInfo receiptInfo, int columns, boolean changed);
}
