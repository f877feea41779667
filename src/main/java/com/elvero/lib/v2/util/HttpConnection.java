/*
 * Runs one HTTP request per instance and reports its progress as Handler messages. A public entry
 * method stores the target, timeout and body and calls create(), which hands the object to the
 * shared ConnectionManager through push(). When run() executes, it sends DID_START, issues the
 * request, and then sends either DID_SUCCEED (text, bytes or Bitmap in obj) or DID_ERROR (error
 * code in arg1). It finishes by reporting back through didComplete(). Static helpers wrap the
 * AES/RSA ciphers, returning null on failure, and blank out text that looks like a 404 page.
 */
package com.elvero.lib.v2.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

@SuppressLint("DefaultLocale")
public class HttpConnection implements Runnable {

	// Message Types
	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;

	// Error Types
	public static final int ERROR_MALFORMED_URL_EXCEPTION = 0;
	/**
	 * Error codes are delivered in Message.arg1 of a DID_ERROR message, with the exception itself
	 * in obj.
	 */
	public static final int ERROR_UNSUPPORTED_ENCODING_EXCEPTION = 1;
	public static final int ERROR_CLIENT_PROTOCOL_EXCEPTION = 2;
	public static final int ERROR_SOCKET_TIMEOUT_EXCEPTION = 3;
	public static final int ERROR_CONNECT_TIMEOUT_EXCEPTION = 4;
	public static final int ERROR_IO_EXCEPTION = 5;
	public static final int ERROR_EXCEPTION = 6;

	// Request Types
	private static final int GET = 0;
	private static final int POST = 1;
	private static final int PUT = 5;
	private static final int DELETE = 6;
	/**
	 * The numeric order matters: run() treats codes below this value (0, 1, 5, 6) as text
	 * responses and codes above it (8) as byte responses, while BITMAP is decoded inside the
	 * switch.
	 */
	private static final int BITMAP = 7;
	private static final int FILE = 8;

	private HttpClient httpClient;

	Context mContext;
	String mRequest;
	/**
	 * Used as both the connect and the socket timeout in milliseconds. Entry methods that don't
	 * set it leave the previous value, which is 0 on a fresh object.
	 */
	int mTimeOut;

	// Thread Parameters
	private int method;
	private String url;
	private String data;

	/**
	 * Every message built in run() targets this handler, so results arrive on whichever thread
	 * owns its Looper.
	 */
	private Handler handler;

	/**
	 * new Handler() binds to the calling thread's Looper, so this constructor must run on a thread
	 * that has one.
	 */
	protected HttpConnection() {
		this(new Handler());
	}

	public HttpConnection(Handler _handler) {
		this.handler = _handler;
	}

	/**
	 * The fields must be assigned before push(), because run() reads them once the manager runs
	 * this object.
	 */
	protected void create(int method, String url, String data) {
		this.method = method;
		this.url = url;
		this.data = data;
		ConnectionManager.getInstance().push(this);
	}

	public void get(Context context, String url) {
		this.create(GET, url, null);
	}

	/**
	 * requestTerm becomes the form field name for data. The what argument is not stored.
	 */
	public void post(Context context, String url, int what, String data,
			String requestTerm, int timeOut) {
		mContext = context;
		mRequest = requestTerm;
		mTimeOut = timeOut;
		this.create(POST, url, data);
	}

	/**
	 * Clearing mRequest here keeps a value from an earlier POST from lingering on this object.
	 */
	public void get(Context context, String url, int timeOut) {
		mContext = context;
		mRequest = "";
		mTimeOut = timeOut;
		this.create(GET, url, null);
	}

	public void put(Context context, String url, String data, int timeOut) {
		mContext = context;
		mTimeOut = timeOut;
		this.create(PUT, url, data);
	}

	protected void delete(Context context, String url, int timeOut) {
		this.mContext = context;
		mTimeOut = timeOut;
		this.create(DELETE, url, null);
	}

	protected void bitmap(Context context, String url, int timeOut) {
		this.mContext = context;
		mTimeOut = timeOut;
		this.create(BITMAP, url, null);
	}

	protected void file(Context context, String url, int timeOut) {
		this.mContext = context;
		mTimeOut = timeOut;
		this.create(FILE, url, null);
	}

	@Override
	public void run() {
		HttpResponse response = null;
		// Sent before any network work, so a listener always sees START before SUCCEED or ERROR.
		handler.sendMessage(Message.obtain(handler, DID_START));
		httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
				mTimeOut);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), mTimeOut);

		try {
			switch (method) {
			case GET:
				HttpGet request = new HttpGet(url);
				response = httpClient.execute(request);
				break;
			case POST:
				HttpPost httpPost = new HttpPost(url);
				UrlEncodedFormEntity ent;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// With a null or empty term the POST carries an empty form body. With term "q" and
				// data "a b", the body is "q=a+b", UTF-8 URL-encoded.
				if (mRequest != null && !mRequest.equals("")) {
					params.add(new BasicNameValuePair(mRequest, data));
				}
				ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				httpPost.setEntity(ent);
				response = httpClient.execute(httpPost);
				break;
			case PUT:
				HttpPut httpPut = new HttpPut(url);
				httpPut.setEntity(new StringEntity(data, HTTP.UTF_8));
				response = httpClient.execute(httpPut);
				break;
			case DELETE:
				HttpDelete del = new HttpDelete(url);
				response = httpClient.execute(del);
				break;
			case BITMAP:
				HttpGet bItem = new HttpGet(url);
				response = httpClient.execute(bItem);
				processBitmapEntity(response.getEntity());
				break;
			case FILE:
				HttpGet fItem = new HttpGet(url);
				response = httpClient.execute(fItem);
				break;
			default:
				break;
			}

			// For GET, POST, PUT and DELETE the body is read as a string, and for FILE as bytes.
			// BITMAP already sent its result inside the switch.
			if (method < BITMAP) {
				HttpEntity entity = response.getEntity();
				try {
					// Any status other than 200, or a failure while reading the status, nulls the
					// entity. A 404 therefore still produces DID_SUCCEED, but with a null obj.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						entity = null;
				} catch (Exception e) {
					entity = null;
				}
				String stringResponse = null;
				if (entity != null)
					stringResponse = EntityUtils.toString(entity);
				processEntity(stringResponse);
			} else if (method > BITMAP) {
				HttpEntity entity = response.getEntity();
				try {
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						entity = null;
				} catch (Exception e) {
					entity = null;
				}
				byte[] stringResponse = null;
				if (entity != null)
					stringResponse = EntityUtils.toByteArray(entity);
				processFileEntity(stringResponse);
			}
		} catch (MalformedURLException e) {
			// Each catch sends DID_ERROR with the matching code in arg1, -1 in arg2 and the
			// exception in obj.
			handler.sendMessage(Message.obtain(handler, DID_ERROR,
					ERROR_MALFORMED_URL_EXCEPTION, -1, e));
		} catch (UnsupportedEncodingException e) {
			handler.sendMessage(Message.obtain(handler, DID_ERROR,
					ERROR_UNSUPPORTED_ENCODING_EXCEPTION, -1, e));
		} catch (ClientProtocolException e) {
			handler.sendMessage(Message.obtain(handler, DID_ERROR,
					ERROR_CLIENT_PROTOCOL_EXCEPTION, -1, e));
		} catch (SocketTimeoutException e) {
			// The two timeout catches must come before IOException, which is a supertype of both.
			// Otherwise they would never be reached.
			handler.sendMessage(Message.obtain(handler, DID_ERROR,
					ERROR_SOCKET_TIMEOUT_EXCEPTION, -1, e));
		} catch (ConnectTimeoutException e) {
			handler.sendMessage(Message.obtain(handler, DID_ERROR,
					ERROR_CONNECT_TIMEOUT_EXCEPTION, -1, e));
		} catch (IOException e) {
			handler.sendMessage(Message.obtain(handler, DID_ERROR,
					ERROR_IO_EXCEPTION, -1, e));
		} catch (Exception e) {
			handler.sendMessage(Message.obtain(handler, DID_ERROR,
					ERROR_EXCEPTION, -1, e));
		}
		// This is reached after success or after any caught Exception, so the client is always
		// shut down and the manager always notified.
		httpClient.getConnectionManager().shutdown();
		ConnectionManager.getInstance().didComplete(this);
	}

	private void processEntity(final String response)
			throws IllegalStateException, IOException {
		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, response));
	}

	/**
	 * The entity is fully buffered before decoding. The HTTP status is not checked here, and
	 * BitmapFactory yields null when the bytes are not an image, which is still sent as
	 * DID_SUCCEED.
	 */
	private void processBitmapEntity(HttpEntity entity) throws IOException {
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
		Bitmap bm = BitmapFactory.decodeStream(bufHttpEntity.getContent());
		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, bm));
	}

	private void processFileEntity(byte[] entity) throws IOException {
		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, entity));
	}

	/**
	 * Returns null and logs the error if the cipher throws.
	 */
	public static String encryptAESMessage(String message, String key) {
		String encryptMessage = null;
		try {
			encryptMessage = AESCipher.encrypt(message, key);
		} catch (Exception e) {
			LibLogging.writeLibLogError("Encrypt AES Error", e.toString());
			e.printStackTrace();
		}

		return encryptMessage;
	}

	/**
	 * Returns null when decryption throws, when the plaintext is empty, or when checkError404
	 * recognises an error page. Otherwise it returns the plaintext unchanged.
	 */
	public static String decryptAESMessage(String message, String key) {
		String decryptMessage = null;
		String toBeReturned = null;
		try {
			decryptMessage = AESCipher.decrypt(message, key);
		} catch (Exception e) {
			LibLogging.writeLibLogError("Decrypt AES Error", decryptMessage);
			e.printStackTrace();
		}

		if (decryptMessage != null) {
			String m = checkError404(decryptMessage);
			if (m.length() != 0) {
				toBeReturned = m;
			}
		}

		return toBeReturned;
	}

	public static String encryptRSAMessage(String message, String key) {
		String encryptMessage = null;
		try {
			encryptMessage = RSACipher.encrypt(message, key);
		} catch (Exception e) {
			LibLogging.writeLibLogError("Encrypt RSA Error", e.toString());
			e.printStackTrace();
		}

		return encryptMessage;
	}

	protected static String decryptRSAMessage(String message, String key) {
		String decryptMessage = null;
		String toBeReturned = null;
		try {
			decryptMessage = RSACipher.decrypt(message, key);
		} catch (Exception e) {
			LibLogging.writeLibLogError("Decrypt RSA Error", decryptMessage);
			e.printStackTrace();
		}

		if (decryptMessage != null) {
			String m = checkError404(decryptMessage);
			if (m.length() != 0) {
				toBeReturned = m;
			}
		}
		return toBeReturned;
	}

	/**
	 * Case-insensitive substring test against common 404 page phrases. A match returns "", no
	 * match returns the input, and null input returns null. For example, "<h1>404 Page Not
	 * Found</h1>" matches the second test and gives "".
	 */
	protected static String checkError404(String message) {
		String toBeReturned = message;
		if (toBeReturned != null) {
			if (toBeReturned.toLowerCase(Locale.getDefault()).contains(
					"404 Error".toLowerCase())) {
				toBeReturned = "";
			} else if (toBeReturned.toLowerCase(Locale.getDefault()).contains(
					"404 Not Found".toLowerCase())) {
				toBeReturned = "";
			} else if (toBeReturned.toLowerCase(Locale.getDefault()).contains(
					"Error 404".toLowerCase())) {
				toBeReturned = "";
			} else if (toBeReturned.toLowerCase(Locale.getDefault()).contains(
					"was not found on this server".toLowerCase())) {
				toBeReturned = "";
			} else if (toBeReturned.toLowerCase(Locale.getDefault()).contains(
					"HTTP 404".toLowerCase())) {
				toBeReturned = "";
			} else if (toBeReturned.toLowerCase(Locale.getDefault()).contains(
					"Error 404 Not Found".toLowerCase())) {
				toBeReturned = "";
			} else if (toBeReturned.toLowerCase(Locale.getDefault()).contains(
					"404 File or Directory Not Found".toLowerCase())) {
				toBeReturned = "";
			} else if (toBeReturned.toLowerCase(Locale.getDefault()).contains(
					"HTTP 404 Not Found".toLowerCase())) {
				toBeReturned = "";
			} else if (toBeReturned.toLowerCase(Locale.getDefault()).contains(
					"404 Page Not Found".toLowerCase())) {
				toBeReturned = "";
			} 
		}

		return toBeReturned;
	}

	/**
	 * A message exactly equal to "-1" is returned as is, without decrypting. Any other value is
	 * AES-decrypted with key, and null is returned if that throws. A null message throws
	 * NullPointerException at compareTo.
	 */
	protected static String decodeSignatureMessage(Context context,
			String message, String key) {
		String decodeMessage = message;

		int check = decodeMessage.compareTo("-1");

		if (check != 0) {
			try {
				decodeMessage = AESCipher.decrypt(message, key);
			} catch (Exception e) {
				decodeMessage = null;
				e.printStackTrace();
			}
		}

		return decodeMessage;
	}

}
