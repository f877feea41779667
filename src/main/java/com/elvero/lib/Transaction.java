/*
 * Holds one payment transaction: terminal and location data, cash or card payment details, a cart
 * of items, the amounts summed from that cart, and the approval, signature and response text.
 * Adding or removing cart items recomputes the transaction, tax, gratuity and total amounts from
 * the items. The protected amount setters change one component and recompute the total, so
 * whichever of these calls runs last decides the stored amounts. Static helpers classify a card
 * number into a payment method code by prefix and length and check its digit checksum, and
 * isCardNumberValid needs both to pass.
 */
package com.elvero.lib;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
    // Default Values
    public static final String DEFAULT_TERMINAL_ID = "";
    public static final long DEFAULT_TRANSACTION_DATE = 0;
    public static final String DEFAULT_TRANSACTION_ID = "0";

    public static final double DEFAULT_TRANSACTION_LATITUDE = 0.0;
    public static final double DEFAULT_TRANSACTION_LONGITUDE = 0.0;

    public static final int DEFAULT_PAYMENT_TYPE = 0;
    public static final String DEFAULT_PAYMENT_METHOD = "CA";
    public static final String DEFAULT_CARD_HOLDER_NAME = "";
    public static final String DEFAULT_CARD_NUMBER = "";
    public static final String DEFAULT_CARD_EXPIRATION_MONTH = "";
    public static final String DEFAULT_CARD_EXPIRATION_YEAR = "";
    public static final String DEFAULT_CARD_ADDITIONAL_DATA = "";
    public static final String DEFAULT_CARD_CVV = "";
    public static final String[] DEFAULT_CARD_ENCRYPTED_DATA = null;
    public static final String DEFAULT_BILLING_NAME = "";
    public static final String DEFAULT_BILLING_ADDRESS = "";
    public static final String DEFAULT_BILLING_ZIP_CODE = "";

    public static final String DEFAULT_APPROVAL = "";
    public static final int DEFAULT_TAX_AMOUNT = 0;
    public static final int DEFAULT_GRATUITY_AMOUNT = 0;
    public static final int DEFAULT_TRANSACTION_AMOUNT = 0;
    public static final int DEFAULT_TOTAL_AMOUNT = 0;
    public static final boolean DEFAULT_FORCE_TRANSACTION = false;
    public static final String DEFAULT_SIGNATURE_64 = null;
    public static final byte[] DEFAULT_SIGNATURE = null;

    public static final String DEFAULT_TRANSACTION_MESSAGE = "";
    public static final String DEFAULT_TRANSACTION_ERROR = "";

    // Payment Types
    public static final int PAYMENT_TYPE_CASH = 0;
    public static final int PAYMENT_TYPE_SWIPED_NON_ENCRYPTED = 1;
    public static final int PAYMENT_TYPE_SWIPED_ENCRYPTED = 2;
    public static final int PAYMENT_TYPE_MANUAL_NON_ENCRYPTED = 3;

    public static final String EMPTY_STRING = "";

    // Payment Methods
    public static final String PAYMENT_METHOD_CASH = "CA";
    /**
     * getPaymentMethodId returns only CA, VC, MC, AX, DN, DC or JC, so the debit codes here are
     * never produced by it and can only arrive through setPaymentMethod.
     */
    public static final String PAYMENT_METHOD_VISA_CREDIT = "VC";
    public static final String PAYMENT_METHOD_VISA_DEBIT = "VD";
    public static final String PAYMENT_METHOD_MASTER_CARD_CREDIT = "MC";
    public static final String PAYMENT_METHOD_MASTER_CARD_DEBIT = "MD";
    public static final String PAYMENT_METHOD_DISCOVERY_CREDIT = "DC";
    public static final String PAYMENT_METHOD_DISCOVERY_DEBIT = "DD";
    public static final String PAYMENT_METHOD_AMERICAN_EXPRESS = "AX";
    public static final String PAYMENT_METHOD_JCB_CARD = "JC";
    public static final String PAYMENT_METHOD_DINERS_CLUB = "DN";

    // Transaction Data
    private String terminalId = EMPTY_STRING;
    /**
     * Starts at the moment the object is created, not at DEFAULT_TRANSACTION_DATE, and changes
     * only through the protected setter.
     */
    private long transactionDate = System.currentTimeMillis();
    private String transactionId = DEFAULT_TRANSACTION_ID;

    private double transactionLatitude = DEFAULT_TRANSACTION_LATITUDE;
    private double transactionLongitude = DEFAULT_TRANSACTION_LONGITUDE;

    // Payment Data
    private int paymentType;
    private String paymentMethod;
    private String cardHolderName;
    private String cardNumber;
    private String cardExpirationMonth;
    private String cardExpirationYear;
    private String cardAdditionalData;
    private String cardCvv;
    private String[] cardEncryptedData;
    private String billingName;
    private String billingAddress;
    private String billingZipCode;

    /**
     * Whole-number amounts; totalAmount is kept equal to the sum of the other three by
     * updateTotalAmount, unless setTotalAmount overrides it.
     */
    private int taxAmount;
    private int gratuityAmount;
    private int transactionAmount;
    private int totalAmount;

    /**
     * Never null after construction, because the constructor calls removeAllItemToCart.
     */
    private List<Item> cartList;

    private boolean forceTransaction;

    private String approval;
    private String signature64;
    private byte[] signature;

    // Response Data
    private String transactionMessage;
    private String transactionError;

    /**
     * Field initializers have already set terminalId, transactionDate, transactionId and location
     * before this body runs, so those four are not touched here.
     */
    public Transaction() {
        // Creates the empty cart and, through updateCartAmount, zeroes all four amounts before the
        // remaining fields are filled.
        removeAllItemToCart();

        paymentType = PAYMENT_TYPE_CASH;
        paymentMethod = PAYMENT_METHOD_CASH;
        cardHolderName = EMPTY_STRING;
        cardNumber = EMPTY_STRING;
        cardExpirationMonth = EMPTY_STRING;
        cardExpirationYear = EMPTY_STRING;
        cardAdditionalData = EMPTY_STRING;
        cardCvv = EMPTY_STRING;
        cardEncryptedData = DEFAULT_CARD_ENCRYPTED_DATA;
        billingName = EMPTY_STRING;
        billingAddress = EMPTY_STRING;
        billingZipCode = EMPTY_STRING;

        forceTransaction = DEFAULT_FORCE_TRANSACTION;

        approval = EMPTY_STRING;
        signature64 = DEFAULT_SIGNATURE_64;
        signature = DEFAULT_SIGNATURE;

        transactionMessage = EMPTY_STRING;
        transactionError = EMPTY_STRING;
    }

    /**
     * Resets the id, payment type, force flag, approval, signatures and response text for another
     * attempt. It leaves the card, billing, location, cart, amounts and paymentMethod as they
     * were, so paymentType returns to cash while paymentMethod may still name a card brand.
     */
    protected void initializePaymentData() {
        transactionId = DEFAULT_TRANSACTION_ID;

        paymentType = DEFAULT_PAYMENT_TYPE;
        forceTransaction = DEFAULT_FORCE_TRANSACTION;

        approval = EMPTY_STRING;
        signature64 = DEFAULT_SIGNATURE_64;
        signature = DEFAULT_SIGNATURE;

        transactionMessage = EMPTY_STRING;
        transactionError = EMPTY_STRING;
    }

    protected void initializeSignature() {
        signature64 = DEFAULT_SIGNATURE_64;
        signature = DEFAULT_SIGNATURE;
    }

    /**
     * Returns the live list, so items added or removed through it do not change the amounts until
     * the next addItemToCart, removeItemToCart or removeAllItemToCart call recomputes them.
     */
    public List<Item> getCartList() {
        return cartList;
    }

    /**
     * Recomputes every amount from the whole cart after appending, which discards any values set
     * earlier through the protected amount setters.
     */
    public void addItemToCart(Item item) {
        if (cartList == null) {
            cartList = new ArrayList<Item>();
        }

        cartList.add(item);

        updateCartAmount();
    }

    /**
     * An index equal to or beyond the cart size is ignored and the list stays unchanged.
     */
    public void removeItemToCart(int pos) {
        if ((cartList != null) && (cartList.size() > pos)) {
            cartList.remove(pos);
        }

        // Runs even when nothing was removed, so the amounts are still rebuilt from the cart.
        updateCartAmount();
    }

    public void removeAllItemToCart() {
        cartList = new ArrayList<Item>();

        updateCartAmount();
    }

    protected String getTerminalId() {
        return terminalId;
    }

    protected void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public long getTransactionDate() {
        return transactionDate;
    }

    protected void setTransactionDate(long transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public double getTransactionLatitude() {
        return transactionLatitude;
    }

    public void setTransactionLatitude(double transactionLatitude) {
        this.transactionLatitude = transactionLatitude;
    }

    public double getTransactionLongitude() {
        return transactionLongitude;
    }

    public void setTransactionLongitude(double transactionLongitude) {
        this.transactionLongitude = transactionLongitude;
    }

    public int getTransactionAmount() {
        return transactionAmount;
    }

    /**
     * The new value holds only until the next cart change, because updateCartAmount recomputes it
     * from the items.
     */
    protected void setTransactionAmount(int transactionAmount) {
        this.transactionAmount = transactionAmount;

        updateTotalAmount();
    }

    public int getTaxAmount() {
        return taxAmount;
    }

    protected void setTaxAmount(int taxAmount) {
        this.taxAmount = taxAmount;

        updateTotalAmount();
    }

    public int getGratuityAmount() {
        return gratuityAmount;
    }

    protected void setGratuityAmount(int gratuityAmount) {
        this.gratuityAmount = gratuityAmount;

        updateTotalAmount();
    }

    /**
     * For example, a transaction amount of 1000, gratuity 150 and tax 80 give a total of 1230.
     */
    protected void updateTotalAmount() {
        totalAmount = transactionAmount + gratuityAmount + taxAmount;
    }

    public int getTotalAmount() {
        return totalAmount;
    }

    /**
     * Overrides the sum without changing its parts. The next amount setter or cart change replaces
     * it with the computed total again.
     */
    protected void setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * Keeps only the last four characters behind an "XX" prefix, so "4111111111111111" becomes
     * "XX1111". A number of four characters or fewer is appended whole, so "123" becomes "XX123".
     */
    public String getCardNumberEncrypted() {
        String cardNumberEncrypted =  null;

        if (cardNumber.length() > 4) {
            cardNumberEncrypted = "XX" + cardNumber.substring(cardNumber.length()-4,cardNumber.length());
        } else {
            cardNumberEncrypted = "XX" + cardNumber;
        }

        return cardNumberEncrypted;
    }

    public String getCardExpirationMonth() {
        return cardExpirationMonth;
    }

    public void setCardExpirationMonth(String cardExpirationMonth) {
        this.cardExpirationMonth = cardExpirationMonth;
    }

    public String getCardExpirationYear() {
        return cardExpirationYear;
    }

    public void setCardExpirationYear(String cardExpirationYear) {
        this.cardExpirationYear = cardExpirationYear;
    }

    public String getCardAdditionalData() {
        return cardAdditionalData;
    }

    public void setCardAdditionalData(String cardAdditionalData) {
        this.cardAdditionalData = cardAdditionalData;
    }

    public String getCardCvv() {
        return cardCvv;
    }

    public void setCardCvv(String cardCvv) {
        this.cardCvv = cardCvv;
    }

    public String getBillingName() {
        return billingName;
    }

    public void setBillingName(String billingName) {
        this.billingName = billingName;
    }

    public String getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(String billingAddress) {
        this.billingAddress = billingAddress;
    }

    public String getBillingZipCode() {
        return billingZipCode;
    }

    public void setBillingZipCode(String billingZipCode) {
        this.billingZipCode = billingZipCode;
    }

    public String[] getCardEncryptedData() {
        return cardEncryptedData;
    }

    public void setCardEncryptedData(String[] cardEncryptedData) {
        this.cardEncryptedData = cardEncryptedData;
    }

    public boolean getForceTransaction() {
        return forceTransaction;
    }

    protected void setForceTransaction(boolean forceTransaction) {
        this.forceTransaction = forceTransaction;
    }

    public String getApproval() {
        return approval;
    }

    public void setApproval(String approval) {
        this.approval = approval;
    }

    /**
     * The text form and the byte form are stored independently; no method here converts one into
     * the other.
     */
    protected String getSignature64() {
        return signature64;
    }

    protected void setSignature64(String signature64) {
        this.signature64 = signature64;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public String getTransactionMessage() {
        return transactionMessage;
    }

    public void setTransactionMessage(String message) {
        this.transactionMessage = message;
    }

    public String getTransactionError() {
        return transactionError;
    }

    public void setTransactionError(String error) {
        this.transactionError = error;
    }

    /**
     * Zeroes every amount first, so an empty cart leaves all four at 0 without reaching
     * updateTotalAmount.
     */
    private void updateCartAmount() {
        transactionAmount = 0;
        taxAmount = 0;
        gratuityAmount = 0;
        totalAmount = 0;

        if ((cartList != null) && (cartList.size() > 0)) {
            // Each item adds its amount to one component chosen by its amount type. An item with
            // any type other than 0, 1 or 2 contributes nothing. For example, items of 500 (type
            // 0) and 40 (type 1) give a transaction amount of 500, tax of 40 and a total of 540.
            for (int i=0; i < cartList.size(); i++) {
                // Amount types: 0 = transaction, 1 = tax, 2 = gratuity
                if (cartList.get(i).getAmountType() == 0) {
                    transactionAmount += cartList.get(i).getAmount();
                } else if (cartList.get(i).getAmountType() == 1) {
                    taxAmount += cartList.get(i).getAmount();
                } else if (cartList.get(i).getAmountType() == 2) {
                    gratuityAmount += cartList.get(i).getAmount();
                }
            }

            updateTotalAmount();
        }
    }

    /**
     * Both checks must pass: the number must match a known brand pattern, so the result is not CA,
     * and it must satisfy the checksum in validCCNumber.
     */
    public static boolean isCardNumberValid(String creditCard) throws Exception {
        return !getPaymentMethodId(creditCard).equals("CA") && validCCNumber(creditCard);
    }

    /**
     * Starts from "CA" and replaces it only when a branch matches both the prefix and the exact
     * length. The branches are tried in order, and only the first one whose prefix matches is
     * examined. For example, a 16-digit number starting with 36 enters the 14-digit Diners branch
     * and stays "CA".
     */
    public static String getPaymentMethodId(String card) {
        String paymentMethod = "CA";
        String first = "";
        String firsttwo = "";
        String firstthree = "";
        String firstfour = "";
        // With fewer than four characters the prefix strings stay empty, no branch can match, and
        // the result is "CA".
        if (card != null && card.length() >= 4) {
            first = card.substring(0, 1);
            firsttwo = card.substring(0, 2);
            firstthree = card.substring(0, 3);
            firstfour = card.substring(0, 4);
        }
        // Any string that Double.valueOf can parse passes this check. validCCNumber later rejects
        // any character that is not a digit.
        if (isNumber(card)) {
            if (first.equals("4")) {
                // Visa 13 or 16 digit
                if (card.length() == 13 || card.length() == 16) {
                    paymentMethod = "VC";
                }
            } else if (firsttwo.compareTo("51") >= 0 && firsttwo.compareTo("55") <= 0) {
                // Mastercard
                if (card.length() == 16) {
                    // The compareTo bounds above compare two-character strings lexicographically,
                    // which for two digits matches the numeric range 51 to 55.
                    paymentMethod = "MC";
                }
            } else if (firsttwo.equals("34") || firsttwo.equals("37")) {
                // Amex is 15 digit
                if (card.length() == 15) {
                    paymentMethod = "AX";
                }
            } else if (firstfour.equals("2014") || firstfour.equals("2149")) {
                // diners club 15-digit
                if (card.length() == 15) {
                    paymentMethod = "DN";
                }
            } else if (firsttwo.equals("36") || firsttwo.equals("38") || (firstthree.compareTo("300") >= 0 && firstthree.compareTo("305") <= 0)) {
                // Diners club 14-digits
                if (card.length() == 14) {
                    // Prefixes 34 and 37 are claimed by the Amex branch above, so they never reach
                    // the JCB test for a leading 3 below.
                    paymentMethod = "DN";
                }
            } else if (firsttwo.equals("60")) {
                // Discover 16-digit
                if (card.length() == 16) {
                    paymentMethod = "DC";
                }
            } else if (firstfour.equals("2131") || firstfour.equals("1800") || first.equals("3")) {
                // JCB 15 or 16 digit

                if (card.length() == 15 && ((firstfour.equals("2131") || firstfour.equals("1800")))) {
                    // A 15-digit JCB number must start with 2131 or 1800. A 16-digit one needs
                    // only a leading 3 that no earlier branch claimed; for example, a 16-digit
                    // number starting with 35 gives "JC".
                    paymentMethod = "JC";
                } else if (card.length() == 16 && first.equals("3")) {
                    paymentMethod = "JC";
                }
            }
        }
        return paymentMethod;
    }

    /**
     * The parsed value is discarded. Only whether parsing succeeds matters.
     */
    private static boolean isNumber(String cardNumber) {
        boolean isNumber = false;

        try {
            Double.valueOf(cardNumber).doubleValue();
            isNumber = true;
        } catch (NumberFormatException nfe) {
            // not a number; the exception message would contain the card number, so it is not logged
        }

        return isNumber;
    }

    // Luhn checksum
    private static boolean validCCNumber(String cardNumber) {
        // Any character that Integer.parseInt rejects, such as a sign or decimal point, lands in
        // the catch below and yields false.
        try {
            int[] ints = new int[cardNumber.length()];
            for (int i = 0; i < cardNumber.length(); i++) {
                ints[i] = Integer.parseInt(cardNumber.substring(i, i + 1));
            }
            // Doubles every second digit, moving leftward from the one just before the last digit,
            // so the final digit is never doubled.
            for (int i = ints.length - 2; i >= 0; i = i - 2) {
                int j = ints[i];
                j = j * 2;
                if (j > 9) {
                    // Subtracting 9 from a doubled value of two digits gives its digit sum. For
                    // example, 7 doubles to 14, and 14 % 10 + 1 = 5, which equals 1 + 4.
                    j = j % 10 + 1;
                }
                ints[i] = j;
            }
            int sum = 0;
            for (int i = 0; i < ints.length; i++) {
                sum += ints[i];
            }
            // For example, "18" doubles its first digit to 2, the digits then sum to 2 + 8 = 10,
            // and the number passes.
            return sum % 10 == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
