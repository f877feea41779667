/*
 * Hands out the receipt formatter used for printing: getReceiptFormatter returns one shared
 * ReceiptFormatter2 instance, so all callers use that object and its formatting fields. The nested
 * DefaultReceiptFormatter is a second layout built on ReceiptFormatter1's center and buildLine. It
 * writes header, trip and date lines, then a payment label, then an amount block whose tail
 * depends on the receipt type. It logs the full text before returning it.
 */
package com.tallemex.tranair.device.hal;

import com.tallemex.tranair.ReceiptInfo;
import com.tallemex.tranair.ReceiptType;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.android.Log;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReceiptFormatterFactory {

    /**
     * Created once when the class loads and returned to every caller.
     */
    private static final ReceiptFormatter defaultFormatter = new ReceiptFormatter2();

    /**
     * printerName is not read, so every printer gets the same formatter.
     */
    public static ReceiptFormatter getReceiptFormatter(String printerName) {
        return defaultFormatter;
    }

    private static class DefaultReceiptFormatter extends ReceiptFormatter1 {
        @Override
        public String formatReceipt(ReceiptType whichCopy, ReceiptInfo info, int charactersPerLine, boolean isReprint) {

            StringBuilder reciept = new StringBuilder();

            if (isReprint)
                reciept.append(center(charactersPerLine, "DUPLICATE"));

            // The unit id here comes from the receipt info, while the driver and fleet lines come
            // from the app settings.
            reciept.append(center(charactersPerLine, info.getUnitId()));

            reciept.append(center(charactersPerLine, TranAirSettings.getDriverName()));

            reciept.append("\n");

            reciept.append(center(charactersPerLine, TranAirSettings.getFleetName()));

            reciept.append(center(charactersPerLine, TranAirSettings.getFleetPhone()));

            String jobId = info.getJobId();
            if (jobId != null && jobId.length() > 0) {
                reciept.append("Trip Number:\n");
                reciept.append(jobId)  // Trip number
                        .append("\n\n");
            }


            // Addresses print as they are, one per line, with no centering or wrapping, and are
            // skipped when null.
            reciept.append(info.getPickupAddress() != null ? info.getPickupAddress() + "\n" : "");
            reciept.append(info.getDropoffAddress() != null ? info.getDropoffAddress() + "\n" : "");

            // The mileage line is skipped when the value is null or empty.
            if (info.getMileage() != null && !info.getMileage().isEmpty())
                reciept.append(buildLine(charactersPerLine, "Trip mileage:", info.getMileage()));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            reciept.append(center(charactersPerLine, formatter.format(new Date()) + "\n"));

            // The start and end times are joined with " - ", and the trailing "\n \n" leaves a
            // blank line before the payment label.
            reciept.append(center(charactersPerLine, info.getStartTimestamp() + " - " + info.getEndTimestamp() + "\n \n"));

            // Each listed type prints a fixed label, and ACCOUNT adds the account number on the
            // next line. Any type not named here falls to the default, which prints SALE or
            // INCOMPLETE depending on isProcessed.
            switch (info.getPaymentType()) {
                case CASH:
                    reciept.append("CASH\n");
                    break;
                case VISA:
                    reciept.append("VISA\n");
                    break;
                case MC:
                    reciept.append("MASTERCARD\n");
                    break;
                case DISC:
                    reciept.append("DISCOVER\n");
                    break;
                case AMEX:
                    reciept.append("AMEX\n");
                    break;
                case LOYALTY:
                    reciept.append("LOYALTY CARD\n");
                    break;
                case CREDIT:
                    reciept.append("CREDIT\n");
                    break;
                case ROAMPAY:
                    reciept.append("ROAMPAY\n");
                    break;
                case COMP:
                    reciept.append("FREE\n");
                    break;
                case ACCOUNT:
                    reciept.append("ACCOUNT:\n");
                    reciept.append(info.getAccountNumber()).append("\n");
                    break;
                default:
                    reciept.append(info.isProcessed() ? "SALE\n" : "INCOMPLETE\n");
                    break;
            }

            // This switch has only a default case, so every receipt type, pre-auth included, takes
            // this branch; the if tests inside handle the differences between types.
            switch (whichCopy) {
                default:
                    reciept.append("\n");
                    NumberFormat format = new DecimalFormat("$0.00");
                    // Each amount is rounded half-up to two places before formatting, so 12.345
                    // becomes $12.35. A null amount prints as 0.00 with no dollar sign.
                    reciept.append(buildLine(charactersPerLine, "FARE:", info.getFare() != null ? format.format(info.getFare().setScale(2, RoundingMode.HALF_UP)) : "0.00")).append("\n");
                    reciept.append(buildLine(charactersPerLine, "TOLLS:", info.getToll() != null ? format.format(info.getToll().setScale(2, RoundingMode.HALF_UP)) : "0.00")).append("\n");
                    reciept.append(buildLine(charactersPerLine, "METER EXTRAS:", info.getMeterExtras() != null ? format.format(info.getMeterExtras().setScale(2, RoundingMode.HALF_UP)) : "0.00")).append("\n");
                    reciept.append(buildLine(charactersPerLine, "VOUCH-FEE:", info.getVoucherFee() != null ? format.format(info.getVoucherFee().setScale(2, RoundingMode.HALF_UP)) : "0.00")).append("\n");
                    reciept.append(buildLine(charactersPerLine, null, "-------"));
                    reciept.append(buildLine(charactersPerLine, "SUB-TOTAL:", info.getSubtotal() != null ? format.format(info.getSubtotal().setScale(2, RoundingMode.HALF_UP)) : "0.00")).append("\n");
                    // Pre-auth copies get blank tip and total lines and a signature line in place
                    // of the tip and total amounts.
                    if (whichCopy == ReceiptType.PRE_AUTH) {

                        reciept.append("\n\n");

                        reciept.append(buildLine(charactersPerLine, "TIP:", "_______"));

                        reciept.append("\n\n");

                        reciept.append(buildLine(charactersPerLine, "TOTAL:", "_______"));

                        reciept.append("\n\n");

                        reciept.append("X");

                        // Counting from 1 gives charactersPerLine - 1 underscores, so together
                        // with the X the signature line is exactly charactersPerLine wide.
                        for (int i = 1; i < charactersPerLine; i++) {

                            reciept.append("_");

                        }

                        reciept.append("\n\n");


                        reciept.append("Cardholder will pay card issuer the above amount pursuant to Cardholder Agreement.\n");

                    } else {

                        reciept.append(buildLine(charactersPerLine, "TIP:", info.getTip() != null ? format.format(info.getTip().setScale(2, RoundingMode.HALF_UP)) : "0.00")).append("\n");

                        reciept.append(buildLine(charactersPerLine, null, "-------"));
                        reciept.append(buildLine(charactersPerLine, "TOTAL:", info.getTotal() != null ? format.format(info.getTotal().setScale(2, RoundingMode.HALF_UP)) : "0.00"))
                                .append("\n");

                        // append card processor receipt
                        reciept.append("\n");
                        // Payment details appear only for processed payments. Cash and comp show
                        // just the payment name, ACCOUNT adds the account number, and every other
                        // type adds card, order, reference and authorization fields.
                        if(info.isProcessed()) {
                            reciept.append(buildLine(charactersPerLine, "Payment:", info.getPaymentType().name()));
                            if (info.getPaymentType() == ReceiptInfo.PaymentType.CASH || info.getPaymentType() == ReceiptInfo.PaymentType.COMP) {
                                // Cash or comp
                            } else if (info.getPaymentType() == ReceiptInfo.PaymentType.ACCOUNT) {
                                reciept.append(buildLine(charactersPerLine, "Account#:", info.getAccountNumber()));
                            } else {
                                reciept.append(buildLine(charactersPerLine, "Card#:", info.getCard()));
                                reciept.append(buildLine(charactersPerLine, "Order#:", info.getOrder()));
                                reciept.append(buildLine(charactersPerLine, "Ref#:", info.getRef()));
                                reciept.append(buildLine(charactersPerLine, "Auth#:", info.getAuth()));
                            }
                        }
                    }
                    reciept.append("\nThank you! Have a great day.\n\n");

                    // CUSTOMER and MERCHANT get a one-line label, and PRE_AUTH gets its disclaimer
                    // split over two centered lines; any other type gets no label.
                    if (whichCopy == ReceiptType.CUSTOMER)
                        reciept.append(center(charactersPerLine, "Customer Copy"));
                    else if (whichCopy == ReceiptType.MERCHANT)
                        reciept.append(center(charactersPerLine, "Merchant Copy"));
                    else if (whichCopy == ReceiptType.PRE_AUTH) {
                        reciept.append(center(charactersPerLine, "Not Proof"));
                        reciept.append(center(charactersPerLine, "of Sale!"));
                    }

                    reciept.append("\n \n \n \n ");

                    break;
            }
            String debug = reciept.toString();
            // The complete receipt text is written to the debug log under this class's tag before
            // it is returned.
            Log.d("DefaultReceiptFormatter", debug);

            return debug;
        }

    }
}
