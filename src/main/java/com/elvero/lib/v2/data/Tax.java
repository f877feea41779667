/*
 * Holds one tax rule, a percentage, an additional amount, a distribution method code and time and
 * date bounds, and carries it across Android Parcel boundaries. Each setter clamps its input, so
 * negative or zero numbers become 0 and a distribution method outside 0 to 3 becomes 0. The
 * private Parcel constructor assigns fields directly and skips that clamping, and it must read in
 * the same order writeToParcel writes, ending with a count-prefixed run of key/value pairs from
 * mapTaxData.
 */
package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class Tax implements Parcelable 
{
    public final static int TAX_DISTRIBUTION_METHOD_DEFAULT = 0;
    public final static int TAX_PERCENTAGE_DEFAULT = 0;
    public final static int TAX_ADDITIONAL_AMOUNT_DEFAULT = 0;
    
    /**
     * Inclusive bounds that setTaxDistributionMethod checks against.
     */
    public final static int TAX_DISTRIBUTION_METHOD_MIN = 0;
    public final static int TAX_DISTRIBUTION_METHOD_MAX = 3;
    
    public final static long TIME_START_DEFAULT = 0;
    public final static long TIME_END_DEFAULT = 0;
    public final static long DATE_START_DEFAULT = 0;
    public final static long DATE_END_DEFAULT = 0;

    /**
     * The setter keeps the caller's map object, not a copy, and writeToParcel needs it to be
     * non-null.
     */
    HashMap<String, String> mapTaxData = new HashMap<>();

    public HashMap<String, String> getMapTaxData() {
        return mapTaxData;
    }

    public void setMapTaxData(HashMap<String, String> mapTaxData) {
        this.mapTaxData = mapTaxData;
    }

    private int taxPercentage;
    private int taxAdditionalAmount;
    private int taxDistributionMethod;
    private long timeStart;
    private long timeEnd;
    private long dateStart;
    private long dateEnd;

    /**
     * Every default is 0, which the clamping setters keep unchanged.
     */
    public Tax() {
        setTaxPercentage(TAX_PERCENTAGE_DEFAULT);
        setTaxAdditionalAmount(TAX_ADDITIONAL_AMOUNT_DEFAULT);
        setTaxDistributionMethod(TAX_DISTRIBUTION_METHOD_DEFAULT);
        setTimeStart(TIME_START_DEFAULT);
        setTimeEnd(TIME_END_DEFAULT);
        setDateStart(DATE_START_DEFAULT);
        setDateEnd(DATE_END_DEFAULT);
    }

    public static final Creator<Tax> CREATOR = new Creator<Tax>() {
        @Override
        public Tax createFromParcel(Parcel in) {
            return new Tax(in);
        }

        @Override
        public Tax[] newArray(int size) {
            return new Tax[size];
        }
    };

    /**
     * Values are stored exactly as read; because they were written from a clamped instance, they
     * already fall within the setters' ranges.
     */
    private Tax(Parcel in) {
        taxPercentage = in.readInt();
        taxAdditionalAmount = in.readInt();
        taxDistributionMethod = in.readInt();
        timeStart = in.readLong();
        timeEnd = in.readLong();
        dateStart = in.readLong();
        dateEnd = in.readLong();
        int N = in.readInt();
        for (int i = 0; i < N; i++) {
            String key = in.readString();
            String value = in.readString();
            mapTaxData.put(key, value);
        }
    }

    public int getTaxPercent() {
        return taxPercentage;
    }
    
    /**
     * Anything at or below zero is stored as 0; for example -3 becomes 0 and 7 stays 7.
     */
    public void setTaxPercentage(int taxPercentage) {
        if(taxPercentage > 0) { 
            this.taxPercentage = taxPercentage; 
        } else { 
            this.taxPercentage = 0; 
        }
    }

    public int getTaxAdditionalAmount() {
        return taxAdditionalAmount;
    }

    public void setTaxAdditionalAmount(int taxAdditionalAmount) {
        if(taxAdditionalAmount > 0) {
            this.taxAdditionalAmount = taxAdditionalAmount;
        } else {
            this.taxAdditionalAmount = 0;
        }
    }

    public int getTaxDistributionMethod() {
        return taxDistributionMethod;
    }
    
    /**
     * The check is inclusive at both ends: 3 is kept, while 4 or -1 falls back to 0.
     */
    public void setTaxDistributionMethod(int taxDistributionMethod) {
        if(taxDistributionMethod >= TAX_DISTRIBUTION_METHOD_MIN && taxDistributionMethod <= TAX_DISTRIBUTION_METHOD_MAX) { 
            this.taxDistributionMethod = taxDistributionMethod; 
        } else { 
            this.taxDistributionMethod = 0; 
        }
    }
    
    public long getTimeStart() {
        return timeStart;
    }

    /**
     * The four time and date setters apply the same rule, with non-positive values becoming 0.
     * Nothing checks that a start value comes before its end.
     */
    public void setTimeStart(long timeStart) {
        if(timeStart > 0) { 
            this.timeStart = timeStart; 
        } else { 
            this.timeStart = 0;
        }
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(long time) {
        if(time > 0) { 
            this.timeEnd = time; 
        } else { 
            this.timeEnd = 0;
        }
    }

    public long getDateStart() {
        return dateStart;
    }
    
    public void setDateStart(long dateStart) {
        if(dateStart > 0) { 
            this.dateStart = dateStart; 
        } else { 
            this.dateStart = 0;
        }
    }

    public long getDateEnd() {
        return dateEnd;
    }
    
    public void setDateEnd(long dateEnd) {
        if(dateEnd > 0) { 
            this.dateEnd = dateEnd; 
        } else { 
            this.dateEnd = 0;
        }
    }
    
    public boolean isApplicable(int itemDistibution) {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(taxPercentage);
        dest.writeInt(taxAdditionalAmount);
        dest.writeInt(taxDistributionMethod);
        dest.writeLong(timeStart);
        dest.writeLong(timeEnd);
        dest.writeLong(dateStart);
        dest.writeLong(dateEnd);
        // The count goes ahead of the pairs so the Parcel constructor knows how many strings to
        // read; an empty map writes only the zero.
        int N = mapTaxData.size();
        dest.writeInt(N);
        if(N > 0) {
            for (Map.Entry<String, String> entry : mapTaxData.entrySet()) {
                String key = entry.getKey();
                dest.writeString(key);
                String dat = entry.getValue();
                dest.writeString(dat);
            }
        } else { return; }
    }
}
