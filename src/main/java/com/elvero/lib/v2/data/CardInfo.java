package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvero.lib.v2.LibEntryControl;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines the important card related data
 */
public class CardInfo implements Parcelable {
    // Reference bean class for payment info data.
    HashMap<String, String> mapPaymentInfoData = new HashMap<String, String>();

    /**
     * Returns the live map, not a copy, so changes made through it are parcelled.
     */
    public HashMap<String, String> getMapPaymentInfoData() {
        return mapPaymentInfoData;
    }

    public void setMapPaymentInfoData(
            HashMap<String, String> mapPaymentInfoData) {
        // Stores the given map by reference. writeToParcel calls size() on it, so it must not be
        // null when parcelled.
        this.mapPaymentInfoData = mapPaymentInfoData;
    }

    public static final String CARD_TYPE_VISA = "VC";
    public static final String CARD_TYPE_MASTER_CARD = "MC";
    public static final String CARD_TYPE_AMERICAN_EXPRESS = "AX";
    public static final String CARD_TYPE_DISCOVER = "DC";
    public static final String CARD_TYPE_DINERS_CLUB = "DN";
    public static final String CARD_TYPE_JCB = "JC";
    public static final String CARD_TYPE_PACE = "PA";
    public static final String CARD_TYPE_UNKNOWN = "";

    public static final int PAYMENT_CARD_TYPE_MIN = 0;
    public static final int PAYMENT_CARD_TYPE_DEFAULT = 0;
    public static final int PAYMENT_CARD_TYPE_UNKNOWN = 0;
    public static final int PAYMENT_CARD_TYPE_CHARGE_CARD = 1;
    public static final int PAYMENT_CARD_TYPE_CREDIT_CARD = 2;
    public static final int PAYMENT_CARD_TYPE_DEBIT_CARD = 3;
    public static final int PAYMENT_CARD_TYPE_ATM_CARD = 4;
    public static final int PAYMENT_CARD_TYPE_STORE_VALUE_CARD = 5;
    public static final int PAYMENT_CARD_TYPE_FLEET_CARD = 6;
    public static final int PAYMENT_CARD_TYPE_MAX = 6;


    public static final String CARD_TYPE_NAME_DEFAULT = "";
    public static final String CARD_HOLDER_NAME_DEFAULT = "";
    public static final String CARD_NUMBER_DEFAULT = "";
    public static final int CARD_EXPIRATION_MONTH_DEFAULT = 0;
    public static final int CARD_EXPIRATION_YEAR_DEFAULT = 0;
    public static final String CARD_ADDITIONAL_DATA_DEFAULT = "";
    public static final String CARD_BILLING_ADDRESS_DEFAULT = "";
    public static final String CARD_BILLING_ZIP_CODE_DEFAULT = "";
    public static final String CARD_CVV_NUMBER_DEFAULT = "";
    public static final String CARD_TYPE_DEFAULT = "";

    // type of card id.
    private String cardType;

    // type of card in text format.
    private String cardTypeName;

    // Type of payment card.
    private int paymentCardType;

    // Name of the card holder
    private String cardHolderName;

    // Card number.
    private String cardNumber;

    // Card expiration month
    private int cardExpirationMonth;

    // Card expiration year
    private int cardExpirationYear;

    // special data.
    private String cardAdditionalData;

    // card billing address.
    private String cardBillingAddress;

    // card billing zip code.
    private String cardBillingZipCode;

    // card CVV.
    private String cardCVVNumber;

    // Additional encrypted data.
    private String[] cardEncryptedData;

    public CardInfo() {
        initializePayment();
    }

    /**
     * Initializes Payment Info properties
     */
    public void initializePayment() {
        this.setCardType(CARD_TYPE_DEFAULT);
        this.setCardTypeName(CARD_TYPE_NAME_DEFAULT);
        this.setPaymentCardType(PAYMENT_CARD_TYPE_DEFAULT);
        this.setCardHolderName(CARD_HOLDER_NAME_DEFAULT);
        this.setCardNumber(CARD_NUMBER_DEFAULT);
        this.setCardExpirationMonth(CARD_EXPIRATION_MONTH_DEFAULT);
        this.setCardExpirationYear(CARD_EXPIRATION_YEAR_DEFAULT);
        this.setCardAdditionalData(CARD_ADDITIONAL_DATA_DEFAULT);
        this.setCardCVVNumber(CARD_CVV_NUMBER_DEFAULT);
        // Encrypted data starts as null rather than an empty array.
        this.setCardEncryptedData(null);
        this.setCardBillingAddress(CARD_BILLING_ADDRESS_DEFAULT);
        this.setCardBillingZipCode(CARD_BILLING_ZIP_CODE_DEFAULT);
    }

    /**
     * Get type of card id
     *
     * @return Type of card id.
     */
    public String getCardType() {
        return cardType;
    }

    /**
     * Sets type of card id.
     *
     * @param cardType Type of card id.
     */
    public void setCardType(String cardType) {
        // Set Card type name also.
        this.setCardTypeName(CardInfo.getName(cardType));

        // The name is set first from the new id, so it always follows the id. An unrecognized or
        // null id gives the name "", and a null id itself is stored as null.
        this.cardType = cardType;
    }

    /**
     * Gets name of card type id.
     *
     * @param cardType Type of card id.
     * @return Name of card type id.
     */
    public static String getName(String cardType) {
        String cardTypeName = "";
        if (cardType != null) {
            if (cardType.equals(CARD_TYPE_VISA)) {
                cardTypeName = "Visa";
            } else if (cardType.equals(CARD_TYPE_MASTER_CARD)) {
                cardTypeName = "Master Card";
            } else if (cardType.equals(CARD_TYPE_AMERICAN_EXPRESS)) {
                cardTypeName = "American Express";
            } else if (cardType.equals(CARD_TYPE_DISCOVER)) {
                cardTypeName = "Discover";
            } else if (cardType.equals(CARD_TYPE_DINERS_CLUB)) {
                cardTypeName = "Diners Club";
            } else if (cardType.equals(CARD_TYPE_JCB)) {
                cardTypeName = "JCB";
            } else if (cardType.equals(CARD_TYPE_PACE)) {
                cardTypeName = "Pace";
            } else {
                cardTypeName = "";
            }
        }
        return cardTypeName;
    }

    /**
     * Gets name of card type.
     *
     * @return Name of card type.
     */
    public String getCardTypeName() {
        return cardTypeName;
    }

    /**
     * Sets name of card type.
     *
     * @param cardTypeName Name of card type.
     */
    protected void setCardTypeName(String cardTypeName) {
        this.cardTypeName = cardTypeName;
    }

    /**
     * Gets card type used for payment.
     *
     * @return ChargeCard, CreditCard, DebitCard, ATMCard, StoreValueCard,
     * FleetCard
     */
    public int getPaymentCardType() {
        return paymentCardType;
    }

    /**
     * Sets card type used for payment.
     *
     * @param paymentCardType ChargeCard, CreditCard, DebitCard, ATMCard,
     *                        StoreValueCard, FleetCard
     */
    public void setPaymentCardType(int paymentCardType) {
        // Out-of-range values fall back to 0, which is the minimum, the default and
        // PAYMENT_CARD_TYPE_UNKNOWN all at once.
        if (paymentCardType >= PAYMENT_CARD_TYPE_MIN
                && paymentCardType <= PAYMENT_CARD_TYPE_MAX) {
            this.paymentCardType = paymentCardType;
        } else {
            this.paymentCardType = PAYMENT_CARD_TYPE_DEFAULT;
        }
    }

    /**
     * Gets card holders name.
     *
     * @return Card holders name.
     */
    public String getCardHolderName() {
        return cardHolderName;
    }

    /**
     * Sets card holders name.
     *
     * @param cardHolderName Name of card holders.
     */
    public void setCardHolderName(String cardHolderName) {
        if (cardHolderName != null) {
            this.cardHolderName = cardHolderName;
        } else {
            this.cardHolderName = CARD_HOLDER_NAME_DEFAULT;
        }
    }

    /**
     * Gets card number of the card.
     *
     * @return Card number.
     */
    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Sets card number of the card. A number of unknown card type is stored as empty.
     *
     * @param cardNumber Card number.
     */
    public void setCardNumber(String cardNumber) {
        // A null number resets only the number, and cardType and its name keep their previous
        // values. Otherwise the type is always rederived. "" gives type "", and a non-empty number
        // with an unrecognized type is replaced by "". Example: "1234567890123" is stored as ""
        // with type "".
        if (cardNumber != null) {
            String cardTypeId = CARD_TYPE_DEFAULT;
            if (!cardNumber.equals("")) {
                cardTypeId = getCardTypeId(cardNumber);
                if (cardTypeId.equals("")) {
                    cardNumber = "";
                }
            }
            this.setCardType(cardTypeId);
            this.cardNumber = cardNumber;
        } else {
            this.cardNumber = CARD_NUMBER_DEFAULT;
        }
    }

    /**
     * Sets card no. This function ignores card type check and card Number
     * algorithm. This is mainly used for truncating card no.
     *
     * @param cardNumberTruncated
     */
    public void setCardNumberTruncated(String cardNumberTruncated) {
        // Skips type detection and leaves cardType unchanged, so getCardNumberMasked still uses
        // the type set earlier.
        if (cardNumberTruncated != null) {
            this.cardNumber = cardNumberTruncated;
        } else {
            this.cardNumber = CARD_NUMBER_DEFAULT;
        }
    }

    /**
     * Gets card number of card but it will be masked.
     *
     * @return Masked card number
     */
    public String getCardNumberMasked() {
        String cardNumberEncrypted = "";
        // An empty or null card type yields "" even when a number is stored. Example:
        // "4111111111111111" with type "VC" gives "XX1111". A number of four characters or fewer,
        // such as "1234", is kept whole as "XX1234".
        if (cardType != null && cardNumber != null && !cardType.equals("")) {
            if (cardNumber.length() > 4) {
                cardNumberEncrypted = "XX"
                        + cardNumber.substring(cardNumber.length() - 4,
                        cardNumber.length());
            } else {
                cardNumberEncrypted = "XX" + cardNumber;
            }
        }
        return cardNumberEncrypted;
    }

    /**
     * Gets expiration month of the card.
     *
     * @return Expiration month
     */
    public int getCardExpirationMonth() {
        return cardExpirationMonth;
    }

    /**
     * Sets expiration month of the card.
     *
     * @param cardExpirationMonth Expiration month of the card.
     */
    public void setCardExpirationMonth(int cardExpirationMonth) {
        // Valid months are 1 to 12. Anything else stores 0, the same value as the default.
        if (cardExpirationMonth >= 1 && cardExpirationMonth <= 12) {
            this.cardExpirationMonth = cardExpirationMonth;
        } else {
            this.cardExpirationMonth = CARD_EXPIRATION_MONTH_DEFAULT;
        }
    }

    /**
     * Gets expiration year of the card.
     *
     * @return Expiration year of the card.
     */
    public int getCardExpirationYear() {
        return cardExpirationYear;
    }

    /**
     * Sets expiration year of the card.
     *
     * @param cardExpirationYear Expiration year of the card.
     */
    public void setCardExpirationYear(int cardExpirationYear) {
        // The year is kept as two digits, 0 to 99. A four-digit year is rejected and stored as 0,
        // which is also the default.
        if (cardExpirationYear >= 0 && cardExpirationYear <= 99) {
            this.cardExpirationYear = cardExpirationYear;
        } else {
            this.cardExpirationYear = CARD_EXPIRATION_YEAR_DEFAULT;
        }
    }

    /**
     * Gets additional data of the card.
     *
     * @return Additional data in card.
     */
    public String getCardAdditionalData() {
        return cardAdditionalData;
    }

    /**
     * Sets additional data of the card.
     *
     * @param cardAdditionalData Additional data in card.
     */
    public void setCardAdditionalData(String cardAdditionalData) {
        if (cardAdditionalData != null) {
            this.cardAdditionalData = cardAdditionalData;
        } else {
            this.cardAdditionalData = CARD_ADDITIONAL_DATA_DEFAULT;
        }
    }

    /**
     * Gets card CVV number. CVV - card verification number.
     *
     * @return CVV number
     */
    public String getCardCVVNumber() {
        return cardCVVNumber;
    }

    /**
     * Sets card CVV number.
     *
     * @param cardCVVNumber Card CVV number.
     */
    public void setCardCVVNumber(String cardCVVNumber) {
        if (cardCVVNumber != null) {
            this.cardCVVNumber = cardCVVNumber;
        } else {
            this.cardCVVNumber = CARD_CVV_NUMBER_DEFAULT;
        }
    }

    /**
     * Gets card billing address.
     *
     * @return Card billing address.
     */
    public String getCardBillingAddress() {
        return cardBillingAddress;
    }

    /**
     * Sets card billing address.
     *
     * @param cardBillingAddress Card billing address.
     */
    public void setCardBillingAddress(String cardBillingAddress) {
        if (cardBillingAddress != null) {
            this.cardBillingAddress = cardBillingAddress;
        } else {
            this.cardBillingAddress = CARD_BILLING_ADDRESS_DEFAULT;
        }
    }

    /**
     * Gets card billing ZIP code.
     *
     * @return Card billing ZIP code.
     */
    public String getCardBillingZipCode() {
        return cardBillingZipCode;
    }

    /**
     * Sets card billing ZIP code.
     *
     * @param cardBillingZipCode Card billing ZIP code.
     */
    public void setCardBillingZipCode(String cardBillingZipCode) {
        if (cardBillingZipCode != null) {
            this.cardBillingZipCode = cardBillingZipCode;
        } else {
            this.cardBillingZipCode = CARD_BILLING_ZIP_CODE_DEFAULT;
        }
    }

    /**
     * Gets card encrypted data.
     *
     * @return Card encrypted data.
     */
    public String[] getCardEncryptedData() {
        return cardEncryptedData;
    }

    /**
     * Sets card encrypted data.
     *
     * @param cardEncryptedData values
     */
    public void setCardEncryptedData(String[] cardEncryptedData) {
        this.cardEncryptedData = cardEncryptedData;
    }

    /**
     * Checks if card number is valid. It checks card type first and
     * then it checks the card number algorithm. True if card number
     * algorithm is correct else false.
     *
     * @param cardNumber
     * @return
     * @throws Exception
     */
    public static boolean isCardNumberValid(String cardNumber) throws Exception {
        boolean cardNumberAlgorithmValid = false;

        // check for correct card number format etc.
        String isCardTypeValid = getCardTypeId(cardNumber);
        // Only numbers with a recognized card type reach the LibEntryControl number check.
        // getCardTypeId returns "" for null, so a null number gives false here.
        if (!isCardTypeValid.equals("")) {
            cardNumberAlgorithmValid = LibEntryControl
                    .validCreditCardNumber(cardNumber);
        }
        return cardNumberAlgorithmValid;
    }

    /**
     * Gets ID for type of card.
     *
     * @param cardNumber Card number.
     * @return ID for type of card.
     */
    public static String getCardTypeId(String cardNumber) {
        // Returns "" unless the number has at least four characters, passes
        // LibEntryControl.isNumber, and matches both a prefix and a length below. Each branch sees
        // only numbers not claimed by an earlier one. Example: a 16-digit "5412..." gives "MC", a
        // 15-digit "2131..." gives "JC", and a 15-digit "4..." gives "" because Visa needs 13 or
        // 16 digits.
        String cardTypeId = "";
        // The length guard keeps the four substring calls below in range.
        if (cardNumber != null && cardNumber.length() >= 4) {
            String digit1 = cardNumber.substring(0, 1);
            String digit2 = cardNumber.substring(0, 2);
            String digit3 = cardNumber.substring(0, 3);
            String digit4 = cardNumber.substring(0, 4);

            // Make sure there are only digits.
            if (LibEntryControl.isNumber(cardNumber)) {
                if (digit1.equals("4")) {
                    // VISA
                    if (cardNumber.length() == 13 || cardNumber.length() == 16) {
                        cardTypeId = CardInfo.CARD_TYPE_VISA;
                    }
                } else if (digit2.compareTo("51") >= 0
                        && digit2.compareTo("55") <= 0) {
                    // MASTER CARD
                    if (cardNumber.length() == 16) {
                        cardTypeId = CardInfo.CARD_TYPE_MASTER_CARD;
                    }
                } else if (digit2.equals("34") || digit2.equals("37")) {
                    // AMERICAN EXPRESS CARD
                    if (cardNumber.length() == 15) {
                        cardTypeId = CardInfo.CARD_TYPE_AMERICAN_EXPRESS;
                    }
                } else if (digit4.equals("2014") || digit4.equals("2149")) {
                    // DINERS CLUB CARD (Enroute)
                    if (cardNumber.length() == 15) {
                        cardTypeId = CardInfo.CARD_TYPE_DINERS_CLUB;
                    }
                } else if (digit2.equals("36") || digit2.equals("38")
                        || (digit3.compareTo("300") >= 0 && digit3.compareTo("305") <= 0)) {
                    // DINERS CLUB CARD
                    if (cardNumber.length() == 14) {
                        cardTypeId = CardInfo.CARD_TYPE_DINERS_CLUB;
                    }
                } else if (digit2.equals("60")) {
                    // DISCOVER CARD
                    if (cardNumber.length() == 16) {
                        cardTypeId = CardInfo.CARD_TYPE_DISCOVER;
                    }
                } else if (digit4.equals("2131") || digit4.equals("1800")
                        || digit1.equals("3")) {
                    // JCB CARD
                    if (cardNumber.length() == 15
                            && (digit4.equals("2131") || digit4.equals("1800"))) {
                        cardTypeId = CardInfo.CARD_TYPE_JCB;
                    } else if (cardNumber.length() == 16 && digit1.equals("3")) {
                        cardTypeId = CardInfo.CARD_TYPE_JCB;
                    }
                } else if (digit4.equals("1722") || digit4.equals("1822")) {
                    // PACE CARD
                    if (cardNumber.length() == 16) {
                        cardTypeId = CardInfo.CARD_TYPE_PACE;
                    }
                }
            }
        }

        return cardTypeId;
    }

    /**
     * This checks card values for valid or invalid. This check for card number,
     * card number type, card expiration date.
     *
     * @param transaction Transaction
     * @return Returns true if the card details are valid, false otherwise.
     */
    public static boolean isValidCardInfo(Transaction transaction) {
        boolean isValid = false;
        if (transaction != null) {
            try {
                // Any exception, including a transaction without CardInfo, is swallowed and
                // reported as false.
                if (CardInfo.isCardNumberValid(transaction.getCardInfo().getCardNumber())) {
                    // The type is rederived from the number before the expiry check, overwriting
                    // any type set earlier.
                    transaction.getCardInfo().setCardType(CardInfo.getCardTypeId(transaction.getCardInfo()
                            .getCardNumber()));
                    if (!transaction.getCardInfo().getCardType().equals("")
                            && LibEntryControl.isValidCardExpirationDate(
                            transaction.getCardInfo().getCardExpirationMonth(),
                            transaction.getCardInfo().getCardExpirationYear())) {
                        isValid = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return isValid;
    }

    // Parcelling Part
    private CardInfo(Parcel in) {
        // Fields are read directly, skipping the setters' checks. They must be read in exactly the
        // order writeToParcel writes them, so adding a field means changing both methods.
        this.cardType = in.readString();
        this.cardTypeName = in.readString();
        this.paymentCardType = in.readInt();
        this.cardHolderName = in.readString();
        this.cardNumber = in.readString();
        this.cardExpirationMonth = in.readInt();
        this.cardExpirationYear = in.readInt();
        this.cardAdditionalData = in.readString();
        this.cardCVVNumber = in.readString();
        // createStringArray pairs with writeStringArray and returns null when null was written.
        this.cardEncryptedData = in.createStringArray();
        this.cardBillingAddress = in.readString();
        this.cardBillingZipCode = in.readString();

        // Payment info detail // data bean values
        int N = in.readInt();
        for (int i = 0; i < N; i++) {
            String key = in.readString();
            String value = in.readString();
            mapPaymentInfoData.put(key, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardType);
        dest.writeString(cardTypeName);
        dest.writeInt(paymentCardType);
        dest.writeString(cardHolderName);
        dest.writeString(cardNumber);
        dest.writeInt(cardExpirationMonth);
        dest.writeInt(cardExpirationYear);
        dest.writeString(cardAdditionalData);
        dest.writeString(cardCVVNumber);
        dest.writeStringArray(cardEncryptedData);
        dest.writeString(cardBillingAddress);
        dest.writeString(cardBillingZipCode);

        // Payment info detail // data bean values
        int N = mapPaymentInfoData.size();
        // The count is written even when it is zero, so the reader always finds it.
        dest.writeInt(N);
        if (N > 0) {
            for (Map.Entry<String, String> entry : mapPaymentInfoData.entrySet()) {
                dest.writeString(entry.getKey());
                String dat = entry.getValue();
                dest.writeString(dat);
            }
        }
    }

    public static final Parcelable.Creator<CardInfo> CREATOR = new Parcelable.Creator<CardInfo>() {
        public CardInfo createFromParcel(Parcel in) {
            return new CardInfo(in);
        }

        public CardInfo[] newArray(int size) {
            return new CardInfo[size];
        }
    };

    /**
     * Gets data of the payment card.
     *
     * @return Returns String value of card Info.
     */
    public String getCardInfoValue() {
        String pString = "";
        // Writes ten values, each followed by "*". The CVV and the encrypted data are not
        // included.
        pString += cardType + "*";
        pString += cardTypeName + "*";
        pString += paymentCardType + "*";
        pString += cardHolderName + "*";
        pString += cardNumber + "*";
        pString += cardExpirationMonth + "*";
        pString += cardExpirationYear + "*";
        pString += cardAdditionalData + "*";
        pString += cardBillingAddress + "*";
        pString += cardBillingZipCode + "*";
        return pString;
    }

    /**
     * Sets data for payment card.
     *
     * @param pString Has * separated values of cardInfo.
     * @return Returns CardInfo object.
     */
    public CardInfo parsePaymentInfo(String pString) {
        // The values are applied only when LibEntryControl.split yields exactly ten parts, in the
        // order getCardInfoValue writes them. Otherwise the object is returned unchanged. Fields
        // are assigned directly, so the setters' range checks and type detection do not apply.
        String[] piStringArray = LibEntryControl.split(pString, "*");
        if (piStringArray != null && piStringArray.length == 10) {
            this.cardType = piStringArray[0];
            this.cardTypeName = piStringArray[1];
            // paymentCardType is reset first, so an unparsable value leaves the default. Month and
            // year are not reset and keep their previous values when parsing fails.
            this.paymentCardType = PAYMENT_CARD_TYPE_DEFAULT;
            try {
                this.paymentCardType = Integer.parseInt(piStringArray[2]);
            } catch (Exception e) {
            }
            this.cardHolderName = piStringArray[3];
            this.cardNumber = piStringArray[4];
            try {
                this.cardExpirationMonth = Integer.parseInt(piStringArray[5]);
            } catch (Exception e) {
            }
            try {
                this.cardExpirationYear = Integer.parseInt(piStringArray[6]);
            } catch (Exception e) {
            }
            this.cardAdditionalData = piStringArray[7];
            this.cardBillingAddress = piStringArray[8];
            this.cardBillingZipCode = piStringArray[9];
        }
        return this;
    }

}
