package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable record of one user of a merchant account. The Parcel constructor and writeToParcel
 * must list fields in the same order, because a Parcel carries no field names.
 */
public class MerchantUser implements Parcelable {
    public static final Creator<MerchantUser> CREATOR = new Creator<MerchantUser>() {
        @Override
        public MerchantUser createFromParcel(Parcel in) {
            return new MerchantUser(in);
        }

        @Override
        public MerchantUser[] newArray(int size) {
            return new MerchantUser[size];
        }
    };

    private String merchantUserId;
    private String password;
    private boolean active;
    private int deactivationLevel;
    private boolean superUser;
    private String firstName;
    private String lastName;
    private String SSN;
    private String phoneNumber;
    private String emailAddress;

    private Address address;

    /**
     * Text fields start as empty strings and numbers as 0; a user starts active and not a
     * super user. Address starts as a new empty object, not null.
     */
    public MerchantUser() {
        setMerchantUserId("");
        this.password = "";
        setActive(true);
        setDeactivationLevel(0);
        setSuperUser(false);
        setFirstName("");
        setLastName("");
        setSSN("");
        setPhoneNumber("");
        setEmailAddress("");

        this.address = new Address();
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    private MerchantUser(Parcel in) {
        this.merchantUserId = in.readString();
        this.password = in.readString();
        this.active = Boolean.valueOf(in.readString());
        this.deactivationLevel = in.readInt();
        this.superUser = Boolean.valueOf(in.readString());
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.SSN = in.readString();
        this.phoneNumber = in.readString();
        this.emailAddress = in.readString();

        this.address = in.readParcelable(Address.class.getClassLoader());
    }

    public String getMerchantUserId() {
        return merchantUserId;
    }

    public void setMerchantUserId(String merchantUserId) {
        this.merchantUserId = merchantUserId;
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

    public boolean isSuperUser() {
        return superUser;
    }

    public void setSuperUser(boolean superUser) {
        this.superUser = superUser;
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

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is the contract read back by the Parcel constructor, field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.merchantUserId);
        dest.writeString(this.password);
        dest.writeString(String.valueOf(this.active));
        dest.writeInt(this.deactivationLevel);
        dest.writeString(String.valueOf(this.superUser));
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.SSN);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.emailAddress);

        dest.writeParcelable(this.address, flags);
    }
}
