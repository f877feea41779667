package com.tallemex.tranair.payment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.tallemex.tranair.android.Log;

/**
 * HTTP and XML helpers for the SmartPayments client.
 */
class Util {

	private static final String TAG = "Util";

	/**
	 * Returns the text between the first &lt;tag&gt; and its closing tag, or null when the reply
	 * has no such element.
	 */
	static String retriveFromXMLTag(String xml, String tag) {
		if (xml == null) {
			return null;
		}
		String open = "<" + tag + ">";
		int start = xml.indexOf(open);
		if (start == -1) {
			return null;
		}
		start += open.length();
		int end = xml.indexOf("</" + tag + ">", start);
		if (end == -1) {
			return null;
		}
		return xml.substring(start, end);
	}

	/**
	 * Posts the url-encoded form and returns the reply body. The timeout is in seconds.
	 */
	static String sendHttpPost(String url, String formBody, int timeout, boolean verbose) throws IOException {
		if (verbose) {
			Log.d(TAG, "POST " + url);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout * 1000);
			conn.setReadTimeout(timeout * 1000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			byte[] body = formBody.getBytes("UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			int status = conn.getResponseCode();
			if (status >= 300) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				reply.write(buffer, 0, n);
			}
			in.close();
			String text = reply.toString("UTF-8");
			if (verbose) {
				Log.d(TAG, text);
			}
			return text;
		} finally {
			conn.disconnect();
		}
	}
}
