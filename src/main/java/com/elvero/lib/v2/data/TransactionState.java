/*
 * Records a transaction's state code with an id string, a timestamp and a string map, and carries
 * them through Android Parcels. The setters normalise their input: a null id becomes empty, a
 * non-positive date becomes 0, and a code outside 0 to 10 becomes -1. The private Parcel
 * constructor assigns the fields directly and skips those checks. It must read in the order
 * writeToParcel writes: id, date, state, then a count followed by key/value pairs.
 */
package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class TransactionState implements Parcelable{

    // states of performed transaction
    public static final int     TRANSACTION_STATE_PROCESSED =               0;
    /**
     * Codes 0 to 7 here and 8 to 10 below form one contiguous range that setState accepts as a
     * whole.
     */
    public static final int     TRANSACTION_STATE_NOT_AUTH =                1;
    public static final int     TRANSACTION_STATE_AUTH_NBAT =               2;
    public static final int     TRANSACTION_STATE_AUTH_VOID =               3;
    public static final int     TRANSACTION_STATE_AUTH_BAT =                4;
    public static final int     TRANSACTION_STATE_PRE_AUTH =                5;
    public static final int     TRANSACTION_STATE_CANCELED_PRE_AUTH =       6;
    public static final int     TRANSACTION_STATE_TOTALLY_REFUNDED =        7;

    /**
     * The default and UNPROCESSED share -1, so an unset state, an unprocessed one and a rejected
     * code all read back as -1.
     */
    public static final int     TRANSACTION_STATE_DEFAULT =                 -1;
    public static final int     TRANSACTION_STATE_UNPROCESSED =             -1;
    /** field (int) Integer number with current transaction state*/
    private int                 state;

    public static final String STATE_ID_DEFAULT =                          "";
    public static final long TRANSACTION_STATE_DATE_DEFAULT =              0;
    private String              stateId;
    /** field (long) when this state was evaluated */
    private long                stateDate;
    /**
     * These codes still fall within setState's upper bound of PARTIAL_REFUND (10); a code above 10
     * would be turned into -1 unless that bound changes.
     */
    public static final int     TRANSACTION_STATE_PARTIALLY_REFUNDED =      8;
    public static final int     TRANSACTION_STATE_TOTAL_REFUND =            9;
    public static final int     TRANSACTION_STATE_PARTIAL_REFUND  =         10;

    /** field (HashMap<String,String>) to save other fields for this instance*/
    HashMap<String, String> mapTransactionStateData = new HashMap<>();

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, String> getMapTransactionStateData() {
        return mapTransactionStateData;
    }

    public void setMapTransactionStateData(HashMap<String, String> mapTransactionStateData) {
        this.mapTransactionStateData = mapTransactionStateData;
    }

    /**
     * The map needs no setup here because its field initializer already creates an empty HashMap.
     */
    public TransactionState(){
        stateId = STATE_ID_DEFAULT;
        stateDate = TRANSACTION_STATE_DATE_DEFAULT;
        state = TRANSACTION_STATE_DEFAULT ;
    }

    public String getStateId() {
        return stateId;
    }

    public void setStateId(String stateId) {
        // After the no-arg constructor or this setter, getStateId never returns null.
        if(stateId != null) this.stateId = stateId;
        else this.stateId = STATE_ID_DEFAULT;
    }

    public long getStateDate() {
        return stateDate;
    }

    public void setStateDate(long stateDate) {
        // Only positive times are kept: setStateDate(0) and setStateDate(-5) both store 0.
        if(stateDate > 0) this.stateDate = stateDate;
        else this.stateDate = TRANSACTION_STATE_DATE_DEFAULT;

    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // For example, setState(8) stores 8, while setState(11) and setState(-2) store -1.
        if(state>=TRANSACTION_STATE_PROCESSED && state<=TRANSACTION_STATE_PARTIAL_REFUND) this.state = state;
        else this.state = TRANSACTION_STATE_DEFAULT;
    }

    /**********************************************************************************************
     * Implementation of Parcelable interface techniques and constructor form Parcel
     **********************************************************************************************/

    public static final Parcelable.Creator<TransactionState> CREATOR = new Parcelable.Creator<TransactionState>() {
        public TransactionState createFromParcel(Parcel in) {
            return new TransactionState(in);
        }

        public TransactionState[] newArray(int size) {
            return new TransactionState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(stateId);
        dest.writeLong(stateDate);
        // Written as a raw int; range checks happen only in the setters.
        dest.writeInt(state);

        // n fields
        int N = mapTransactionStateData.size();
        dest.writeInt(N);
        if(N>0){
            // keys and items
            for (Map.Entry<String, String> entry : mapTransactionStateData.entrySet()){
                dest.writeString(entry.getKey());
                String dat = entry.getValue();
                dest.writeString(dat);
            }
        }
    }

    private TransactionState(Parcel in){

        // Assigns directly instead of through the setters, so values are kept exactly as they were
        // written.
        stateId = in.readString();
        stateDate = in.readLong();
        state = in.readInt();

        // n fields
        int N = in.readInt();
        // A repeated key keeps its last value.
        for (int i = 0; i < N; i++) {
            String key = in.readString();
            String value = in.readString();
            mapTransactionStateData.put(key, value);
        }
    }
}
