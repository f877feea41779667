/*
 * Holds one merchant record (identity and contact data, a bank account, per-card rate values, two
 * captured signatures with their locations, contract data, a receipt, a password and a free-form
 * string map) and passes it between Android components as a Parcelable. The no-argument
 * constructor sets every field through its setter, using the public *_DEFAULT constants. The
 * private Parcel constructor instead assigns fields directly, reading them in exactly the order
 * writeToParcel writes them. The two signature byte setters keep each byte array and its Base64
 * text in step. Any new field must be added at the same position in both writeToParcel and the
 * Parcel constructor, or every later value is misread.
 */
package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvero.lib.v2.util.Base64;

import java.util.HashMap;
import java.util.Map;

/**
 * The starting value of each field comes from the public constants below. Callers can compare a
 * field against its constant to tell whether it was ever set.
 */
public class Merchant implements Parcelable {
    public static final String MERCHANT_ID_DEFAULT = "";
    public static final boolean ACTIVE_DEFAULT = true;
    public static final int DEACTIVATION_LEVEL_DEFAULT = 0;
    public static final String DBA_DEFAULT = "";
    public static final String TAX_ID_DEFAULT = "";
    public static final String FIRST_NAME_DEFAULT = "";
    public static final String LAST_NAME_DEFAULT = "";
    public static final String SSN_DEFAULT = "";
    public static final String PHONE_NUMBER_DEFAULT = "";
    public static final String EMAIL_ADDRESS_DEFAULT = "";
    public static final String WEBSITE_DEFAULT = "";
    public static final boolean ORDER_ENABLED_DEFAULT = false;

    public static final String MERCHANT_CATEGORY_DEFAULT = "";
    public static final String MERCHANT_TYPE_DEFAULT = "";
    public static final int MERCHANT_CODE_DEFAULT = 0;

    public static final String ACCOUNT_NAME_DEFAULT = "";
    public static final int ACCOUNT_TYPE_DEFAULT = 0;
    /**
     * ACCOUNT_TYPE_CHECKING and ACCOUNT_TYPE_SAVINGS name the two int values used for accountType.
     * Checking equals ACCOUNT_TYPE_DEFAULT (0), so a fresh Merchant reads as a checking account.
     */
    public static final int ACCOUNT_TYPE_CHECKING = 0;
    public static final int ACCOUNT_TYPE_SAVINGS = 1;
    public static final String ACCOUNT_ROUTING_NUMBER_DEFAULT = "";
    public static final String ACCOUNT_NUMBER_DEFAULT = "";

    public static final String TERMINAL_ID_DEFAULT = "";

    public static final int RATE_DEFAULT = 0;
    /**
     * The signature setters turn this empty array into null, so a default Merchant holds null
     * signature bytes, never this shared array.
     */
    public static final byte[] SIGNATURE_DEFAULT = new byte[0];
    /**
     * A null default for the Base64 text matches what the byte setters store when no bytes are
     * given.
     */
    public static final String SIGNATURE_64_DEFAULT = null;
    public static final double SIGNATURE_LOCATION_DEFAULT = 0;

    public static final long CONTRACT_DATE_DEFAULT = 0;
    public static final String CONTRACT_ADVISOR_DEFAULT = "";
    public static final String ACCEPTANCE_USER_NAME_DEFAULT = "";
    public static final long ACCEPTANCE_DATE_DEFAULT = 0;

    public static final String PASSWORD_DEFAULT = "";

    /**
     * Android needs this static CREATOR to rebuild instances. createFromParcel hands the whole
     * parcel to the private constructor, and newArray only allocates an array of null slots.
     */
    public static final Creator<Merchant> CREATOR = new Creator<Merchant>() {
        @Override
        public Merchant createFromParcel(Parcel in) {
            return new Merchant(in);
        }

        @Override
        public Merchant[] newArray(int size) {
            return new Merchant[size];
        }
    };

    /**
     * Although initialised to null here, both constructors reassign it. Every assignment in this
     * class leaves it either null or holding at least one byte, because zero-length input becomes
     * null.
     */
    private byte[] signaturePersonalGuarantee = null;
    private byte[] signatureAuthorization = null;
    private String merchantId;
    private boolean active;
    private int deactivationLevel;
    private String DBA;
    private String taxId;
    private String firstName;
    private String lastName;
    private String SSN;
    private String phoneNumber;
    private String emailAddress;
    private String website;
    private boolean orderEnabled;

    private Address address;
    private String merchantCategory;
    private String merchantType;
    private int merchantCode;

    private String accountName;
    private int accountType;
    private String accountRoutingNumber;
    private String accountNumber;

    private CardInfo cardInfo;
    private String defaultTerminalId;

    /**
     * The rate fields are plain ints with no scaling or conversion in this class. Each one travels
     * as a single int in the parcel, in declaration order.
     */
    private int rateMonthlyPayment;
    private int rateVisaPercentage;
    private int rateVisaAdditionalAmount;
    private int rateMasterCardPercentage;
    private int rateMasterCardAdditionalAmount;
    private int rateDiscoverPercentage;
    private int rateDiscoverAdditionalAmount;
    private int rateDinerPercentage;
    private int rateDinerAdditionalAmount;
    private int rateAmericanExpressPercentage;
    private int rateAmericanExpressAdditionalAmount;
    private int rateJCBPercentage;
    private int rateJCBAdditionalAmount;
    private int rateLoyaltyCardPercentage;
    private int rateLoyaltyCardAdditionalAmount;
    private int rateKeyedEntryCardPercentage;
    private int rateKeyedEntryCardAdditionalAmount;
    private int rateChargeBack;

    /**
     * Holds the Base64 text of the matching byte array, set together with the bytes by the byte
     * setter. It is sent through the parcel as its own string rather than rebuilt on arrival.
     */
    private String signaturePersonalGuarantee64;
    private String signatureAuthorization64;
    /**
     * Each signature location is a latitude/longitude pair of doubles. They default to 0 and are
     * written as four doubles in this field order.
     */
    private double signaturePersonalGuaranteeLatitude;
    private double signaturePersonalGuaranteeLongitude;
    private double signatureAuthorizationLatitude;
    private double signatureAuthorizationLongitude;

    private long contractDate;
    private String contractAdvisor;
    private String acceptanceUserName;
    private long acceptanceDate;

    private Receipt receipt;

    private String password;

    /**
     * This map is package-private and starts empty. That lets the Parcel constructor put entries
     * into it directly without creating a map first.
     */
    HashMap<String,String> mapMerchantData = new HashMap<>();

    /**
     * Sets each field through its setter with its default value. As a result, both signatures end
     * up null with null Base64 text, and address, cardInfo and receipt start as new instances
     * rather than null. mapMerchantData keeps the empty map from its field initializer.
     */
    public Merchant() {
        setMerchantId(MERCHANT_ID_DEFAULT);
        setActive(ACTIVE_DEFAULT);
        setDeactivationLevel(DEACTIVATION_LEVEL_DEFAULT);
        setDBA(DBA_DEFAULT);
        setTaxId(TAX_ID_DEFAULT);
        setFirstName(FIRST_NAME_DEFAULT);
        setLastName(LAST_NAME_DEFAULT);
        setSSN(SSN_DEFAULT);
        setPhoneNumber(PHONE_NUMBER_DEFAULT);
        setEmailAddress(EMAIL_ADDRESS_DEFAULT);
        setWebsite(WEBSITE_DEFAULT);
        setOrderEnabled(ORDER_ENABLED_DEFAULT);

        // Address, CardInfo and Receipt are given fresh objects, so callers can use their getters
        // right after construction without a null check.
        setAddress(new Address());
        setMerchantCategory(MERCHANT_CATEGORY_DEFAULT);
        setMerchantType(MERCHANT_TYPE_DEFAULT);
        setMerchantCode(MERCHANT_CODE_DEFAULT);

        setAccountName(ACCOUNT_NAME_DEFAULT);
        setAccountType(ACCOUNT_TYPE_DEFAULT);
        setAccountRoutingNumber(ACCOUNT_ROUTING_NUMBER_DEFAULT);
        setAccountNumber(ACCOUNT_NUMBER_DEFAULT);

        setCardInfo(new CardInfo());
        setDefaultTerminalId(TERMINAL_ID_DEFAULT);
        setRateMonthlyPayment(RATE_DEFAULT);
        setRateVisaPercentage(RATE_DEFAULT);
        setRateVisaAdditionalAmount(RATE_DEFAULT);
        setRateMasterCardPercentage(RATE_DEFAULT);
        setRateMasterCardAdditionalAmount(RATE_DEFAULT);
        setRateDiscoverPercentage(RATE_DEFAULT);
        setRateDiscoverAdditionalAmount(RATE_DEFAULT);
        setRateDinerPercentage(RATE_DEFAULT);
        setRateDinerAdditionalAmount(RATE_DEFAULT);
        setRateAmericanExpressPercentage(RATE_DEFAULT);
        setRateAmericanExpressAdditionalAmount(RATE_DEFAULT);
        setRateJCBPercentage(RATE_DEFAULT);
        setRateJCBAdditionalAmount(RATE_DEFAULT);
        setRateLoyaltyCardPercentage(RATE_DEFAULT);
        setRateLoyaltyCardAdditionalAmount(RATE_DEFAULT);
        setRateKeyedEntryCardPercentage(RATE_DEFAULT);
        setRateKeyedEntryCardAdditionalAmount(RATE_DEFAULT);
        setRateChargeBack(RATE_DEFAULT);

        // The byte setters run first and clear both the bytes and the Base64 text. The two 64
        // setters then set the text to SIGNATURE_64_DEFAULT, which is also null.
        setSignaturePersonalGuarantee(SIGNATURE_DEFAULT);
        setSignatureAuthorization(SIGNATURE_DEFAULT);
        setSignaturePersonalGuarantee64(SIGNATURE_64_DEFAULT);
        setSignatureAuthorization64(SIGNATURE_64_DEFAULT);
        setSignaturePersonalGuaranteeLatitude(SIGNATURE_LOCATION_DEFAULT);
        setSignaturePersonalGuaranteeLongitude(SIGNATURE_LOCATION_DEFAULT);
        setSignatureAuthorizationLatitude(SIGNATURE_LOCATION_DEFAULT);
        setSignatureAuthorizationLongitude(SIGNATURE_LOCATION_DEFAULT);

        setContractDate(CONTRACT_DATE_DEFAULT);
        setContractAdvisor(CONTRACT_ADVISOR_DEFAULT);
        setAcceptanceUserName(ACCEPTANCE_USER_NAME_DEFAULT);
        setAcceptanceDate(ACCEPTANCE_DATE_DEFAULT);

        setReceipt(new Receipt());

        setPassword(PASSWORD_DEFAULT);

    }

    /**
     * Reached only through CREATOR. It reads values in the same order and with the same types as
     * writeToParcel. Adding, removing or reordering a read on one side only shifts every later
     * value, for example turning an int rate into part of the next string.
     */
    private Merchant(Parcel in) {
        this.merchantId = in.readString();
        try {
            // Booleans arrive as text written by String.valueOf. Boolean.valueOf returns true only
            // for "true" (ignoring case) and false for any other text or null. A null string here
            // therefore gives active false, not ACTIVE_DEFAULT true.
            this.active = Boolean.valueOf(in.readString());
        } catch (Exception ignored) {
        }

        this.deactivationLevel = in.readInt();
        this.DBA = in.readString();
        this.taxId = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.SSN = in.readString();
        this.phoneNumber = in.readString();
        this.emailAddress = in.readString();
        this.website = in.readString();
        try {
            this.orderEnabled = Boolean.valueOf(in.readString());
        } catch (Exception ignored) {
        }

        // readParcelable returns null when a null was written. So address, cardInfo and receipt
        // can come back null, even though the no-argument constructor never leaves them null.
        this.address = in.readParcelable(Address.class.getClassLoader());
        this.merchantCategory = in.readString();
        this.merchantType = in.readString();
        this.merchantCode = in.readInt();

        this.accountName = in.readString();
        this.accountType = in.readInt();
        this.accountRoutingNumber = in.readString();
        this.accountNumber = in.readString();

        this.cardInfo = in.readParcelable(CardInfo.class.getClassLoader());
        this.defaultTerminalId = in.readString();
        this.rateMonthlyPayment = in.readInt();
        this.rateVisaPercentage = in.readInt();
        this.rateVisaAdditionalAmount = in.readInt();
        this.rateMasterCardPercentage = in.readInt();
        this.rateMasterCardAdditionalAmount = in.readInt();
        this.rateDiscoverPercentage = in.readInt();
        this.rateDiscoverAdditionalAmount = in.readInt();
        this.rateDinerPercentage = in.readInt();
        this.rateDinerAdditionalAmount = in.readInt();
        this.rateAmericanExpressPercentage = in.readInt();
        this.rateAmericanExpressAdditionalAmount = in.readInt();
        this.rateJCBPercentage = in.readInt();
        this.rateJCBAdditionalAmount = in.readInt();
        this.rateLoyaltyCardPercentage = in.readInt();
        this.rateLoyaltyCardAdditionalAmount = in.readInt();
        this.rateKeyedEntryCardPercentage = in.readInt();
        this.rateKeyedEntryCardAdditionalAmount = in.readInt();
        this.rateChargeBack = in.readInt();

        // size is the length prefix written by writeToParcel, where 0 stands for a null array.
        // readByteArray also reads the length that writeByteArray stored and needs it to equal the
        // allocated array's length. For example, a 512-byte signature gives prefix 512, a new
        // 512-byte array, then the 512 stored bytes.
        int size;

        size = in.readInt();
        // A prefix of 0 means the writer had null and wrote no array after it. The read is
        // therefore skipped, and the field stays null, as the setter would leave it.
        if (size > 0) {
            this.signaturePersonalGuarantee = new byte[size];
            in.readByteArray(this.signaturePersonalGuarantee);
        } else {
            this.signaturePersonalGuarantee = null;
        }

        size = in.readInt();
        if (size > 0) {
            this.signatureAuthorization = new byte[size];
            in.readByteArray(this.signatureAuthorization);
        } else {
            this.signatureAuthorization = null;
        }

        // The Base64 strings are taken as sent, not recomputed from the bytes just read. They
        // match the bytes only as far as they matched on the writing side.
        this.signaturePersonalGuarantee64 = in.readString();
        this.signatureAuthorization64 = in.readString();
        this.signaturePersonalGuaranteeLatitude = in.readDouble();
        this.signaturePersonalGuaranteeLongitude = in.readDouble();
        this.signatureAuthorizationLatitude = in.readDouble();
        this.signatureAuthorizationLongitude = in.readDouble();

        this.contractDate = in.readLong();
        this.contractAdvisor = in.readString();
        this.acceptanceUserName = in.readString();
        this.acceptanceDate = in.readLong();

        this.receipt = in.readParcelable(Receipt.class.getClassLoader());

        this.password = in.readString();

        // N is the entry count written just before the pairs, and each entry is a key string
        // followed by a value string. With N equal to 0 the loop does not run and the map stays
        // empty. If a key repeats, the later value replaces the earlier one.
        int N = in.readInt();
        for (int i = 0; i < N; i++) {
            String key = in.readString();
            String value = in.readString();
            mapMerchantData.put(key,value);
        }

    }

    /**
     * Returns the map itself, not a copy, so entries a caller adds or removes go straight into
     * what writeToParcel sends.
     */
    public HashMap<String, String> getMapMerchantData() {
        return mapMerchantData;
    }

    /**
     * Replaces the whole map. writeToParcel calls size() on this field, so it must be non-null
     * whenever the object is parcelled.
     */
    public void setMapMerchantData(HashMap<String, String> mapMerchantData) {
        this.mapMerchantData = mapMerchantData;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getDeactivationLevel() {
        return deactivationLevel;
    }

    public void setDeactivationLevel(int deactivationLevel) {
        this.deactivationLevel = deactivationLevel;
    }

    public String getDBA() {
        return DBA;
    }

    public void setDBA(String DBA) {
        this.DBA = DBA;
    }

    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getSSN() {
        return SSN;
    }

    public void setSSN(String SSN) {
        this.SSN = SSN;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public boolean isOrderEnabled() {
        return orderEnabled;
    }

    public void setOrderEnabled(boolean orderEnabled) {
        this.orderEnabled = orderEnabled;
    }

    public String getMerchantCategory() {
        return merchantCategory;
    }

    public void setMerchantCategory(String merchantCategory) {
        this.merchantCategory = merchantCategory;
    }

    public String getMerchantType() {
        return merchantType;
    }

    public void setMerchantType(String merchantType) {
        this.merchantType = merchantType;
    }

    public int getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(int merchantCode) {
        this.merchantCode = merchantCode;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getAccountRoutingNumber() {
        return accountRoutingNumber;
    }

    public void setAccountRoutingNumber(String accountRoutingNumber) {
        this.accountRoutingNumber = accountRoutingNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }

    public String getDefaultTerminalId() {
        return defaultTerminalId;
    }

    public void setDefaultTerminalId(String defaultTerminalId) {
        this.defaultTerminalId = defaultTerminalId;
    }

    public int getRateMonthlyPayment() {
        return rateMonthlyPayment;
    }

    public void setRateMonthlyPayment(int rateMonthlyPayment) {
        this.rateMonthlyPayment = rateMonthlyPayment;
    }

    public int getRateVisaPercentage() {
        return rateVisaPercentage;
    }

    public void setRateVisaPercentage(int rateVisaPercentage) {
        this.rateVisaPercentage = rateVisaPercentage;
    }

    public int getRateVisaAdditionalAmount() {
        return rateVisaAdditionalAmount;
    }

    public void setRateVisaAdditionalAmount(int rateVisaAdditionalAmount) {
        this.rateVisaAdditionalAmount = rateVisaAdditionalAmount;
    }

    public int getRateMasterCardPercentage() {
        return rateMasterCardPercentage;
    }

    public void setRateMasterCardPercentage(int rateMasterCardPercentage) {
        this.rateMasterCardPercentage = rateMasterCardPercentage;
    }

    public int getRateMasterCardAdditionalAmount() {
        return rateMasterCardAdditionalAmount;
    }

    public void setRateMasterCardAdditionalAmount(int rateMasterCardAdditionalAmount) {
        this.rateMasterCardAdditionalAmount = rateMasterCardAdditionalAmount;
    }

    public int getRateDiscoverPercentage() {
        return rateDiscoverPercentage;
    }

    public void setRateDiscoverPercentage(int rateDiscoverPercentage) {
        this.rateDiscoverPercentage = rateDiscoverPercentage;
    }

    public int getRateDiscoverAdditionalAmount() {
        return rateDiscoverAdditionalAmount;
    }

    public void setRateDiscoverAdditionalAmount(int rateDiscoverAdditionalAmount) {
        this.rateDiscoverAdditionalAmount = rateDiscoverAdditionalAmount;
    }

    public int getRateDinerPercentage() {
        return rateDinerPercentage;
    }

    public void setRateDinerPercentage(int rateDinerPercentage) {
        this.rateDinerPercentage = rateDinerPercentage;
    }

    public int getRateDinerAdditionalAmount() {
        return rateDinerAdditionalAmount;
    }

    public void setRateDinerAdditionalAmount(int rateDinerAdditionalAmount) {
        this.rateDinerAdditionalAmount = rateDinerAdditionalAmount;
    }

    public int getRateAmericanExpressPercentage() {
        return rateAmericanExpressPercentage;
    }

    public void setRateAmericanExpressPercentage(int rateAmericanExpressPercentage) {
        this.rateAmericanExpressPercentage = rateAmericanExpressPercentage;
    }

    public int getRateAmericanExpressAdditionalAmount() {
        return rateAmericanExpressAdditionalAmount;
    }

    public void setRateAmericanExpressAdditionalAmount(int rateAmericanExpressAdditionalAmount) {
        this.rateAmericanExpressAdditionalAmount = rateAmericanExpressAdditionalAmount;
    }

    public int getRateJCBPercentage() {
        return rateJCBPercentage;
    }

    public void setRateJCBPercentage(int rateJCBPercentage) {
        this.rateJCBPercentage = rateJCBPercentage;
    }

    public int getRateJCBAdditionalAmount() {
        return rateJCBAdditionalAmount;
    }

    public void setRateJCBAdditionalAmount(int rateJCBAdditionalAmount) {
        this.rateJCBAdditionalAmount = rateJCBAdditionalAmount;
    }

    public int getRateLoyaltyCardPercentage() {
        return rateLoyaltyCardPercentage;
    }

    public void setRateLoyaltyCardPercentage(int rateLoyaltyCardPercentage) {
        this.rateLoyaltyCardPercentage = rateLoyaltyCardPercentage;
    }

    public int getRateLoyaltyCardAdditionalAmount() {
        return rateLoyaltyCardAdditionalAmount;
    }

    public void setRateLoyaltyCardAdditionalAmount(int rateLoyaltyCardAdditionalAmount) {
        this.rateLoyaltyCardAdditionalAmount = rateLoyaltyCardAdditionalAmount;
    }

    public int getRateKeyedEntryCardPercentage() {
        return rateKeyedEntryCardPercentage;
    }

    public void setRateKeyedEntryCardPercentage(int rateKeyedEntryCardPercentage) {
        this.rateKeyedEntryCardPercentage = rateKeyedEntryCardPercentage;
    }

    public int getRateKeyedEntryCardAdditionalAmount() {
        return rateKeyedEntryCardAdditionalAmount;
    }

    public void setRateKeyedEntryCardAdditionalAmount(int rateKeyedEntryCardAdditionalAmount) {
        this.rateKeyedEntryCardAdditionalAmount = rateKeyedEntryCardAdditionalAmount;
    }

    public int getRateChargeBack() {
        return rateChargeBack;
    }

    public void setRateChargeBack(int rateChargeBack) {
        this.rateChargeBack = rateChargeBack;
    }

    /**
     * Returns the stored array itself. If a caller changes its bytes, the Base64 text from the
     * last setter call no longer describes them.
     */
    public byte[] getSignaturePersonalGuarantee() {
        return signaturePersonalGuarantee;
    }

    /**
     * A non-empty array is stored by reference, and its Base64 text is stored alongside it. Null
     * or zero-length input clears both to null. For example, passing three bytes stores those
     * three bytes plus their encoded text, while passing new byte[0] leaves both the array and the
     * text null.
     */
    public void setSignaturePersonalGuarantee(byte[] signaturePersonalGuarantee) {
        if (signaturePersonalGuarantee != null && signaturePersonalGuarantee.length > 0) {
            this.signaturePersonalGuarantee = signaturePersonalGuarantee;
            String signature64 = Base64.encodeToString(this.signaturePersonalGuarantee, false);
            setSignaturePersonalGuarantee64(signature64);
        } else {
            this.signaturePersonalGuarantee = null;
            setSignaturePersonalGuarantee64(null);
        }
    }

    public byte[] getSignatureAuthorization() {
        return signatureAuthorization;
    }

    /**
     * Works the same way as the guarantee setter. Non-empty input stores the array and its Base64
     * text; null or empty input sets both to null.
     */
    public void setSignatureAuthorization(byte[] signatureAuthorization) {
        if (signatureAuthorization != null && signatureAuthorization.length > 0) {
            this.signatureAuthorization = signatureAuthorization;
            String signature64 = Base64.encodeToString(this.signatureAuthorization, false);
            setSignatureAuthorization64(signature64);
        } else {
            this.signatureAuthorization = null;
            setSignatureAuthorization64(null);
        }
    }

    public String getSignaturePersonalGuarantee64() {
        return signaturePersonalGuarantee64;
    }

    /**
     * Private, so outside code can change the guarantee's Base64 text only through
     * setSignaturePersonalGuarantee, which recomputes it from the bytes.
     */
    private void setSignaturePersonalGuarantee64(String signaturePersonalGuarantee64) {
        this.signaturePersonalGuarantee64 = signaturePersonalGuarantee64;
    }

    public String getSignatureAuthorization64() {
        return signatureAuthorization64;
    }

    /**
     * Unlike the guarantee's text setter, this one is public. Callers can therefore set the
     * authorization text on its own, leaving it out of step with signatureAuthorization until the
     * byte setter runs again.
     */
    public void setSignatureAuthorization64(String signatureAuthorization64) {
        this.signatureAuthorization64 = signatureAuthorization64;
    }

    public double getSignaturePersonalGuaranteeLatitude() {
        return signaturePersonalGuaranteeLatitude;
    }

    public void setSignaturePersonalGuaranteeLatitude(double signaturePersonalGuaranteeLatitude) {
        this.signaturePersonalGuaranteeLatitude = signaturePersonalGuaranteeLatitude;
    }

    public double getSignaturePersonalGuaranteeLongitude() {
        return signaturePersonalGuaranteeLongitude;
    }

    public void setSignaturePersonalGuaranteeLongitude(double signaturePersonalGuaranteeLongitude) {
        this.signaturePersonalGuaranteeLongitude = signaturePersonalGuaranteeLongitude;
    }

    public double getSignatureAuthorizationLatitude() {
        return signatureAuthorizationLatitude;
    }

    public void setSignatureAuthorizationLatitude(double signatureAuthorizationLatitude) {
        this.signatureAuthorizationLatitude = signatureAuthorizationLatitude;
    }

    public double getSignatureAuthorizationLongitude() {
        return signatureAuthorizationLongitude;
    }

    public void setSignatureAuthorizationLongitude(double signatureAuthorizationLongitude) {
        this.signatureAuthorizationLongitude = signatureAuthorizationLongitude;
    }

    public long getContractDate() {
        return contractDate;
    }

    public void setContractDate(long contractDate) {
        this.contractDate = contractDate;
    }

    public String getContractAdvisor() {
        return contractAdvisor;
    }

    public void setContractAdvisor(String contractAdvisor) {
        this.contractAdvisor = contractAdvisor;
    }

    public String getAcceptanceUserName() {
        return acceptanceUserName;
    }

    public void setAcceptanceUserName(String acceptanceUserName) {
        this.acceptanceUserName = acceptanceUserName;
    }

    public long getAcceptanceDate() {
        return acceptanceDate;
    }

    public void setAcceptanceDate(long acceptanceDate) {
        this.acceptanceDate = acceptanceDate;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns 0 because only strings, numbers, byte arrays and nested Parcelables are written,
     * with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.merchantId);
        // Booleans are written as their text form, "true" or "false", and read back with
        // Boolean.valueOf.
        dest.writeString(String.valueOf(active));
        dest.writeInt(this.deactivationLevel);
        dest.writeString(this.DBA);
        dest.writeString(this.taxId);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.SSN);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.emailAddress);
        dest.writeString(this.website);
        dest.writeString(String.valueOf(orderEnabled));

        // writeParcelable stores the object's class name before its contents and also accepts
        // null. The reader rebuilds the object with that class's loader.
        dest.writeParcelable(this.address, flags);
        dest.writeString(this.merchantCategory);
        dest.writeString(this.merchantType);
        dest.writeInt(this.merchantCode);

        dest.writeString(this.accountName);
        dest.writeInt(this.accountType);
        dest.writeString(this.accountRoutingNumber);
        dest.writeString(this.accountNumber);

        dest.writeParcelable(this.cardInfo, flags);
        dest.writeString(this.defaultTerminalId);
        dest.writeInt(this.rateMonthlyPayment);
        dest.writeInt(this.rateVisaPercentage);
        dest.writeInt(this.rateVisaAdditionalAmount);
        dest.writeInt(this.rateMasterCardPercentage);
        dest.writeInt(this.rateMasterCardAdditionalAmount);
        dest.writeInt(this.rateDiscoverPercentage);
        dest.writeInt(this.rateDiscoverAdditionalAmount);
        dest.writeInt(this.rateDinerPercentage);
        dest.writeInt(this.rateDinerAdditionalAmount);
        dest.writeInt(this.rateAmericanExpressPercentage);
        dest.writeInt(this.rateAmericanExpressAdditionalAmount);
        dest.writeInt(this.rateJCBPercentage);
        dest.writeInt(this.rateJCBAdditionalAmount);
        dest.writeInt(this.rateLoyaltyCardPercentage);
        dest.writeInt(this.rateLoyaltyCardAdditionalAmount);
        dest.writeInt(this.rateKeyedEntryCardPercentage);
        dest.writeInt(this.rateKeyedEntryCardAdditionalAmount);
        dest.writeInt(this.rateChargeBack);

        // Writes a length prefix and then the array itself. A null array writes only a 0 prefix,
        // which the reader's size > 0 check turns back into null.
        if (this.signaturePersonalGuarantee != null) {
            dest.writeInt(this.signaturePersonalGuarantee.length);
            dest.writeByteArray(this.signaturePersonalGuarantee);
        } else {
            dest.writeInt(0);
        }

        if (this.signatureAuthorization != null) {
            dest.writeInt(this.signatureAuthorization.length);
            dest.writeByteArray(this.signatureAuthorization);
        } else {
            dest.writeInt(0);
        }

        // The Base64 texts are written in addition to the raw bytes, so each signature is carried
        // twice in the parcel.
        dest.writeString(this.signaturePersonalGuarantee64);
        dest.writeString(this.signatureAuthorization64);
        dest.writeDouble(this.signaturePersonalGuaranteeLatitude);
        dest.writeDouble(this.signaturePersonalGuaranteeLongitude);
        dest.writeDouble(this.signatureAuthorizationLatitude);
        dest.writeDouble(this.signatureAuthorizationLongitude);

        dest.writeLong(this.contractDate);
        dest.writeString(this.contractAdvisor);
        dest.writeString(this.acceptanceUserName);
        dest.writeLong(this.acceptanceDate);

        dest.writeParcelable(this.receipt, flags);

        dest.writeString(this.password);

        // The size is taken before iterating, and the key/value pairs that follow appear in
        // HashMap iteration order. The reader does not depend on that order because it puts each
        // pair into a map.
        int N = mapMerchantData.size();
        // entry count, read back first by the Parcel constructor
        dest.writeInt(N);

        // With N equal to 0, nothing follows the count, which matches a reader loop that runs zero
        // times.
        if (N>0) {
            for (Map.Entry<String, String> entry : mapMerchantData.entrySet()) {
                dest.writeString(entry.getKey());
                // Parcel.writeString accepts null, and readString returns it as null, so null
                // values survive the trip.
                String dat = entry.getValue();
                dest.writeString(dat);
            }
        }
    }
}
