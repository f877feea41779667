package com.tallemex.comm_system;

/**
 * <p>DataParcel is a wrapper class which includes the data as a byte array,
 * the URL the data belongs to, and a unique ID.</p>
 */
public class DataParcel implements Cloneable {
    /** A unique ID that is used to sort and distinguish between received objects. */
    public final long id;

    /** The actual data. */
    public final byte[] data;
    /** The URL where the data came from. */
    public final String URL;
    
    /**
     * The array is cloned, so later changes by the caller do not alter the parcel; null data
     * throws NullPointerException. Every construction, including copies and clone(), takes a fresh
     * id.
     */
    public DataParcel(byte[] data, String URL) {
    	id = IdFactory.getId();
        this.data = data.clone();
        this.URL = URL;
    }
    
    public DataParcel(DataParcel toCopy) {
    	this(toCopy.data, toCopy.URL);
    }

    @Override
    public Object clone() {
    	return new DataParcel(this);
    }
}
