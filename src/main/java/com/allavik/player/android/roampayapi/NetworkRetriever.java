package com.allavik.player.android.roampayapi;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This {@linkplain Runnable} is intended to allow
 * application developers to easily add functionality to
 * retrieve data from the roampay gateway.
 */
public abstract class NetworkRetriever implements Runnable {

    /**
     * Class name is used as the log tag for every message from this retriever.
     */
    private static final String LOG_TAG = NetworkRetriever.class.getName();
    private static final String APPLICATION_OCTETSTREAM = "application/octet-stream";

    private static final String CONTENT_TYPE = "Content-type";
    private static final String ACCEPT = "Accept";
    private static final String CONTENT_LENGTH = "Content-Length";

    private static final int BUFFER_SIZE = 1024;
    /**
     * Used when the handler reports a timeout of zero or less; in milliseconds, applied to both
     * connect and read.
     */
    private static final int DEFAULT_TIMEOUT = 20000;//20 seconds


    protected final NetworkResponseHandler responseHandler;
    private final URL url;
    protected int bufferSize = BUFFER_SIZE;
    /**
     * Counts attempts left, not extra retries. Starts at Integer.MAX_VALUE, so IO failures keep
     * retrying until a success or a non-retriable error calls cancelRetries().
     */
    private volatile int retry = Integer.MAX_VALUE;
    private boolean reportProgress = false;
    private boolean ignoreResponse = false;

    /**
     *
     * The application developer should implement this method in their sub-class
     * to return the data that should be added to the HTTP request to the
     * roampay gateway.  Typically this will be
     *
     * <pre>
     * <code>return string.getBytes();</code>
     * </pre>
     *
     * @return Should return the data that needs to be sent to the gateway as bytes.
     */

    protected abstract byte[] getMessage()
            throws IOException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException;

    protected abstract List getMessageList()
            throws IOException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException;

    /**
     * ctor
     *
     * @param urlStr String representation of the REST URL to send
     *               the data to.
     * @throws MalformedURLException When <var>urlStr</var> is not a valid
     *                               URL string.
     */
    public NetworkRetriever(String urlStr, NetworkResponseHandler responseH) throws MalformedURLException {


        // The handler is dereferenced on every outcome of run(), so it is rejected here rather
        // than failing later on the worker thread.
        if (responseH == null) {
            throw new IllegalArgumentException("NetworkResponseHandler cannot be null");
        }

        this.url = new URL(urlStr);
        this.responseHandler = responseH;

    }

    /**
     * Sends the configured request to the roampay gateway
     * on a new thread.
     */
    public void retrieve() {
        // Each call starts its own thread, so all handler callbacks arrive off the caller's
        // thread.
        Thread th = new Thread(this);
        th.start();
    }

   

    /**
     * Default implementation does nothing with the response.
     * If there is any data in the Response that is needed,
     * override this method.
     *
     * @param encryptedRespData The byte array representing the Response data
     * @return A byte array
     * @throws IllegalBlockSizeException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     */
    protected byte[] onResponse(byte[] encryptedRespData)
            throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException {
        return encryptedRespData;
    }


    /**
     * Returns null when anything fails, including building the form entity from getMessageList();
     * the caller must close a non-null stream.
     */
    public InputStream getInputStreamFromUrl(String url) {
        InputStream content = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            List nameList = getMessageList();

            httppost.setEntity(new UrlEncodedFormEntity(nameList));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            content = entity.getContent();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * {@inheritDoc}
     */
    public void run() {
        // numErrors counts only IOException attempts; maxNumErrors keeps the starting retry value
        // because retry itself is counted down.
        int numErrors = 0;
        int maxNumErrors = retry;

        // A do-while, so at least one attempt is made even when retry is 0 or negative.
        do {
            HttpURLConnection conn = null;
            DataInputStream dis = null;
            OutputStream os = null;

            attempt:
            try {

                Log.d(LOG_TAG, String.format("Opening connection to %s", url));

                // This is a JVM-wide system property, so it affects every URL connection in the
                // process, not just this one.
                System.setProperty("http.keepAlive", "false");

                Log.d(LOG_TAG, "NetworkRetriever is using keepalive false");

                conn = (HttpURLConnection) url.openConnection();

                // If the handler gives up here, it gets an error and no retry follows.
                if (conn == null) {
                    Log.e(LOG_TAG, "HttpURLConnection not supported.  No network requests will be sent.");
                    // Something has gone very wrong here, we don't have
                    // any network connectivity, report the error
                    cancelRetries();
                    responseHandler.notifyNetworkError(this, null, RoamPayApi.RoamPayApiErrors.ERROR_MSG_UNEXPECTED_ERROR_CONNECTING_GATEWAY);
                    break attempt;
                } else {

                    Log.d(LOG_TAG, "NetworkRetriever: conn is not null");

                    byte[] data = getMessage();

                    // With no body, no method, headers or timeouts are set; getResponseCode()
                    // below then sends the request with the connection's defaults.
                    if (data != null) {

                        Log.d(LOG_TAG, "NetworkRetriever: about to use post");

                        conn.setRequestMethod("POST");
                        conn.setUseCaches(false);
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setRequestProperty(CONTENT_TYPE, APPLICATION_OCTETSTREAM);
                        conn.setRequestProperty(ACCEPT, APPLICATION_OCTETSTREAM);
                        conn.setRequestProperty(CONTENT_LENGTH, Long.toString(data.length));
                        conn.setRequestProperty("User-Agent", "Android 2.2");

                        Log.d(LOG_TAG, "default timeout=" + DEFAULT_TIMEOUT + ";from the api it is set by user=" + responseHandler.getTimeout());
                        // Example: a handler timeout of 0 gives 20000 ms; a timeout of 5000 is
                        // used as is.
                        int timeout = responseHandler.getTimeout() > 0 ? responseHandler.getTimeout() : DEFAULT_TIMEOUT;

                        conn.setReadTimeout(timeout);//set timeout
                        conn.setConnectTimeout(timeout);//set timeout

                        Log.d("NetworkRetriever", "trying to getoutputstream in next line");

                        os = conn.getOutputStream();

                        Log.d(LOG_TAG, "after getOutputStream");

                        if (os != null) {
                            os.write(data);
                            os.flush();
                            os.close();
                        }

                        conn.connect();
                    }

                }

                int resp = conn.getResponseCode();

                // Non-200 leaves retry untouched, so the handler is notified on every failed
                // attempt and the request is sent again.
                if (resp != HttpURLConnection.HTTP_OK) {
                    // We didn't get a valid response, report it and try again

                    StringBuffer errorBuf = new StringBuffer();

                    errorBuf.append("\nError returned from server").append(":\n");
                    errorBuf.append("HTTP response ").append(resp);

                    Log.d(LOG_TAG, errorBuf.toString());

                    responseHandler.notifyNetworkError(this, null, RoamPayApi.RoamPayApiErrors.ERROR_MSG_HTTP_RESPONSE_NOT_OK);

                    break attempt;
                }

                // Stops after a 200 without reading the body or notifying the handler of a
                // response.
                if (ignoreResponse) {
                    // If we're ignoring the response for this request we really shouldn't
                    // be using this class, but just in case...
                    cancelRetries();
                    break attempt;
                }

                // -1 when the server sends no length, which makes retrieveData read until end of
                // stream.
                int respLen = conn.getContentLength();//get the content length as part of the computation for retriving the data

                dis = new DataInputStream(conn.getInputStream());
                responseHandler.notifyNetworkResponse(this, retrieveData(respLen, dis));

                // Success ends the loop; any exception thrown before this line skips it.
                cancelRetries();

            } catch (ClassCastException cce) {
                // Thrown by the cast above when the URL's scheme does not yield an
                // HttpURLConnection; not retried.
                Log.e(LOG_TAG, "Not valid HTTP URL");
                cce.printStackTrace();
                cancelRetries();
                responseHandler.notifyNetworkError(this, cce, RoamPayApi.RoamPayApiErrors.ERROR_MSG_INVALID_URL);
            } catch (IOException ioe) {
                Log.e(LOG_TAG, "IO exception is caught, it might happen on retry.");
                ioe.printStackTrace();
                // The only path that retries without notifying the handler; the summary error is
                // sent after the loop.
                numErrors++;

            } catch (Exception ex) {
                // Covers the crypto exceptions from getMessage() and onResponse(), and anything
                // thrown by the handler; none of these are retried.
                Log.e(LOG_TAG, "General exception is caught");
                ex.printStackTrace();
                cancelRetries();

                responseHandler.notifyNetworkError(this, ex, RoamPayApi.RoamPayApiErrors.ERROR_MSG_UNEXPECTED_ERROR_CONNECTING_GATEWAY);

            } finally {
                try {
                    Log.e(LOG_TAG, "finally case");
                    if (os != null) {
                        // os may already have been closed after writing; it is closed again here
                        // regardless.
                        os.close();
                    }
                    if (dis != null) {
                        dis.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                    Log.e(LOG_TAG, "finally case after all the connections close");
                } catch (IOException ioex) {
                    Log.e(LOG_TAG, "Error closing connections.", ioex);
                }
            }

            // cancelRetries() sets retry to 0, so this makes it -1 and the loop ends.
            --retry;
        } while (retry > 0);

        // Reports an IO error only when every attempt failed with IOException. Example:
        // setRetries(3) and three IOExceptions give numErrors 3 == 3. With retries 0 a single
        // attempt runs, so any IO error is reported. A negative starting value never reports.
        if ((maxNumErrors > 0 && numErrors == maxNumErrors) || (maxNumErrors == 0 && numErrors > 0)) {

            Log.e(LOG_TAG, "retry=" + retry + ";...numRetries=" + maxNumErrors + "'numErrors=" + numErrors);
            responseHandler.notifyNetworkError(this, null, RoamPayApi.RoamPayApiErrors.ERROR_MSG_IO_EXCEPTION);
        }
    }

    /**
     * Retrieve the data from the {@linkplain DataInputStream} and pass it
     * through {@link #onResponse(byte[])}.
     *
     * @param size
     * @param in
     * @return the data read, as returned by {@link #onResponse(byte[])}
     * @throws IllegalBlockSizeException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     */
    protected byte[] retrieveData(int size, DataInputStream in) throws IOException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException {

        byte[] retData = null;
        int numRead = 0;
        int totalRead = 0;

        // Unknown length or progress reporting reads to end of stream with no size limit; size is
        // passed to the progress callback as is, so it may be -1.
        if (reportProgress || size <= 0) {//size of content, Calling read methods repeatedly on the {@link InputStream}.

            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            // read the byteArray of the message.
            byte[] tmpBuf = new byte[bufferSize];

            while ((numRead = in.read(tmpBuf, 0, bufferSize)) != -1) {
                // need to make sure to update the progress

                totalRead += numRead;
                bOut.write(tmpBuf, 0, numRead);

                if (reportProgress) {

                    // a result of 1 stops the reading
                    if (responseHandler.notifyNetworkProgress(this, totalRead, size) == 1) {
                        break;
                    }
                }
            }

            retData = bOut.toByteArray();

        } else {
            // grow the buffer only as data actually arrives, up to the announced size
            int chunk = bufferSize > 0 ? bufferSize : BUFFER_SIZE;
            // Capacity starts at one chunk at most, so a large announced length does not allocate
            // up front. Example: size 2500, chunk 1024 reads at most 1024, 1024, then 452.
            ByteArrayOutputStream bOut = new ByteArrayOutputStream(Math.min(size, chunk));
            byte[] tmpBuf = new byte[chunk];
            int remaining = size;

            while (remaining > 0) {
                numRead = in.read(tmpBuf, 0, Math.min(remaining, chunk));
                if (numRead == -1) {
                    // An early end of stream is an IOException, so run() counts it and retries.
                    throw new EOFException();
                }
                bOut.write(tmpBuf, 0, numRead);
                remaining -= numRead;
            }

            retData = bOut.toByteArray();
        }

        return onResponse(retData);
    }

    /**
     * Utility method to find occurrence of fragment within response.
     *
     * @param substr Substring to look for in response.
     * @param sb     Data to search within.
     * @return the index of the first match, or -1 if there is none
     */
    protected static int indexOf(String substr, StringBuffer sb) {

        if (substr.length() == 0) {
            return 0;
        }
        // m is the number of characters of substr matched so far; a mismatch resets it to 0
        // and restarts the search one character after the start of the partial match.
        int m = 0;
        for (int i = 0; i < sb.length(); ++i) {
            char c1 = sb.charAt(i);
            char c2 = substr.charAt(m);

            if (c1 == c2) {
                m++;
                if (m == substr.length()) {
                    // Converts the match's last index to its first. Example: substr of length 3
                    // completing at i = 7 returns 5.
                    return i - (substr.length() - 1);
                }
                continue;
            }
            i -= m;
            m = 0;
        }

        return -1;
    }

    /**
     * Cancel any retries that might be in progress.
     */
    public void cancelRetries() {
        // Only ends the loop after the current attempt finishes; it does not interrupt a request
        // in flight.
        retry = 0;
    }

    /**
     * Set the number of times that this request
     * should be tried before giving up.
     *
     * @param retry
     */
    public void setRetries(int retry) {
        // The value is the total number of attempts. Values of 0 or less still allow one attempt.
        this.retry = retry;
    }

    /**
     * Sets whether or not progress should be reported
     * while retrieving the data from the remote host.  Setting to
     * false may improve memory footprint.  By default
     * this is set to false.
     *
     * @param reportProgress
     */
    public void setReportProgress(boolean reportProgress) {
        this.reportProgress = reportProgress;
    }

    /**
     * Set the size of the buffer that will be used while reading data
     * from the remote host.  If not set, this defaults to 1024
     *
     * @param bufSize
     */
    public void setBufferSize(int bufSize) {
        // Used as is when reading to end of stream; the fixed-length read falls back to 1024 when
        // this is 0 or less.
        bufferSize = bufSize;
    }

    void setIgnoreResponse(boolean val) {
        ignoreResponse = val;
    }

    void closeConnections(OutputStream os, DataInputStream dis, HttpURLConnection conn) {

        try {
            if (os != null) {
                os.close();
            }

            if (dis != null) {
                dis.close();
            }

            if (conn != null) {
                conn.disconnect();
            }
        } catch (IOException ioex) {
            Log.e(LOG_TAG, "Error closing connections.", ioex);
        }
    }

    /**
     * Each pair is an encoded entity followed by its replacement.
     */
    protected static final String[][] HTML_DECODE = {

            {"&amp;", "&"},
            {"&quot;", "\""}

    };

    static final int INITIATE_SESSION_ID = 0;
    static final int QUERY_APPLICATIONS_ID = 1;
    static final int DOWNLOAD_APPLICATION_ID = 2;

}
