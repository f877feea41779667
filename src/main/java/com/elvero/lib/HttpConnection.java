package com.elvero.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.elvero.lib.v2.util.AESCipher;
import com.elvero.lib.v2.util.ConnectionManager;
import com.elvero.lib.v2.util.RSACipher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Runs one queued request. The handler first gets DID_START, then DID_SUCCEED or DID_ERROR.
 */
@SuppressLint("DefaultLocale")
public class HttpConnection implements Runnable {

	/**
	 * run() depends on this ordering: codes below BITMAP give a String result and codes above it
	 * give a byte[] result. BITMAP posts its own result. Keep new codes on the correct side of
	 * BITMAP.
	 */
	private static final int GET = 0;
	private static final int POST = 1;
	private static final int PUT = 5;
	private static final int DELETE = 6;
	private static final int BITMAP = 7;
	private static final int FILE = 8;

	protected static final int DID_START = 0;
	protected static final int DID_ERROR = 1;
	protected static final int DID_SUCCEED = 2;

	private int method;
	private String url;
	private String data;
	private Handler handler;
	private HttpClient httpClient;

	/**
	 * Static, so every instance and every static helper shares it. Each call overwrites it with
	 * the latest caller's context.
	 */
	static Context mContext;
	
	String mRequest;
	int mTimeOut;

	/**
	 * Method to instance a new Http Connection
	 */
	protected HttpConnection() {
		// new Handler() binds to the calling thread's Looper, so this constructor must run on a
		// thread that has one.
		this(new Handler());
	}

	protected HttpConnection(Handler _handler) {
		handler = _handler;
	}

	/**
	 * Method to instance a new Http Connection
	 * @param _method The connection method to be called.
	 * @param _url The connection url to be called.
	 * @param _data The post data to be sent in post calls.
	 */
	protected void create(int _method, String _url, String _data) {
		method = _method;
		url = _url;
		data = _data;

		// The fields above must be set before push, because the manager receives this object from
		// here on.
		ConnectionManager.getInstance().push(this);
	}

	/**
	 * Method to instance a new GET connection.
	 * @param _url The connection url to be called.
	 */
	protected void get(Context ctx, String _url) {

		create(GET, _url, null);
	}

	/**
	 * Method to instance a new POST connection.
	 * @param _url The connection url to be called.
	 * @param _data The post data to be sent in post calls.
	 * @param request The name of the form parameter carrying the data.
	 * @param timeOut The connection and socket timeout in milliseconds.
	 */
	protected void post(Context ctx, String _url, int dataType, String _data, String request, int timeOut) {

		// run() uses mRequest as the form field name and mTimeOut as both connect and read
		// timeout. Only this method assigns mRequest.
		mContext = ctx;	
		mRequest = request;
		mTimeOut = timeOut;
		
		create(POST, _url, _data);		
	}
	
	/**
	 * Method to instance a new PUT connection.
	 * @param _url The connection url to be called.
	 * @param _data The data to be sent in the request body.
	 */
	protected void put(Context ctx, String _url, String _data, int timeOut) {
		mTimeOut = timeOut;

		mContext = ctx;
		
		create(PUT, _url, _data);		
	}
	
	/**
	 * Method to instance a new DELETE connection.
	 * @param _url The connection url to be called.
	 */
	protected void delete(Context ctx, String _url, int timeOut)  {
		mTimeOut = timeOut;

		mContext = ctx;
		
		create(DELETE, _url, null);
	}
	
	/**
	 * Method to instance a new BITMAP connection.
	 * @param _url The connection url to be called.
	 */
	protected void bitmap(Context ctx, String _url, int timeOut) {
		mTimeOut = timeOut;

		mContext = ctx;
		
		create(BITMAP, _url, null); 
	}
	
	/**
	 * Method to instance a new FILE connection.
	 * @param _url The connection url to be called.
	 */
	protected void file(Context ctx, String _url, int timeOut) {
		mTimeOut = timeOut;

		mContext = ctx;
		
		create(FILE, _url, null); 
	}
	
	/**
	 * Method that will be called to run the thread.
	 */
	public void run() {
		
		handler.sendMessage(Message.obtain(handler, DID_START));
		
		httpClient = new DefaultHttpClient();
		
		// The timeout is in milliseconds. In HttpClient a value of 0 means wait indefinitely.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), mTimeOut);

	    //Set the default socket timeout (SO_TIMEOUT) 
	    //in milliseconds which is the timeout for waiting for data.
	    HttpConnectionParams.setSoTimeout(httpClient.getParams(), mTimeOut);

		try {
			
			HttpResponse response = null;

			switch (method) {
			case GET:
				response = httpClient.execute(new HttpGet(url));
				break;

			case POST:
				HttpPost httpPost = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The body is one form-encoded pair, for example mRequest "req" and data "a b"
				// give "req=a+b".
				params.add(new BasicNameValuePair(mRequest, data));
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,
						"UTF-8");
				httpPost.setEntity(ent);
				response = httpClient.execute(httpPost);
				break;
			
			case PUT:
				HttpPut httpPut = new HttpPut(url);
				// Unlike POST, the data is sent as the raw body, not as a form field.
				StringEntity httpEntity = new StringEntity(data, "UTF-8");
				httpPut.setEntity(httpEntity);
				response = httpClient.execute(httpPut);
				break;
			
			case DELETE:
				response = httpClient.execute(new HttpDelete(url));
				break;
				
			case BITMAP:	
				response = httpClient.execute(new HttpGet(url));
				// BITMAP skips the status check below, so an error page body is also handed to the
				// decoder.
				processBitmapEntity(response.getEntity());
				break;
				
			case FILE:	
				response = httpClient.execute(new HttpGet(url));
				break;
			}

			// GET, POST, PUT and DELETE arrive here; BITMAP has already posted its result.
			if (method < BITMAP) {
				HttpEntity entity = response.getEntity();
				
				try {
					int statusCode = response.getStatusLine().getStatusCode();
					// A non-200 status, or a failure reading the status, still ends in
					// DID_SUCCEED, but with a null result. Handlers must treat a null obj as
					// failure.
					if(statusCode != 200) {
						entity = null;
					}
				} catch (Exception ex) {
					entity = null;
				}
				
				String result = null;
				if(entity != null) {
					result = EntityUtils.toString(entity);
				}
				processEntity(result);
				
			} else if(method > BITMAP) {
				HttpEntity entity = response.getEntity();
				byte[] result = null;
				
				try {
					int statusCode = response.getStatusLine().getStatusCode();
					if(statusCode != 200) {
						entity = null;
					} 
				} catch (Exception e) {
					entity = null;
				}
				
				if(entity != null) {
					result = EntityUtils.toByteArray(entity);
				}
				
				processFileEntity(result);
			}
		} catch (Exception e) {

			// The exception itself is the message obj.
			handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		}

		httpClient.getConnectionManager().shutdown();

		// Outside the try, so the manager is told on both success and error.
		ConnectionManager.getInstance().didComplete(this);
	}

	/**
	 * Method to process the response.
	 * @param result The result returned from Http Connection.
	 * @throws IllegalStateException The IllegalStateException.
	 * @throws IOException The IOException.
	 */
	private void processEntity(String result) throws IllegalStateException,
			IOException {
		
		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, result));
	}
	/**
	 * Method to process a bitmap response.
	 * @param entity The entity returned from Http Connection.
	 * @throws IOException The IOException.
	 */
	private void processBitmapEntity(HttpEntity entity) throws IOException {
		
		// Buffers the whole body in memory before decoding. decodeStream gives null for
		// undecodable data, which is still sent as DID_SUCCEED.
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
		// create the bitmap by reading a stream
		Bitmap bm = BitmapFactory.decodeStream(bufHttpEntity.getContent());
		
		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, bm));
	}
	/**
	 * Method to process a file response.
	 * @param fileByte The bytes returned from Http Connection.
	 * @throws IOException The IOException.
	 */
	private void processFileEntity(byte[] fileByte) throws IOException {
				
		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, fileByte));
	}

	/**
	 * The method encrypts a message with the specified key
	 * @param message
	 *            The message to be encrypted before sending to server
	 * @param key
	 *            The key
	 * @return The encrypted message, or an empty string if encryption failed
	 */
	protected static String encryptAESMessage(Context ctx, String message, String key) {
		
		mContext = ctx;
		
		// Returns "" on failure, never null.
		String encryptedString="";

		try {
			encryptedString = AESCipher.encrypt(message, key);
		} catch (Exception ex) {
			LogManager.writeLogError(mContext, "Encrypt AES Error", ex.toString());
			encryptedString = "";
			ex.printStackTrace();
		}
		
		return encryptedString;
	}

	/**
	 * This decrypt the message received from the server.
	 * 
	 * @param message
	 *            The encrypted message received from server
	 * @param key
	 *            The key
	 * @return The decrypted message if the decryption was successful, NULL
	 *         otherwise
	 */
	protected static String decryptAESMessage(Context ctx, String message, String key) {

		mContext = ctx;
		
		String decryptedMessage=null, toBeReturned = null;

		try {
			decryptedMessage = AESCipher.decrypt(message, key);
		} catch (Exception ex) {
			LogManager.writeLogError(mContext, "Decrypt AES Error", decryptedMessage);
			ex.printStackTrace();
			decryptedMessage = null;			
		}
		
		// A decrypted text that contains any 404 marker is returned as null, the same as a failed
		// decryption.
		if (decryptedMessage != null) {
			//Check for error
			String aux = checkError404(decryptedMessage);
			
			if(aux.length() == 0){
				decryptedMessage = null;
			}
		}

		// Define what to return
		toBeReturned = decryptedMessage;

		return toBeReturned;
	}
	/**
	 * The method encrypt a message with the specified key
	 * @param message
	 *            The message to be encrypted before sending to server
	 * @param key
	 *            The key
	 * @return The encrypted message, or an empty string if encryption failed
	 */
	protected static String encryptRSAMessage(Context ctx, String message, String key) {
		
		mContext = ctx;
		
		String encryptedString="";

		try {
			encryptedString = RSACipher.encrypt(message, key);
		} catch (Exception ex) {
			LogManager.writeLogError(mContext, "Encrypt RSA Error", ex.toString());
			encryptedString = "";
			ex.printStackTrace();
		}
		
		return encryptedString;
	}

	/**
	 * This method decrypts the message received from the server.
	 * 
	 * @param message
	 *            The encrypted message received from server
	 * @param key
	 *            The key
	 * @return The decrypted message if the decryption has successful, NULL
	 *         otherwise
	 */
	protected static String decryptRSAMessage(Context ctx, String message, String key) {
		
		mContext = ctx;
		
		String decryptedMessage = null;
		String toBeReturned = null;
		
		try {
			decryptedMessage = RSACipher.decrypt(message, key);
		} catch (Exception ex) {
			LogManager.writeLogError(mContext, "Decrypt RSA Error", decryptedMessage);
			ex.printStackTrace();
			decryptedMessage = null;
		}

		// Same 404 filtering as the AES path.
		if (decryptedMessage != null) {
			//Check for error
			String aux = checkError404(decryptedMessage);
			
			if(aux.length() == 0){
				decryptedMessage = null;
			}
		}
		
		// Define what to return
		toBeReturned = decryptedMessage;
		
		return toBeReturned;
	}

	/**
	 * Matching ignores case. Returns "" if any marker is found, otherwise the input unchanged. A
	 * null input returns null.
	 */
	protected static String checkError404 (String decryptedMessage) {
				
		if(decryptedMessage != null) {
			if(decryptedMessage.toLowerCase(Locale.getDefault()).contains("404 Error".toLowerCase())) {
				decryptedMessage="";
			} else if(decryptedMessage.toLowerCase(Locale.getDefault()).contains("404 Not Found".toLowerCase())) {
				decryptedMessage="";
			} else if(decryptedMessage.toLowerCase(Locale.getDefault()).contains("Error 404".toLowerCase())) {
				decryptedMessage="";
			} else if(decryptedMessage.toLowerCase(Locale.getDefault()).contains("was not found on this server".toLowerCase())) {
				decryptedMessage="";
			} else if(decryptedMessage.toLowerCase(Locale.getDefault()).contains("HTTP 404".toLowerCase())) {
				decryptedMessage="";
			} else if(decryptedMessage.toLowerCase(Locale.getDefault()).contains("Error 404 Not Found".toLowerCase())) {
				decryptedMessage="";
			} else if(decryptedMessage.toLowerCase(Locale.getDefault()).contains("404 File or Directory Not Found".toLowerCase())) {
				decryptedMessage="";
			} else if(decryptedMessage.toLowerCase(Locale.getDefault()).contains("HTTP 404 Not Found".toLowerCase())) {
				decryptedMessage="";
			} else if(decryptedMessage.toLowerCase(Locale.getDefault()).contains("404 Page Not Found".toLowerCase())) {
				decryptedMessage="";
			}
		}
		
		return decryptedMessage;
	}
	
	/*
	 * The method decodes the signature received from the server.
	 * A signature of "-1" is returned unchanged.
	 */
	protected static String decodeSignatureMessage(Context ctx, String message, String key) {
		
		mContext = ctx;
		
		String decryptedSignature = message;
		
		// "-1" passes through without decryption. A failed decryption returns null, with no 404
		// filtering here. message must not be null.
		if (!message.equals("-1")) {
			try {
				decryptedSignature = AESCipher.decrypt(message, key);
			} catch (Exception ex) {
				decryptedSignature = null;
				ex.printStackTrace();
			}
		}
		
		return decryptedSignature;
	}
	
}
