/*
 * Sends a parcel's data over HTTP to one fixed URL on a helper thread and reports the outcome
 * through SendParcel.success or SendParcel.error. doSend rejects parcels whose URL differs from
 * the sender's and turns plain SendParcels into GET requests. It then submits an HttpSendHelper to
 * myHelperExecutorService. The helper writes the body and reads the response, or the error stream,
 * into responseData. Any 2xx code counts as success; other codes and timeout, protocol or I/O
 * failures become errors.
 */
package com.tallemex.comm_system.android;

import com.tallemex.comm_system.SendParcel;
import com.tallemex.comm_system.Sender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpSender extends Sender
{

    /**
     * These are indexes into METHODS, so each value must match its verb's position there.
     */
    static public final int GET = 0, POST = 1, PUT = 2;
    
    /**
     * The counter is shared by all senders and used only to name helper threads; it is incremented
     * under the class lock.
     */
    static public long currId = 0;
    static public final String[] METHODS = {"GET", "POST", "PUT"};
    
    /**
     * A send helper object to do the leg work in a separate thread.
     * 
     *
     */
    private class HttpSendHelper implements Runnable
    {

        private HttpSendParcel myParcel;

        public HttpSendHelper(HttpSendParcel toSend) 
        {
            myParcel = toSend;
        }

        @Override
        public void run()
        {
            HttpURLConnection connection = null;
            long id;
            // Locking on HttpSender.class gives concurrent helpers distinct ids, so the first
            // helper thread is named "HttpSendHelper0".
            synchronized (HttpSender.class) { id = currId++; }
            Thread.currentThread().setName("HttpSendHelper"+id);
            try
            {
                URL url = new URL(getURL());
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout( 45000 );
                connection.setReadTimeout( 90000 );
                connection.setDoOutput( true );
                // A method index above PUT (2) is reported as error -3 before anything is written;
                // the finally block still disconnects.
                if (myParcel.getMethod() > PUT){
                    SendParcel.error( myParcel, -3, "Unsupported HTTP Protocol number: " + myParcel.getMethod() );
                    return;
                }
                // METHODS maps 0 to GET, 1 to POST and 2 to PUT.
                connection.setRequestMethod(METHODS[myParcel.getMethod()]);
                OutputStream outputStream = connection.getOutputStream();

                // The whole body is written and flushed before getResponseCode, which completes
                // the request and waits for the status.
                outputStream.write( myParcel.sendData.data );

                outputStream.flush();
                int responseCode = connection.getResponseCode();
                myParcel.responseData = null;
                InputStream inputStream;
                // Integer division groups codes by class, e.g. 204 / 100 == 2 while 404 / 100 ==
                // 4.
                if( responseCode / 100 == 2 ){ 
                    /* Select inputStream */
                    inputStream = connection.getInputStream();
                }
                else{
                    /* Select error stream */
                    inputStream = connection.getErrorStream();
                }
                
                /* Read data, if any */
                if (inputStream != null) {
                    ByteArrayOutputStream accumulator = new ByteArrayOutputStream();
                    // The stream is read in 4096-byte chunks until read returns -1.
                    byte[] buffer = new byte[4096];
                    int bytes;
                    while (-1 != (bytes = inputStream.read(buffer)))
                    {
                        accumulator.write(buffer, 0, bytes);
                    }
                    accumulator.flush();
                    myParcel.responseData = accumulator.toByteArray();
                }
                else{
                    // With no stream to read, responseData becomes an empty array, so it is
                    // non-null whenever a status code was received.
                    myParcel.responseData = new byte[0];
                }
                
                if(responseCode / 100 == 2){
                    /* 2xx codes means success */
                    SendParcel.success(myParcel);
                }
                else
                {
                    // Non-2xx responses pass the HTTP status code and reason phrase, with any
                    // error body already stored in responseData.
                    SendParcel.error(myParcel, responseCode, connection.getResponseMessage());
                }
            }
            catch( SocketTimeoutException e )
            {
                // Error codes here: -2 for a timeout, -3 for a protocol failure (the same code as
                // an unsupported method), and -100 for other I/O failures.
                SendParcel.error( myParcel, -2, "Socket timed out on send." );
            }
            catch( ProtocolException e )
            {
                // This is more like an illegal arg exception
                SendParcel.error( myParcel, -3, e.getMessage() );
            }
            catch( IOException e )
            {
                // SocketTimeoutException and ProtocolException are subclasses of IOException, so
                // their handlers have to come before this one.
                SendParcel.error( myParcel, -100, e.getMessage() );
            }
            finally
            {
                if( connection != null )
                {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Construct an HTTP sender for a destination.
     * @param URL The destination to send to.
     * @throws MalformedURLException If the URL String cannot be parsed.
     */
    public HttpSender( String URL ) throws MalformedURLException
    {
        // The superclass keeps the URL string that doSend and the helper later read through
        // getURL.
        super( URL );
    }

    @Override
    protected void doSend( SendParcel toSend )
    {
        // URLs are compared as exact strings; on a mismatch the parcel gets error -1 and no
        // request is made.
        if( !toSend.sendData.URL.equals( getURL() ) ){
            SendParcel.error( toSend, -1, 
                    "Send parcel dispatched to Sender with wrong URL!" );
        }
        else{
            // A plain SendParcel is wrapped as a GET request, while an HttpSendParcel keeps its
            // own method.
            if (!(toSend instanceof HttpSendParcel)){
               /* toSend was not a full HTTP send parcel, 
                * convert it to one with the default method */
                myHelperExecutorService.submit( new HttpSendHelper( new HttpSendParcel(toSend,GET) ) );
            }
            else
            {
                myHelperExecutorService.submit( new HttpSendHelper( (HttpSendParcel) toSend ) );    
            }
            
        }
    }
}
