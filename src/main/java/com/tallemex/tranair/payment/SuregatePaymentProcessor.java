/*
 * Charges a swiped card through a remote payment gateway over HTTPS. processTrack2Payment strips
 * the sentinels from the raw swipe and extracts the card number and an MMYY expiry from either
 * standard track 2 data or a fixed-position "C<" layout, then hands both to process. process
 * builds a URL-encoded form from those values and from credentials and identifiers read from
 * TranAirSettings, POSTs it, parses the XML reply and fills in a PaymentResult. Each call opens
 * its own connection, and the static code table is built once when the class loads.
 */
package com.tallemex.tranair.payment;

import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.android.Log;
import com.tallemex.tranair.android.XmlUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SuregatePaymentProcessor implements PaymentProcessor {
	private static final String TAG = "TranAir - Suregate";
	private static final LinkedHashMap<Integer, String> RESPONSE_CODES;
	/**
	 * Requests are POSTs that carry the form in the body, so the trailing '?' leaves the query
	 * string empty.
	 */
	private static final String CC_URL = "https://secure.suregate.net/ws/transact.asmx/ProcessCreditCard?";
	private static final String CC_VERB = "Sale";
	public static final String GC_URL = "https://secure.suregate.net/ws/transact.asmx/ProcessGiftCard?";
	public static final String GC_VERB = "Redeem";
	/**
	 * Fourteen digits at one-second resolution, in the device's default time zone; see
	 * generateOrderId.
	 */
	private static final String TIMESTAMP_PATTERN = "yyyyMMddHHmmss";

	/**
	 * A null swipe throws NullPointerException, and one too short for the substrings below throws
	 * StringIndexOutOfBoundsException. The caller can also get null back, when process cannot
	 * parse the gateway's reply.
	 */
	@Override
	public PaymentResult processTrack2Payment(String track2Data, final BigDecimal amount, final BigDecimal surcharge)
			throws IndexOutOfBoundsException, NullPointerException {

		String checkTrack2Data;
		String cardNum;
		String expDate;

		// Start off by just grabbing the raw data, minus the begin and end
		// sentinels.
		checkTrack2Data = track2Data.substring( 1, track2Data.length() - 1 );
		// Now find the Credit card number and expiries
		// Try Track2 first
		int fs = checkTrack2Data.indexOf( "=" );
		// With sentinels removed, ";1234567890123456=2512101?" becomes "1234567890123456=2512101".
		// The '=' is at index 16, so everything before it is the card number.
		if (fs != -1) {
			cardNum = trimAtNull( checkTrack2Data.substring( 0, fs ) );
			// Track 2 stores the expiry as YYMM right after '='. Swapping the two pairs yields
			// MMYY: "2512" becomes "12" + "25" = "1225".
			expDate = checkTrack2Data.substring( fs + 3, fs + 5 ) + checkTrack2Data.substring( fs + 1, fs + 3 );
		}
		// Alternate "C<" format: rebuild it as track 2 data
		else if (checkTrack2Data.startsWith( "C<", 0 ) ) {
			// In this layout the 16-digit card number sits at indices 2 to 17, and the expiry
			// pairs sit at 21–22 and 23–24. The pairs are swapped into MMYY just as in the branch
			// above.
			cardNum = trimAtNull( checkTrack2Data.substring( 2, 18 ) );
			expDate = checkTrack2Data.substring( 23, 23 + 2 ) + checkTrack2Data.substring( 21, 21 + 2 );
			// Rebuilds a track 2 style string: ";" plus the card digits, then "=" plus everything
			// from index 21 on. Each piece is cut at any NUL character first.
			checkTrack2Data = trimAtNull( ";" + checkTrack2Data.substring( 2, 2 + 16 ) ) + "=" + trimAtNull( checkTrack2Data.substring( 21, checkTrack2Data.length() ) );
			// The last two characters of the rebuilt string are dropped and a '?' end sentinel is
			// added. This result becomes the MagData actually sent.
			track2Data = checkTrack2Data.substring( 0, checkTrack2Data.length() - 2 ) + "?";
		}
		else {
			// Without '=' or a "C<" prefix, the whole stripped string is treated as the card
			// number and no expiry is sent.
			cardNum = checkTrack2Data;
			expDate = "";
		}
		Pattern pattern = Pattern.compile( "^8928" );
		Matcher matcher = pattern.matcher( cardNum );
		boolean found = matcher.find();

		PaymentResult result = null;

		if (found) {
			// Gift Card
			throw new UnsupportedOperationException( "You haven't implemented GC processing yet!!!!" );
		}
		// Credit Card - default
		else {
			// track2Data here is either the original swipe or the string rebuilt from the "C<"
			// layout.
			result = process( track2Data, cardNum, expDate, amount, CC_URL, CC_VERB );
		}

		return result;
	}

	private static String trimAtNull( String str ) {
		int i = str.indexOf( 0 );
		return (i >= 0) ? str.substring( 0, i ) : str;
	}

	/**
	 * The result always starts incomplete and is marked complete only when the reply's Result code
	 * is 0. Transport failures are turned into error messages, but an unparseable XML body makes
	 * this return null.
	 */
	private static PaymentResult process( String track2Data, final String cardNum, final String expDate,
			final BigDecimal grandTotalAmount, final String url, final String verb ) {
		String orderNum;
		PaymentResult result;
		Map<String, String> params;
		byte[] data;
		DataOutputStream outputStream = null;
		HttpURLConnection conn = null;

		// Combines the unit id with a timestamp, so two calls from the same unit within the same
		// second produce the same order number.
		orderNum = generateOrderId();

		result = new PaymentResult();
		result.setPaymentMethod( PaymentMethod.CREDIT );
		result.setOrderNo( orderNum );

		// LinkedHashMap keeps insertion order, so the form fields go out in exactly this sequence.
		// Values are encoded here, while getFormData writes the keys unencoded.
		params = new LinkedHashMap<String, String>();
		params.put( "UserName", formEncode( TranAirSettings.getPaymentUser() ) );
		params.put( "Password", formEncode( TranAirSettings.getPaymentPassword() ) );
		params.put( "TransType", formEncode( verb ) );
		params.put( "CardNum", formEncode( cardNum ) );
		params.put( "ExpDate", formEncode( expDate ) );
		params.put( "MagData", formEncode( track2Data ) );
		params.put( "NameOnCard", "" );
		// toPlainString avoids exponent notation: an amount held as 1E+1 is sent as "10", not
		// "1E+1".
		params.put( "Amount", formEncode( grandTotalAmount.toPlainString() ) );
		// Only the part of the driver name before the first '-' is sent, so "D12-A" becomes "D12".
		// A name with no '-' is sent whole.
		params.put( "InvNum", formEncode( TranAirSettings.getDriverName().split( "-" )[0] ) );
		params.put( "PNRef", "" );
		// Only credit sales carry the empty address and CVV fields.
		if (verb.equals( CC_VERB )) {
			params.put( "Zip", "" );
			params.put( "Street", "" );
			params.put( "CVNum", "" );
		}
		// No Force flag, so the gateway still refuses an accidental duplicate sale.
		params.put( "ExtData", "" );
		data = getFormData( params );

		try {
			conn = (HttpURLConnection) new URL( url ).openConnection();
			conn.setDoOutput( true );
			conn.setRequestMethod( "POST" );
			conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
			// The length is taken from the encoded byte array, which matches the body because
			// URL-encoded values are ASCII.
			conn.setRequestProperty( "Content-Length", Integer.toString( data.length ) );

			outputStream = new DataOutputStream( conn.getOutputStream() );
			outputStream.write( data );
			outputStream.flush();

			int responseCode = conn.getResponseCode();
			// Any status below 300 is treated as a reply worth parsing; anything else takes the
			// early-return branch.
			if (responseCode < 300) {
				String xml;
				Scanner scanner = new Scanner( conn.getInputStream() );
				try {
					// The "\A" delimiter makes the whole stream a single token. An empty body
					// makes next() throw NoSuchElementException, which is not caught here.
					xml = scanner.useDelimiter( "\\A" ).next();
				}
				finally {
					scanner.close();
				}
				Log.d( TAG, "XML:\n" + xml );
				Document document;
				try {
					document = XmlUtils.parseXmlString( xml );
				}
				catch (Exception e) {
					Log.e( TAG, "error parsing xml", e );
					// Returns null instead of the partly filled result, so the order number set
					// above is not passed back in this case.
					return null;
				}

				Element root = document.getDocumentElement();
				String responseCodeStr;
				String responseMessage;

				int code;

				responseCodeStr = XmlUtils.getValue( root, "Result" );
				responseMessage = XmlUtils.getValue( root, "RespMSG" );

				Log.i( TAG, "result:" + responseMessage + "(" + responseCodeStr + ")" );

				// The default stays at -100 when Result is missing or not numeric
				// (Integer.valueOf(null) also throws NumberFormatException), so such replies fall
				// into the failure branch.
				code = -100;
				try {
					code = Integer.valueOf( responseCodeStr );
				}
				catch (NumberFormatException ignored) {
				}
				// Only 0 counts as approval. PNRef and AuthCode are read from the reply only in
				// that case.
				if (code == 0) {
					result.setComplete( true );

					String refNumber = XmlUtils.getValue( root, "PNRef" );
					Log.i( TAG, "Ref #:" + refNumber );
					result.setReferenceNo( refNumber );
					String authNumber = XmlUtils.getValue( root, "AuthCode" );
					Log.i( TAG, "Auth #:" + authNumber );
					result.setAuthorizationNo( authNumber );
				}
				else {
					Log.i( TAG, "Transaction Failed" );
					result.setErrorMessage( "Transaction Failed: " + responseMessage + "(" + responseCodeStr + ")" );
					result.setComplete( false );
				}
			}
			else {
				Log.e( TAG, "HTTP RESPONSE CODE: " + Integer.toString( responseCode ) );
				result.setErrorMessage( "Transmission failed: " + Integer.toString( responseCode ) );
				result.setComplete( false );
				// The finally block below still runs after this return, closing the stream and
				// disconnecting.
				return result;
			}
		}
		catch (MalformedURLException e1) {
			Log.e( TAG, Log.getStackTrace( e1 ) );
			result.setComplete( false );
			result.setErrorMessage( e1.getMessage() );
		}
		catch (IOException e2) {
			// Connection, write and read errors all end here, and the exception's message becomes
			// the error text.
			Log.e( TAG, Log.getStackTrace( e2 ) );
			result.setComplete( false );
			result.setErrorMessage( e2.getMessage() );
		}
		finally {
			// Runs on every path, including the early returns, so the stream is closed before the
			// connection is dropped.
			if (outputStream != null) {
				try {
					outputStream.close();
				}
				catch (IOException e3) {
					Log.e( TAG, Log.getStackTrace( e3 ) );
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * Null passes through as null, and getFormData then sends the field with an empty value. UTF-8
	 * support is required of every JVM, so the catch exists only to satisfy the checked exception.
	 */
	private static String formEncode( String value ) {
		if (value == null)
			return null;
		try {
			return URLEncoder.encode( value, "UTF-8" );
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Joins the entries as key=value pairs separated by '&'. For example, {A="1", B=null} becomes
	 * "A=1&B=".
	 */
	private static byte[] getFormData( Map<String, String> parameters ) {
		String formData;
		StringBuilder dataBuff;

		dataBuff = new StringBuilder();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			if (dataBuff.length() > 0)
				dataBuff.append( "&" );
			dataBuff.append( parameter.getKey() );
			dataBuff.append( "=" );
			if (parameter.getValue() != null)
				dataBuff.append( parameter.getValue() );
		}
		formData = dataBuff.toString();

		// Uses the platform default charset. The encoded values are plain ASCII, so the byte count
		// equals the character count.
		return formData.getBytes();
	}

	/**
	 * A new SimpleDateFormat is created on each call because instances are not thread-safe.
	 * Locale.US keeps the digits in ASCII.
	 */
	private static String generateOrderId() {
		DateFormat sdf;
		sdf = new SimpleDateFormat( TIMESTAMP_PATTERN, Locale.US );
		return TranAirSettings.getUnitId() + "-" + sdf.format( new Date() );
	}

	static {
		// Maps gateway Result codes to text, in insertion order. The -100 entry is the same value
		// process falls back to when the Result field cannot be parsed.
		RESPONSE_CODES = new LinkedHashMap<Integer, String>();
		// Header ERRORS
		RESPONSE_CODES.put( -100, "Transaction NOT Processed; Generic Host Error" );

		RESPONSE_CODES.put( 0, "Approved" );
		RESPONSE_CODES.put( 1, "User Authentication Failed" );
		RESPONSE_CODES.put( 9, "Invalid Parameter Stream" );
		RESPONSE_CODES.put( 10, "Too Many Line Items" );
		RESPONSE_CODES.put( 11, "Client Timeout Waiting for Response" );
		RESPONSE_CODES.put( 12, "Decline" );
		RESPONSE_CODES.put( 13, "Referral" );
		RESPONSE_CODES.put( 14, "Transaction Type Not Supported In This Version" );
		RESPONSE_CODES.put( 19, "Original Transaction ID Not Found" );
		RESPONSE_CODES.put( 20, "Customer Reference Number Not Found" );
		RESPONSE_CODES.put( 22, "Invalid ABA Number" );
		RESPONSE_CODES.put( 23, "Invalid Account Number" );
		RESPONSE_CODES.put( 24, "Invalid Expiration Date" );
		RESPONSE_CODES.put( 25, "Transaction Type Not Supported by Host" );
		RESPONSE_CODES.put( 26, "Invalid Reference Number" );
		RESPONSE_CODES.put( 27, "Invalid Receipt Information" );
		RESPONSE_CODES.put( 28, "Invalid Check Holder Name" );
		RESPONSE_CODES.put( 29, "Invalid Check Number" );
		RESPONSE_CODES.put( 30, "Check DL Verification Requires DL State" );
		RESPONSE_CODES.put( 40, "Transaction did not connect (to NCN because SecureNCIS is not running on the web server)" );
		RESPONSE_CODES.put( 50, "Insufficient Funds Available" );
		RESPONSE_CODES.put( 99, "General Error" );

		RESPONSE_CODES.put( 100, "Invalid Transaction Returned from Host" );
		RESPONSE_CODES.put( 101, "Timeout Value too Small or Invalid Time Out Value" );
		RESPONSE_CODES.put( 102, "Processor Not Available" );
		RESPONSE_CODES.put( 103, "Error Reading Response from Host" );
		RESPONSE_CODES.put( 104, "Timeout waiting for Processor Response" );
		RESPONSE_CODES.put( 105, "Credit Error" );
		RESPONSE_CODES.put( 106, "Host Not Available" );
		RESPONSE_CODES.put( 107, "Duplicate Suppression Timeout" );
		RESPONSE_CODES.put( 108, "Void Error" );
		RESPONSE_CODES.put( 109, "Timeout Waiting for Host Response" );
		RESPONSE_CODES.put( 110, "Duplicate Transaction" );
		RESPONSE_CODES.put( 111, "Capture Error" );
		RESPONSE_CODES.put( 112, "Failed AVS Check" );
		RESPONSE_CODES.put( 113, "Cannot Exceed Sales Cap" );

		// More standard errors
		RESPONSE_CODES.put( 1000, "Generic Host Error" );
		RESPONSE_CODES.put( 1001, "Invalid Login" );
		RESPONSE_CODES.put( 1002, "Insufficient Privilege or Invalid Amount" );
		RESPONSE_CODES.put( 1003, "Invalid Login Blocked" );
		RESPONSE_CODES.put( 1004, "Invalid Login Deactivated" );
		RESPONSE_CODES.put( 1005, "Transaction Type Not Allowed" );
		RESPONSE_CODES.put( 1006, "Unsupported Processor" );
		RESPONSE_CODES.put( 1007, "Invalid Request Message" );
		RESPONSE_CODES.put( 1008, "Invalid Version" );
		RESPONSE_CODES.put( 1010, "Payment Type Not Supported" );
		RESPONSE_CODES.put( 1011, "Error Starting Transaction" );
		RESPONSE_CODES.put( 1012, "Error Finishing Transaction" );
		RESPONSE_CODES.put( 1013, "Error Checking Duplicate" );
		RESPONSE_CODES.put( 1014, "No Records To Settle (in the current batch)" );
		RESPONSE_CODES.put( 1015, "No Records To Process (in the current batch)" );
	}
}
