/*
 * Provides a payment client that activates a device, opens gateway sessions, submits sales,
 * refunds and voids, and drives a card swiper. Activation takes a ten-character code and works on
 * background threads in this order: provisioning, stored settings, player session, then RoamPay
 * session. The first five characters are sent in a SOAP request, and the returned settings are
 * XOR-decoded with the last five and written to a private file. Those settings are reloaded to
 * open a player session, and a polling thread waits for its guid before opening the RoamPay
 * session whose guid every online transaction needs. Transactions either write encrypted
 * pipe-separated records to "tx…dat" files when offline, or send name-value lists whose responses
 * come back through RoamAPICallHandler and MyApiResultsHandler as RoamApiResults. Swiper events
 * reach the caller through StateChangedListener.
 */
package com.allavik.player.android.roampayapi;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;

import com.bbpos.swiper.Base64Coder;
import com.bbpos.swiper.SwiperController;
import org.apache.commons.codec.binary.Base64;
import com.allavik.util.GatewayMethods;
import com.allavik.util.Nvp;
import com.allavik.util.PlayerSettings;
import com.allavik.util.RoamApiCallMethods;
import com.allavik.util.Utils;
import com.tallemex.tranair.TranAirSettings;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class RoamPayApi {

	
	/**
	 * The constant names form the first pipe-separated field of each offline record, and
	 * handleOfflineTransactions compares against them to choose which record builder runs.
	 */
	private enum TRANSACTION_TYPE {
		cashSale, refund, voidSale, creditSale
	}
	
	/**
	 * These codes are what every handler's onError receives. Several of them also have a matching
	 * message string below.
	 */
	public enum RoamPayApiErrors {
		ERROR_MSG_OFFLINE, 
		ERROR_MSG_INVALID_CREDITENTIALS, 
		ERROR_MSG_INVALID_ACTIVATION, 
		ERROR_MSG_NO_SETTINGS, 
		ERROR_MSG_GENERAL_INITIATE_SESSION, 
		ERROR_MSG_NO_INITIATE_SESSION, 
		ERROR_MSG_UNEXPECTED_ERROR_VALIDATING_SETTINGS, 
		ERROR_MSG_GENERAL_ACTIVATION_ERROR, 
		ERROR_MSG_IO_EXCEPTION, 
		ERROR_MSG_CREDIT_SALE_AMT_NULL, 
		ERROR_MSG_CREDIT_SALE_AMT_ZERO_NEGATIVE, 
		ERROR_MSG_CREDIT_SALE_AMT_REACH_MAX, 
		ERROR_MSG_CREDIT_SALE_AMT_TOO_MANY_DECIMAL, 
		ERROR_MSG_CREDIT_SALE_AMT_ONE_DECIMAL, 
		ERROR_MSG_UNEXPECTED_ERROR_CONNECTING_GATEWAY, 
		ERROR_MSG_INVALID_URL, 
		ERROR_MSG_HTTP_RESPONSE_NOT_OK, 
		ERROR_MSG_UNEXPECTED_ERROR_INITIATING_ROAMPAYSESSION, 
		ERROR_MSG_HTTP_RESPONSE_NULL, 
		ERROR_MSG_UNEXPECTED_ERROR_READING_SELF_PROVISIONING_FILE
	}
	
	/**
	 * ERROR_MSG_NO_INITIATE_SESSION is the error text placed on RoamApiResults when a transaction
	 * is attempted without a RoamPay session guid. ProvisionRunner copies
	 * ERROR_MSG_INVALID_CREDITENTIALS into errorMsg.
	 */
	public static final String ERROR_MSG_OFFLINE = "Error 1: Offline (unable to connect to Server)";
	public static final String ERROR_MSG_INVALID_CREDITENTIALS = "Error 2: Invalid Gateway Credentials";
	public static final String ERROR_MSG_INVALID_ACTIVATION = "Error 3: Invalid Activation Code";
	public static final String ERROR_MSG_GENERAL_ACTIVATION_ERROR = "Error 7: General Activation Code Error";
	public static final String ERROR_MSG_NO_INITIATE_SESSION = "Error: 6: Missing credentials info.  Please initiateSession first.";
	public static final String ERROR_MSG_GENERAL = "Error: 5: General InitiateSession Errors";
	
	/**
	 * These are sender ids carried by each request. The response handlers compare getSenderId
	 * against INITIATE_SESSION_ID (0) and INITIATE_ROAMPAYSESSION_ID (1) to recognise the two
	 * session replies, while the transaction ids only travel with their calls.
	 */
	public static final int INITIATE_CCPAYMENT_ID = 2;
	private static final int INITIATE_ROAMPAYSESSION_ID = 1;
	private static final int INITIATE_SESSION_ID = 0;
	private static final int INITIATE_VOID_SALE_ID = 3;
	private static final int INITIATE_REFUND_ID = 4;
	private static final int INITIATE_CASH_SALE_ID = 5;
	private static final boolean DEBUG_SETTINGS = false;
	private static final String ROAMPAY_SESSION_COLUMN = "roampaySession";
	/**
	 * Once this many stored offline files exist, writeTransactions refuses to write another
	 * record.
	 */
	private static final int STORED_TRANS_LIMIT = 40;
	static final String SESSION_COLUMN = "session";
	
	private static final String SELF_PROVISION_URL = "https://provisioning.example/Phones/ViralProvisioningAPI.asmx";
	/**
	 * The single %s is filled by ProvisionRunner with the five-character activation key taken from
	 * the front of the activation code.
	 */
	private static final String PROVISION_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><downloadSettings xmlns=\"http://provisioning.example/vprov/\"><registrationToken>%s</registrationToken></downloadSettings></soap:Body></soap:Envelope>";
	/**
	 * Once ProvisionRunner rewrites the "ROAM-" prefix, the provisioned settings must contain all
	 * three of these keys. Their values are XOR-decoded in place before the settings are validated
	 * and stored.
	 */
	private static final String PK1_NAME = "com.allavik.prov.pk1";
	private static final String PK2_NAME = "com.allavik.prov.pk2";
	private static final String CREDENTIALS_HASH_NAME = "com.allavik.prov.credentialsHash";

	/**
	 * This name is mutable and static, so it is shared by every instance. Both initiateSession and
	 * createContext replace it with any non-empty path. ProvisionRunner writes the settings under
	 * this name, and initiateAfterActivate and createContext read them back from it.
	 */
	public static String PROVISION_FILE_NAME = "provision";
	
	public static final String APP_DATA_KEY = null;
	private static final String LOG_TAG = RoamPayApi.class.getName();
	/**
	 * getRefundInput encrypts these three values with the payment crypto and sends them as the
	 * refund's card number, CVV2 and expiry.
	 */
	private static  String TEST_CARD_NBR = "5555111111111111";
	private static  String TEST_CVV2 = "111";
	private static  String TEST_EXPIRES = "1112";
	/**
	 * The six-argument initiateSession overload uses these defaults for the application metadata.
	 */
	private static  String APP_GUID = "YOUR_APP_GUID";
	private static  int APP_VERSION = 1;
	private static  String APP_NAME = "RoamPayApi";
	/**
	 * These are static, so the latest initiateSession on any instance replaces them.
	 * getInitiateRoamPaySessionNvps reads them when the RoamPay session request is built.
	 */
	private static String username = "YOUR_USERNAME";
	private static String password = "YOUR_PASSWORD";
	private static final String INTENT_ACTION_CALL_STATE = "com.bbpos.swiper.CALL_STATE";
	/**
	 * The activation code must be exactly ACTIVATION_CODE_LENGTH characters long. ProvisionRunner
	 * splits it at ACTIVATION_KEY_LENGTH into the request key and the XOR key.
	 */
	private static final int ACTIVATION_KEY_LENGTH = 5;
	private static final int ACTIVATION_CODE_LENGTH = 10;
	/**
	 * The value is in milliseconds. It is used both as the limit for waiting on the player session
	 * and as the timeout given to network handlers.
	 */
	private static final int TIMEOUT_DEFAULT = 30000;
	
	private Context context = null;
	private AppContext appContext;
	private AppMetaData meta;
	/**
	 * The most recent initiateSwipe replaces this handler, and StateChangedListener forwards every
	 * swiper event to it.
	 */
	private ApiSwipeHandler swipeHandler = null;
	private InitiateSwipeResults intiateSwipeResults = null;
	private String outMsg = "";
	private String outMsg2 = "";
	private SwiperController swiperController = null;
	private SwiperController.SwiperStateChangedListener stateChangedListener = null;
	/**
	 * RoamAPICallHandler stores each method's latest response name-value pairs here, keyed by the
	 * API method name.
	 */
	private HashMap<String, Vector<Nvp>> roamAPICallResultsMap = new HashMap<String, Vector<Nvp>>();
	private String errorMsg = "";
	/**
	 * getStoredTransaction reads at most this many characters of a stored offline record.
	 */
	private int OFFLINE_FILE_CHAR_SIZE = 1000;
	/**
	 * InitiateSessionHandler writes this on a network callback thread, and the polling thread in
	 * initiateSessions reads it. Declaring it volatile lets the poller see the new value. It is ""
	 * before a session and "-1" is treated as not ready.
	 */
	private volatile String sessionGuid = "";
	/**
	 * The value is "" after initiateSession resets it, and "-1" when the gateway reply had no
	 * sessionGuid. Online transactions refuse to run on null, "" or "-1".
	 */
	private String roamPaySessionGuid = "";
	private InitiateSessionResults initiateSessionResults = null;
	TextView tx = null;
	private int timeout = TIMEOUT_DEFAULT;
	
	/**
	 * The context must wrap a base context, because initiatePlayerSessionGuid casts it to
	 * ContextWrapper. It is also used for private file I/O and the swiper.
	 */
	public RoamPayApi(Context ctx) {
		context = ctx;
	}
	
	/**
	 * The timeout is in milliseconds. It only affects sessions and calls created after this is
	 * set, because each handler copies the value when it is built.
	 */
	public void setTimeout(int mSeconds) {
		timeout = mSeconds;
	}
	
	/**
	 * Both session guids are cleared first, so online transactions are refused until the new
	 * RoamPay session arrives. The method returns almost at once: the code's length is checked
	 * here, and provisioning plus both session requests continue on background threads. Their
	 * outcome is reported through activateHandler.
	 */
	public void initiateSession(String activationCode, String path, String userLogin, String userPwd, int appVersion, String appGuid, String appName, ActivateSessionHandler activateHandler) {
		if (path != null && !path.equals("")) {
			PROVISION_FILE_NAME = path;
		}
		sessionGuid = "";
		roamPaySessionGuid = "";	
		initiateSessionResults = new InitiateSessionResults();
		
		username = userLogin;
		password = userPwd;
		meta = new AppMetaData(appGuid, appVersion, appName);
		validateActivationCode(activationCode, context, activateHandler);
	}
	
	/**
	 * The qaSettings flag is not read. The call is delegated with the class's default application
	 * guid, version and name.
	 */
	public void initiateSession(String activationCode, String path, String userLogin, String userPwd, boolean qaSettings, ActivateSessionHandler activateHandler) {
		initiateSession(activationCode, path, userLogin, userPwd, APP_VERSION, APP_GUID, APP_NAME, activateHandler);
	}
	
	/**
	 * The public entry point always passes isEncrypted as false, so every field is treated as
	 * plain text.
	 */
	public void creditSale(String transactionId, String orderNumber, String transactionLabel, String email, String sendReceipt, String zip, String name, String address1, String address2, String city, String stateOrProvince, String country, String offlinePreviouslyCanceled, String cvv2, String amount, String creditCardNum, String cardExpires, String phone, String scratchpadId, String encryptedTrack1, String encryptedTrack2, String redactedAccountNumber, String ksn, String cardholderName, boolean offline, RoamPayApiResultsHandler resultsHandler) {
		creditSale(transactionId, orderNumber, transactionLabel, email, sendReceipt, zip, name, address1, address2, city, stateOrProvince, country, offlinePreviouslyCanceled, cvv2, amount, creditCardNum, cardExpires, phone, scratchpadId, encryptedTrack1, encryptedTrack2, redactedAccountNumber, ksn, cardholderName, offline, false, resultsHandler);
	}
	
	/**
	 * The offline branch runs before the session check, so offline sales can be stored without any
	 * session. An online sale must pass the session check and then amount validation before the
	 * request map is built and sent with a MyApiResultsHandler wrapper.
	 */
	private void creditSale(String transactionId, String orderNumber, String transactionLabel, String email, String sendReceipt, String zip, String name, String address1, String address2, String city, String stateOrProvince, String country, String offlinePreviouslyCanceled, String cvv2, String amount, String creditCardNum, String cardExpires, String phone, String scratchpadId, String encryptedTrack1, String encryptedTrack2, String redactedAccountNumber, String ksn, String cardholderName, boolean offline, boolean isEncrypted, RoamPayApiResultsHandler resultsHandler) {
		
		RoamApiResults apiResults = new RoamApiResults();
		
		if (offline) {
			String offlineResults = handleOfflineTransactions(TRANSACTION_TYPE.creditSale.name(), transactionId, orderNumber, transactionLabel, email, sendReceipt, zip, name, address1, address2, city, stateOrProvince, country, offlinePreviouslyCanceled, amount, phone, offline, cvv2, creditCardNum, cardExpires, scratchpadId, encryptedTrack1, encryptedTrack2, redactedAccountNumber, ksn, cardholderName);
			// Success is detected by the substring "Success", which only the success message from
			// writeTransactions contains.
			if (offlineResults.contains("Success")) {
				apiResults.setSuccess(true);
			} else {
				apiResults.setError(offlineResults);
			}
			resultsHandler.onResponse(apiResults);
			return;
		}
		
		if (roamPaySessionGuid==null || roamPaySessionGuid.equals("") || roamPaySessionGuid.equals("-1")) {
			apiResults.setError(ERROR_MSG_NO_INITIATE_SESSION);
			resultsHandler.onResponse(apiResults);
			return;
		}
		ActivateSessionHandler myActivateSessionHandler = null;
		RoamPayApiErrors error = null;
		
		// When validation fails, validateCreditCardInput has already called
		// resultsHandler.onError, so returning here avoids a second callback.
		error = validateCreditCardInput(resultsHandler, amount);
		if (error != null) {
			return;
		}
		HashMap valuesMap = getCreditCardInput(transactionId, orderNumber, transactionLabel, email, sendReceipt, zip, name, address1, address2, city, stateOrProvince, country, offlinePreviouslyCanceled, cvv2, amount, creditCardNum, cardExpires, phone, scratchpadId, encryptedTrack1, encryptedTrack2, redactedAccountNumber, ksn, cardholderName, isEncrypted);
		myActivateSessionHandler = new MyApiResultsHandler(resultsHandler);
		executeRoamAPIByMethod(RoamApiCallMethods.submitCcPayment.name(), valuesMap, INITIATE_CCPAYMENT_ID, myActivateSessionHandler);
	}
	
	/**
	 * Amounts are checked in order, and the first rule that fails wins. "0", "00.0" and ".00" are
	 * zero, and any "-" counts as negative. An amount of 6 or more characters without a dot
	 * ("100000") or 9 or more with one ("100000.00") is too large. The dot must sit exactly two
	 * places from the end: "12.345" has pos 2 < 3 (too many decimals), "12.5" has pos 2 > 1 (one
	 * decimal), and "12.50" has pos 2 == 2 and passes.
	 */
	private RoamPayApiErrors validateCreditCardInput(RoamPayApiResultsHandler resultsHandler, String amount) {
		
		RoamPayApiErrors error = null;
		
		if (amount == null) {
			error = RoamPayApiErrors.ERROR_MSG_CREDIT_SALE_AMT_NULL;
		} else if (amount.matches("0+(\\.0*)?|\\.0+") || amount.contains("-")) {
			error = RoamPayApiErrors.ERROR_MSG_CREDIT_SALE_AMT_ZERO_NEGATIVE;
		} else if (amount.length() >= 6 && !amount.contains(".") || 
				   (amount.length()>=9 && amount.contains("."))) {
			error = RoamPayApiErrors.ERROR_MSG_CREDIT_SALE_AMT_REACH_MAX;
		} else if (amount.contains(".")) {
			 int pos = amount.indexOf(".");
			 if (pos < amount.length()-3) {
				 error = RoamPayApiErrors.ERROR_MSG_CREDIT_SALE_AMT_TOO_MANY_DECIMAL;
			 } else if (pos > amount.length()-3) {
				 error = RoamPayApiErrors.ERROR_MSG_CREDIT_SALE_AMT_ONE_DECIMAL;
			 }
		}
		
		if (error != null) {
			resultsHandler.onError(error);
		}
		return error;
	}
	
	/**
	 * The public entry point always passes isEncrypted as false.
	 */
	public void cashSale(String transactionId, String orderNumber, String transactionLabel, String email, String sendReceipt, String zip, String name, String address1, String address2, String city, String stateOrProvince, String country, String offlinePreviouslyCanceled, String amount, String phone, boolean offline, RoamPayApiResultsHandler resultsHandler) {
		cashSale(transactionId, orderNumber, transactionLabel, email, sendReceipt, zip, name, address1, address2, city, stateOrProvince, country, offlinePreviouslyCanceled, amount, phone, offline, false, resultsHandler);
	}
	
	/**
	 * The flow matches creditSale except that the amount goes into the map without the
	 * validateCreditCardInput checks.
	 */
	private void cashSale(String transactionId, String orderNumber, String transactionLabel, String email, String sendReceipt, String zip, String name, String address1, String address2, String city, String stateOrProvince, String country, String offlinePreviouslyCanceled, String amount, String phone, boolean offline, boolean isEncrypted, RoamPayApiResultsHandler resultsHandler) {
		
		RoamApiResults apiResults = new RoamApiResults();

		if (offline) {
			// Cash sales carry no card data, so the card-related parameters are filled with empty
			// strings. The cash record builder does not read them.
			String offlineResults = handleOfflineTransactions(TRANSACTION_TYPE.cashSale.name(), transactionId, orderNumber, transactionLabel, email, sendReceipt, zip, name, address1, address2, city, stateOrProvince, country, offlinePreviouslyCanceled, amount, phone, offline, "", "", "", "", "", "", "", "", "");
			if (offlineResults.contains("Success")) {
				apiResults.setSuccess(true);
			} else {
				apiResults.setError(offlineResults);
			}
			resultsHandler.onResponse(apiResults);
			return;
		}
		
		if (roamPaySessionGuid==null || roamPaySessionGuid.equals("") || roamPaySessionGuid.equals("-1")) {
			apiResults.setError(ERROR_MSG_NO_INITIATE_SESSION);
			resultsHandler.onResponse(apiResults);
			return;
		}
		ActivateSessionHandler myActivateSessionHandler = null;
		
		HashMap valuesMap = getCashSaleInput(transactionId, orderNumber, transactionLabel, email, sendReceipt, zip, name, address1, address2, city, stateOrProvince, country, offlinePreviouslyCanceled, amount, phone, isEncrypted);
		myActivateSessionHandler = new MyApiResultsHandler(resultsHandler);
		executeRoamAPIByMethod(RoamApiCallMethods.submitCashSale.name(), valuesMap, INITIATE_CASH_SALE_ID, myActivateSessionHandler);
	}
	
	/**
	 * The public entry point always passes isEncrypted as false.
	 */
	public void voidSale(String transactionId, boolean offline, RoamPayApiResultsHandler resultsHandler) {
		voidSale(transactionId, offline, false, resultsHandler);
	}
	
	private void voidSale(String transactionId, boolean offline, boolean isEncrypted, RoamPayApiResultsHandler resultsHandler) {
		
		RoamApiResults apiResults = new RoamApiResults();

		if (offline) {
			// Only the transaction id is recorded for an offline void. The offline flag is passed
			// as a literal true.
			String offlineResults = handleOfflineTransactions(TRANSACTION_TYPE.voidSale.name(), transactionId, "", "", "", "", "", "", "", "", "", "", "", "", "", "", true, "", "", "", "", "", "", "", "", "");
			if (offlineResults.contains("Success")) {
				apiResults.setSuccess(true);
			} else {
				apiResults.setError(offlineResults);
			}
			resultsHandler.onResponse(apiResults);
			return;
		}
		
		if (roamPaySessionGuid==null || roamPaySessionGuid.equals("") || roamPaySessionGuid.equals("-1")) {
			apiResults.setError(ERROR_MSG_NO_INITIATE_SESSION);
			resultsHandler.onResponse(apiResults);
			return;
		}
		
		HashMap valuesMap = getVoidInput(transactionId, isEncrypted);
		MyApiResultsHandler myApiResultsHandler = new MyApiResultsHandler(resultsHandler);
		executeRoamAPIByMethod(RoamApiCallMethods.submitVoidSale.name(), valuesMap, INITIATE_VOID_SALE_ID, myApiResultsHandler);
		
	}
	
	/**
	 * The listener and controller are created on the first call and reused afterwards. What
	 * happens depends on the swiper's current state: from idle it is started, and from a busy
	 * state it is stopped and the user is asked to retry. onDeviceReady is then called once,
	 * synchronously, with the resulting message.
	 */
	private void initiateDeviceForSwipe(int timeout, ApiSwipeHandler swipeHandler) {
		
		this.swipeHandler = swipeHandler;
		outMsg = "";
		if(stateChangedListener == null){
			stateChangedListener = new StateChangedListener();
		}
		if(swiperController == null){
			if(stateChangedListener != null){
				swiperController = new SwiperController(context, stateChangedListener);
			}
		}
		intiateSwipeResults = null;
		if(swiperController != null){
			try{
			switch(swiperController.getSwiperState()){
			case STATE_IDLE:{
				swiperController.startSwiper();
				// The state is read again after startSwiper. Only the waiting-for-device or
				// recording states produce "Device is ready."; any other state leaves outMsg as
				// "".
				if(swiperController.getSwiperState() == SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE ||
						swiperController.getSwiperState() == SwiperController.SwiperControllerState.STATE_RECORDING){
					outMsg = "Device is ready.";
				}
				break;
			}
			case STATE_WAITING_FOR_DEVICE:
			case STATE_RECORDING:
			case STATE_DECODING:{
				// Stopping a busy swiper lets the next initiateSwipe find it idle and start it
				// cleanly.
				swiperController.stopSwiper();
				outMsg = "Swiper is not in Idle state.  \nPlease press Swipe to restart";
				break;
			}
			}
		}catch(IllegalStateException ex){
			// An IllegalStateException from the controller is reported to the handler as "Invalid
			// state" rather than being thrown to the caller.
			outMsg = "Invalid state";
			ex.printStackTrace();
		}
	}
		this.swipeHandler.onDeviceReady(outMsg);
	}
	
	
	
	public void initiateSwipe(int timeout, ApiSwipeHandler swipeHandler) {
		
		// When the handler is null nothing happens at all and no callback is made.
		if (swipeHandler != null) {
			initiateDeviceForSwipe(timeout, swipeHandler);
		}
	}
	
	/**
	 * The public entry point always passes isEncrypted as false.
	 */
	public void refund(String transactionId, String transactionLabel, String amount, boolean offline, RoamPayApiResultsHandler resultsHandler) {
		refund(transactionId, transactionLabel, amount, offline, false, resultsHandler);
	}
	private void refund(String transactionId, String transactionLabel, String amount, boolean offline, boolean isEncrypted, RoamPayApiResultsHandler resultsHandler) {
		
		RoamApiResults apiResults = new RoamApiResults();
		
		if (offline) {
			// An offline refund records only the transaction id, label and amount. The other
			// fields are passed as empty strings.
			String offlineResults = handleOfflineTransactions(TRANSACTION_TYPE.refund.name(), transactionId, "", transactionLabel, "", "", "", "", "", "", "", "", "", "", amount, "", offline, "", "", "", "", "", "", "", "", "");
			if (offlineResults.contains("Success")) {
				apiResults.setSuccess(true);
			} else {
				apiResults.setError(offlineResults);
			}
			resultsHandler.onResponse(apiResults);
			return;
		}
		if (roamPaySessionGuid==null || roamPaySessionGuid.equals("") || roamPaySessionGuid.equals("-1")) {
			apiResults.setError(ERROR_MSG_NO_INITIATE_SESSION);
			resultsHandler.onResponse(apiResults);
			return;
		}
		ActivateSessionHandler myActivateSessionHandler = null;
		
		HashMap valuesMap = getRefundInput(transactionId, transactionLabel, amount, isEncrypted);
		myActivateSessionHandler = new MyApiResultsHandler(resultsHandler);
		executeRoamAPIByMethod(RoamApiCallMethods.submitRefundSale.name(), valuesMap, INITIATE_REFUND_ID, myActivateSessionHandler);
	}
	
	/**
	 * Settings are reloaded from the provision file on every call to get the encryption keys, and
	 * the result replaces the shared appContext field. The return value is a message string rather
	 * than an exception. Callers treat any result containing "Success" as stored and pass anything
	 * else on as the error text.
	 */
	private String handleOfflineTransactions(String transactionType, String transactionId, String orderNumber, String transactionLabel, String email, String sendReceipt, String zip, String name, String address1, String address2, String city, String stateOrProvince, String country, String offlinePreviouslyCanceled, String amount, String phone, boolean offline,
			String cvv2, String creditCardNum, String cardExpires, String scratchpadId, String encryptedTrack1, String encryptedTrack2, String redactedAccountNumber, String ksn, String cardholderName) {
		
		String data = "";
		String result = "";
		
		appContext = createContext(PROVISION_FILE_NAME);
		
		if (appContext != null) {
			if (transactionType.equals(TRANSACTION_TYPE.cashSale.name())) {
				data = constructOfflineCashSaleData(transactionType, transactionId, orderNumber, transactionLabel, email, sendReceipt, zip, name, address1, address2, city, stateOrProvince, country, offlinePreviouslyCanceled, amount, phone, offline);
			} else if (transactionType.equals(TRANSACTION_TYPE.voidSale.name())){
				data = contructOfflineVoidSaleData(transactionType, transactionId, offline);
			} else if (transactionType.equals(TRANSACTION_TYPE.creditSale.name())){
				data = constructOfflineCreditSaleData(transactionType, transactionId, orderNumber, transactionLabel, email, sendReceipt, zip, name, address1, address2, city, stateOrProvince, country, offlinePreviouslyCanceled, amount, phone, offline,
							cvv2, creditCardNum, cardExpires, scratchpadId, encryptedTrack1, encryptedTrack2, redactedAccountNumber, ksn, cardholderName);
			} else if (transactionType.equals(TRANSACTION_TYPE.refund.name())){
				data = constructOfflineRefundData(transactionType, transactionId, transactionLabel, amount, offline);
			}
			// An empty record means an encryptPk1 failure was caught inside the builder, so
			// nothing partial is ever written.
			if (data.equals("")) {
				result = "Error: problems in capturing offline data";
			} else {
				result = writeTransactions(data);
			}
		} else {
			result = "Error: cannot encrypt because user's settings are not found";
		}
		return result;
	}
	
	/**
	 * The record has the form "voidSale|<encrypted id>|<offline>".
	 */
	private String contructOfflineVoidSaleData(String transactionType, String transactionId, boolean offline) {
		
		String data = "";
		
		try {
			data = transactionType + "|" + encryptPk1(transactionId) + "|" + offline;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * The record has the form "refund|id|label|amount|offline", with the middle three fields
	 * encrypted.
	 */
	private String constructOfflineRefundData(String transactionType, String transactionId, String transactionLabel, String amount, boolean offline) {
		
		String data = "";
		
		try {
			data = transactionType + "|" + encryptPk1(transactionId) + "|" + encryptPk1(transactionLabel) + "|" + encryptPk1(amount) + "|" + offline;
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Any failure from the general crypto is rethrown as NoSuchAlgorithmException. Because of
	 * this, a builder's single catch abandons the whole record instead of writing null fields.
	 */
	private String encryptPk1(String val) throws NoSuchAlgorithmException {
		String s = null;
		
		try {
			s = appContext.getCrypto().encryptAndEncode(val);
		} catch (Exception ex) {
				Log.e(LOG_TAG, "Unexpected error encrypting text", ex);
				throw new NoSuchAlgorithmException(ex.getMessage(), ex);
			}
		
		return s;
	}
	
	/**
	 * Any failure is logged and null is returned, so the decrypted request field becomes null.
	 */
	private String decryptPk1(String val) {
		String s = null;
		
		try {
			s = appContext.getCrypto().decodeAndDecrypt(val);
		} catch (Exception ex) {
				Log.e(LOG_TAG, "Unexpected error encrypting text", ex);
			}
		
		return s;
	}
	
	/**
	 * The record has 26 fields, and their positions are its only framing. CVV2, card number and
	 * expiry are first encrypted with the payment crypto and then again with the general crypto.
	 * Note that CVV2 comes before amount here, which differs from where amount sits in the cash
	 * record.
	 */
	private String constructOfflineCreditSaleData(String transactionType, String transactionId, String orderNumber, String transactionLabel, String email, String sendReceipt, String zip, String name, String address1, String address2, String city, String stateOrProvince, String country, String offlinePreviouslyCanceled, String amount, String phone, boolean offline,
			String cvv2, String creditCardNum, String cardExpires, String scratchpadId, String encryptedTrack1, String encryptedTrack2, String redactedAccountNumber, String ksn, String cardholderName) {
		
		String data = "";
		
		try {
			data = transactionType + "|" + encryptPk1(transactionId) + "|" + encryptPk1(orderNumber) + "|" + encryptPk1(transactionLabel) + "|" + encryptPk1(email) + "|" + encryptPk1(sendReceipt) + "|" + encryptPk1(zip) + "|" + encryptPk1(name) + "|" + encryptPk1(address1) + "|" + encryptPk1(address2) + "|" + encryptPk1(city) + "|" + encryptPk1(stateOrProvince) + "|" 
					+ encryptPk1(country) + "|" + encryptPk1(offlinePreviouslyCanceled) + "|" + encryptPk1(encryptPayment(cvv2)) + "|" + encryptPk1(amount) + "|" + encryptPk1(encryptPayment(creditCardNum)) + "|" + encryptPk1(encryptPayment(cardExpires)) + "|" + encryptPk1(phone) + "|" + encryptPk1(scratchpadId)
					+ "|" + encryptPk1(encryptedTrack1) + "|" + encryptPk1(encryptedTrack2) + "|" + encryptPk1(redactedAccountNumber) + "|" + encryptPk1(ksn) + "|" + encryptPk1(cardholderName) + "|" + offline;
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * The record has 17 pipe-separated fields, with every value between the type and the trailing
	 * offline flag encrypted with the general crypto.
	 */
	private String constructOfflineCashSaleData(String transactionType, String transactionId, String orderNumber, String transactionLabel, String email, String sendReceipt, String zip, String name, String address1, String address2, String city, String stateOrProvince, String country, String offlinePreviouslyCanceled, String amount, String phone, boolean offline) {
		
		String data = "";
		
		try {
			data = transactionType + "|" + encryptPk1(transactionId) + "|" + encryptPk1(orderNumber) + "|" + encryptPk1(transactionLabel) + "|" + encryptPk1(email) + "|" + encryptPk1(sendReceipt) + "|" + encryptPk1(zip) + "|" + encryptPk1(name) + "|" + encryptPk1(address1) + "|" + encryptPk1(address2) + "|" + encryptPk1(city) + "|" + encryptPk1(stateOrProvince) + "|" 
					+ encryptPk1(country) + "|" + encryptPk1(offlinePreviouslyCanceled) + "|" + encryptPk1(amount) + "|" + encryptPk1(phone) + "|" + offline;
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Each record gets its own file, named "tx" followed by the current time in milliseconds and
	 * ".dat". The count is checked before anything is opened, so a full store returns the limit
	 * message without writing.
	 */
	private String writeTransactions(String data) {
		
		long startTime = System.currentTimeMillis();
		String result = "";
		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;
		
		if (getStoredTransactionsCount() >= STORED_TRANS_LIMIT) {
			return "Error: The maximum number of stored transactions has reached.";
		} else {
		try {
			
			// MODE_PRIVATE keeps the file in the app's private storage and replaces any existing
			// file with the same name.
			fOut = context.openFileOutput("tx"+startTime + ".dat", Context.MODE_PRIVATE);
			osw = new OutputStreamWriter(fOut);
			
			osw.write(data);
			
			osw.flush();
			
			result = "Success in writing offline transactions";
			
		} catch (Exception e) {
			e.printStackTrace();
			result = "Error: general error writing stored transactions";
		} finally {
			try {
				osw.close();
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		}
		
		return result;
	}
	
	/**
	 * A file is counted when its name contains both "tx" and ".dat" anywhere, which is the same
	 * test getStoredTransactions uses.
	 */
	private int getStoredTransactionsCount() {
		String[] existFiles = this.context.fileList();
		int numOfTrans = 0;
		
		if (existFiles != null) {
			for (int i = 0; i<existFiles.length; i++) {
				if (existFiles[i].contains("tx") && existFiles[i].contains(".dat")) {
					numOfTrans++;
				}
			}
		}
		return numOfTrans;
	}
	
	private String[] getStoredTransactions() {
		String[] existFiles = this.context.fileList();
		// The array is sized from a second listing, so its length matches the filter applied in
		// the loop below.
		int numOfTrans = getStoredTransactionsCount();
		String[] storedTrans = new String[numOfTrans];
		if (existFiles != null) {
			int j = 0;
			for (int i = 0; i<existFiles.length; i++) {
				if (existFiles[i].contains("tx") && existFiles[i].contains(".dat")) {
						storedTrans[j] = existFiles[i];
						j++;
							
				}
			}
		} else {
			storedTrans = existFiles;
		}
		
		return storedTrans;
	}
	
	/**
	 * The file is read with a single read into a buffer of OFFLINE_FILE_CHAR_SIZE characters. The
	 * returned string always has the buffer's full length, with unfilled positions left as the
	 * zero character. The method returns null when the file cannot be opened or read.
	 */
	private String getStoredTransaction(String filename){
		
		FileInputStream fIn = null;
		InputStreamReader isr = null;
		char[] inputBuffer = new char[OFFLINE_FILE_CHAR_SIZE];
		String data = null;

		try
		{
		    fIn = context.openFileInput(filename);
		    isr = new InputStreamReader(fIn);
		    isr.read(inputBuffer);
		    data = new String(inputBuffer);
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    try {
				isr.close();
				fIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return data;
	}
	
	/**
	 * The service is started by its intent action alone, so whichever component declares that
	 * action handles it.
	 */
	private void startCallStateService() {
		Log.d(LOG_TAG, "startCallStateService");
		Intent intent = new Intent(INTENT_ACTION_CALL_STATE);
		context.startService(intent);
	}
	

	/**
	 * Only the code's length is checked here. A valid code starts provisioning on a new thread,
	 * while an invalid one is reported synchronously on the caller's thread. A null handler is
	 * replaced so that callbacks always have a target.
	 */
	private void validateActivationCode(String activationCode, Context ctx, ActivateSessionHandler activateHandler) {
		if (activateHandler == null) {
			activateHandler = new ActivateSessionHandler();
		}
		boolean result = false;
		if (activationCode != null && activationCode.length() == ACTIVATION_CODE_LENGTH) {
			result = true;
		}
		if (result) {
			Thread th = new Thread(new ProvisionRunner(activationCode, ctx, activateHandler));
			th.start();
		} else {
			activateHandler.onError(RoamPayApiErrors.ERROR_MSG_INVALID_ACTIVATION);
		}
	}
	

	/**
	 * If props is null the method does nothing and no callback is made. Valid settings become the
	 * shared appContext, and then the player session request is sent. A second thread waits for
	 * that session before starting the RoamPay session, because the RoamPay request carries the
	 * player session guid.
	 */
	private void initiateSessions(Properties props, final ActivateSessionHandler activateHandler) {
		
		if (props != null) {
			try {
				PlayerSettings settings = new PlayerSettings(props);
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);  
				boolean validApplicationSettings = settings.isCredentialHashValid();
				
				if (validApplicationSettings) {
					appContext = new AppContext(settings);
					this.initiatePlayerSessionGuid(activateHandler);
					final HashMap inputMap = getInitiateRoamPaySessionNvps(settings);
					try {
					Thread th = new Thread() {
						// waits for the player session, then starts the RoamPay session
						public void run() {
						       boolean isTimeOut = false;
						       long startTime = System.currentTimeMillis();
						       int TIMEOUT_DURATION = timeout;
						       // This busy-waits until the guid is set or the timeout passes. For
						       // example, with the default 30000 ms and no reply, onError is
						       // called about 30 seconds later.
						       while(!isTimeOut){
						    	   long diff = System.currentTimeMillis()-startTime;
						            if (!sessionGuid.equals("") && !sessionGuid.equals("-1")) {
						            	// The session call uses sender id 1, so its reply is
						            	// routed to the session branch of RoamAPICallHandler,
						            	// which stores roamPaySessionGuid.
						            	executeRoamAPIByMethod(RoamApiCallMethods.initiateRoamPaySession.name(), inputMap, INITIATE_ROAMPAYSESSION_ID, activateHandler);
						            	isTimeOut = true;
						            	
						            } else {
						            	if(diff >= TIMEOUT_DURATION){
						            		isTimeOut = true;
						            		activateHandler.onError(RoamPayApiErrors.ERROR_MSG_GENERAL_INITIATE_SESSION);
						            	}
						            }
						        }
						    }
					};
					th.start();
					} catch (Exception e) {
						e.printStackTrace();
						activateHandler.onError(RoamPayApiErrors.ERROR_MSG_GENERAL_INITIATE_SESSION);
					}

				} else {
					activateHandler.onError(RoamPayApiErrors.ERROR_MSG_INVALID_CREDITENTIALS);
				}
			} catch (MalformedURLException ex) {
				Log.e(LOG_TAG, "Unexpected error trying to initiate application session", ex);
				activateHandler.onError(RoamPayApiErrors.ERROR_MSG_UNEXPECTED_ERROR_INITIATING_ROAMPAYSESSION);
			}
			catch (Exception e1) {
			Log.w(LOG_TAG, "Encountered error while validating settings", e1);
			activateHandler.onError(RoamPayApiErrors.ERROR_MSG_UNEXPECTED_ERROR_VALIDATING_SETTINGS);
			}
		}
		
	}
	
	/**
	 * The input is Base64-decoded, and byte i is XORed with key byte i % keyLength. For example,
	 * with a five-byte key, decoded byte 7 uses key byte 2. The bytes are then turned into a
	 * string with the platform default charset. Any exception is logged and gives null.
	 */
	private static String deXOR(String inputStr, String xorKey) {
		String result = null;
		byte[] deB64;
		
		try {
		byte[] keyBytes = xorKey.getBytes();
		deB64 = Base64.decodeBase64(inputStr.getBytes());
		if (deB64 != null) {
			int[] unsignedBytes = new int[deB64.length];
			for (int i = 0; i<deB64.length; i++) {
				unsignedBytes[i] = deB64[i];
				if (unsignedBytes[i] < 0) {
					// Java bytes are signed, so adding 256 maps them into 0–255; for example -1
					// becomes 255.
					unsignedBytes[i] = unsignedBytes[i]+256;
				}
			}
			for (int i = 0; i<unsignedBytes.length; i++) {
				int xorValue = (int)keyBytes[i%keyBytes.length];
				if (xorValue < 0) {
					xorValue += 256;
				}
				deB64[i] = (byte)(unsignedBytes[i]^xorValue);
			}
			result = new String(deB64);
		}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Unexpected error decrypting value", ex);
		}
		return result;
	}
	
	/**
	 * The request uses the static login and password from the latest initiateSession, together
	 * with the player guid from the provisioned settings.
	 */
	private HashMap getInitiateRoamPaySessionNvps(PlayerSettings settings){
		HashMap nvps = new HashMap();	
		nvps.put("userLogin", username);
		nvps.put("userPassword", password);
		nvps.put("playerGuid", settings.getPlayerGuid());
		return nvps;
	}
	
	private HashMap<String, Vector<Nvp>> getRoamAPICallResultsMap() {
		return roamAPICallResultsMap;
	}
	
	/**
	 * The payment crypto is separate from the one encryptPk1 uses. Any failure is logged and gives
	 * null.
	 */
	private String encryptPayment(String plaintext){
		String s = null;
		
		try {
			s = appContext.getPaymentCrypto().encryptAndEncode(plaintext);
		} catch (Exception ex) {
				Log.e(LOG_TAG, "Unexpected error encrypting text", ex);
			}
		
		return s;
	}
	
	/**
	 * Every key is prefixed with "_", so "amount" is sent as "_amount". The pair order follows
	 * HashMap iteration and is therefore unspecified. A null method name sends nothing and calls
	 * no handler.
	 */
	private void executeRoamAPIByMethod(String roamMethod, HashMap<String, String> valuesMap, int id, ActivateSessionHandler activateHandler) {
		
		List<Nvp> nvpList = null;
		
		if(roamMethod != null){
			nvpList = new LinkedList<Nvp>();
			for (String key : valuesMap.keySet()) {
				String value = valuesMap.get(key);
				nvpList.add(new Nvp("_" + key, value));
			}
			sendNvpMessage(id, roamMethod, nvpList, true, activateHandler);
		} else {
			return;
		}
		
	}
	
	/**
	 * callGuid carries the API method name. The retry count of 1 set here replaces the 0 that
	 * createRoamAPICall set. A MalformedURLException is only logged and the handler is not
	 * notified.
	 */
	private void sendNvpMessage(int senderId, String callGuid, List<Nvp> nvpList, boolean roamAPI, ActivateSessionHandler activateHandler) {
		try {
			BinConRetriever retriever = null;
			if(roamAPI){
				retriever = createRoamAPICall(senderId, nvpList, callGuid, activateHandler);
			}
			if (retriever != null) {
				retriever.setRetries(1);
				retriever.setReportProgress(true);
				retriever.retrieve();
			}
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "Unexpected malformed url when trying to send nvp message");
		}
	}
	
	/**
	 * This adapts the session-handler callbacks used by the network layer to the caller's
	 * RoamPayApiResultsHandler. Only onApiResponse and onError reach the caller.
	 */
	private class MyApiResultsHandler extends ActivateSessionHandler {
		
		RoamPayApiResultsHandler resultsHandler = null;
		
		public MyApiResultsHandler(RoamPayApiResultsHandler resultsHandler) {
			this.resultsHandler = resultsHandler;
		}
		
		@Override
		public void onResponse(InitiateSessionResults results) {
			Log.d(LOG_TAG, "ApiCallHandler Results come back");
		}
		
		public void onApiResponse(String results) {
			Log.d(LOG_TAG, "ApiCallHandler results:" + results);
			if (resultsHandler != null) {
				RoamApiResults apiResults = new RoamApiResults();
				// The raw response text is parsed into the RoamApiResults that the caller
				// receives.
				apiResults = processApiResults(results);
				resultsHandler.onResponse(apiResults);
			}
		}
		
		@Override
		public void onError(RoamPayApiErrors errorType) {
			Log.i(LOG_TAG, ": ApiCallHandler error:" + errorType.name());
			if (resultsHandler != null) {
				resultsHandler.onError(errorType);
			}
		}
	}
	
	/**
	 * Responses are dispatched by their source. A retriever with sender id 1 is the RoamPay
	 * session reply, and any other RoamAPICall carries a transaction method's reply. Since
	 * RoamAPICall is a BinConRetriever, the session call is caught by the first branch.
	 */
	private class RoamAPICallHandler implements NetworkResponseHandler { 
		
		ActivateSessionHandler activateHandler = null;
		int timeout = -1;
		
		private RoamAPICallHandler(ActivateSessionHandler activateHandler) {
			this.activateHandler = activateHandler;
		};

		/**
		 * This string-message variant only logs, so the handler gets no callback for it.
		 */
		public void notifyNetworkError(NetworkRetriever src, Exception ex, String msg) {
			Log.e(LOG_TAG, "Unexpected error during RoamAPI Call: " + msg);
		}
		
		/**
		 * A missing handler is replaced with a default one so that onError always has a target.
		 */
		public void notifyNetworkError(NetworkRetriever src , Exception ex, RoamPayApiErrors errorType) {
			Log.e(LOG_TAG, ":: Unexpected error during RoamAPI Call: " + errorType.toString());
			if (activateHandler == null) {
				activateHandler = new ActivateSessionHandler();
			}
			activateHandler.onError(errorType);
		}

		public int notifyNetworkProgress(NetworkRetriever src, int numRead, int totalBytes) {
			return 0;
		}
		
		public void notifyNetworkResponse(NetworkRetriever src, byte[] data) {
			if(src instanceof BinConRetriever && ((BinConRetriever)src).getSenderId() == INITIATE_ROAMPAYSESSION_ID){
				Vector<Nvp> nvps = BinConRetriever.getNvpsFromResponse(data);
				// The reply must be a single pair named after the initiateRoamPaySession method.
				// Anything else is reported as an unexpected session error.
				if(nvps.size() == 1 && nvps.get(0) != null && RoamApiCallMethods.initiateRoamPaySession.name().equals(nvps.get(0).getName())){
					String results = nvps.get(0).getValue().toString();
					String roamPaySession = "";
					// An empty sessionGuid tag is stored as "-1", which the transaction methods
					// treat the same as having no session.
					if (Utils.getNode(results, "<sessionGuid>", "</sessionGuid>").equals("")) {
						roamPaySession = "-1";
					} else {
						roamPaySession = Utils.getNode(results, "<sessionGuid>", "</sessionGuid>");
					}
					String userName = Utils.getNode(results, "<userName>", "</userName>");
					String userEmail = Utils.getNode(results, "<userEmail>", "</userEmail>");
					String success = Utils.getNode(results, "<success>", "</success>");
					String isBoarded = Utils.getNode(results, "<isBoarded>", "</isBoarded>");
					String forceChangePassword = Utils.getNode(results, "<forceChangePassword>", "</forceChangePassword>");
					String getAcceptedTermsAndConditions = Utils.getNode(results, "<getAcceptedTermsAndConditions>", "</getAcceptedTermsAndConditions>");
					String confirmPaymentInfo = Utils.getNode(results, "<confirmPaymentInfo>", "</confirmPaymentInfo>");
					String error = Utils.getNode(results, "<error>", "</error>");

					initiateSessionResults = new InitiateSessionResults(userName, userEmail, success, isBoarded, forceChangePassword, getAcceptedTermsAndConditions, confirmPaymentInfo, error);

					
					try{
						ContentValues cv = new ContentValues();
					    cv.put(ROAMPAY_SESSION_COLUMN, roamPaySession);
					}
					catch(SQLException ex){
						Log.e(LOG_TAG, "Could not save roamPay session guid.  Ignoring.", ex);
					}
					// The guid is stored before the handler is called, so a handler that starts a
					// transaction right away already sees the session.
					setRoamPaySessionGuid(roamPaySession);
					
					if (activateHandler != null) {
						activateHandler.onResponse(initiateSessionResults);
					}

				}else {
					Log.e(LOG_TAG, "Got unexpected result after while initiating roamPay session");
					if (activateHandler != null) {
						activateHandler.onError(RoamPayApiErrors.ERROR_MSG_UNEXPECTED_ERROR_INITIATING_ROAMPAYSESSION);
					}
				}
			} else if (src instanceof RoamAPICall){
				Vector<Nvp> nvps = BinConRetriever.getNvpsFromResponse(data);
				// The loop stores and dispatches only when the call's method name matches a known
				// RoamApiCallMethods constant. The first pair's value is taken as the response
				// text, or "" when there are no pairs.
				for (RoamApiCallMethods method : RoamApiCallMethods.values()){
					if(((RoamAPICall) src).getApiMethodName().equals(method.name())){
						roamAPICallResultsMap.put(((RoamAPICall) src).getApiMethodName(), nvps);
						String results = "";
						if(nvps != null){
							Nvp nvp = nvps.elementAt(0);
							results = (String) nvp.getValue();
						}
						// Only a MyApiResultsHandler receives the response text. Other handler
						// types get no callback here.
						if (activateHandler instanceof MyApiResultsHandler) {
							((MyApiResultsHandler) activateHandler).onApiResponse(results);
						}
					}
				}
			}
		}
		
		@Override
		public void setTimeOut(int timeoutMilliseconds) {
			timeout = timeoutMilliseconds;
		}
		
		@Override
		public int getTimeout() {
			return timeout;
		}
	}	
	
	   /**
	    * Each event updates outMsg and then forwards to the swipeHandler of the latest
	    * initiateSwipe. Plug and unplug events are neither forwarded nor recorded.
	    */
	   private class StateChangedListener implements SwiperController.SwiperStateChangedListener{
		   
	        public StateChangedListener() {            
	        }
	 
	        public void onNoDeviceDetected() {
	        	outMsg = "Device Not Detected";
	        	swipeHandler.onNoDeviceDetected();
	        }
	 
	        public void onWaitingForDevice(){
	        	outMsg = "Waiting for device...";
	            swipeHandler.onWaitingForDevice();
	        }
	        
	        public void onDevicePlugged(){
	        }
	        
	        public void onDeviceUnplugged() {
	        }
	        
	        public void onWaitingForCardSwipe(){
	        	outMsg = "Waiting card swipe...";
	        	swipeHandler.onWaitingForCardSwipe();
	        }
	 
	        public void onDecodingStart(){
	        	outMsg = "Decoding card data...";
	            swipeHandler.onDecodingStart();
	        }
	 
	        public void onError(String message){
	        	outMsg = message;
	            swipeHandler.onError(outMsg);
	        }
	        
	        public void onInterrupted(){
	        	outMsg = "Interrupted";
	            swipeHandler.onInterrupted();
	        }
	        
	        public void onTimeout() {
	        	outMsg = "Timeout";
	            swipeHandler.onTimeout();
	        }
	 
	        /**
	         * Each decode result maps to a fixed message, and any other result becomes "Unknown
	         * Decode Error".
	         */
	        public void onDecodeError(SwiperController.DecodeResult decodeError){
	            
	            if (decodeError == SwiperController.DecodeResult.DECODE_SWIPE_FAIL){
	            	outMsg = "Bad Swipe";
	            }else if (decodeError == SwiperController.DecodeResult.DECODE_CRC_ERROR){
	            	outMsg = "CRC Fail";
	            }else if (decodeError == SwiperController.DecodeResult.DECODE_COMM_ERROR){
	            	outMsg = "Communication Error";
	            }else{
	            	outMsg = "Unknown Decode Error";
	            }
	 
	            swipeHandler.onDecodeError(outMsg);
	        }
	 
	        /**
	         * The track is reformatted by format id before it is forwarded. Format 1 adds a "$01$"
	         * prefix. Format 7 turns the hex track into bytes, Base64-encodes them and builds
	         * "$07" + partialTrack + "$" + encoded text, then trims maskedPAN to its last four
	         * characters, so "XXXXXXXXXXXX1234" becomes "1234". formatID must parse as an integer.
	         */
	        public void onDecodeCompleted(String encTrack, String ksn, String formatID, String maskedPAN, String cardHolderName, 
	        								String expDate, String partialTrack) {
	 
	        	Log.i(LOG_TAG, "=========== Result ===========");
	    		Log.i(LOG_TAG, encTrack);
	    		Log.i(LOG_TAG, ksn);
	    		Log.i(LOG_TAG, formatID);
	    		Log.i(LOG_TAG, maskedPAN);
	    		Log.i(LOG_TAG, "==============================");
	    		
	    		outMsg = "Decode Completed:";
	    		outMsg2 = "encTrack=" + encTrack + "\nksn=" + ksn + "\nformatID=" + formatID + "\nmaskedPAN=" + maskedPAN + "\ncardHolderName=" + cardHolderName + "\nexpDate=" + expDate + "partialTrack=" + partialTrack;
	    		
	    		outMsg += outMsg2;
	    		
	    		if (Integer.parseInt(formatID) == 1) {
		            encTrack = "$01$" + encTrack;
	            }
	            else if (Integer.parseInt(formatID) == 7)
	            {
		            byte[] encTrackData = hexStringToByteArray(encTrack);
		            char[] baes64encoded = Base64Coder.encode(encTrackData);
		            encTrack = "$07" + partialTrack + "$" + new String(baes64encoded);
		            maskedPAN = maskedPAN.substring(maskedPAN.length()-4, maskedPAN.length());
	            }
	 
	    		swipeHandler.onDecodeCompleted(encTrack, ksn, formatID, maskedPAN, cardHolderName, 
	    				expDate, partialTrack);
	    		
	        }
	        
	    }

	    /**
	     * Each pair of hex digits becomes one byte, high digit first: "1F" gives (1 << 4) + 15 =
	     * 31. The input must have an even length, because each step reads the character at i + 1.
	     */
	    private byte[] hexStringToByteArray(String s) {
	        int len = s.length();
	        byte[] data = new byte[len / 2];
	        for (int i = 0; i < len; i += 2) {
	            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
	        }
	        return data;
	    }
	
	
	
	/**
	 * This handles the player session reply sent with sender id 0. It sets the sessionGuid that
	 * the polling thread in initiateSessions waits on. On an unexpected reply it only logs, so
	 * that thread later times out and reports a general session error.
	 */
	private class InitiateSessionHandler implements NetworkResponseHandler { 
		
		private int timeout = -1;
		private ActivateSessionHandler activateHandler = null;
		
		private InitiateSessionHandler(ActivateSessionHandler activateHandler){
			this.activateHandler = activateHandler;
		}

		public void notifyNetworkError(NetworkRetriever src, Exception ex, String msg) {
			String errorMsg = String.format("Unexpected exception during initiateSession for application - %s", msg);
			if (ex != null) {
				Log.e(LOG_TAG, errorMsg, ex);
			} else {
				Log.e(LOG_TAG, errorMsg);
			}
		}

		public int notifyNetworkProgress(NetworkRetriever src, int numRead, int totalBytes) {
			return 0;
		}
		
		public void notifyNetworkResponse(NetworkRetriever src, byte[] data) {
			if(src instanceof BinConRetriever && ((BinConRetriever)src).getSenderId() == INITIATE_SESSION_ID){
				Vector<Nvp> nvps = BinConRetriever.getNvpsFromResponse(data);
				// The reply must be exactly one pair named "sessionGuid", and its value becomes
				// the player session.
				if(nvps.size() == 1 && nvps.get(0) != null && "sessionGuid".equals(nvps.get(0).getName())){
					String playerSession = nvps.get(0).getValue().toString();

					SQLiteDatabase appList = null;
					try{
						new ContentValues().put(SESSION_COLUMN, playerSession);
					}
					catch(SQLException ex){
						Log.e(LOG_TAG, "Could not save player session to appList database.  Ignoring.", ex);
					}
					finally{
						if(appList != null){
							appList.close();
						}
					}				
					setSessionGuid(playerSession);
				} else {
					Log.e(LOG_TAG, "Got unexpected result after while initiating player session");
				}
			}
		}
		
		@Override
		public void setTimeOut(int timeoutMilliseconds) {
			timeout = timeoutMilliseconds;
		}
		
		@Override
		public int getTimeout() {
			return timeout;
		}

		/**
		 * The error is forwarded only when a handler exists. Unlike RoamAPICallHandler, no default
		 * handler is created here.
		 */
		@Override
		public void notifyNetworkError(NetworkRetriever src, Exception ex,
				RoamPayApiErrors errorType) {
			Log.e(LOG_TAG, "::: Unexpected error during RoamAPI Call: " + errorType.toString());
			if (activateHandler != null) {
				activateHandler.onError(errorType);
			}
		}
	}

	/**
	 * This runs on the thread started by validateActivationCode, so every network and file step,
	 * and every callback from it, happens off the caller's thread.
	 */
	private class ProvisionRunner implements Runnable {
		private ActivateSessionHandler activateHandler = new ActivateSessionHandler();
		private final String activationKey;
		private final String xorKey;
		
		private ProvisionRunner(String code, Context ctx, ActivateSessionHandler activateHandler) {
			// The code was already checked to be ten characters long. For example, "ABCDE12345"
			// gives the request key "ABCDE" and the XOR key "12345".
			activationKey = code.substring(0, ACTIVATION_KEY_LENGTH);
			xorKey = code.substring(ACTIVATION_KEY_LENGTH, code.length());
			this.activateHandler = activateHandler;
			if (this.activateHandler==null) {
				this.activateHandler = new ActivateSessionHandler();
			}
		}
		
		public void run() {
			HttpClient client = new DefaultHttpClient();	
			HttpPost post = new HttpPost(TranAirSettings.getEndpoint(SELF_PROVISION_URL));
			Log.d(LOG_TAG, String.format("Connecting to %s", post.getURI().toString()));
			HttpResponse response;
			HttpEntity responseEntity = null;
			boolean validResult = false;

			RoamPayApiErrors errorType = null;
			try {
				StringEntity se = new StringEntity(String.format(PROVISION_XML, activationKey), "UTF-8");
				se.setContentType("text/xml; charset=utf-8");
				post.setEntity(se);
				response = client.execute(post);
				
				// Only status 200 continues. Other statuses leave errorType null, so the finally
				// block reports a general activation error.
				if(response.getStatusLine().getStatusCode()==200){
					responseEntity = response.getEntity();
					
					if (responseEntity != null) {

						long contentLength = responseEntity.getContentLength();
							
						// The content length must be known and positive. A response with unknown
						// length (-1) skips parsing and ends in the general activation error.
						if (contentLength > 0 && contentLength < Integer.MAX_VALUE) {				
							DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
							try {
								// reject DOCTYPE declarations so the response cannot pull in external entities
								dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
							} catch (ParserConfigurationException e) {
								// When the parser lacks that feature, entity expansion is switched
								// off instead.
								dbf.setExpandEntityReferences(false);
							}
							DocumentBuilder db = dbf.newDocumentBuilder();
							Document doc = db.parse(responseEntity.getContent());
							NodeList nl = null;
							boolean hasError = false;
							// Any <error> element whose first child is non-empty text aborts the
							// process. errorType stays null in that case, so the general
							// activation error is reported.
							nl = doc.getElementsByTagName("error");
							for(int i=0; i < nl.getLength(); i++) {
								Node n = nl.item(i);
								if(!(n instanceof Element)){
									continue;
								}
								Element elem = (Element)n;
								Node child = elem.getFirstChild();
								if(!(child instanceof Text)){
									continue;
								}
								String data = ((Text)child).getData();
								if(data != null && data.length() > 0){
									hasError = true;
									break;
								}
							}
							if(!hasError){
								Properties props = new Properties();
								String jadSettings = null;
								PlayerSettings settings = null;
								// The first <settings> element whose first child is non-empty text
								// supplies the settings in properties format.
								nl = doc.getElementsByTagName("settings");
								for(int i=0; i < nl.getLength(); i++){
									Node n = nl.item(i);
									if(!(n instanceof Element)){
										continue;
									}
									Element elem = (Element)n;
									Node child = elem.getFirstChild();
									if(!(child instanceof Text)){
										continue;
									}
									jadSettings = ((Text)child).getData();
									if(jadSettings != null && jadSettings.length() > 0){
										break;
									}
								}
								if(jadSettings != null && jadSettings.length() > 0){
									// Keys are renamed to the local prefix: for example, a line
									// "ROAM-x-0=v" becomes "com.allavik.prov.x=v" after both
									// replacements.
									jadSettings = jadSettings.replaceAll("ROAM-", "com.allavik.prov.");
									jadSettings= jadSettings.replaceAll("-0=", "=");
									props.load(new ByteArrayInputStream(jadSettings.getBytes()));
									
									String pk1Prop = props.getProperty(PK1_NAME);
									String pk2Prop = props.getProperty(PK2_NAME);
									String hashProp = props.getProperty(CREDENTIALS_HASH_NAME);
									
									// All three keys are required. The decoded values replace the
									// encoded ones in props, so the file written below holds the
									// decoded form.
									if(pk1Prop != null && pk2Prop != null && hashProp != null){
										
										props.setProperty(PK1_NAME, deXOR(pk1Prop, xorKey));
										props.setProperty(PK2_NAME, deXOR(pk2Prop, xorKey));
										props.setProperty(CREDENTIALS_HASH_NAME, deXOR(hashProp, xorKey));
										
										settings = new PlayerSettings(props); 
									} else {
										errorMsg = ERROR_MSG_INVALID_CREDITENTIALS;
										errorType = RoamPayApiErrors.ERROR_MSG_INVALID_CREDITENTIALS;
										Log.w(LOG_TAG, "Invalid response - does not contain pk1, pk2, and/or credentialsHash");
									}
								}

								// The settings are written only when their credential hash checks
								// out. Only a successful write sets validResult, so a failed write
								// ends in the general activation error.
								if(settings != null && settings.isCredentialHashValid()){
									FileOutputStream fOut = null;
									try {
										fOut = context.openFileOutput(PROVISION_FILE_NAME, Context.MODE_PRIVATE);
										props.store(fOut, "Self-provisioned settings");
										fOut.flush();
										validResult = true;
									} catch (FileNotFoundException e) {
										Log.e(LOG_TAG, "FileNotFound Exception=", e);
										e.printStackTrace();
									} catch (IOException ioex){
										Log.e(LOG_TAG, "Unexpectd error writing settings file received from self-provisioning", ioex);
									} finally {
										if(fOut != null){
											try {
												fOut.close();
											} catch (IOException ioex) {
												Log.e(LOG_TAG, "Unexpected error closing settings file after attempted writing", ioex);
											};
										}
									}
								} else {
									Log.w(LOG_TAG, "Rejecting invalid settings");
									errorType = RoamPayApiErrors.ERROR_MSG_INVALID_CREDITENTIALS;
								}
							}
						}
					}
				}
			}
			catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Unexpected error constructing self-provisioning request", e);
				errorType = RoamPayApiErrors.ERROR_MSG_GENERAL_ACTIVATION_ERROR;
			}
			catch(IOException e){
				Log.e(LOG_TAG, "Unexpected IO error while sending request", e);
				errorType = RoamPayApiErrors.ERROR_MSG_GENERAL_ACTIVATION_ERROR;
			}
			catch(ParserConfigurationException e){
				Log.e(LOG_TAG, "Unexpected XML parser error while constructing self-provisioning request", e);
				errorType = RoamPayApiErrors.ERROR_MSG_GENERAL_ACTIVATION_ERROR;
			}
			catch(FactoryConfigurationError e){
				Log.e(LOG_TAG, "Unexpected XML parser factory error while constructing self-provisioning request", e);
				errorType = RoamPayApiErrors.ERROR_MSG_GENERAL_ACTIVATION_ERROR;
			}
			catch(IllegalStateException e){
				Log.e(LOG_TAG, "Unexpected error while retrieving content from response entity", e);
				errorType = RoamPayApiErrors.ERROR_MSG_GENERAL_ACTIVATION_ERROR;
			}
			catch(SAXException e){
				Log.e(LOG_TAG, "Invalid XML received from response", e);
				errorType = RoamPayApiErrors.ERROR_MSG_GENERAL_ACTIVATION_ERROR;
			}
			catch(GeneralSecurityException e) {
				Log.e(LOG_TAG, "Unexpected encryption error when parsing settings response", e);
				errorType = RoamPayApiErrors.ERROR_MSG_GENERAL_ACTIVATION_ERROR;
			}
			finally {
				if (responseEntity != null) {
					try {
						responseEntity.consumeContent();
					}
					catch (IOException e) {
						Log.w(LOG_TAG, "Unexpected exception while releasing response HttpEntity.  Ignoring.", e);
					}
				}
				//This frees up memory used by the connection manager (and dependent resources like
				//sockets)
				client.getConnectionManager().shutdown();

				Log.d(LOG_TAG, "ProvisionRunner: finally clause");
				
				// The result is reported in the finally block, so every path makes exactly one
				// outcome call: either onError, or the move on to opening sessions.
				if(!validResult){
					activateHandler.onError(errorType!=null?errorType:RoamPayApiErrors.ERROR_MSG_GENERAL_ACTIVATION_ERROR);
				}
				else{
					initiateAfterActivate(activateHandler);
				}
			}
		}
		/**
		 * The settings are read back from the file just written, so activation uses the same
		 * stored copy that later offline calls load. Any failure to read it is reported as a
		 * provisioning-file error.
		 */
		private void initiateAfterActivate(ActivateSessionHandler activateHandler){
			try{
				Properties props = new Properties();
				FileInputStream fIn = context.openFileInput(PROVISION_FILE_NAME);
				try {
					props.load(fIn);
				} finally {
					fIn.close();
				}
				initiateSessions(props, activateHandler);
			}
			catch (Exception ex) {
				Log.e(LOG_TAG, RoamPayApiErrors.ERROR_MSG_UNEXPECTED_ERROR_READING_SELF_PROVISIONING_FILE.toString(), ex);
				activateHandler.onError(RoamPayApiErrors.ERROR_MSG_UNEXPECTED_ERROR_READING_SELF_PROVISIONING_FILE);
			}
		}
	}

	/**
	 * Three pairs are appended to the list: the method name, the RoamPay session guid (except for
	 * initiateRoamPaySession itself, which creates it) and a token. getNextTokenAndInc supplies a
	 * new token for every call. The player sessionGuid and the general crypto are passed to the
	 * request as well.
	 */
	private RoamAPICall createRoamAPICall(int senderId, List<Nvp> nvpList, String method, ActivateSessionHandler activateHandler) throws MalformedURLException {
		nvpList.add(new Nvp("roamApiName", method));
		if (!method.equals(RoamApiCallMethods.initiateRoamPaySession.name())) {
			nvpList.add(new Nvp("sessionGuid", roamPaySessionGuid));
		}
		nvpList.add(new Nvp("token", Integer.toString(appContext.getNextTokenAndInc())));
		RoamAPICall request = null;
		RoamAPICallHandler roamAPICallHandler = new RoamAPICallHandler(activateHandler);
		roamAPICallHandler.setTimeOut(timeout);
		try {
			request = new RoamAPICall(senderId, appContext.getSettings().getBinConAuth(), sessionGuid, nvpList, roamAPICallHandler, appContext.getCrypto());
			request.setApiMethodName(method);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		request.setReportProgress(true);
		request.setRetries(0);
		return request;
	}
	

	/**
	 * Nothing is sent unless both meta and appContext exist. The phone number (or "" when null),
	 * the software version and the Android id are recorded in meta and sent through
	 * initiateSession2. The reply goes to InitiateSessionHandler, and retries are cancelled before
	 * the request is sent.
	 */
	private void initiatePlayerSessionGuid(ActivateSessionHandler activateHandler) throws MalformedURLException{
		BinConRetriever sr = null;
		if(meta != null && appContext != null){
			
			try {
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);  
				TelephonyManager tm = (TelephonyManager)((ContextWrapper)context).getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
				String s = tm.getLine1Number() == null?"":tm.getLine1Number(); 
				String version = tm.getDeviceSoftwareVersion();
				meta.setPhoneNumber(s);
				meta.setOsVersion(version);
				meta.setMachineIdentifier(androidId);
				InitiateSessionHandler initiateSessionHandler = new InitiateSessionHandler(activateHandler);
				initiateSessionHandler.setTimeOut(timeout);
				sr = new BinConRetriever(INITIATE_SESSION_ID, GatewayMethods.initiateSession2, appContext.getSettings().getBinConAuth(), appContext.getSettings().getPlayerGuid(), appContext.initiateSessionNvps2(meta.getGuid(), Integer.toString(meta.getVersion()), meta.getOsName(), meta.getOsVersion(), androidId, meta.getPhoneNumber(), meta.getRequestNewKeys()), initiateSessionHandler, appContext.getCrypto());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			}
			sr.cancelRetries();
			sr.retrieve();
		}
    }
	
	/**
	 * Transaction type "1" marks a cash sale. Encrypted inputs are decrypted first. The label and
	 * order number are combined, so "Lunch" and "42" become "Lunch. Order Number is: 42".
	 * sendReceipt is true only when email is non-blank, and the caller's sendReceipt is ignored.
	 * Country is always "US" and both offline flags are "false".
	 */
	private HashMap getCashSaleInput(String transactionId, String orderNumber, String transactionLabel, String email, String sendReceipt, String zip, String name, String address1, String address2, String city, String stateOrProvince, String country, String offlinePreviouslyCanceled, String amount, String phone, boolean isEncrypted) {
		
		HashMap<String, String> valuesMap = new HashMap<String, String>();
		
		if (roamPaySessionGuid.equals("")) {
			roamPaySessionGuid = "YOUR_SESSION_GUID";
		}
		
		valuesMap.put("sessionGuid", roamPaySessionGuid);
		valuesMap.put("transactionType", "1");
		String playerGuid = appContext.getSettings().getPlayerGuid();
		valuesMap.put("terminalId", playerGuid);
		
		if (isEncrypted) {
			transactionId = decryptPk1(transactionId);
			transactionLabel = decryptPk1(transactionLabel);
			orderNumber = decryptPk1(orderNumber);
			email = decryptPk1(email);
			zip = decryptPk1(zip);
			amount = decryptPk1(amount);
			name = decryptPk1(name);
			address1 = decryptPk1(address1);
			address2 = decryptPk1(address2);
			city = decryptPk1(city);
			stateOrProvince = decryptPk1(stateOrProvince);
			phone = decryptPk1(phone);
		}
		
		valuesMap.put("transactionId", transactionId);
		valuesMap.put("appTrxId", "");
		valuesMap.put("playerInstanceGuid", "");
		valuesMap.put("transactionLabel", transactionLabel + ". Order Number is: " + orderNumber);
		valuesMap.put("email", email);
		boolean sendEmail = false;
		if (email != null && !email.trim().equals("")) {
			sendEmail = true;
		}
		valuesMap.put("sendReceipt", Boolean.toString(sendEmail));
		valuesMap.put("zip", zip);
		valuesMap.put("name", name);
		valuesMap.put("address1", address1);
		valuesMap.put("address2", address2);
		valuesMap.put("city", city);
		valuesMap.put("stateOrProvince", stateOrProvince);
		valuesMap.put("country", "US");
		valuesMap.put("offline", "false");
		valuesMap.put("offlinePreviouslyCanceled", "false");
		valuesMap.put("amount", amount);
		valuesMap.put("phone", phone);
		return valuesMap;
	}
	
	/**
	 * Transaction type "0" is changed to "5" when track data is present. The transactionId field
	 * is always sent as "". Card number, CVV2 and expiry are encrypted with the payment crypto
	 * unless the input is already encrypted. Slashes are removed from the expiry, so "12/25"
	 * becomes "1225".
	 */
	private HashMap getCreditCardInput(String transactionId, String orderNumber, String transactionLabel, String email, String sendReceipt, String zip, String name, String address1, String address2, String city, String stateOrProvince, String country, String offlinePreviouslyCanceled, String cvv2, String amount, String creditCardNum, String cardExpires, String phone, String scratchpadId, String encryptedTrack1, String encryptedTrack2, String redactedAccountNumber, String ksn, String cardholderName, boolean isEncrypted) {
		
		HashMap<String, String> valuesMap = new HashMap<String, String>();
		
		if (roamPaySessionGuid.equals("")) {
			roamPaySessionGuid = "YOUR_SESSION_GUID";
		}
		
		valuesMap.put("sessionGuid", roamPaySessionGuid);
		valuesMap.put("transactionType", "0");
		
		if (isEncrypted) {
			transactionId = decryptPk1(transactionId);
			orderNumber = decryptPk1(orderNumber);
			transactionLabel = decryptPk1(transactionLabel);
			email = decryptPk1(email);
			sendReceipt = decryptPk1(sendReceipt);
			zip = decryptPk1(zip);
			name = decryptPk1(name);
			address1 = decryptPk1(address1);
			address2 = decryptPk1(address2);
			city = decryptPk1(city);
			stateOrProvince = decryptPk1(stateOrProvince);
			country = decryptPk1(country);
			offlinePreviouslyCanceled = decryptPk1(offlinePreviouslyCanceled);
			cvv2 = decryptPk1(cvv2);
			amount = decryptPk1(amount);
			creditCardNum = decryptPk1(creditCardNum);
			cardExpires = decryptPk1(cardExpires);
			phone = decryptPk1(phone);
			scratchpadId = decryptPk1(scratchpadId);
			encryptedTrack1 = decryptPk1(encryptedTrack1);
			encryptedTrack2 = decryptPk1(encryptedTrack2);
			redactedAccountNumber = decryptPk1(redactedAccountNumber);
			ksn = decryptPk1(ksn);
			cardholderName = decryptPk1(cardholderName);
		}
		
		// swiped card data switches the transaction type
		if (!encryptedTrack1.equals("") || !encryptedTrack2.equals("")) {
			valuesMap.put("transactionType", "5");
		}

		String playerGuid = "";
		if (appContext != null && appContext.getSettings() != null) {
			playerGuid = appContext.getSettings().getPlayerGuid();		
		}					
		valuesMap.put("terminalId", playerGuid);
		valuesMap.put("transactionId", "");
		valuesMap.put("appTrxId", "");
		valuesMap.put("playerInstanceGuid", "");
		valuesMap.put("transactionLabel", transactionLabel + ". Order Number is: " + orderNumber);
		valuesMap.put("email", email);
		boolean sendEmail = false;
		if (email != null && !email.trim().equals("")) {
			sendEmail = true;
		}
		valuesMap.put("sendReceipt", Boolean.toString(sendEmail));
		valuesMap.put("name", name);
		valuesMap.put("address1", address1);
		valuesMap.put("address2", address2);
		valuesMap.put("city", city);
		valuesMap.put("stateOrProvince", stateOrProvince);
		valuesMap.put("zip", zip);
		valuesMap.put("phone", phone);
		valuesMap.put("country", "US");
		valuesMap.put("creditCardNum", isEncrypted ? creditCardNum : encryptPayment(creditCardNum));
		valuesMap.put("cardPresent", "true");
		valuesMap.put("offline", "false");
		valuesMap.put("offlinePreviouslyCanceled", "false");
		valuesMap.put("cvv2", isEncrypted ? cvv2 : encryptPayment(cvv2));
		valuesMap.put("amount", amount);
		String monthYearForApi = cardExpires.replace("/", "");
		valuesMap.put("cardExpires",  isEncrypted ? monthYearForApi : encryptPayment(monthYearForApi));
		
		valuesMap.put("scratchpadId", "0");
		valuesMap.put("encryptedTrack1",  encryptedTrack1);
		valuesMap.put("encryptedTrack2", encryptedTrack2);
		valuesMap.put("redactedAccountNumber", redactedAccountNumber);
		valuesMap.put("ksn", ksn);
		valuesMap.put("cardHolderName", cardholderName);
		return valuesMap;
	}
	
	/**
	 * Transaction type "2" marks a void. Only the session, terminal and transaction id are sent,
	 * with an empty label.
	 */
	private HashMap getVoidInput(String transId, boolean isEncrypted) {
		
		if (isEncrypted) {
			transId = decryptPk1(transId);
		}
		
		HashMap<String, String> valuesMap = new HashMap<String, String>();
		
		if (roamPaySessionGuid.equals("")) {
			roamPaySessionGuid = "YOUR_SESSION_GUID";
		}
		
		valuesMap.put("sessionGuid", roamPaySessionGuid);
		valuesMap.put("transactionType", "2");
		String playerGuid = appContext.getSettings().getPlayerGuid();
		valuesMap.put("terminalId", playerGuid);
		valuesMap.put("transactionId", transId);
		valuesMap.put("transactionLabel", "");
		return valuesMap;
	}
	
	/**
	 * Transaction type "3" marks a refund. The card fields are filled from the TEST_ constants
	 * encrypted with the payment crypto, and the track fields are sent empty.
	 */
	private HashMap getRefundInput(String transactionId, String transactionLabel, String amount, boolean isEncrypted) {
		HashMap<String, String> valuesMap = new HashMap<String, String>();
		
		if (roamPaySessionGuid.equals("")) {
			roamPaySessionGuid = "YOUR_SESSION_GUID";
		}
		
		valuesMap.put("sessionGuid", roamPaySessionGuid);
		valuesMap.put("transactionType", "3");
		String playerGuid = appContext.getSettings().getPlayerGuid();
		valuesMap.put("terminalId", playerGuid);
		
		if (isEncrypted) {
			transactionId = decryptPk1(transactionId);
			transactionLabel = decryptPk1(transactionLabel);
			amount = decryptPk1(amount);
		}
		
		valuesMap.put("transactionId", transactionId);
		valuesMap.put("transactionLabel", transactionLabel);
		valuesMap.put("amount", amount);
		valuesMap.put("creditCardNum",  encryptPayment(TEST_CARD_NBR));
		valuesMap.put("cardPresent", "true");
		valuesMap.put("cvv2",  encryptPayment(TEST_CVV2));
		valuesMap.put("cardExpires",  encryptPayment(TEST_EXPIRES));
		valuesMap.put("scratchpadId", "0");
		valuesMap.put("encryptedTrack1",  "");
		valuesMap.put("encryptedTrack2", "");
		valuesMap.put("redactedAccountNumber", "");
		valuesMap.put("ksn", "");
		valuesMap.put("cardHolderName", "");
		return valuesMap;
	}
	
	private void setSessionGuid(String playerSession){
		sessionGuid = playerSession;
	}

	private void setRoamPaySessionGuid(String roamPaySession){
		roamPaySessionGuid = roamPaySession;
	}
	
	/**
	 * The input must be non-null. Any text containing "Error" is stored whole as the error, and no
	 * other fields are set. Otherwise the transaction id comes from <transactionId>, falling back
	 * to <transId> and then to "-1". Missing authCode and clerkDisplay become "-1", and a missing
	 * error becomes "No error". Success is set only when the text is exactly "true". An error of
	 * "Inv session" marks the session invalid.
	 */
	private RoamApiResults processApiResults(String nvpValue){
		
		RoamApiResults apiResults = new RoamApiResults();
		
		if (nvpValue.contains("Error")) {
			apiResults.setError(nvpValue);
		} else {
			String transId = "";
			if (Utils.getNode(nvpValue, "<transactionId>", "</transactionId>").equals("")) {
				transId = "-1";
			} else {
				transId = Utils.getNode(nvpValue, "<transactionId>", "</transactionId>");
			}
			if (transId.equals("-1")) {
				if (Utils.getNode(nvpValue, "<transId>", "</transId>").equals("")) {
					transId = "-1";
				} else {
					transId = Utils.getNode(nvpValue, "<transId>", "</transId>");
				}
			}
			String authCode = "";
			if (Utils.getNode(nvpValue, "<authCode>", "</authCode>").equals("")) {
				authCode = "-1";
			} else {
				authCode = Utils.getNode(nvpValue, "<authCode>", "</authCode>");
			}
			String error = "";
			if (Utils.getNode(nvpValue, "<error>", "</error>").equals("")) {
				error = "No error";
			} else {
				error = Utils.getNode(nvpValue, "<error>", "</error>");
			}
			String clerkDisplay = "";
			if (Utils.getNode(nvpValue, "<clerkDisplay>", "</clerkDisplay>").equals("")) {
				clerkDisplay = "-1";
			} else {
				clerkDisplay = Utils.getNode(nvpValue, "<clerkDisplay>", "</clerkDisplay>");
			}
			String success = Utils.getNode(nvpValue, "<success>", "</success>");
			String amountUSD = Utils.getNode(nvpValue, "<amountUSD>", "</amountUSD>");
			String transactionDatetime = Utils.getNode(nvpValue, "<transactionDatetime>", "</transactionDatetime>");
			String customerName = Utils.getNode(nvpValue, "<customerName>", "</customerName>");

			apiResults.setTransactionId(transId);
			apiResults.setAuthCode(authCode);
			apiResults.setClerkDisplay(clerkDisplay);
			apiResults.setSuccess(success.equals("true"));
			apiResults.setAmountUSD(amountUSD);
			apiResults.setTransactionDatetime(transactionDatetime);
			apiResults.setCustomerName(customerName);
			apiResults.setError(error);
			
			if (error.equals("Inv session")) {
				apiResults.setSessionValid(false);
			}
		}
		return apiResults;
	}

	/**
	 * The fixed set uses the same keys that provisioning writes.
	 */
	private Properties getDebugSettings() {
		Properties props = new Properties();
		props.setProperty("com.allavik.prov.authority", "Cdp80rr0IUSrYqIDiPOJMudmB3wBrmW71vp6+BscdcEi1U9hA+5KyLMKrP9QypLz3Pq1NKCE2CdXnDKsVz4WMw==");
		props.setProperty("com.allavik.prov.username", "qSNwzyydTq1FKmcUTGAl/IPJnW2KcXWbQKt7NbhoVx3hzOBEYqVRmg==");
		props.setProperty("com.allavik.prov.password", "/yH8egRvzxGQQTNx2tG272aXhAAu8ha336DNglsuiRYv3eWsAAQRQXY1NhSJzPOU");
		props.setProperty("com.allavik.prov.pk1", "jywf3HukiXgc7ruTvjVRnferOrB6QoTu4czgRGKlUZo=");
		props.setProperty("com.allavik.prov.pk2", "XB38WNnKgOa9B9Nuzw9dsHIKlQAk9Txi4czgRGKlUZo=");
		props.setProperty("com.allavik.prov.deviceGuid", "syLRsqKr+yDS6JntgFgUgyQeMhtQkWGlpldXBVFKNckaq8r6mvpldw==");
		props.setProperty("com.allavik.prov.playerGuid", "5dS3YVmGn3kyUELNtoRpedVjWdygnvj3gvQnpx2gMcZWeWTQ1rXkaQ==");
		props.setProperty("com.allavik.prov.credentialsHash", "8l4uRJ7k9nkce0QZkdu8b1TJNVN/CXvHOuw/ZGSEF/s=");
		return props;
	}
	
	/**
	 * Any non-empty path replaces the static file name first. The method returns null when the
	 * file is missing or unreadable, or when the credential hash fails. The local appContext is
	 * only returned, and the caller decides whether to store it.
	 */
	private AppContext createContext(String path) {
		
		if (path != null && !path.equals("")) {
			PROVISION_FILE_NAME = path;
		}
		
		Properties props = null;
		PlayerSettings settings = null;
		AppContext appContext = null;
		try {
			props = new Properties();
			FileInputStream fIn = context.openFileInput(PROVISION_FILE_NAME);
			try {
				props.load(fIn);
			} finally {
				fIn.close();
			}
			if (props!= null) {
				settings = new PlayerSettings(props); 
				boolean validApplicationSettings = settings.isCredentialHashValid();
				if (validApplicationSettings) {
					appContext = new AppContext(settings);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception e=", e);
		} 
		return appContext;
	}
}
