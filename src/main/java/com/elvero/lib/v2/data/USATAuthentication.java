/*
 * Holds a username, a password and the time they were last updated, plus a free-form string map,
 * and carries them through Android Parcels. Both public constructors go through the setters, which
 * store values unchanged, null included. writeToParcel writes username, password, update time,
 * then a count followed by key/value pairs. The private Parcel constructor, reached through
 * CREATOR, must read them back in exactly that order.
 */
package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class USATAuthentication implements Parcelable{

    /** USAT credentials: username, password and update date */
    public static final String USAT_USERNAME_DEFAULT =                  "";
    /**
     * These defaults are what the no-arg constructor applies; Terminal's constructor passes the
     * same values explicitly.
     */
    public static final String USAT_PASSWORD_DEFAULT =                  "";
    public static final long USAT_CREDENTIALS_UPDATE_DATE_DEFAULT =     0;
    private String              USATUsername;
    private String              USATPassword;
    private long                USATCredentialsUpdateDate;


    /** field (HashMap<String,String>) to save other fields for this instance*/
    HashMap<String, String> mapUSATAuthenticationData = new HashMap<>();

    /**
     * Returns the live map, so a caller's changes appear in the next writeToParcel.
     */
    public HashMap<String, String> getMapUSATAuthenticationData() {
        return mapUSATAuthenticationData;
    }

    /**
     * The map must be non-null when the object is parcelled, because writeToParcel calls size() on
     * it.
     */
    public void setMapUSATAuthenticationData(HashMap<String, String> mapUSATAuthenticationData) {
        this.mapUSATAuthenticationData = mapUSATAuthenticationData;
    }

    public USATAuthentication(){
        setUSATUsername(USAT_USERNAME_DEFAULT);
        setUSATPassword(USAT_PASSWORD_DEFAULT);
        setUSATCredentialsUpdateDate(USAT_CREDENTIALS_UPDATE_DATE_DEFAULT);
    }

    /**
     * No validation: null strings are stored as given and written to the Parcel as null.
     */
    public USATAuthentication(String username, String pwd, long update){
        setUSATUsername(username);
        setUSATPassword(pwd);
        setUSATCredentialsUpdateDate(update);
    }

    public String getUSATUsername() {
        return USATUsername;
    }

    public void setUSATUsername(String USATUsername) {
        this.USATUsername = USATUsername;
    }

    public String getUSATPassword() {
        return USATPassword;
    }

    public void setUSATPassword(String USATPassword) {
        this.USATPassword = USATPassword;
    }

    public long getUSATCredentialsUpdateDate() {
        return USATCredentialsUpdateDate;
    }

    public void setUSATCredentialsUpdateDate(long USATCredentialsUpdateDate) {
        this.USATCredentialsUpdateDate = USATCredentialsUpdateDate;
    }

    /**********************************************************************************************
     * Implementation of Parcelable interface techniques and constructor form Parcel
     **********************************************************************************************/

    public static final Creator<USATAuthentication> CREATOR = new Creator<USATAuthentication>() {
        @Override
        public USATAuthentication createFromParcel(Parcel in) {
            return new USATAuthentication(in);
        }

        @Override
        public USATAuthentication[] newArray(int size) {
            return new USATAuthentication[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // This order must match the reads in the Parcel constructor; a swap would turn the
        // username into the password.
        dest.writeString(USATUsername);
        dest.writeString(USATPassword);
        dest.writeLong(USATCredentialsUpdateDate);

        // n fields
        int N = mapUSATAuthenticationData.size();
        dest.writeInt(N);
        if(N>0){
            // keys and items
            for (Map.Entry<String, String> entry : mapUSATAuthenticationData.entrySet()){
                dest.writeString(entry.getKey());
                String dat = entry.getValue();
                dest.writeString(dat);
            }
        }

    }


    /**
     * Applies no defaults; the fields come straight from the Parcel, and the map starts empty from
     * its initializer.
     */
    private USATAuthentication(Parcel in){

        this.USATUsername=in.readString();
        this.USATPassword=in.readString();
        this.USATCredentialsUpdateDate=in.readLong();

        // n fields
        int N = in.readInt();
        // Reads that many key/value pairs; a repeated key keeps its last value.
        for (int i = 0; i < N; i++) {
            String key = in.readString();
            String value = in.readString();
            mapUSATAuthenticationData.put(key, value);
        }
    }

}
