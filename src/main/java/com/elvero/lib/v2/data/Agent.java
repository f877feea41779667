package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable record of one agent's profile, bank account, card and rates. The Parcel constructor
 * and writeToParcel must list fields in exactly the same order and with the same types, because a
 * Parcel carries no field names.
 */
public class Agent implements Parcelable {
    public static final Creator<Agent> CREATOR = new Creator<Agent>() {
        @Override
        public Agent createFromParcel(Parcel in) {
            return new Agent(in);
        }

        @Override
        public Agent[] newArray(int size) {
            return new Agent[size];
        }
    };

    private String agentId;
    private String password;
    private boolean active;
    private int deactivationLevel;
    private String DBA;
    private String taxId;
    private String firstName;
    private String lastName;
    private String SSN;
    private String phoneNumber;
    private String emailAddress;

    private Address address;

    private String accountName;
    private int accountType;
    private String accountRoutingNumber;
    private String accountNumber;

    private CardInfo cardInfo;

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
     * Text fields start as empty strings and numbers as 0; an agent starts active. Address and
     * CardInfo start as new empty objects, not null, so the server reply can fill them in place.
     */
    public Agent() {
        setAgentId("");
        this.password = "";
        setActive(true);
        setDeactivationLevel(0);
        setDBA("");
        setTaxId("");
        setFirstName("");
        setLastName("");
        setSSN("");
        setPhoneNumber("");
        setEmailAddress("");

        this.address = new Address();

        setAccountName("");
        setAccountType(0);
        setAccountRoutingNumber("");
        setAccountNumber("");

        this.cardInfo = new CardInfo();

        setRateMonthlyPayment(0);
        setRateVisaPercentage(0);
        setRateVisaAdditionalAmount(0);
        setRateMasterCardPercentage(0);
        setRateMasterCardAdditionalAmount(0);
        setRateDiscoverPercentage(0);
        setRateDiscoverAdditionalAmount(0);
        setRateDinerPercentage(0);
        setRateDinerAdditionalAmount(0);
        setRateAmericanExpressPercentage(0);
        setRateAmericanExpressAdditionalAmount(0);
        setRateJCBPercentage(0);
        setRateJCBAdditionalAmount(0);
        setRateLoyaltyCardPercentage(0);
        setRateLoyaltyCardAdditionalAmount(0);
        setRateKeyedEntryCardPercentage(0);
        setRateKeyedEntryCardAdditionalAmount(0);
        setRateChargeBack(0);
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    private Agent(Parcel in) {
        this.agentId = in.readString();
        this.password = in.readString();
        this.active = Boolean.valueOf(in.readString());
        this.deactivationLevel = in.readInt();
        this.DBA = in.readString();
        this.taxId = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.SSN = in.readString();
        this.phoneNumber = in.readString();
        this.emailAddress = in.readString();

        this.address = in.readParcelable(Address.class.getClassLoader());

        this.accountName = in.readString();
        this.accountType = in.readInt();
        this.accountRoutingNumber = in.readString();
        this.accountNumber = in.readString();

        this.cardInfo = in.readParcelable(CardInfo.class.getClassLoader());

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
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getPassword() {
        return password;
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

    public Address getAddress() {
        return address;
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

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is the contract read back by the Parcel constructor, field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.agentId);
        dest.writeString(this.password);
        dest.writeString(String.valueOf(this.active));
        dest.writeInt(this.deactivationLevel);
        dest.writeString(this.DBA);
        dest.writeString(this.taxId);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.SSN);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.emailAddress);

        dest.writeParcelable(this.address, flags);

        dest.writeString(this.accountName);
        dest.writeInt(this.accountType);
        dest.writeString(this.accountRoutingNumber);
        dest.writeString(this.accountNumber);

        dest.writeParcelable(this.cardInfo, flags);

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
    }
}
