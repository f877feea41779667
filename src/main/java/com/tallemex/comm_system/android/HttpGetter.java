/*
 * Polls an HTTP URL on a background helper and turns each response into received data or an error
 * for the Getter's listeners. Each response also sends a SUCCESS or ERROR message to the Getter's
 * state machine. The constructor replaces the inherited helper with an HttpGetterHelper and
 * submits it to myHelperExecutor, where it idles until start sets running. Each poll opens a fresh
 * connection with a timestamp query, reads a 200 body fully, treats 204 as a "No Data" parcel, and
 * reports other codes or exceptions as errors. The helper sleeps SLEEP_TIME after every cycle, and
 * stop or an interrupt shuts the executor down and stops the getter.
 */
package com.tallemex.comm_system.android;

import android.util.Log;

import com.tallemex.comm_system.DataParcel;
import com.tallemex.comm_system.ErrorParcel;
import com.tallemex.comm_system.Getter;
import com.tallemex.state_machine.ManageableRunnable;
import com.tallemex.state_machine.Visitable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpGetter extends Getter
{

    /**
     * Milliseconds between cycles, both after a poll and while paused.
     */
    public static final int SLEEP_TIME = 1000;
    /**
     * This sizes each read chunk only; the loop below keeps reading until end of stream, so the
     * full body is collected whatever its length.
     */
    protected int bufferSize;

    /**
     * The URL string is parsed again by the helper's constructor, so a malformed URL throws from
     * here before anything is submitted.
     */
    public HttpGetter( String URL, int BufferSize ) throws MalformedURLException
    {
        super( URL );

        bufferSize = BufferSize;

        /* Here, myCommunicationHelper, which is
         *  defined in the Getter class, is replaced with 
         *  the HttpGetterHelper object
         */
        myCommunicationHelper = new HttpGetterHelper( URL );

        /* Start the helper */
        myHelperExecutor.submit( myCommunicationHelper );

    }

    @Override
    public void defaultVisit( Visitable visitable )
    {
        // Do nothing
    }

    private class HttpGetterHelper implements ManageableRunnable
    {

        /**
         * This URL is parsed once; each poll builds a new URL from its string.
         */
        private URL myUrl = null;

        /**
         * Both flags are volatile because start, pause and stop are called from other threads than
         * the polling loop.
         */
        private volatile boolean running = false;
        private volatile boolean dying = false;


        private HttpGetterHelper( String URL )
        throws MalformedURLException
        {
            this.myUrl = new URL( URL );
        }

        @Override
        public void run()
        {
            if( ( myUrl == null ))
            {
                return;
            }

            // The thread is named after the helper class, giving "HttpGetterHelper-main_thread".
            Thread.currentThread().
            setName( getClass().getSimpleName() + "-main_thread" );

            /* Poll the server until the helper is stopped */
            for( ; ; )
            {
                // dying is checked once per cycle, so stop takes effect only after any in-flight
                // request and the following sleep finish.
                if( dying )
                {
                    Log.d("HttpGetter", "Getter died" );
                    myHelperExecutor.shutdown();
                    HttpGetter.this.stop();
                    return;
                }

                if( running )
                {

                    /* Poll the server */
                    HttpURLConnection connection = null;
                    try
                    {

                        DataParcel received;
                        Log.d("HttpGetter", "waiting on message from "+myUrl+"?z=" + System.currentTimeMillis());

                        /* Create a connection
                         * The connection object is only good for one packet.
                         * We will need to reopen the connection for each 
                         * message */
                        URL theURL = new URL( myUrl.toString() + "?z=" + System.currentTimeMillis() );
                        // The "?z=" plus current milliseconds makes each request URL differ from
                        // the last, e.g. base + "?z=123456".
                        connection = (HttpURLConnection) theURL.openConnection();
                        // A connect longer than 45 s or a read longer than 90 s throws. The
                        // exception is caught below and reported as error -1000.
                        connection.setConnectTimeout( 45000 );
                        connection.setReadTimeout( 90000 );
                        Log.d("HttpGetter","connection opened successfully.");
                        /* Listen to the server */
                        int responseCode = connection.getResponseCode();
                        Log.d("HttpGetter","Got response code: "+responseCode);
                        /* Check the response for errors */
                        if( responseCode == HttpURLConnection.HTTP_OK )
                        {
                            /* Get the data, success! */
                            /* Only read as many bytes as we can handle */
                            byte[] buf = new byte[ bufferSize ];
                            InputStream in = connection.getInputStream();
                            /* Create an output stream for accumulating response data */
                            ByteArrayOutputStream out = new ByteArrayOutputStream();

                            /* Keep reading until we're done (since there's a variable number of bytes) */
                            for( int n; ( n = in.read( buf )) > -1; )
                            {
                                // Only the n bytes actually read are copied, so a short final
                                // chunk adds no stale buffer bytes.
                                out.write( buf, 0, n );
                            }

                            /* Create the received parcel */
                            received = new DataParcel( out.toByteArray(), 
                                    myURL.toString() );

                            // On success the state machine gets SUCCESS before listeners are
                            // notified; the HTTP-error path below does the reverse.
                            enqueueMessageInternal( SUCCESS );

                            /* Notify listeners */
                            notifyListenersOnReceive( received );

                            // The body is decoded with the platform default charset for logging
                            // only; listeners get the raw bytes.
                            Log.d("HttpGetter", "Received:\n" + new String(received.data));
                        }
                        else if( responseCode == HttpURLConnection.HTTP_NO_CONTENT )
                        {
                            Log.d("HttpGetter","204, No data");
                            // 204 also counts as success, and listeners receive the literal bytes
                            // of "No Data" as if they were a body.
                            enqueueMessageInternal( SUCCESS );
                            /* No data */
                            notifyListenersOnReceive( new DataParcel( 
                                    "No Data".getBytes(), 
                                    myURL.toString() ) );
                        }
                        else
                        {
                            /* There was some error */
                            String errString = connection.getResponseMessage();

                            // The error parcel carries no data, the HTTP status code and the
                            // server's reason phrase.
                            notifyListenersOnReceiveError( new ErrorParcel( null, 
                                    responseCode, errString ) );

                            enqueueMessageInternal( ERROR );

                            Log.d("HttpGetter","HTTP error: " + responseCode + " " + errString);

                        }
                    }
                    catch( Exception e )
                    {
                        // Any exception, including timeouts, is reported with code -1000 and the
                        // exception's class name and message joined by a newline. The inner try
                        // keeps a failure while logging or notifying from escaping and ending the
                        // loop.
                        try{
                            StringWriter stringWriter = new StringWriter();
                            PrintWriter printWriter = new PrintWriter( stringWriter );
                            e.printStackTrace( printWriter );
                            printWriter.flush(); 
                            Log.d("HttpGetter",""+stringWriter.toString());
                            Log.d("HttpGetter","Exception: "+e.getClass().getSimpleName());
                            Log.d("HttpGetter",""+e.getMessage());
                            /* AN ERROR OCCURED */
                            /* This non-HTTP error will be handled by the
                             *  registered listeners
                             */
                            notifyListenersOnReceiveError( new ErrorParcel( null, 
                                    -1000, 
                                    e.getClass().getSimpleName()+"\n"+e.getMessage() ) );
                            /* Let the state machine know we failed */
                            Log.d("HttpGetter", "Enqueuing ERROR message in state machine");
                            enqueueMessageInternal( ERROR );
                        }
                        catch(Exception f){
                            Log.d("HttpGetter", "wut", f);
                        }
                    }
                    finally
                    {
                        /* Close connection */
                        if( connection != null )
                        {
                            // Each connection serves a single poll, so it is released here on
                            // every path, success or failure.
                            connection.disconnect();
                        }
                    }
                } 

                /* Wait before the next poll or status check */
                try
                {
                    // The sleep runs even right after a poll, so consecutive requests start at
                    // least SLEEP_TIME apart.
                    Thread.sleep( SLEEP_TIME );
                }
                catch( InterruptedException e )
                {
                    /* Thread woken from sleep */
                    myHelperExecutor.shutdown();
                    // An interrupt is treated like stop: the executor is shut down and the getter
                    // stopped before returning.
                    HttpGetter.this.stop();
                    return;
                }

            }
        }

        @Override
        public void start()
        {
            // This only raises the flag; the helper was already submitted in the outer
            // constructor.
            running = true;

        }

        @Override
        public void pause()
        {
            running = false;
        }

        @Override
        public void stop()
        {
            dying = true;
        }

        @Override
        public boolean isRunning()
        {
            // Only the running flag is reported; dying is not considered.
            return running;
        }


    }



}
