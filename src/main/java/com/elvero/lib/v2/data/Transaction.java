/*
 * Holds one payment transaction as a mutable record and moves it between Android components
 * through Parcelable, or as a semicolon-delimited string. Setters normalize their input. Null
 * strings become the empty-string defaults, non-positive dates and amounts become zero, and an
 * unsupported type becomes cash. Each item, cart, toll, surcharge, gratuity and convenience setter
 * clamps its value and then calls updateTransactionTotalAmount, which derives the subtotal and
 * total from all components. writeToParcel and the private Parcel constructor must handle fields
 * in the same order, and getTransactionListValues and parseTransactionList share a fixed layout of
 * 21 fields.
 */
package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvero.lib.v2.LibEntryControl;
import com.elvero.lib.v2.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance starts from the no-argument constructor with every field at its default and is
 * filled through setters. initializePaymentData resets it for a new payment attempt and keeps the
 * terminal, location and amount data.
 */
public class Transaction implements Parcelable {

    public static final int TRANSACTION_TYPE_KEYED_NON_ENCRYPTED = 0;
    public static final int TRANSACTION_TYPE_SWIPED_NON_ENCRYPTED = 1;
    public static final int TRANSACTION_TYPE_SWIPED_ENCRYPTED = 2;
    /**
     * setTransactionType stores only 0, 1, 2 and 4. This value, like any number outside 0 to 4, is
     * replaced by TRANSACTION_TYPE_CASH, so it never reaches the field through that setter.
     */
    public static final int TRANSACTION_TYPE_ALL_CARD = 3;
    public static final int TRANSACTION_TYPE_CASH = 4;

    public static final String TERMINAL_ID_DEFAULT = "";
    public static final String CARD_READER_SN_DEFAULT = "";
    /**
     * The no-argument constructor does not use this value and stamps the creation time instead.
     * Zero is what setTransactionDate stores for a non-positive date.
     */
    public static final long TRANSACTION_DATE_DEFAULT = 0;
    public static final String TRANSACTION_ID_DEFAULT = "";
    public static final double TRANSACTION_LATITUDE_DEFAULT = 0;
    public static final double TRANSACTION_LONGITUDE_DEFAULT = 0;
    /**
     * Cash is the fallback type both for new instances and whenever setTransactionType receives an
     * unsupported number.
     */
    public static final int TRANSACTION_TYPE_DEFAULT = TRANSACTION_TYPE_CASH;
    public static final boolean FORCE_TRANSACTION_DEFAULT = false;
    public static final String AUTHORIZATION_NUMBER_DEFAULT = "";
    public static final String APPROVAL_NUMBER_DEFAULT = "";
    public static final String TRANSACTION_PAYMENT_ID_DEFAULT = "";
    public static final long TRANSACTION_PAYMENT_DATE_DEFAULT = 0;
    public static final String BATCH_NUMBER_DEFAULT = "";
    public static final long BATCH_DATE_DEFAULT = 0;
    public static final int REFUND_AMOUNT_DEFAULT = 0;
    public static final long REFUND_CONFIRMATION_DATE_DEFAULT = 0;
    public static final String REFUND_CONFIRMATION_NAME_DEFAULT = "";
    public static final String PROCESSING_MESSAGE_DEFAULT = "";
    public static final int TRANSACTION_AMOUNT_DEFAULT = 0;
    public static final int AGENT_AMOUNT_DEFAULT = 0;
    public static final int MERCHANT_AMOUNT_DEFAULT = 0;

    /**
     * Terminal identifier
     */
    private String terminalId;

    private String cardReaderSN;

    /**
     * Transaction date
     */
    private long transactionDate;

    /**
     * Unique transaction id
     */
    private String transactionId;

    /**
     * Not written to the parcel or to the string form, so a copy rebuilt from either comes back
     * with false.
     */
    private boolean selected;

    /**
     * setTransactionCurrentState replaces null with a fresh TransactionState. The string form
     * keeps only its getState() number.
     */
    private TransactionState transactionCurrentState;

    /**
     * Stored as given, with no range checks. 0 is the default for both coordinates.
     */
    private double transactionLatitude;
    private double transactionLongitude;

    /**
     * Transaction type (one of the TRANSACTION_TYPE_* values)
     */
    private int transactionType;

    /**
     * Used info for the payment
     */
    private CardInfo cardInfo;

    /**
     * Whether the transaction is forced
     */
    private boolean forceTransaction;

    /**
     * Pre approval number
     */
    private String authorizationNumber;

    /**
     * Approval number after payment
     */
    private String approvalNumber;

    /**
     * Signature bytes
     */
    private byte[] signature;

    /**
     * Base 64 signature format
     */
    private String signature64;

    /**
     * Transaction payment ID
     */
    private String transactionPaymentId;

    /**
     * Last confirmation payment date
     */
    private long transactionPaymentDate;

    /**
     * Batch number of this transaction
     */
    private String batchNumber;

    /**
     * Last confirmation batch date
     */
    private long batchDate;

    /**
     * Amount refunded
     */
    private int refundAmount;

    /**
     * Last refund confirmation date
     */
    private long refundConfirmationDate;

    /**
     * Refund confirmation name
     */
    private String refundConfirmationName;

    /**
     * Processing message
     */
    private String processingMessage;

    /**
     * Component amounts are ints that their setters hold at zero or above. Changing any one of
     * them recomputes the derived totals further down.
     */
    private int itemProductAmount;

    private int itemFareAmount;

    private int itemFlatRateAmount;

    private int itemExtraAmount;

    private int itemTaxAmount;

    private int itemFeeAmount;

    private int itemDiscountAmount;

    private int cartFeeAmount;

    private int cartDiscountAmount;

    private int tollAmount;

    private int surchargeAmount;

    private int gratuityAmount;

    private int transactionConvenienceFeeAmount;

    private int transactionConvenienceDiscountAmount;

    /**
     * Derived fields: updateTransactionTotalAmount overwrites these five on every component
     * change. A value set directly lasts only until the next component setter runs.
     */
    private int transactionItemTypedAmount;

    private int transactionFeesAmount;

    private int transactionDiscountsAmount;

    private int transactionAmountWithoutGratuityAndConvenience;

    private int transactionTotalAmount;

    /**
     * Agent and merchant shares are stored as given, negatives included, and take no part in the
     * total computation.
     */
    private int agentAmount;

    private int merchantAmount;

    /**
     * Live list: the getter hands out this instance, and the Parcel constructor fills it in place
     * through readTypedList.
     */
    private List<TransactionState> transactionStateList = new ArrayList<>();

    /**
     * Free-form key/value extras, carried in the parcel but not in the string form. The getter
     * returns the live map and the setter stores the given reference. writeToParcel calls size()
     * on it, so it must not be set to null before parceling.
     */
    HashMap<String,String> mapTransactionData = new HashMap<>();

    public HashMap<String, String> getMapTransactionData() {
        return mapTransactionData;
    }

    public void setMapTransactionData(HashMap<String, String> mapTransactionData) {
        this.mapTransactionData = mapTransactionData;
    }

    /*************************************************************************************************
     * Constructors
     *************************************************************************************************/

    public Transaction() {

        // Every reference field except the signature pair starts non-null. isTransactionPaid and
        // getTransactionListValues rely on this when they dereference getter results.
        terminalId = TERMINAL_ID_DEFAULT;
        cardReaderSN = CARD_READER_SN_DEFAULT;
        // Creation time in epoch milliseconds, not TRANSACTION_DATE_DEFAULT.
        transactionDate = System.currentTimeMillis();
        transactionId = TRANSACTION_ID_DEFAULT;
        selected = false;
        transactionCurrentState = new TransactionState();
        transactionLatitude = TRANSACTION_LATITUDE_DEFAULT;
        transactionLongitude = TRANSACTION_LONGITUDE_DEFAULT;
        transactionType = TRANSACTION_TYPE_DEFAULT;
        cardInfo = new CardInfo();
        forceTransaction = FORCE_TRANSACTION_DEFAULT;
        authorizationNumber = AUTHORIZATION_NUMBER_DEFAULT;
        approvalNumber = APPROVAL_NUMBER_DEFAULT;
        signature = null;
        signature64 = null;
        transactionPaymentId = TRANSACTION_PAYMENT_ID_DEFAULT;
        transactionPaymentDate = TRANSACTION_PAYMENT_DATE_DEFAULT;
        batchNumber = BATCH_NUMBER_DEFAULT;
        batchDate = BATCH_DATE_DEFAULT;
        refundAmount = REFUND_AMOUNT_DEFAULT;
        refundConfirmationDate = REFUND_CONFIRMATION_DATE_DEFAULT;
        refundConfirmationName = REFUND_CONFIRMATION_NAME_DEFAULT;
        processingMessage = PROCESSING_MESSAGE_DEFAULT;

        itemProductAmount = 0;
        itemFareAmount = 0;
        itemFlatRateAmount = 0;
        itemExtraAmount = 0;
        itemTaxAmount = 0;
        itemFeeAmount = 0;
        itemDiscountAmount = 0;
        cartFeeAmount = 0;
        cartDiscountAmount = 0;
        tollAmount = 0;
        surchargeAmount = 0;
        gratuityAmount = 0;
        transactionConvenienceFeeAmount = 0;
        transactionConvenienceDiscountAmount = 0;
        transactionItemTypedAmount = 0;
        transactionFeesAmount = 0;
        transactionDiscountsAmount = 0;
        transactionAmountWithoutGratuityAndConvenience = 0;
        transactionTotalAmount = 0;

        agentAmount = AGENT_AMOUNT_DEFAULT;
        merchantAmount = MERCHANT_AMOUNT_DEFAULT;

        transactionStateList = new ArrayList<>();
    }

    /**
     * Constructor for Creator implementation
     *
     * @param parcel The parcel of this transaction
     */
    private Transaction(Parcel parcel) {

        // Reads must follow exactly the order used in writeToParcel. A field read out of position
        // shifts every later value.
        this.terminalId = parcel.readString();
        this.cardReaderSN = parcel.readString();
        this.transactionDate = parcel.readLong();
        this.transactionId = parcel.readString();
        // The class loader lets the parcel locate and instantiate the TransactionState class
        // written by writeParcelable.
        this.transactionCurrentState = parcel.readParcelable(Transaction.class.getClassLoader());
        this.transactionLatitude = parcel.readDouble();
        this.transactionLongitude = parcel.readDouble();
        this.transactionType = parcel.readInt();
        this.cardInfo = parcel.readParcelable(CardInfo.class.getClassLoader());

        try {
            // writeToParcel stores this flag as the text true or false. Boolean.valueOf turns any
            // other text, or null, into false.
            this.forceTransaction = Boolean.valueOf(parcel.readString());
        }catch(Exception ex) {

        }

        this.authorizationNumber = parcel.readString();
        this.approvalNumber = parcel.readString();

        // Length prefix written by writeToParcel. A positive count sizes the array that
        // readByteArray fills, and readByteArray expects that size to match the stored array. A
        // count of 0 means no signature was written.
        int size = parcel.readInt();
        if (size > 0) {

            this.signature = new byte[size];
            parcel.readByteArray(this.signature);
        }
        else {

            // signature64 is not rebuilt from the bytes in this constructor, so it stays null in
            // either branch.
            this.signature = null;
        }

        this.transactionPaymentId = parcel.readString();
        this.transactionPaymentDate = parcel.readLong();
        this.batchNumber = parcel.readString();
        this.batchDate = parcel.readLong();
        this.refundAmount = parcel.readInt();
        this.refundConfirmationDate = parcel.readLong();
        this.refundConfirmationName = parcel.readString();
        this.processingMessage = parcel.readString();
        // The component amounts are not in the parcel and start at zero here. A later component
        // setter recomputes the total from those zeros.
        this.transactionTotalAmount = parcel.readInt();
        this.agentAmount = parcel.readInt();
        this.merchantAmount = parcel.readInt();
        // Fills the list created by the field initializer with entries built by
        // TransactionState.CREATOR.
        parcel.readTypedList(this.transactionStateList, TransactionState.CREATOR);

        //mapTransactionData
        int N = parcel.readInt();
        // A count followed by alternating key and value strings, matching the layout written by
        // writeToParcel.
        for(int i=0; i<N; i++) {
            String key  = parcel.readString();
            String value  = parcel.readString();
            mapTransactionData.put(key,value);
        }
    }

    //
    //  Initialization methods
    //

    /**
     * Initializes all the data related to the payment
     */
    public void initializeTransactionResult() {

        // Clears the outcome of a processing attempt. Because transactionId and approvalNumber
        // return to empty strings, isTransactionPaid then reports false for every type.
        this.setTransactionId(TRANSACTION_ID_DEFAULT);
        this.setForceTransaction(FORCE_TRANSACTION_DEFAULT);
        this.setAuthorizationNumber(AUTHORIZATION_NUMBER_DEFAULT);
        this.setApprovalNumber(APPROVAL_NUMBER_DEFAULT);
        this.setProcessingMessage(PROCESSING_MESSAGE_DEFAULT);
    }

    /**
     * Initializes payment data related information
     */
    public void initializePaymentData() {

        // Payment data resets to cash before card details are cleared.
        this.setTransactionType(TRANSACTION_TYPE_CASH);

        // Reuses the existing CardInfo and lets it clear its own payment fields. A new instance is
        // created only when none exists.
        if(this.cardInfo != null) {

            this.cardInfo.initializePayment();
        }
        else {

            this.cardInfo = new CardInfo();
        }

        // Passing true makes the protected overload also clear signature64, so both forms end up
        // null.
        this.setSignature(null, true);
        // Runs last so the result fields are cleared in the same reset. Terminal, dates, location
        // and amounts are left untouched.
        this.initializeTransactionResult();
    }

    /**
     * Set signature to initial value
     */
    public void initializeSignature() {

        // Same clearing as in initializePaymentData: both the byte form and the Base64 form become
        // null.
        this.setSignature(null, true);
    }

    //
    //  Getters and setters
    //

    public String getTerminalId() {

        return terminalId;
    }

    /**
     * Null falls back to the empty default, keeping the field non-null. The other identifier,
     * number, name and message setters follow the same pattern.
     */
    public void setTerminalId(String terminalId_) {

        if(terminalId_ != null) {

            this.terminalId = terminalId_;
        }
        else {

            this.terminalId = TERMINAL_ID_DEFAULT;
        }
    }

    public String getCardReaderSN() {

        return cardReaderSN;
    }

    public void setCardReaderSN(String cardReaderSN) {

        if(cardReaderSN != null) {

            this.cardReaderSN = cardReaderSN;
        }
        else {

            this.cardReaderSN = CARD_READER_SN_DEFAULT;
        }
    }

    public long getTransactionDate() {

        return transactionDate;
    }

    /**
     * Routes through setTransactionDate, so the same positive-value rule applies to the clock
     * reading.
     */
    public void setTransactionDateToCurrentDate() {

        setTransactionDate(System.currentTimeMillis());
    }

    /**
     * Accepts only positive values. 0 or a negative date is stored as TRANSACTION_DATE_DEFAULT, so
     * -5 becomes 0.
     */
    public void setTransactionDate(long date) {

        if(date > 0) {

            this.transactionDate = date;
        }
        else {

            this.transactionDate = TRANSACTION_DATE_DEFAULT;
        }
    }

    public String getTransactionId() {

        return transactionId;
    }

    public void setTransactionId(String transactionId_) {

        if(transactionId_ != null) {

            this.transactionId = transactionId_;
        }
        else {

            this.transactionId = TRANSACTION_ID_DEFAULT;
        }
    }

    public boolean isSelected() {

        return selected;
    }

    public void setSelected(boolean selected) {

        this.selected = selected;
    }

    public TransactionState getTransactionCurrentState() {

        return transactionCurrentState;
    }

    /**
     * Null is replaced with a fresh TransactionState, so callers such as getTransactionListValues
     * can dereference the result.
     */
    public void setTransactionCurrentState(TransactionState transactionCurrentState_) {

        if(transactionCurrentState_ != null) {

            this.transactionCurrentState = transactionCurrentState_;
        }
        else {

            this.transactionCurrentState = new TransactionState();
        }
    }

    public double getTransactionLatitude() {

        return transactionLatitude;
    }

    public void setTransactionLatitude(double latitude_) {

        this.transactionLatitude = latitude_;
    }

    public double getTransactionLongitude() {

        return transactionLongitude;
    }

    public void setTransactionLongitude(double longitude_) {

        this.transactionLongitude = longitude_;
    }

    public int getTransactionType() {

        return transactionType;
    }

    /**
     * Accepts 0, 1, 2 and 4. Example: 2 is kept, while 3 fails the ALL_CARD check and 9 fails the
     * upper bound, so both are stored as 4, cash.
     */
    public void setTransactionType(int transactionType_) {

        if(transactionType_ >= TRANSACTION_TYPE_KEYED_NON_ENCRYPTED && transactionType_ <= TRANSACTION_TYPE_CASH && transactionType_ != TRANSACTION_TYPE_ALL_CARD ) {

            this.transactionType = transactionType_;
        }
        else {

            this.transactionType = TRANSACTION_TYPE_CASH;
        }
    }

    public CardInfo getCardInfo() {

        return cardInfo;
    }

    /**
     * Null is replaced by an empty CardInfo. This also covers a null result from
     * CardInfo.parsePaymentInfo in parseTransactionList.
     */
    public void setCardInfo(CardInfo cardInfo_) {

        if(cardInfo_ != null) {

            this.cardInfo = cardInfo_;
        }
        else {

            this.cardInfo = new CardInfo();
        }
    }

    public boolean isForceTransaction() {

        return forceTransaction;
    }

    public void setForceTransaction(boolean forceTransaction_) {

        this.forceTransaction = forceTransaction_;
    }

    public String getAuthorizationNumber() {

        return authorizationNumber;
    }

    public void setAuthorizationNumber(String authorizationNumber_) {

        if(authorizationNumber_ != null) {

            this.authorizationNumber = authorizationNumber_;
        }
        else {

            this.authorizationNumber = AUTHORIZATION_NUMBER_DEFAULT;
        }
    }

    public String getApprovalNumber() {

        return approvalNumber;
    }

    public void setApprovalNumber(String approvalNumber_) {

        if(approvalNumber_ != null) {

            this.approvalNumber = approvalNumber_;
        }
        else {

            this.approvalNumber = APPROVAL_NUMBER_DEFAULT;
        }
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it affect this transaction
     * and its parcel output.
     */
    public byte[] getSignature() {

        return signature;
    }

    /**
     * Stores the bytes and derives the Base64 text. Passing false stops setSignature64 from
     * decoding the text back and replacing the array just stored with a new copy.
     */
    public void setSignature(byte[] byteImage_) {

        this.signature = byteImage_;

        setSignature64(transformSignature(byteImage_), false);
    }

    /**
     * With transformSignature false, only the byte field changes and signature64 keeps its old
     * value. initializeSignature and initializePaymentData pass null with true to clear both.
     */
    protected void setSignature(byte[] byteImage_, boolean transformSignature) {

        this.signature = byteImage_;

        if(transformSignature) {

            setSignature64(transformSignature(byteImage_), false);
        }
    }

    public String getSignature64() {

        return signature64;
    }

    /**
     * Stores the text and replaces the byte array with its decoded form. Null or an empty string
     * yields a null array.
     */
    public void setSignature64(String base64_) {

        this.signature64 = base64_;

        setSignature(transformSignature64(base64_), false);
    }

    /**
     * With transformSignature false, only signature64 changes and the byte array keeps its old
     * value.
     */
    protected void setSignature64(String base64_, boolean transformSignature) {

        this.signature64 = base64_;

        if(transformSignature) {

            setSignature(transformSignature64(base64_), false);
        }
    }

    /**
     * Null input gives null, so clearing the bytes through the public setter also clears the text
     * form.
     */
    private String transformSignature(byte[] byteImage_) {

        String base64 = null;

        if(byteImage_ != null) {

            base64 = Base64.encodeToString(byteImage_, false);
        }

        return base64;
    }

    /**
     * Empty text is treated like null and never handed to Base64.decode, so an empty signature64
     * maps to a null array.
     */
    private byte[] transformSignature64(String base64_) {

        byte[] data = null;

        if(base64_ != null && !base64_.equals("")) {

            data = Base64.decode(base64_);
        }

        return data;
    }

    public String getTransactionPaymentId() {

        return transactionPaymentId;
    }

    public void setTransactionPaymentId(String transactionPaymentId_) {

        if(transactionPaymentId_ != null) {

            this.transactionPaymentId = transactionPaymentId_;
        }
        else {

            this.transactionPaymentId = TRANSACTION_PAYMENT_ID_DEFAULT;
        }
    }

    public long getTransactionPaymentDate() {

        return transactionPaymentDate;
    }

    /**
     * Non-positive dates collapse to 0. The payment id and date travel in the parcel but not in
     * the string form.
     */
    public void setTransactionPaymentDate(long transactionPaymentDate_) {

        if(transactionPaymentDate_ > 0) {

            this.transactionPaymentDate = transactionPaymentDate_;
        }
        else {

            this.transactionPaymentDate = TRANSACTION_PAYMENT_DATE_DEFAULT;
        }
    }

    public String getBatchNumber() {

        return batchNumber;
    }

    public void setBatchNumber(String batchNumber_) {

        if(batchNumber_ != null) {

            this.batchNumber = batchNumber_;
        }
        else {

            this.batchNumber = BATCH_NUMBER_DEFAULT;
        }
    }

    public long getBatchDate() {

        return batchDate;
    }

    public void setBatchDate(long batchDate_) {

        if(batchDate_ > 0) {

            this.batchDate = batchDate_;
        }
        else {

            this.batchDate = BATCH_DATE_DEFAULT;
        }
    }

    public int getRefundAmount() {

        return refundAmount;
    }

    /**
     * Refund amounts of 0 or below are stored as 0, so a refund cannot be recorded as a negative
     * number.
     */
    public void setRefundAmount(int refundAmount_) {

        if(refundAmount_ > 0) {

            this.refundAmount = refundAmount_;
        }
        else {

            this.refundAmount = REFUND_AMOUNT_DEFAULT;
        }
    }

    public long getRefundConfirmationDate() {

        return refundConfirmationDate;
    }

    public void setRefundConfirmationDate(long refundConfirmationDate_) {

        if(refundConfirmationDate_ > 0) {

            this.refundConfirmationDate = refundConfirmationDate_;
        }
        else {

            this.refundConfirmationDate = REFUND_CONFIRMATION_DATE_DEFAULT;
        }
    }

    public String getRefundConfirmationName() {

        return refundConfirmationName;
    }

    public void setRefundConfirmationName(String refundConfirmationName_) {

        if(refundConfirmationName_ != null) {

            this.refundConfirmationName = refundConfirmationName_;
        }
        else {

            this.refundConfirmationName = REFUND_CONFIRMATION_NAME_DEFAULT;
        }
    }

    public String getProcessingMessage() {

        return processingMessage;
    }

    public void setProcessingMessage(String processingMessage_) {

        if(processingMessage_ != null) {

            this.processingMessage = processingMessage_;
        }
        else {

            this.processingMessage = PROCESSING_MESSAGE_DEFAULT;
        }
    }

    public int getTransactionTotalAmount() {

        return transactionTotalAmount;
    }

    /**
     * Direct override of the derived total, where 0 or below becomes 0. Any later component setter
     * recomputes the total through updateTransactionTotalAmount and replaces this value.
     */
    public void setTransactionTotalAmount(int transactionAmount_) {

        if(transactionAmount_ > 0) {

            this.transactionTotalAmount = transactionAmount_;
        }
        else {

            this.transactionTotalAmount = 0;
        }
    }

    public int getTransactionAmountWithoutGratuityAndConvenience() {

        return transactionAmountWithoutGratuityAndConvenience;
    }

    /**
     * Negative subtotals, for example when discounts exceed the items, are clamped to 0 here.
     */
    public void setTransactionAmountWithoutGratuityAndConvenience(int transactionAmountWithoutPropina) {

        if(transactionAmountWithoutPropina > 0) {

            this.transactionAmountWithoutGratuityAndConvenience = transactionAmountWithoutPropina;
        }
        else {

            this.transactionAmountWithoutGratuityAndConvenience = 0;
        }
    }

    public int getAgentAmount() {

        return agentAmount;
    }

    /**
     * Stored without clamping, unlike the component amounts.
     */
    public void setAgentAmount(int iraAmount) {

        this.agentAmount = iraAmount;
    }

    public int getMerchantAmount() {

        return merchantAmount;
    }

    public void setMerchantAmount(int iecAmount) {

        this.merchantAmount = iecAmount;
    }

    public List<TransactionState> getTransactionStateList() {

        return transactionStateList;
    }

    /**
     * Null becomes an empty list. A non-null list is kept by reference, so later changes the
     * caller makes to it show up here.
     */
    public void setTransactionStateList(List<TransactionState> transactionStateList_) {

        if(transactionStateList_ != null) {

            this.transactionStateList = transactionStateList_;
        }
        else {

            this.transactionStateList = new ArrayList<TransactionState>();
        }
    }

    public int getGratuityAmount() {

        return gratuityAmount;
    }

    /*************************************************************************************************
     * Implementation of Parcelable interface
     *************************************************************************************************/

    @Override
    public int describeContents() {

        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        // The write order is the wire format. The private Parcel constructor must read the same
        // fields in the same order with matching types.
        parcel.writeString(terminalId);
        parcel.writeString(cardReaderSN);
        parcel.writeLong(transactionDate);
        parcel.writeString(transactionId);
        parcel.writeParcelable(transactionCurrentState, flags);
        parcel.writeDouble(transactionLatitude);
        parcel.writeDouble(transactionLongitude);
        parcel.writeInt(transactionType);
        parcel.writeParcelable(cardInfo, flags);
        // The flag travels as text rather than as an int, and the reader parses it back with
        // Boolean.valueOf.
        parcel.writeString(String.valueOf(forceTransaction));
        parcel.writeString(authorizationNumber);
        parcel.writeString(approvalNumber);

        // The explicit length lets the reader allocate a correctly sized array before
        // readByteArray. A null signature is written as length 0 with no byte block after it.
        if(signature != null) {

            parcel.writeInt(signature.length);
            parcel.writeByteArray(signature);
        }
        else {

            parcel.writeInt(0);
        }

        parcel.writeString(transactionPaymentId);
        parcel.writeLong(transactionPaymentDate);
        parcel.writeString(batchNumber);
        parcel.writeLong(batchDate);
        parcel.writeInt(refundAmount);
        parcel.writeLong(refundConfirmationDate);
        parcel.writeString(refundConfirmationName);
        parcel.writeString(processingMessage);
        // Of the amount fields, only the total and the agent and merchant shares are parceled. The
        // component amounts, gratuity and other derived totals are not written.
        parcel.writeInt(transactionTotalAmount);
        parcel.writeInt(agentAmount);
        parcel.writeInt(merchantAmount);
        parcel.writeTypedList(transactionStateList);

        //mapTransactionData
        int N = mapTransactionData.size();
        // Count first, then each key followed by its value. HashMap iteration order is arbitrary,
        // which does no harm because the reader puts the pairs back into a map.
        parcel.writeInt(N);
        if(N>0)
        {
            for(Map.Entry<String,String> entry: mapTransactionData.entrySet()){
                parcel.writeString(entry.getKey());
                String dat = entry.getValue();
                parcel.writeString(dat);
            }
        }


    }

    /**
     * Required by the Parcelable contract. createFromParcel delegates to the private constructor,
     * and newArray only allocates an empty array.
     */
    public static final Parcelable.Creator<Transaction> CREATOR = new Parcelable.Creator<Transaction>() {

        public Transaction createFromParcel(Parcel in) {

            return new Transaction(in);
        }

        public Transaction[] newArray(int size) {

            return new Transaction[size];
        }
    };

    /**
     * Generates all the transaction list values
     *
     * @param tList List of transactions
     * @return List of concatenated transactions
     */
    public static List<String> getTransactionListValues(List<Transaction> tList) {

        // Each transaction becomes one string of 21 values, each followed by ';', so consecutive
        // empty strings show up as runs such as ';;'. The value order must match the indices read
        // in parseTransactionList. A value containing ';' would change the part count the parser
        // checks. tList must be non-null.
        List<String> tListString = new ArrayList<String>();
        for (int i = 0 ; i < tList.size() ; i++) {

            String tString = "";

            tString += tList.get(i).getTerminalId() + ";";
            tString += tList.get(i).getCardReaderSN() + ";";
            tString += tList.get(i).getTransactionDate() + ";";
            tString += tList.get(i).getTransactionId() + ";";
            // Only the numeric state is kept; the state history list is not part of this form.
            tString += tList.get(i).getTransactionCurrentState().getState() + ";";
            tString += tList.get(i).getTransactionLatitude() + ";";
            tString += tList.get(i).getTransactionLongitude() + ";";
            tString += tList.get(i).getTransactionType() + ";";
            // CardInfo supplies its own encoded text, which parseTransactionList hands back to
            // CardInfo.parsePaymentInfo.
            tString += tList.get(i).getCardInfo().getCardInfoValue() + ";";
            tString += tList.get(i).isForceTransaction() + ";";
            tString += tList.get(i).getAuthorizationNumber() + ";";
            tString += tList.get(i).getApprovalNumber() + ";";
            tString += tList.get(i).getBatchNumber() + ";";
            tString += tList.get(i).getBatchDate() + ";";
            tString += tList.get(i).getRefundAmount() + ";";
            tString += tList.get(i).getRefundConfirmationDate() + ";";
            tString += tList.get(i).getRefundConfirmationName() + ";";
            tString += tList.get(i).getProcessingMessage() + ";";
            tString += tList.get(i).getTransactionTotalAmount() + ";";
            tString += tList.get(i).getAgentAmount() + ";";
            tString += tList.get(i).getMerchantAmount() + ";";

            tListString.add(tString);
        }

        return tListString;
    }

    /**
     * Parses transaction list values
     *
     * @param sList List of string with concatenated transactions
     * @return List of transactions
     */
    public static List<Transaction> parseTransactionList(String[] sList) {

        // A null array yields this empty list, never null.
        List<Transaction> tListTransaction = new ArrayList<Transaction>();

        if (sList != null) {

            for (int i = 0 ; i < sList.length ; i++) {

                // Built for each row before validation, and discarded with the row if the length
                // check fails.
                Transaction t = new Transaction();

                String[] tStringArray = LibEntryControl.split(sList[i], ";");

                // A row is accepted only with exactly 21 parts. Any other count drops that row
                // silently rather than failing the whole list.
                if (tStringArray != null && tStringArray.length == 21) {

                    String terminalId = tStringArray[0];

                    String cardReaderSN = tStringArray[1];

                    long transactionDate = 0;
                    // Each numeric field is parsed in its own try, so one bad value falls back to
                    // its default without rejecting the row.
                    try {
                        transactionDate = Long.parseLong(tStringArray[2]);
                    } catch(Exception ex) {}

                    String transactionId = tStringArray[3];

                    // -1 marks a state that could not be parsed and is passed to setState
                    // unchanged.
                    int transactionState = -1;
                    try {
                        transactionState = Integer.parseInt(tStringArray[4]);
                    } catch(Exception ex) {}

                    double transactionLatitude = 0;
                    try {
                        transactionLatitude = Double.parseDouble(tStringArray[5]);
                    } catch (Exception ex) {

                    }

                    double transactionLongitude = 0;
                    try {
                        transactionLongitude = Double.parseDouble(tStringArray[6]);
                    } catch (Exception ex) {

                    }

                    // An unparsable type stays cash. A parsed but unsupported number is mapped to
                    // cash later by setTransactionType.
                    int transactionType = TRANSACTION_TYPE_DEFAULT;
                    try {
                        transactionType = Integer.parseInt(tStringArray[7]);
                    } catch(Exception ex) {}

                    String cardInfoString = tStringArray[8];
                    CardInfo cardInfo = new CardInfo();
                    // The return value of parsePaymentInfo replaces the empty instance created on
                    // the previous line.
                    cardInfo = cardInfo.parsePaymentInfo(cardInfoString);

                    boolean forceTransaction = FORCE_TRANSACTION_DEFAULT;
                    try {
                        // parseBoolean does not throw. Any text other than true, ignoring case,
                        // gives false.
                        forceTransaction = Boolean.parseBoolean(tStringArray[9]);
                    } catch(Exception ex) {}

                    String authorization = tStringArray[10];

                    String approval = tStringArray[11];

                    String batchNumber = tStringArray[12];

                    long batchDate = 0;
                    try {
                        batchDate = Long.parseLong(tStringArray[13]);
                    } catch(Exception ex) {}

                    int refundAmount = 0;
                    try {
                        refundAmount = Integer.parseInt(tStringArray[14]);
                    } catch (Exception ex) {

                    }

                    long refundConfirmedDate = 0;
                    try {
                        refundConfirmedDate = Long.parseLong(tStringArray[15]);
                    } catch (Exception ex) {

                    }

                    String refundConfirmedName = tStringArray[16];

                    String processingMessage = tStringArray[17];

                    int transactionTotalAmount = 0;
                    int agentAmount = 0;
                    int merchantAmount = 0;
                    try {
                        transactionTotalAmount = Integer.parseInt(tStringArray[18]);
                    } catch(Exception ex) {}

                    try {
                        agentAmount = Integer.parseInt(tStringArray[19]);
                    } catch(Exception ex) {}

                    try {
                        merchantAmount = Integer.parseInt(tStringArray[20]);
                    } catch(Exception ex) {}

                    // Values go through the normal setters, so the usual normalization applies. A
                    // date of 0 stays 0 and replaces the creation time the constructor set, and a
                    // negative refund becomes 0.
                    t.setTerminalId(terminalId);
                    t.setCardReaderSN(cardReaderSN);
                    t.setTransactionDate(transactionDate);
                    t.setTransactionId(transactionId);
                    // The state is written into the TransactionState the constructor created
                    // rather than replacing that object.
                    t.getTransactionCurrentState().setState(transactionState);
                    t.setTransactionLatitude(transactionLatitude);
                    t.setTransactionLongitude(transactionLongitude);
                    t.setTransactionType(transactionType);
                    t.setCardInfo(cardInfo);
                    t.setForceTransaction(forceTransaction);
                    t.setAuthorizationNumber(authorization);
                    t.setApprovalNumber(approval);
                    t.setBatchNumber(batchNumber);
                    t.setBatchDate(batchDate);
                    t.setRefundAmount(refundAmount);
                    t.setRefundConfirmationDate(refundConfirmedDate);
                    t.setRefundConfirmationName(refundConfirmedName);
                    t.setProcessingMessage(processingMessage);
                    // Sets the total directly. The component amounts stay zero because the string
                    // form does not carry them.
                    t.setTransactionTotalAmount(transactionTotalAmount);
                    t.setAgentAmount(agentAmount);
                    t.setMerchantAmount(merchantAmount);

                    tListTransaction.add(t);
                }
            }

            return tListTransaction;
        }
        else {

            return tListTransaction;
        }
    }

    /**
     * Values of 0 or below are stored as 0, and then the derived totals are recomputed. Each
     * component setter down to setTransactionConvenienceDiscountAmount follows this
     * clamp-then-update pattern.
     */
    public void setItemProductAmount(int itemProductAmount_) {

        if(itemProductAmount_ > 0) {
            this.itemProductAmount = itemProductAmount_;
        }
        else {

            this.itemProductAmount = 0;
        }

        updateTransactionTotalAmount();
    }

    public void setItemFareAmount(int itemFareAmount_) {

        if(itemFareAmount_ > 0) {
            this.itemFareAmount = itemFareAmount_;
        }
        else {

            this.itemFareAmount = 0;
        }

        updateTransactionTotalAmount();
    }

    public void setItemFlatRateAmount(int itemFlatRateAmount_) {

        if(itemFlatRateAmount_ > 0) {
            this.itemFlatRateAmount = itemFlatRateAmount_;
        }
        else {

            this.itemFlatRateAmount = 0;
        }

        updateTransactionTotalAmount();
    }

    public void setItemExtraAmount(int itemExtraAmount_) {

        if(itemExtraAmount_ > 0) {
            this.itemExtraAmount = itemExtraAmount_;
        }
        else {

            this.itemExtraAmount = 0;
        }

        updateTransactionTotalAmount();
    }

    public void setItemFeeAmount(int itemFeeAmount_) {

        if(itemFeeAmount_ > 0) {
            this.itemFeeAmount = itemFeeAmount_;
        }
        else {

            this.itemFeeAmount = 0;
        }

        updateTransactionTotalAmount();
    }

    /**
     * Discounts are entered as positive numbers and subtracted in updateTransactionTotalAmount, so
     * passing -50 stores 0 rather than a credit.
     */
    public void setItemDiscountAmount(int itemDiscountAmount_) {

        if(itemDiscountAmount_ > 0) {
            this.itemDiscountAmount = itemDiscountAmount_;
        }
        else {

            this.itemDiscountAmount = 0;
        }

        updateTransactionTotalAmount();
    }

    public void setItemTaxAmount(int itemTaxAmount_) {

        if(itemTaxAmount_ > 0) {
            this.itemTaxAmount = itemTaxAmount_;
        }
        else {

            this.itemTaxAmount = 0;
        }

        updateTransactionTotalAmount();
    }

    public void setCartFeeAmount(int cartFeeAmount_) {

        if(cartFeeAmount_ > 0) {
            this.cartFeeAmount = cartFeeAmount_;
        }
        else {

            this.cartFeeAmount = 0;
        }

        updateTransactionTotalAmount();
    }

    public void setCartDiscountAmount(int cartDiscountAmount_) {

        if(cartDiscountAmount_ > 0) {
            this.cartDiscountAmount = cartDiscountAmount_;
        }
        else {

            this.cartDiscountAmount = 0;
        }

        updateTransactionTotalAmount();
    }

    public void setTollAmount(int tollAmount_) {

        if(tollAmount_ > 0) {
            this.tollAmount = tollAmount_;
        }
        else {

            this.tollAmount = 0;
        }

        updateTransactionTotalAmount();
    }

    public void setSurchargeAmount(int surchargeAmount_) {

        if(surchargeAmount_ > 0) {
            this.surchargeAmount = surchargeAmount_;
        }
        else {

            this.surchargeAmount = 0;
        }

        updateTransactionTotalAmount();
    }

    /**
     * Gratuity is added only to the final total, not to the subtotal without gratuity and
     * convenience.
     */
    public void setGratuityAmount(int gratuityAmount_) {

        if(gratuityAmount_ > 0) {
            this.gratuityAmount = gratuityAmount_;
        }
        else {

            this.gratuityAmount = 0;
        }

        updateTransactionTotalAmount();
    }

    /**
     * The convenience fee and discount also feed the aggregate fees and discounts fields, but they
     * act on the total only after the subtotal.
     */
    public void setTransactionConvenienceFeeAmount(int transactionConvenienceFeeAmount_) {

        if(transactionConvenienceFeeAmount_ > 0) {
            this.transactionConvenienceFeeAmount = transactionConvenienceFeeAmount_;
        }
        else {

            this.transactionConvenienceFeeAmount = 0;
        }

        updateTransactionTotalAmount();
    }

    public void setTransactionConvenienceDiscountAmount(int transactionConvenienceDiscountAmount_) {

        if(transactionConvenienceDiscountAmount_ > 0) {
            this.transactionConvenienceDiscountAmount = transactionConvenienceDiscountAmount_;
        }
        else {

            this.transactionConvenienceDiscountAmount = 0;
        }

        updateTransactionTotalAmount();
    }

    /**
     * Protected because the value is derived. updateTransactionTotalAmount is the normal writer,
     * and this setter and the two below store their value unclamped.
     */
    protected void setTransactionItemTypedAmount(int transactionItemTypedAmount_) {

        this.transactionItemTypedAmount = transactionItemTypedAmount_;
    }

    protected void setTransactionFeesAmount(int transactionFeesAmount_) {

        this.transactionFeesAmount = transactionFeesAmount_;
    }

    protected void setTransactionDiscountsAmount(int transactionDiscountsAmount_) {

        this.transactionDiscountsAmount = transactionDiscountsAmount_;
    }

    public int getItemProductAmount() {

        return itemProductAmount;
    }

    public int getItemFareAmount() {

        return itemFareAmount;
    }

    public int getItemFlatRateAmount() {

        return itemFlatRateAmount;
    }

    public int getItemExtraAmount() {

        return itemExtraAmount;
    }

    public int getItemFeeAmount() {

        return itemFeeAmount;
    }

    public int getItemDiscountAmount() {

        return itemDiscountAmount;
    }

    public int getItemTaxAmount() {

        return itemTaxAmount;
    }

    public int getCartFeeAmount() {

        return cartFeeAmount;
    }

    public int getCartDiscountAmount() {

        return cartDiscountAmount;
    }

    public int getTollAmount() {

        return tollAmount;
    }

    public int getSurchargeAmount() {

        return surchargeAmount;
    }

    public int getTransactionConvenienceFeeAmount() {

        return transactionConvenienceFeeAmount;
    }

    public int getTransactionConvenienceDiscountAmount() {

        return transactionConvenienceDiscountAmount;
    }

    public int getTransactionItemTypedAmount() {

        return transactionItemTypedAmount;
    }

    public int getTransactionFeesAmount() {

        return transactionFeesAmount;
    }

    public int getTransactionDiscountsAmount() {

        return transactionDiscountsAmount;
    }

    /**
     * Example: product 1000 and extra 200 give typed 1200. Item fee 50, cart fee 30 and
     * convenience fee 100 give fees 180. Item discount 20, cart discount 10 and convenience
     * discount 40 give discounts 70. With tax 90, toll 0 and surcharge 0, the subtotal is
     * 1200+50-20+90+30-10 = 1340, and the total is 1340 + gratuity 150 + 100 - 40 = 1550.
     */
    public void updateTransactionTotalAmount() {

        // The three aggregates are stored for reading back. The two sums below add the individual
        // components directly instead of using the fee and discount aggregates.
        setTransactionItemTypedAmount(getItemProductAmount() + getItemFareAmount() + getItemFlatRateAmount() + getItemExtraAmount());
        setTransactionFeesAmount(getItemFeeAmount() + getCartFeeAmount() + getTransactionConvenienceFeeAmount());
        setTransactionDiscountsAmount(getItemDiscountAmount() + getCartDiscountAmount() + getTransactionConvenienceDiscountAmount());
        // Subtotal: items plus item and cart fees, minus item and cart discounts, plus tax, toll
        // and surcharge. The setter clamps a negative result to 0.
        setTransactionAmountWithoutGratuityAndConvenience(getTransactionItemTypedAmount() + getItemFeeAmount() - getItemDiscountAmount() +  getItemTaxAmount() + getCartFeeAmount() - getCartDiscountAmount() + getTollAmount() + getSurchargeAmount());
        // Must run after the subtotal line because it reads the freshly stored subtotal. A clamped
        // subtotal of 0 can still lead to a positive total through gratuity or a convenience fee.
        setTransactionTotalAmount(getTransactionAmountWithoutGratuityAndConvenience() + getGratuityAmount() + getTransactionConvenienceFeeAmount() - getTransactionConvenienceDiscountAmount());
    }

    /**
     * Payment is recognized differently by type. Cash counts as paid once a transaction id is
     * present, and every other type once an approval number is present. Example: a swiped
     * transaction with a transaction id but an empty approval number is unpaid.
     */
    public boolean isTransactionPaid() {

        boolean paid = false;
        if(getTransactionType() == TRANSACTION_TYPE_CASH) {

            // Calling equals on the getter result relies on the field being non-null, which the
            // no-argument constructor and the setters maintain.
            if(!getTransactionId().equals("")) {

                paid = true;
            }
        }
        else {

            if(!getApprovalNumber().equals("")) {

                paid = true;
            }
        }

        return paid;
    }
}
