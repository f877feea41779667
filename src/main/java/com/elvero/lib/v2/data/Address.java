package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable postal address of a merchant, agent or merchant user. The Parcel constructor and
 * writeToParcel must list fields in the same order, because a Parcel carries no field names.
 */
public class Address implements Parcelable {
    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    private String postalAddress;
    private String aptSuite;
    private String city;
    private String zipCode;
    private String usaState;

    /**
     * Every field starts as an empty string.
     */
    public Address() {
        setPostalAddress("");
        setAptSuite("");
        setCity("");
        setZipCode("");
        setUsaState("");
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    private Address(Parcel in) {
        this.postalAddress = in.readString();
        this.aptSuite = in.readString();
        this.city = in.readString();
        this.zipCode = in.readString();
        this.usaState = in.readString();
    }

    public String getPostalAddress() {
        return postalAddress;
    }

    public void setPostalAddress(String postalAddress) {
        this.postalAddress = postalAddress;
    }

    public String getAptSuite() {
        return aptSuite;
    }

    public void setAptSuite(String aptSuite) {
        this.aptSuite = aptSuite;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getUsaState() {
        return usaState;
    }

    public void setUsaState(String usaState) {
        this.usaState = usaState;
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
        dest.writeString(this.postalAddress);
        dest.writeString(this.aptSuite);
        dest.writeString(this.city);
        dest.writeString(this.zipCode);
        dest.writeString(this.usaState);
    }
}
