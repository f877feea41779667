/*
 * Captures an immutable snapshot of one receipt: amounts, addresses, payment kind and card
 * details, driver and unit, start and end times, and any split payment. The job constructor turns
 * nulls from the job into "" or 0.00, derives the subtotal and maps the job's payment method onto
 * the local PaymentType, guessing the card brand from the leading digits. The no-arg constructor
 * fills fixed sample values for testing. Getters return the stored values, and the has* methods
 * test for a positive amount or a non-empty string.
 */
package com.tallemex.tranair;

import com.tallemex.tranair.payment.PaymentMethod;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Object which maintains state for the current receipt. Information can be from
 * particular job, or made up in the case of testing.
 */
public class ReceiptInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Scale 2 makes defaulted amounts print as 0.00, while the has* checks use compareTo, so scale
     * never changes their result.
     */
    private static final BigDecimal ZERO = new BigDecimal("0.00");
    private final String jobId;
    private final BigDecimal fare;
    private final BigDecimal toll;
    private final BigDecimal voucherFee;
    private final BigDecimal tip;
    private final String pickupAddress;
    private final String dropoffAddress;
    private final BigDecimal meterExtras;
    private final BigDecimal subtotal;
    private final BigDecimal total;
    /**
     * Null when the job's payment method reaches the default branch of the constructor's switch.
     */
    private final PaymentType method;
    private final String card;
    private final String order;
    private final String ref;
    private final String auth;
    private final String error;
    private final String unitId;
    private final String driverName;
    private final String endTimestamp;
    private final String startTimestamp;
    private final String mileage;
    private final String accountNumber;
    /**
     * Set only for split jobs, and hasSplit depends solely on this field being non-null.
     */
    private final BigDecimal splitCardAmount;
    private final PaymentType splitMethod;
    private final String splitAccountNumber;

    /**
     * Receipt-level payment kinds, which split card payments into brands, unlike the job's
     * PaymentMethod.
     */
    public enum PaymentType {
        CASH,
        VISA,
        MC,
        DISC,
        AMEX,
        ACCOUNT,
        LOYALTY,
        COMP,
        ROAMPAY,
        CREDIT
    }

    /**
     * Creates a Receipt object based on a Job with necessary fields extracted.
     *
     * @param job the job to take the receipt details from
     */
    public ReceiptInfo(final Job job) {

        if (job.hasSplit()) {
            splitCardAmount = job.getCreditAmount();
            // The second method of a split is CASH only when the job says cash and ACCOUNT for
            // anything else, and the account number is kept only for ACCOUNT.
            splitMethod = job.getSplitPaymentMethod() == PaymentMethod.CASH ? PaymentType.CASH : PaymentType.ACCOUNT;
            splitAccountNumber = splitMethod == PaymentType.ACCOUNT ? job.getSplitVoucherNumber() : null;
        } else {
            splitCardAmount = null;
            splitMethod = null;
            splitAccountNumber = null;
        }

        // The end time is the moment this receipt is built, formatted as 24-hour HH:mm.
        final SimpleDateFormat timestamp = new SimpleDateFormat("HH:mm", Locale.US);
        endTimestamp = timestamp.format(new java.util.Date());

        startTimestamp = (job.getStartTimestamp() == null) ? "" : job.getStartTimestamp();
        meterExtras = (job.getMeterExtras() == null) ? ZERO : job.getMeterExtras();
        accountNumber = (job.getVoucherNo() == null) ? "" : job.getVoucherNo();

        jobId = (job.getJobNo() == null) ? "" : job.getJobNo();
        mileage = (job.getMileage() == null) ? "" : job.getMileage();
        fare = (job.getFare() == null) ? ZERO : job.getFare();
        toll = (job.getToll() == null) ? ZERO : job.getToll();
        // The job's surcharge is stored as the voucher fee.
        voucherFee = (job.getSurcharge() == null) ? ZERO : job.getSurcharge();
        // calcSubtotal reads fare, toll, voucherFee and meterExtras, so all four must be assigned
        // before this call, and tip is left out; for example, 12.34 + 0.56 + 0.78 + 0.00 gives
        // 13.68.
        subtotal = calcSubtotal();
        tip = (job.getTip() == null) ? ZERO : job.getTip();
        // The total is copied from the job, not derived from the subtotal and tip.
        total = job.getTotal();
        unitId = TranAirSettings.getUnitId();
        driverName = Vehicle.getInstance().getDriverName() == null ? "" : Vehicle.getInstance().getDriverName();
        // When printing addresses is disabled both are blank, so hasPickupAddress and
        // hasDropoffAddress return false.
        if (TranAirSettings.isPrintAddressEnabled()) {
            pickupAddress = (job.getPickupAddress() == null) ? "" : job.getPickupAddress().getDescription();
            dropoffAddress = (job.getDropoffAddress() == null) ? "" : job.getDropoffAddress().getDescription();
        } else {
            pickupAddress = "";
            dropoffAddress = "";
        }

        // Every branch assigns all five of card, order, auth, ref and error, as the final fields
        // require.
        switch (job.getPaymentMethod()) {
        case ACCOUNT:
            method = PaymentType.ACCOUNT;
            card = job.getVoucherNo();
            order = auth = ref = error = "";
            break;

        case CASH:
            method = PaymentType.CASH;
            card = order = auth = ref = error = "";
            break;

        case COMP:
            method = PaymentType.COMP;
            card = order = auth = ref = error = "";
            break;

        case CREDIT:
        case DEBIT:
        case LOYALTY:
            {
                // The brand is picked by the first matching test: LOYALTY method, then empty or
                // "0000" as CREDIT, then 4 as VISA, 51–55 as MC, 34 or 37 as AMEX, 65, 644 or 6011
                // as DISC, and 8928 as LOYALTY, else CREDIT; for example, "3714…" gives AMEX.
                final String cardNum = job.getPaymentResult().getCardNo();

                // a loyalty (fare card) payment keeps its type; no card number or the preauth
                // placeholder => don't scan the card type
                if (job.getPaymentMethod() == PaymentMethod.LOYALTY) {
                    method = PaymentType.LOYALTY;
                } else if (cardNum.isEmpty() || "0000".equals(cardNum)) {
                    method = PaymentType.CREDIT;
                } else if (cardNum.length() > 0 && cardNum.charAt(0) == '4') {
                    method = PaymentType.VISA;
                } else if (cardNum.length() > 1 && cardNum.substring(0, 2).matches("5[1-5]")) {
                    // The length check stops substring(0, 2) from throwing on a one-character
                    // number.
                    method = PaymentType.MC;
                } else if (cardNum.startsWith("34") || cardNum.startsWith("37")) {
                    method = PaymentType.AMEX;
                } else if (cardNum.startsWith("65") || cardNum.startsWith("644") || cardNum.startsWith("6011")) {
                    method = PaymentType.DISC;
                } else if (cardNum.startsWith("8928")) {
                    method = PaymentType.LOYALTY;
                } else {
                    method = PaymentType.CREDIT;
                }

                // Keeps only the last four characters, so "4111111111111111" gives "1111", while
                // "0000" and shorter values are kept whole.
                if (cardNum.length() > 4) {
                    card = cardNum.substring(cardNum.length() - 4);
                } else {
                    card = cardNum;
                }

                // A non-empty auth from the payment result is what isProcessed later treats as
                // processed.
                order = job.getPaymentResult().getOrderNo();
                ref = job.getPaymentResult().getReferenceNo();
                auth = job.getPaymentResult().getAuthorizationNo();
                error = job.getPaymentResult().getErrorMessage();
            }
            break;

        case ROAMPAY:
            method = PaymentType.ROAMPAY;
            // ROAMPAY keeps the card number as returned, without cutting it to four digits.
            card = job.getPaymentResult().getCardNo();
            order = job.getPaymentResult().getOrderNo();
            ref = job.getPaymentResult().getReferenceNo();
            auth = job.getPaymentResult().getAuthorizationNo();
            error = job.getPaymentResult().getErrorMessage();
            break;

        default:
            // Unlisted payment methods leave method null, so callers of getPaymentType must allow
            // null.
            method = null;
            order = auth = ref = error = card = "";
            break;
        }
    }

    private BigDecimal calcSubtotal() {
        BigDecimal subtotal = fare;
        subtotal = subtotal.add(toll);
        subtotal = subtotal.add(voucherFee);

        // In the no-arg constructor meterExtras is still null when this runs, so this check keeps
        // the sample subtotal at fare plus toll plus fee.
        if (meterExtras != null) {
            subtotal = subtotal.add(meterExtras);
        }

        return subtotal;
    }

    public boolean hasMeterExtras() {
        // compareTo ignores scale, so both 0 and 0.00 count as no extras.
        return meterExtras.compareTo(ZERO) > 0;
    }

    public BigDecimal getMeterExtras() {
        return meterExtras;
    }

    /**
     * Creates a Receipt object with fake data for testing.
     */
    public ReceiptInfo() {
        final SimpleDateFormat timestamp = new SimpleDateFormat("HH:mm", Locale.US);
        startTimestamp = timestamp.format(new java.util.Date());
        endTimestamp = startTimestamp;

        jobId = "1234-5";
        fare = new BigDecimal("12.34");
        toll = new BigDecimal("0.56");
        voucherFee = new BigDecimal("0.78");
        // Runs before meterExtras is assigned, giving a sample subtotal of 12.34 + 0.56 + 0.78 =
        // 13.68.
        subtotal = calcSubtotal();
        tip = new BigDecimal("0.90");
        // Fixed rather than derived, though it equals the 13.68 subtotal plus the 0.90 tip.
        total = new BigDecimal("14.58");
        method = PaymentType.VISA;
        card = "1111";
        order = "12345";
        ref = "67890";
        auth = "9876543210";
        error = "";
        unitId = "FAKE01";
        driverName = "Joe Schmuckatelli";
        pickupAddress = "";
        dropoffAddress = "";
        meterExtras = BigDecimal.ZERO;
        mileage = "1337";
        accountNumber = "7777";
        splitCardAmount = null;
        splitMethod = null;
        splitAccountNumber = null;
    }

    public String getJobId() {
        return jobId;
    }

    public BigDecimal getFare() {
        return fare;
    }

    public boolean hasToll() {
        return toll.compareTo(ZERO) > 0;
    }

    public BigDecimal getToll() {
        return toll;
    }

    public boolean hasVoucherFee() {
        return voucherFee.compareTo(ZERO) > 0;
    }

    public BigDecimal getVoucherFee() {
        return voucherFee;
    }

    public boolean hasTip() {
        return tip.compareTo(ZERO) > 0;
    }

    public BigDecimal getTip() {
        return tip;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public PaymentType getPaymentType() {
        return method;
    }

    public String getCard() {
        return card;
    }

    public boolean isProcessed() {
        // Cash, comp, account and unlisted methods store "" as auth, so for them this returns
        // false.
        return auth.length() > 0;
    }

    public String getOrder() {
        return order;
    }

    public String getRef() {
        return ref;
    }

    public String getAuth() {
        return auth;
    }

    public String getError() {
        return error;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getUnitId() {
        return unitId;
    }

    public boolean hasPickupAddress() {
        return pickupAddress.length() > 0;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public boolean hasDropoffAddress() {
        return dropoffAddress.length() > 0;
    }

    public String getDropoffAddress() {
        return dropoffAddress;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public String getStartTimestamp() {
        return startTimestamp;
    }

    public String getEndTimestamp() {
        return endTimestamp;
    }

    public String getMileage() {
        return mileage;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public boolean hasSplit() {
        return splitCardAmount != null;
    }

    public BigDecimal getSplitCardAmount() {
        return splitCardAmount;
    }

    public PaymentType getSplitMethod() {
        return splitMethod;
    }

    public String getSplitAccountNumber() {
        return splitAccountNumber;
    }

}
