/*
 * Holds one terminal's record and lets Android pass it between components as a Parcel. The record
 * is an id, an active flag, a deactivation level, a creation time, a type code, nested
 * authentication and receipt objects, an updated flag and a free-form string map. The no-arg
 * constructor fills each field with the class defaults and creates fresh nested objects. The
 * private Parcel constructor, reached through CREATOR, rebuilds the fields instead. writeToParcel
 * and that constructor must use the same order, or every later read shifts: id, active as text,
 * level, date, type, authentication, updated as text, receipt, then the map as a count followed by
 * key/value pairs.
 */
package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class Terminal implements Parcelable{

    /**
     * Type codes for terminalType; setTerminalType stores any int without checking it against
     * these two.
     */
    public static final int     TERMINAL_TYPE_MOBILE_APP =                  0;
    public static final int     TERMINAL_TYPE_WEB_VT =                      1;

    public static final String  TERMINAL_ID_DEFAULT =                       "";
    public static final boolean ACTIVE_DEFAULT =                            true;
    public static final int     DEACTIVATION_LEVEL_DEFAULT =                0;
    public static final long    CREATION_DATE_DEFAULT =                     0;
    /**
     * The default type 0 is the same code as TERMINAL_TYPE_MOBILE_APP.
     */
    public static final int     TERMINAL_TYPE_DEFAULT =                     0;
    public static final boolean UPDATED_DEFAULT =                           false;

    /** field (String) this terminal Id*/
    private String              terminalId;

    /** field (boolean) if this terminal is active */
    private boolean             active;

    /**
     * Starts at 0 from the no-arg constructor and travels through the Parcel as a plain int; its
     * setter enforces no range.
     */
    private int                 deactivationLevel;

    /** field (long) when it was created*/
    private long                creationDate;

    /** field (int) Terminal types:
     *      0:MOBILE_APP
     *      1:WEB_VT
     */
    private int                 terminalType;

    /** field (USATAuthentication) this user authentication object*/
    private USATAuthentication  usatAuthentication;

    /** field (boolean) is terminal information have been update on ElveRo server or not*/
    private boolean             updated;

    /** field (Receipt) This terminal related receipt object */
    private Receipt             receipt;

    /** field (HashMap<String,String>) to save other fields for this instance*/
    HashMap<String, String> mapTerminalData = new HashMap<>();

    /**
     * Returns the live map rather than a copy, so a caller's changes appear in the next
     * writeToParcel.
     */
    public HashMap<String, String> getMapTerminalData() {
        return mapTerminalData;
    }

    /**
     * Replaces the map reference; writeToParcel calls size() on it, so it must be non-null
     * whenever the object is parcelled.
     */
    public void setMapTerminalData(HashMap<String, String> mapTerminalData) {
        this.mapTerminalData = mapTerminalData;
    }

    public Terminal(){
        setTerminalId               (TERMINAL_ID_DEFAULT);
        setActive                   (ACTIVE_DEFAULT);
        setDeactivationLevel        (DEACTIVATION_LEVEL_DEFAULT);
        setCreationDate             (CREATION_DATE_DEFAULT);
        setTerminalType             (TERMINAL_TYPE_DEFAULT);
        // Each terminal gets its own authentication object, built from values equal to
        // USATAuthentication's own defaults: empty username and password and update date 0.
        setUsatAuthentication       (new USATAuthentication("", "", 0L));
        setUpdated(UPDATED_DEFAULT);
        setReceipt                  (new Receipt());
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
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

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public int getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(int terminalType) {
        this.terminalType = terminalType;
    }

    public USATAuthentication getUsatAuthentication() {
        return usatAuthentication;
    }

    public void setUsatAuthentication(USATAuthentication usatAuthentication) {
        this.usatAuthentication = usatAuthentication;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
    }

    /**********************************************************************************************
    * Implementation of Parcelable interface techniques and constructor form Parcel
    **********************************************************************************************/

    public static final Creator<Terminal> CREATOR = new Creator<Terminal>() {
        @Override
        public Terminal createFromParcel(Parcel in) {
            // The only route from a Parcel back to a Terminal; it relies on the private
            // constructor reading fields in write order.
            return new Terminal(in);
        }

        @Override
        public Terminal[] newArray(int size) {
            return new Terminal[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 flags no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(terminalId);
        // The flag is written as the text "true" or "false", not as an int, so the reader must
        // parse it back from a string.
        dest.writeString(String.valueOf(active));
        dest.writeInt(deactivationLevel);
        dest.writeLong(creationDate);
        dest.writeInt(terminalType);
        // writeParcelable records the nested class along with its data, so the reader can find
        // that class's CREATOR.
        dest.writeParcelable(usatAuthentication,flags);
        dest.writeString(String.valueOf(updated));
        dest.writeParcelable(receipt,flags);
        // n fields
        int N = mapTerminalData.size();
        dest.writeInt(N);
        if(N>0){
            // keys and items
            for (Map.Entry<String, String> entry : mapTerminalData.entrySet()){
                dest.writeString(entry.getKey());
                String dat = entry.getValue();
                dest.writeString(dat);
            }
        }

    }


    /**
     * Does not run the no-arg constructor, so no defaults apply; each field comes from the Parcel,
     * and the map starts empty from its initializer.
     */
    private Terminal(Parcel in){

        this.terminalId=in.readString();
        try{
            // Boolean.valueOf gives true only for "true" in any letter case; other text or null
            // gives false, and a failed read leaves the field at false.
            active=Boolean.valueOf(in.readString());
        }catch (Exception e){
            // remains false
        }
        this.deactivationLevel=in.readInt();
        this.creationDate=in.readLong();
        this.terminalType=in.readInt();
        // The class's own loader lets readParcelable resolve the nested type when it rebuilds it.
        this.usatAuthentication=in.readParcelable(USATAuthentication.class.getClassLoader());
        try{
            updated=Boolean.valueOf(in.readString());
        }catch (Exception e){
            // remains false
        }
        this.receipt=in.readParcelable(Receipt.class.getClassLoader());
        // n fields
        int N = in.readInt();
        for (int i = 0; i < N; i++) {
            String key = in.readString();
            String value = in.readString();
            mapTerminalData.put(key, value);
        }

    }
}
