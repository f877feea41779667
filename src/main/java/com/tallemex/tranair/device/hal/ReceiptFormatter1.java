/*
 * Supplies static layout helpers for fixed-width receipt text and leaves formatReceipt to
 * subclasses. buildLine places two strings at opposite edges of a line and wraps them when they do
 * not fit. center pads a string toward the middle of the line.
 */
package com.tallemex.tranair.device.hal;

import com.tallemex.tranair.ReceiptInfo;
import com.tallemex.tranair.ReceiptType;

/**
 * Base for receipt formatters, with helpers for laying out text lines of a receipt built from {@link ReceiptInfo}.
 */
public abstract class ReceiptFormatter1 implements ReceiptFormatter {

    public static String buildLine(int numColumns, String s1, String s2) {
        if (s1 == null) s1 = "";
        if (s2 == null) s2 = "";

        StringBuilder sb = new StringBuilder();

        // Two empty strings give a single blank line.
        if (s1.length() == 0 && s2.length() == 0) {
            sb.append("\n");
        } else if (s1.length() + s2.length() + 1 <= numColumns) {
            sb.append(s1);
            for (int i = Math.max(1, numColumns - s1.length() - s2.length()); i > 0; i--) {
                sb.append(" ");
            }
            sb.append(s2).append("\n");
        } else if (s1.length() < numColumns && s2.length() < numColumns - 1) {
            sb.append(buildLine(numColumns, s1, null));
            sb.append(buildLine(numColumns, null, s2));
        } else if (s1.length() < numColumns - 1 && s2.length() < numColumns) {
            sb.append(buildLine(numColumns, s1, null));
            sb.append(buildLine(numColumns, null, s2));
        } else if (s1.length() <= numColumns && s2.length() > numColumns) {
            sb.append(s1).append("\n");
            sb.append(s2.substring(0, numColumns)).append("\n");
            sb.append(buildLine(numColumns, s2.substring(numColumns), null));
        } else if (s1.length() > numColumns && s2.length() <= numColumns) {
            sb.append(s1.substring(0, numColumns)).append("\n");
            sb.append(buildLine(numColumns, s1.substring(numColumns), s2));
        } else {
            sb.append(s1).append("\n");
            sb.append(s2).append("\n");
        }

        return sb.toString();
    }

    // When the padding is odd, the extra space goes on the left if even is true, else on the right.
    private static String center(int numColumns, String s, boolean even) {
        StringBuilder sb = new StringBuilder();

        if (s == null) {
            sb.append("\n");
        } else if (s.length() < numColumns) {
            // For example, 10 columns and "abc" give 7 spaces of padding: 3 on each side plus the
            // odd one, which goes left when even is true.
            if (even && ((numColumns - s.length()) % 2 == 1))
                sb.append(" ");
            for (int i = 0; i < (numColumns - s.length()) / 2; i++)
                sb.append(" ");
            sb.append(s);
            for (int i = 0; i < (numColumns - s.length()) / 2; i++)
                sb.append(" ");
            if (!even && ((numColumns - s.length()) % 2 == 1))
                sb.append(" ");
            sb.append("\n");
        } else {
            // A null string gives a blank line, and a string as wide as the line or wider is
            // printed unchanged.
            sb.append(s).append("\n");
        }

        return sb.toString();
    }

    public static String center(int numColumns, String s) {
        // The public form always puts an odd padding space on the left.
        return center(numColumns, s, true);
    }

    @Override
    public abstract String formatReceipt(ReceiptType receiptType, ReceiptInfo ri, int columns, boolean changed);
}
