package com.tallemex.comm_system;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>
 * SendParcel is a wrapper class which includes the data to send, the response data, and the listeners to be notified of the
 * success or failure of the transmission.
 * </p>
 */
public class SendParcel {

    /** The data that is to be sent to the {@link Sender} that is servicing the URL specified. */
    public DataParcel sendData;

    /** <p>
     * A {@link CopyOnWriteArrayList} used to contain all of the listeners to the result of this send.
     * </p>
     * 
     * @see SendResultListener
     */
    public Collection<SendResultListener> listeners;
    
    // The response data for the send, passed on to the listeners as a raw byte array.
    public byte[] responseData;
    
    /**
     * sendData and responseData start as null. sendData must be set before CommSystem.send, which
     * reads sendData.data and sendData.URL.
     */
    public SendParcel() {
        listeners = new CopyOnWriteArrayList<SendResultListener>();
    }
    
    /**
     * The copy shares the listener collection and the data with toCopy, so a listener added to
     * either parcel is notified for both.
     */
    public SendParcel(SendParcel toCopy) {
        this.sendData = toCopy.sendData;
        this.responseData = toCopy.responseData;
        listeners = toCopy.listeners;
    }
    
    /**
     * Called when the data that submitted failed to send or got some other, unknown error.
     * 
     * @param sendParcel
     *            The SendParcel whose listeners are notified.
     * @param errorCode
     *            and int from the list of error codes.
     * @param errorDesc
     *            A descriptive string of the error.
     */
    public static void error(SendParcel sendParcel, int errorCode, String errorDesc) {
        // Listeners are called on the caller's thread. With no listeners the error is dropped
        // silently, and responseData is passed as null if it was never set.
        ErrorParcel error = new ErrorParcel(sendParcel.sendData, errorCode, errorDesc);
        for (SendResultListener listener : sendParcel.listeners) {
            listener.onSendError(error, sendParcel.responseData);
        }
    }

    /**
     * Called when the data that was submitted was successfully sent.
     * 
     * @param sendParcel The SendParcel whose listeners are notified.
     */
    public static void success(SendParcel sendParcel) {
        // Called on the caller's thread; responseData may be null.
        for (SendResultListener listener : sendParcel.listeners) {
            listener.onSendSuccess(sendParcel.sendData, sendParcel.responseData);
        }
    }
}
