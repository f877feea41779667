package com.tallemex.comm_system;

/**
 * <p>ErrorParcel is a wrapper class which includes the data that caused an error, a code describing
 * the error, and a String description of the error that occurred.</p>
 */
public class ErrorParcel implements Cloneable {
    /** The data that was being transmitted, if it is known; otherwise null. */
    public final DataParcel data;

    /** One of a known set of values describing the error that occurred. */
    public final int errorCode;
    
    /** A descriptive string describing the error that occurred, if it is known. */
    public final String errorString;
    
    /**
     * data may be null; CommSystem passes null when no Getter matches a URL.
     */
    public ErrorParcel(DataParcel data, int code, String errorString) {
        this.data = data;
        this.errorCode = code;
        this.errorString = errorString;
    }
    
    /**
     * The copy shares the same DataParcel rather than cloning it.
     */
    public ErrorParcel(ErrorParcel toCopy) {
    	this(toCopy.data, toCopy.errorCode, toCopy.errorString);
    }
    
    @Override
    public Object clone() {
    	return new ErrorParcel(this);
    }
}
