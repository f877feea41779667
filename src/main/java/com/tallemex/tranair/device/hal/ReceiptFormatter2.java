/*
 * Builds the text of one receipt as a single string for a printer whose line is lineWidth
 * characters wide. formatReceipt appends the sections from top to bottom: an optional reprint
 * banner, fleet and driver lines, trip details, the date and times, and the fare breakdown. It
 * then adds either a pre-authorization block with tip blanks and a signature line, or the tip,
 * total and payment details, and ends with three blank lines. The static helpers do all the
 * layout: wrap breaks text into lines by word, center pads one or many lines, and columns puts a
 * label at the left edge and a value at the right edge.
 */
package com.tallemex.tranair.device.hal;

import com.tallemex.tranair.ReceiptInfo;
import com.tallemex.tranair.ReceiptType;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.android.Log;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReceiptFormatter2 implements ReceiptFormatter {

    private static final char NEWLINE = '\n';

    private static final String BLANK_LINE = " \n";

    /**
     * Uses the JVM's default locale, so the currency symbol and separators follow the device's
     * locale.
     */
    private final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

    /**
     * The printed date is the moment of formatting, not a value taken from the receipt info.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    @Override
    public String formatReceipt(ReceiptType receiptType, ReceiptInfo info, int lineWidth, boolean duplicate) {

        StringBuilder sb = new StringBuilder();
        sb.append(BLANK_LINE);

        // Reprint header
        if (duplicate)
            sb.append(center("REPRINTED", lineWidth));

        // Fleet details
        sb.append(center(wrap(TranAirSettings.getFleetName(), lineWidth), lineWidth));
        sb.append(center(TranAirSettings.getFleetPhone(), lineWidth));
        sb.append(center(TranAirSettings.getUnitId(), lineWidth));
        sb.append(center(TranAirSettings.getDriverName(), lineWidth));

        // Trip details
        if (info.getJobId() != null && info.getJobId().length() > 0)
            sb.append(columns("Trip:", info.getJobId(), lineWidth));
        if (info.hasPickupAddress())
            sb.append(center(wrap("Pickup: " + info.getPickupAddress(), lineWidth), lineWidth));
        if (info.hasDropoffAddress())
            sb.append(center(wrap("Dropoff: " + info.getDropoffAddress(), lineWidth), lineWidth));

        // Trip timestamps
        String date = dateFormat.format(new Date());
        String timesStamps = info.getStartTimestamp() + "-" + info.getEndTimestamp();
        // Date and times share a row only if together they leave at least one space. For example,
        // a 10-character date and an 11-character range at width 32 give 21 < 32, so one row has
        // 11 spaces between them; otherwise each part is centered on its own line.
        if (date.length() + timesStamps.length() < lineWidth) {
            sb.append(columns(date, timesStamps, lineWidth));
        } else {
            sb.append(center(date, lineWidth));
            sb.append(center(timesStamps, lineWidth));
        }

        // Fares
        sb.append(columns("Fare:", money(info.getFare()), lineWidth));
        if (info.hasToll())
            sb.append(columns("Toll:", money(info.getToll()), lineWidth));
        if (info.hasMeterExtras())
            sb.append(columns("Extras:", money(info.getMeterExtras()), lineWidth));
        if (info.hasVoucherFee())
            sb.append(columns("Voucher:", money(info.getVoucherFee()), lineWidth));
        sb.append(columns("Subtotal:", money(info.getSubtotal()), lineWidth));

        // With no split, the pre-auth copy leaves underlined blanks for tip and total to be
        // written by hand; with a split, only the card amount is shown.
        if (receiptType == ReceiptType.PRE_AUTH) {
            // Amount (plus optional tip) to authorize
            if (info.hasSplit()) {
                sb.append(columns("Amount on card:", money(info.getSplitCardAmount()), lineWidth));
            }
            else {
                sb.append(BLANK_LINE);
                sb.append(columns("Tip:", repeat('_', 7), lineWidth));
                sb.append(BLANK_LINE);
                sb.append(columns("Total:", repeat('_', 7), lineWidth));
            }

            // Authorization region
            sb.append(BLANK_LINE);
            // The X plus lineWidth - 1 underscores make exactly lineWidth characters, and no
            // newline is added after them.
            sb.append('X');
            sb.append(repeat('_', lineWidth - 1));
            sb.append(center(wrap("Cardholder will pay card issuer the above amount pursuant to Cardholder Agreement.", lineWidth), lineWidth));
            sb.append(BLANK_LINE);
            sb.append(center(wrap("Not Proof of Sale!", lineWidth), lineWidth));
        }
        else {
            // Tip
            if (info.hasTip()) {
                sb.append(columns("Tip:", money(info.getTip()), lineWidth));
            }

            // Total
            sb.append(columns("Total:", money(info.getTotal()), lineWidth));

            // Payment details
            switch (info.getPaymentType()) {
                // ACCOUNT shows the account number and the listed card types show the card fields;
                // CREDIT and any other type not named here fall to the default and print Not Paid.
                case ACCOUNT:
                    sb.append(columns("Acct", info.getAccountNumber(),lineWidth));
                    break;
                case VISA: // card payments
                case MC:
                case DISC:
                case AMEX:
                case LOYALTY:
                case ROAMPAY:
                    // Split payment details
                    if (info.hasSplit()) {
                        sb.append(columns("Amount on card:", money(info.getSplitCardAmount()), lineWidth));
                    }

                    // Payment details
                    sb.append(columns(info.getPaymentType().name(), info.getCard(), lineWidth));
                    sb.append(columns("Order:", info.getOrder(), lineWidth));
                    sb.append(columns("Ref:", info.getRef(), lineWidth));
                    sb.append(columns("Auth:", info.getAuth(), lineWidth));

                    // Split payment balance
                    if (info.hasSplit()) {
                        // The balance is the part of the total that the card did not cover. For
                        // example, a total of 40.00 with 25.00 on the card leaves 15.00, shown
                        // against the split account if the split method is ACCOUNT and as cash
                        // otherwise.
                        BigDecimal balance = info.getTotal().subtract(info.getSplitCardAmount());
                        if (info.getSplitMethod() == ReceiptInfo.PaymentType.ACCOUNT) {
                            sb.append(columns("Balance on account:", money(balance), lineWidth));
                            sb.append(columns("Acct", info.getSplitAccountNumber(), lineWidth));
                        }
                        else {
                            sb.append(columns("Balance in cash:", money(balance), lineWidth));
                        }
                    }
                    break;
                case CASH:
                    sb.append(center("Cash", lineWidth));
                    break;
                case COMP:
                    sb.append(center("Comp/Free", lineWidth));
                    break;
                default:
                    sb.append(center("Not Paid", lineWidth));
                    break;
            }

            // Receipt type
            if (receiptType == ReceiptType.CUSTOMER) {
                // Only CUSTOMER and MERCHANT get a copy label; any other type that is not pre-auth
                // ends without one.
                sb.append(center(wrap("Customer Copy", lineWidth), lineWidth));
            }
            else if (receiptType == ReceiptType.MERCHANT) {
                sb.append(center(wrap("Merchant Copy", lineWidth), lineWidth));
            }
        }

        // Trailing blank lines
        sb.append(BLANK_LINE);
        sb.append(BLANK_LINE);
        sb.append(BLANK_LINE);

        // Only the type and the character count are logged, not the receipt text.
        Log.i("arglebargle", "Formatted " + receiptType + " receipt, " + sb.length() + " chars");

        return sb.toString();
    }

    private String money(BigDecimal amount) {
        return currencyFormat.format(amount);
    }

    /**
     * A count of zero gives an empty string; a negative count throws NegativeArraySizeException
     * when the array is allocated.
     */
    private static String repeat(char ch, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, ch);
        return new String(chars);
    }

    /**
     * For example, "Fare:" (5 characters) and "$12.50" (6) at width 32 get 21 spaces between them,
     * making a row of exactly lineWidth characters with no newline added. If spaces is zero or
     * less, left and right set the two texts on separate rows.
     */
    private static String columns(String text1, String text2, int lineWidth) {
        StringBuilder sb = new StringBuilder();
        int spaces = lineWidth - (text1.length() + text2.length());
        if (spaces > 0) {
            sb.append(text1);
            sb.append(repeat(' ', spaces));
            sb.append(text2);
        }
        else {
            sb.append(left(text1, lineWidth));
            sb.append(right(text2, lineWidth));
        }
        return sb.toString();
    }

    private static String left(String text, int lineWidth) {
        if (text.length() != lineWidth) {
            text += NEWLINE;
        }
        return text;
    }

    /**
     * Text longer than lineWidth stays whole and gets a newline; shorter text is left-padded to
     * exactly lineWidth with no newline.
     */
    private static String right(String text, int lineWidth) {
        if (text.length() > lineWidth) {
            text += NEWLINE;
        }
        else if (text.length() != lineWidth) {
            text = repeat(' ', lineWidth - text.length()) + text;
        }
        return text;
    }

    /**
     * Shorter text gets (lineWidth - length) / 2 leading spaces, rounded down, plus a newline; for
     * example, "Cash" at width 32 gets 14. Longer text only gets a newline, and text of exactly
     * lineWidth gets neither.
     */
    private static String center(String text, int lineWidth) {
        if (text.length() > lineWidth) {
            text += NEWLINE;
        }
        else if (text.length() != lineWidth) {
            text = repeat(' ', (lineWidth - text.length()) / 2) + text + NEWLINE;
        }
        return text;
    }

    private static String center(List<String> lines, int lineWidth) {
        StringBuilder sb = new StringBuilder();
        for (String s : lines) {
            sb.append(center(s, lineWidth));
        }
        return sb.toString();
    }

    /**
     * A word joins the current line while line length plus word length is below width, so even
     * with the joining space the line is at most width characters. For example, at width 10 the
     * text "Not Proof of Sale!" gives "Not Proof" (3+5=8 < 10), then "of" starts a new line
     * (9+2=11) and "Sale!" joins it (2+5=7). A word longer than width stays whole, and empty text
     * yields one empty line.
     */
    private static List<String> wrap(String text, int width) {
        String[] split = text.split("\\s+");
        List<String> lines = new ArrayList<String>();

        StringBuilder sb = new StringBuilder();
        for (String s : split) {
            if (sb.length() == 0) {
                sb.append(s);
            }
            else if (sb.length() + s.length() < width) {
                sb.append(' ');
                sb.append(s);
            }
            else {
                lines.add(sb.toString());
                sb.setLength(0);
                sb.append(s);
            }
        }
        lines.add(sb.toString());

        return lines;
    }
}
