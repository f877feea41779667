package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable record of one administrator. The Parcel constructor and writeToParcel must list
 * fields in the same order, because a Parcel carries no field names.
 */
public class Administrator implements Parcelable {
    public static final Creator<Administrator> CREATOR = new Creator<Administrator>() {
        @Override
        public Administrator createFromParcel(Parcel in) {
            return new Administrator(in);
        }

        @Override
        public Administrator[] newArray(int size) {
            return new Administrator[size];
        }
    };

    private String administratorId;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String emailAddress;
    private String password;

    /**
     * Text fields start as empty strings. An empty id marks an administrator not yet created
     * on the server, and an empty password is left out of the request.
     */
    public Administrator() {
        setAdministratorId("");
        setFirstName("");
        setLastName("");
        setPhoneNumber("");
        setEmailAddress("");
        this.password = "";
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    private Administrator(Parcel in) {
        this.administratorId = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.phoneNumber = in.readString();
        this.emailAddress = in.readString();
        this.password = in.readString();
    }

    public String getAdministratorId() {
        return administratorId;
    }

    public void setAdministratorId(String administratorId) {
        this.administratorId = administratorId;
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

    public String getPassword() {
        return password;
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
        dest.writeString(this.administratorId);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.emailAddress);
        dest.writeString(this.password);
    }
}
