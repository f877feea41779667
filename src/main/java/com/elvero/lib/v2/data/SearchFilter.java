/*
 * Collects the criteria for a transaction search and carries them across Android Parcel
 * boundaries. The no-argument constructor passes every field through its setter with a default,
 * where -1 or an empty string stands for matching all values and every nested object reference
 * starts as null. No setter checks or alters its value, so any int or string is stored as given.
 * writeToParcel and the private Parcel constructor share one field order: the five nested
 * Parcelables first, then the scalars, then a count-prefixed run of key/value pairs from
 * mapHistoryData.
 */
package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class SearchFilter implements Parcelable 
{
    /**
     * Report format codes 0 to 2; none of the fields below holds one of them.
     */
    public static final int REPORT_FORMAT_PDF = 0;
    public static final int REPORT_FORMAT_CSV = 1;
    public static final int REPORT_FORMAT_EXCEL = 2;
    
    /**
     * Values for transactionType. TRANSACTION_TYPE_ALL is -1, outside the 0 to 5 range of the
     * specific types, and it is also the default a new filter starts with.
     */
    public final static int TRANSACTION_TYPE_CARD_KEYED_ENTRY_NON_ENCRYPTED = 0;
    public final static int TRANSACTION_TYPE_CARD_SWIPED_ENTRY_NON_ENCRYPTED = 1;
    public final static int TRANSACTION_TYPE_CARD_SWIPED_ENTRY_ENCRYPTED = 2;
    public final static int TRANSACTION_TYPE_CARD_ALL = 3;
    public final static int TRANSACTION_TYPE_CASH = 4;
    public final static int TRANSACTION_TYPE_REFUND = 5;
    public final static int TRANSACTION_TYPE_ALL = -1;
    public final static int TRANSACTION_TYPE_DEFAULT = TRANSACTION_TYPE_ALL;

    /**
     * Values for transactionPaymentStatus. There is no separate default constant for this field,
     * so the constructor uses the ALL value, -1.
     */
    public final static int TRANSACTION_PAYMENT_STATUS_UNPAID = 0;
    public final static int TRANSACTION_PAYMENT_STATUS_PAID = 1;
    public final static int TRANSACTION_PAYMENT_STATUS_ALL = -1;
    
    /**
     * Values for transactionStatusName; the ALL entry is an empty string and is the default.
     */
    public final static String TRANSACTION_STATUS_NAME_PENDING = "PENDING";
    public final static String TRANSACTION_STATUS_NAME_SETTLED = "SETTLED";
    public final static String TRANSACTION_STATUS_NAME_REFUND_PARTIAL = "PARTIAL";
    public final static String TRANSACTION_STATUS_NAME_REFUND_FULL = "FULL";
    public final static String TRANSACTION_STATUS_NAME_PRE_AUTH = "PRE-AUTH";
    public final static String TRANSACTION_STATUS_NAME_ALL = "";
    public final static String TRANSACTION_STATUS_NAME_DEFAULT = TRANSACTION_STATUS_NAME_ALL;
    
    public final static String CARD_TYPE_ALL = "";
    
    /**
     * Every nested object default is null. Parcel.writeParcelable accepts null and readParcelable
     * then returns null, so a filter with nothing set survives a round trip.
     */
    public final static Agent AGENT_DEFAULT = null;
    public final static Merchant MERCHANT_DEFAULT = null;
    public final static MerchantUser MERCHANT_USER_DEFAULT = null;
    public final static Terminal TERMINAL_DEFAULT = null;
    public final static CardReader CARD_READER_DEFAULT = null;
    
    /**
     * Scalar defaults: zero for the numeric criteria and empty strings for the text ones, with
     * cardType starting as CARD_TYPE_ALL.
     */
    public final static long REQUEST_DATE_DEFAULT = 0;
    public final static String CARD_TYPE_DEFAULT = CARD_TYPE_ALL;
    public final static int AMOUNT_DEFAULT = 0;
    public final static String TRANSACTION_ID_DEFAULT = "";
    public final static String AUTHORIZATION_NUMBER_DEFAULT = "";
    public final static String APPROVAL_NUMBER_DEFAULT = "";
    public final static String CARD_NUMBER_START_DEFAULT = "";
    public final static String CARD_NUMBER_END_DEFAULT = "";
    public final static int PAGE_NUMBER_DEFAULT = 0;

    /**
     * Extra string pairs that travel with the filter. The setter keeps the caller's map object,
     * not a copy, and writeToParcel calls size() on it, so it must not be null when the filter is
     * written.
     */
    HashMap<String, String> mapHistoryData = new HashMap<>();

    public HashMap<String, String> getMapHistoryData() {
        return mapHistoryData;
    }

    public void setMapHistoryData(HashMap<String, String> mapHistoryData) {
        this.mapHistoryData = mapHistoryData;
    }

    private Agent agent;
    private Merchant merchant;
    private MerchantUser merchantUser;
    private Terminal terminal;
    private CardReader cardReader;

    private long requestDate;
    private int transactionType;
    private String transactionStatusName;
    private String cardType;
    private int amount;
    private String transactionId;
    private String authorizationNumber;
    private String approvalNumber;
    private String cardNumberStart;
    private String cardNumberEnd;
    private int transactionPaymentStatus;
    
    private int pageNumber;

    /**
     * Sets all seventeen fields in turn; any field added later also needs a line here, in
     * writeToParcel and in the Parcel constructor.
     */
    public SearchFilter() {
        setAgent(AGENT_DEFAULT);
        setMerchant(MERCHANT_DEFAULT);
        setMerchantUser(MERCHANT_USER_DEFAULT);
        setTerminal(TERMINAL_DEFAULT);
        setCardReader(CARD_READER_DEFAULT);
        setRequestDate(REQUEST_DATE_DEFAULT);
        setTransactionType(TRANSACTION_TYPE_DEFAULT);
        setTransactionStatusName(TRANSACTION_STATUS_NAME_DEFAULT);
        setCardType(CARD_TYPE_DEFAULT);
        setAmount(AMOUNT_DEFAULT);
        setTransactionId(TRANSACTION_ID_DEFAULT);
        setAuthorizationNumber(AUTHORIZATION_NUMBER_DEFAULT);
        setApprovalNumber(APPROVAL_NUMBER_DEFAULT);
        setCardNumberStart(CARD_NUMBER_START_DEFAULT);
        setCardNumberEnd(CARD_NUMBER_END_DEFAULT);
        setPageNumber(PAGE_NUMBER_DEFAULT);
        setTransactionPaymentStatus(TRANSACTION_PAYMENT_STATUS_ALL);
    }

    /**
     * Android's unparceling entry point: createFromParcel hands off to the private constructor,
     * and newArray lets typed arrays of filters be read.
     */
    public static final Creator<SearchFilter> CREATOR = new Creator<SearchFilter>() {
        @Override
        public SearchFilter createFromParcel(Parcel in) {
            return new SearchFilter(in);
        }

        @Override
        public SearchFilter[] newArray(int size) {
            return new SearchFilter[size];
        }
    };

    /**
     * Assigns fields directly rather than through the setters. The sequence must match
     * writeToParcel exactly, since a Parcel holds no field names and a single misplaced read
     * shifts everything after it.
     */
    private SearchFilter(Parcel in) {
        // Each type's own class loader is passed so the Parcel can find the CREATOR of the object
        // it stored.
        agent = in.readParcelable(Agent.class.getClassLoader());
        merchant = in.readParcelable(Merchant.class.getClassLoader());
        merchantUser = in.readParcelable(MerchantUser.class.getClassLoader());
        terminal = in.readParcelable(Terminal.class.getClassLoader());
        cardReader = in.readParcelable(CardReader.class.getClassLoader());
        requestDate = in.readLong();
        transactionType = in.readInt();
        transactionStatusName = in.readString();
        cardType = in.readString();
        amount = in.readInt();
        transactionId = in.readString();
        authorizationNumber = in.readString();
        approvalNumber = in.readString();
        cardNumberStart = in.readString();
        cardNumberEnd = in.readString();
        pageNumber = in.readInt();
        transactionPaymentStatus = in.readInt();
        // N pairs follow the scalars; each pass reads one key and one value.
        int N = in.readInt();
        for (int i = 0; i < N; i++) {
            String key = in.readString();
            String value = in.readString();
            mapHistoryData.put(key, value);
        }
    }
    
    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public void setMerchant(Merchant merchant) {
        this.merchant = merchant;
    }

    public MerchantUser getMerchantUser() {
        return merchantUser;
    }

    public void setMerchantUser(MerchantUser merchantUser) {
        this.merchantUser = merchantUser;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public void setTerminal(Terminal terminal) {
        this.terminal = terminal;
    }

    public CardReader getCardReader() {
        return cardReader;
    }

    public void setCardReader(CardReader cardReader) {
        this.cardReader = cardReader;
    }

    public long getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(long requestDate) {
        this.requestDate = requestDate;
    }
    
    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public String getTransactionStatusName() {
        return transactionStatusName;
    }

    public void setTransactionStatusName(String transactionStatusName) {
        this.transactionStatusName = transactionStatusName;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getAuthorizationNumber() {
        return authorizationNumber;
    }

    public void setAuthorizationNumber(String authorizationNumber) {
        this.authorizationNumber = authorizationNumber;
    }

    public String getApprovalNumber() {
        return approvalNumber;
    }

    public void setApprovalNumber(String approvalNumber) {
        this.approvalNumber = approvalNumber;
    }

    public String getCardNumberStart() {
        return cardNumberStart;
    }

    public void setCardNumberStart(String cardNumberStart) {
        this.cardNumberStart = cardNumberStart;
    }

    public String getCardNumberEnd() {
        return cardNumberEnd;
    }

    public void setCardNumberEnd(String cardNumberEnd) {
        this.cardNumberEnd = cardNumberEnd;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getTransactionPaymentStatus() {
        return transactionPaymentStatus;
    }

    public void setTransactionPaymentStatus(int transactionPaymentStatus) {
        this.transactionPaymentStatus = transactionPaymentStatus;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is passed on to every nested writeParcelable call, so those objects are
     * written under the same conditions as the filter itself.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(agent, flags);
        dest.writeParcelable(merchant, flags);
        dest.writeParcelable(merchantUser, flags);
        dest.writeParcelable(terminal, flags);
        dest.writeParcelable(cardReader, flags);
        dest.writeLong(requestDate);
        dest.writeInt(transactionType);
        dest.writeString(transactionStatusName);
        dest.writeString(cardType);
        dest.writeInt(amount);
        dest.writeString(transactionId);
        dest.writeString(authorizationNumber);
        dest.writeString(approvalNumber);
        dest.writeString(cardNumberStart);
        dest.writeString(cardNumberEnd);
        // pageNumber is written before transactionPaymentStatus, and the constructor reads them in
        // that same sequence.
        dest.writeInt(pageNumber);
        dest.writeInt(transactionPaymentStatus);
        // The count is written first so the reader knows how many pairs follow; an empty map
        // writes only the zero.
        int N = mapHistoryData.size();
        dest.writeInt(N);
        if(N > 0) {
            for (Map.Entry<String, String> entry : mapHistoryData.entrySet()) {
                String key = entry.getKey();
                dest.writeString(key);
                String dat = entry.getValue();
                dest.writeString(dat);
            }
        } else { return; }
    }
}
