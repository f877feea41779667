/*
 * Ignores all of its arguments and returns a fixed test pattern. The pattern is one 32-character
 * row of repeated digits, then four 8-character rows, then four blank lines, each ended by a
 * carriage return.
 */
package com.tallemex.tranair.device.hal;

import com.tallemex.tranair.ReceiptInfo;
import com.tallemex.tranair.ReceiptType;

public class TestFormatter implements ReceiptFormatter {
    @Override
    public String formatReceipt(ReceiptType which, ReceiptInfo receipt, int lineWidth,
            boolean duplicate) {
        StringBuilder sb = new StringBuilder();
        for (int w = 0; w < 4; ++w) sb.append("01234567");
        sb.append('\r');
        for (int h = 0; h < 4; ++h) {
            sb.append("01234567");
            sb.append('\r');
        }
        for (int h = 0; h < 4; ++h) {
            sb.append('\r');
        }
        return sb.toString();
    }
}
