/*
 * Turns the server's XML replies into Android Handler messages for the rest of the library.
 * translateSymmetricKey, translatePublicKey and translateFrameExchanged(String, String) read the
 * outer replies. The frame method decrypts its payload with the temporary symmetric key from
 * KeyManager and passes it to translateFrameExchanged(boolean, ...), which picks one per-command
 * translate method by the response command. Most translate methods walk their XML with a pull
 * parser, keep the text of each closing tag they know, put the server message and code into a
 * Bundle, and then either post a success message on mHandler or call requestStartedOrFailed. That
 * method maps known server error texts to fixed codes and user messages, then posts the failure
 * code that belongs to the request command; the only state the methods share is the context used
 * for key storage and the handler that receives the results.
 */
package com.elvero.lib.v2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.elvero.lib.v2.data.Administrator;
import com.elvero.lib.v2.data.Agent;
import com.elvero.lib.v2.data.CardReader;
import com.elvero.lib.v2.data.Merchant;
import com.elvero.lib.v2.data.MerchantUser;
import com.elvero.lib.v2.data.Terminal;
import com.elvero.lib.v2.data.Transaction;
import com.elvero.lib.v2.data.TransactionState;
import com.elvero.lib.v2.util.Base64;
import com.elvero.lib.v2.util.HttpConnection;
import com.elvero.lib.v2.util.LibLogging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Keeps no parse state between calls. Each translate method creates its own parser and locals, so
 * replies for different commands can be translated one after another without any reset. Results
 * leave only as Messages on the handler. Their Bundle data must be read with the exact key names
 * used here.
 */
public class ServerResponse {
	
	/**
	 * Used only for KeyManager calls. These store the symmetric key, store the encrypted public
	 * key with its renewal time, and read the temporary symmetric key that decrypts frame
	 * payloads.
	 */
	private Context mContext;
	/**
	 * Receives every result. Each Message is taken from it with obtainMessage and posted with
	 * sendToTarget, so the handler processes it later on its own looper thread, not inside the
	 * translate call.
	 */
	private Handler mHandler;
	
	/**
	 * Neither argument is checked. The result paths post through mHandler, so the handler must be
	 * set before any reply is translated. The context is needed only by the key-related methods.
	 */
	protected ServerResponse(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * Reads the reply to a device id request. It carries the encrypted symmetric key, the device,
	 * agent, merchant and terminal identities, and eight receipt lines. If the key decrypts with
	 * the given key, it is stored through KeyManager and requestDeviceIdSucceed reports the
	 * identities. Otherwise requestDeviceIdFailed reports either the server message or a local
	 * error.
	 */
	protected void translateSymmetricKey(String response, String key) {
		XmlPullParser parser = LibManager.getParser(response);
		// Holds the text of the most recent text event. Each closing tag takes whatever is stored
		// here, which is why opening tags clear it.
		String tempText = "";
		int eventType;
		String tagName = "";
		String deviceId = "";
		String symKeyEncrypt = "";
		String symKey = "";
		String agentId = "";
		String agentDBA = "";
		String merchantId = "";
		String merchantDBA = "";
		// Stays 0 when the merchant code tag is missing or its text is not a whole number.
		int merchantCode = 0;
		String terminalId = "";
		String header1 = "";
		String header2 = "";
		String header3 = "";
		String header4 = "";
		String footer1 = "";
		String footer2 = "";
		String footer3 = "";
		String footer4 = "";
		String errorMessageResponse = "";
		// The value -1 means no parsable error code came back. It is passed on as is when only a
		// server message is present.
		int errorCodeResponse = -1;
		try {
			// A fresh parser starts at START_DOCUMENT. The loop handles one event per pass and
			// advances with next() at the bottom.
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName() returns null for text events. tagName is read only in the END_TAG
				// branch, where it is always set.
				tagName = parser.getName();
				switch (eventType) {
					case XmlPullParser.TEXT:
						tempText = parser.getText();
						break;
					case XmlPullParser.START_TAG:
						// Clearing the text here makes an empty element such as <a></a> give "" at
						// its closing tag, instead of the text of an earlier element.
						tempText = "";
						break;
					case XmlPullParser.END_TAG:
						// Tag names are matched against the library's keys labels, ignoring case.
						// The first matching branch wins and unknown tags are skipped. A tag that
						// appears twice overwrites its earlier value.
						if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(158))) {
							deviceId = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(161))) {
							symKeyEncrypt = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(155))) {
							agentId = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(187))) {
							agentDBA = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(156))) {
							merchantId = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(531))) {
							try {
								// A non-numeric or out-of-range value, such as "3000000000",
								// throws NumberFormatException. The exception is swallowed, so
								// merchantCode keeps 0.
								merchantCode = Integer.parseInt(tempText);
							} catch (Exception ex) {	}
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(188))) {
							merchantDBA = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(159))) {
							terminalId = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(200))) {
							header1 = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(201))) {
							header2 = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(202))) {
							header3 = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(203))) {
							header4 = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(204))) {
							footer1 = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(205))) {
							footer2 = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(206))) {
							footer3 = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(207))) {
							footer4 = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
							try {
								// The error code follows the same rule: text such as "E5" leaves
								// it at -1.
								errorCodeResponse = Integer.valueOf(tempText).intValue();
							} catch (Exception ex) {	}
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(145))) {
							errorMessageResponse = tempText;
						}
						break;
				}
				// For a leaf element, next() yields START_TAG, TEXT and END_TAG in that order. The
				// clear-then-capture handling of tempText relies on that order.
				eventType = parser.next();
			}
		} catch (IOException e) 		{			e.printStackTrace(); 		} 
		catch (XmlPullParserException e) 	{ 		e.printStackTrace();		}
		
		Bundle bundle = new Bundle();
		bundle.putString("message", errorMessageResponse);
		bundle.putInt("code", errorCodeResponse);
		// Success needs three non-empty values: the encrypted key, the device id and the agent id.
		// Merchant, terminal and receipt fields may still be empty strings. If parsing stopped on
		// an exception, whatever was read before it is judged the same way.
		if (symKeyEncrypt != null && !symKeyEncrypt.equals("") && deviceId != null && !deviceId.equals("") &&
				agentId != null && !agentId.equals("") ){
			// The key is decrypted with the key the caller passed in. A null or empty result
			// counts as a decryption failure below.
			symKey = HttpConnection.decryptAESMessage(symKeyEncrypt, key);
			if (symKey != null && !symKey.equals("")) {
				// The key is stored before the success message is posted. When the handler runs,
				// KeyManager already holds it.
				KeyManager.setSymmetricKey(mContext, symKey);
				// This goes through the error log even though it reports success. Only the device
				// id is logged, never the key.
				LibLogging.writeLibLogError("Symmetric Key", "received (" + deviceId + ")");
				// All fifteen values are passed in the order that requestDeviceIdSucceed declares.
				// Empty strings are passed through, not replaced.
				requestDeviceIdSucceed(deviceId, 
						agentId, 
						agentDBA, 
						merchantId, 
						merchantDBA, 
						merchantCode, 
						terminalId,
						header1,
						header2,
						header3,
						header4,
						footer1,
						footer2,
						footer3,
						footer4);
			} else if (errorMessageResponse != null && !errorMessageResponse.equals("")) {
				// The server message wins over the local text. A reply that carries the key and
				// ids plus an error message, but fails to decrypt, reports the server's message
				// and code.
				requestDeviceIdFailed(errorMessageResponse, errorCodeResponse);
			} else {
				// -12 is this method's local code for both a decrypt failure and an unparsable
				// reply.
				requestDeviceIdFailed("Decrypt Error", -12);
			}
		} else if (errorMessageResponse != null && !errorMessageResponse.equals("")) {
			// There is no usable key material but the server sent a message. Its message and code,
			// or -1 if no code came, are passed on.
			requestDeviceIdFailed(errorMessageResponse, errorCodeResponse);
		} else {
			// Reached when the reply had neither the key fields nor a server message, for example
			// a truncated or empty document.
			requestDeviceIdFailed("Parsing Error", -12);
		}
	
		return; 
	}
	
	/**
	 * Reports a failed device id request as message code 20. Unlike requestStartedOrFailed, it
	 * sends the message and code unchanged, with no known-error mapping.
	 */
	protected void requestDeviceIdFailed(String errorMessage, int errorCode) {
		LibLogging.writeLibLogError("Request Device Id Failed", errorMessage + " - " + errorCode);
		Bundle bundle = new Bundle();
		bundle.putString("message", errorMessage);
		bundle.putInt("code", errorCode);
		// The explicit -1 values fill arg1 and arg2. The result itself travels only in the Bundle.
		Message msg = mHandler.obtainMessage(20, -1, -1);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	/**
	 * Packs all identities and receipt lines into one Bundle, each under its own key, and posts
	 * message code 21. Empty strings are kept, so receivers must test for "" rather than null.
	 */
	protected void requestDeviceIdSucceed(String deviceIdReceived,
										String agentId,
										String agentDBA,
										String merchantId,
										String merchantDBA,
										int merchantCode,
										String terminalId,
										String header1,
										String header2,
										String header3,
										String header4,
										String footer1,
										String footer2,
										String footer3,
										String footer4) {
		Bundle bundle = new Bundle();
		bundle.putString("deviceId", deviceIdReceived);
		bundle.putString("agentId", agentId);
		bundle.putString("agentDBA", agentDBA);
		bundle.putString("merchantId", merchantId);
		bundle.putString("merchantDBA", merchantDBA);
		bundle.putInt("merchantCode", merchantCode);
		bundle.putString("terminalId", terminalId);
		bundle.putString("header1", header1);
		bundle.putString("header2", header2);
		bundle.putString("header3", header3);
		bundle.putString("header4", header4);
		bundle.putString("footer1", footer1);
		bundle.putString("footer2", footer2);
		bundle.putString("footer3", footer3);
		bundle.putString("footer4", footer4);
		// The Bundle holds only the values passed in. The server message and code of the reply are
		// not part of a success.
		Message msg = mHandler.obtainMessage(21, -1, -1);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	/**
	 * Reads the reply that carries the public key. A non-empty key tag is stored through
	 * KeyManager with the current time and reported as message code 321. Otherwise the failure
	 * goes through requestStartedOrFailed under the command that asked for the key.
	 */
	protected void translatePublicKey(String requestCmd, String response) {
		XmlPullParser parser = LibManager.getParser(response);
		String tempText = "";
		int eventType;
		String tagName = "";
		String publicKeyEncryptedBySymKey = "";
		String errorMessageResponse = "";
		int errorCodeResponse = -1;
		try {
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				tagName = parser.getName();
				switch (eventType) {
					case XmlPullParser.TEXT:
						tempText = parser.getText();
						break;
					case XmlPullParser.START_TAG:
						tempText = "";
						break;
					case XmlPullParser.END_TAG:
						if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(162))) {
							publicKeyEncryptedBySymKey = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
							try {
								errorCodeResponse = Integer.valueOf(tempText).intValue();
							} catch (Exception ex) {	}
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(145))) {
							errorMessageResponse = tempText;
						}
						break;
				}
				eventType = parser.next();
			}
		} catch (IOException e) 		{			e.printStackTrace(); 		} 
		catch (XmlPullParserException e) 	{ 		e.printStackTrace();		}
		
		Bundle bundle = new Bundle();
		bundle.putString("message", errorMessageResponse);
		bundle.putInt("code", errorCodeResponse);
		// Only a non-empty key counts as success. Its text is stored as received; this method does
		// not decrypt it.
		if (publicKeyEncryptedBySymKey != null && !publicKeyEncryptedBySymKey.equals("")) {
			KeyManager.setPublicKeyEnc(mContext, publicKeyEncryptedBySymKey);
			// The renewal time is the wall-clock time in milliseconds since the epoch, taken when
			// the reply was translated.
			KeyManager.setPublicKeyRenew(mContext, System.currentTimeMillis());
			// Even on success the Bundle carries the reply's message and code. These are "" and -1
			// when the server sent neither.
			Message msg = mHandler.obtainMessage(321, -1, -1);
			msg.setData(bundle);
			msg.sendToTarget();
		} else if (errorMessageResponse != null && !errorMessageResponse.equals("")) {
			// Failures are routed by requestCmd. The handler therefore gets the failure code of
			// the command that triggered the key fetch, not a key-specific one.
			requestStartedOrFailed(requestCmd, false, errorMessageResponse, errorCodeResponse);
		} else {
			// -13 marks an unparsable public key reply. The other stages use -10, -11 and -12.
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -13);
		}

		return; 
	}
	
	/**
	 * Reads an outer frame reply: the response command, the encrypted payload and any server
	 * error. It decrypts the payload with the temporary symmetric key held by KeyManager and
	 * passes the plain text to the dispatcher below.
	 */
	protected void translateFrameExchanged(String requestCmd, String response) {
		String values;
		String responseCmd = "";
		String serverReturn = "";
		int eventType;
		String tagName = "";
		String tempText = "";
		
		// Every '&' is removed before parsing, including one that starts an entity. For example
		// "&amp;" reaches the parser as "amp;", so the payload text changes.
		if (response.contains("&")) {
			// replaceAll treats its first argument as a regular expression. '&' has no special
			// meaning there, so it is removed literally.
			response = response.replaceAll("&", "");
		}
		
		XmlPullParser parser = LibManager.getParser(response);
		String errorMessageResponse = "";
		int errorCodeResponse = -1;
		try {
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				tagName = parser.getName();
				switch (eventType) {
					case XmlPullParser.TEXT:
						tempText = parser.getText();
						break;
					case XmlPullParser.START_TAG:
						tempText = "";
						break;
					case XmlPullParser.END_TAG:
						// The text of keys label 170 becomes the response command. The text of
						// label 171 is the payload to decrypt.
						if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(170))) {
							responseCmd = tempText;
						} else if(tagName.equalsIgnoreCase(LibManager.getKeysLabel(171))) {
							serverReturn = tempText;
						} else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
							try {
								errorCodeResponse = Integer.valueOf(tempText).intValue();
							} catch (Exception ex) {}
						} else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(145))) {
							errorMessageResponse = tempText;
						}
						break;
				}
				eventType = parser.next();
			}
		} catch (IOException e) 		{			e.printStackTrace(); 		} 
		catch (XmlPullParserException e) 	{ 		e.printStackTrace();		}
		
		Bundle bundle = new Bundle();
		bundle.putString("message", errorMessageResponse);
		bundle.putInt("code", errorCodeResponse);
		// A payload is decrypted even when the response command is missing. The dispatcher then
		// sees an empty command and reports "Parsing Error" with -10.
		if (serverReturn != null && !serverReturn.equals("") ) {
			// If the key does not fit, the decrypted text may be null or empty. The dispatcher
			// treats both as a parsing error instead of throwing.
			values = HttpConnection.decryptAESMessage(serverReturn, KeyManager.getTempSymmetricKey(mContext));
			translateFrameExchanged(false, requestCmd, responseCmd, values);
		} else if(errorMessageResponse != null && !errorMessageResponse.equals("")) {
			// Both spellings of a padding failure become "Key Error" with -19. That text matches
			// none of the phrases in checkForKnownErrorCode, and -19 has no case in
			// checkForKnownErrorMessage, so the handler receives both unchanged.
			if (errorMessageResponse.contains("Bad Padding Exception") || 
					errorMessageResponse.contains("BadPaddingException")) {
				requestStartedOrFailed(requestCmd, false, "Key Error", -19);
			} else {
				requestStartedOrFailed(requestCmd, false, errorMessageResponse, errorCodeResponse);
			}
		} else {
			// -10 is the local code for an unusable frame. The dispatcher uses the same code for
			// its own failures.
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -10);
		}
		return; 
	}
	
	/**
	 * demo only changes the log label. responseCmd must not be null: when values is non-empty it
	 * is dereferenced without a check. Only the command is written to the error log, not the payload.
	 */
	protected void translateFrameExchanged(boolean demo, String requestCmd, String responseCmd, String values) {
		String d = (demo ? "Demo Frame Exchange" : "Frame Exchange");
		// The log line is written before the payload is checked. An empty or failed decryption
		// still leaves a "received" entry naming the command.
		LibLogging.writeLibLogError("Decrypt " + d + " " + responseCmd, "received");
		// Dispatch needs both a decrypted payload and a response command. Each branch compares the
		// command with one keys label, ignoring case, and calls that command's translator. The
		// label numbers match those that requestStartedOrFailed checks against the request
		// command.
		if (values != null && !values.equals("") && !responseCmd.equals("")) {
			// Dispatch follows the command the server answered with. Every failure inside the
			// translators is routed by requestCmd, so a reply to another command still reports its
			// failure under the request that was sent.
			if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(22))) {
				translateTerminalAssociation(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(23))) {
				translateUserAuthentication(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(24))) {
				translateAdministratorCreate(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(25))) {
				translateAdministratorList(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(27))) {
				translateAdministratorInfo(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(26))) {
				translateAdministratorEdit(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(28))) {
				translateAgentCreate(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(29))) {
				translateAgentList(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(31))) {
				translateAgentInfo(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(30))) {
				translateAgentEdit(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(32))) {
				translateAgentActivate(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(33))) {
				translateMerchantCreate(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(34))) {
				translateMerchantSignUp(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(35))) {
				translateMerchantList(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(37))) {
				translateMerchantInfo(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(36))) {
				translateMerchantEdit(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(38))) {
				translateMerchantActivate(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(39))) {
				translateMerchantUserCreate(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(40))) {
				translateMerchantUserList(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(42))) {
				translateMerchantUserInfo(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(41))) {
				translateMerchantUserEdit(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(43))) {
				translateMerchantUserActivate(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(44))) {
				translateTerminalCreate(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(45))) {
				translateTerminalList(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(47))) {
				translateTerminalInfo(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(49))) {
				translateTerminalUpdate(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(48))) {
				translateTerminalActivate(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(50))) {
				translateCardReaderCreate(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(51))) {
				translateCardReaderList(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(53))) {
				translateCardReaderInfo(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(55))) {
				translateCardReaderUpdate(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(54))) {
				translateCardReaderActivate(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(61))) {
				translateProcessingTransaction(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(60))) {
				translateProcessingOrder(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(62))) {
				translateSignatureUpload(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(63))) {
				translateProcessTransactionList(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(67))) {
				translateProcessTransactionInfo(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(68))) {
				translateTransactionRefund(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(64))) {
				translatePaymentTransaction(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(65))) {
				translateEmailNew(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(80))) {
				translateAdministratorRemove(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(81))) {
				translateAgentRemove(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(82))) {
				translateMerchantRemove(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(83))) {
				translateMerchantUserRemove(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(84))) {
				translateTransactionRemove(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(85))) {
				translateTerminalRemove(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(86))) {
				translateCardReaderRemove(requestCmd, values);
			} else if (responseCmd.equalsIgnoreCase(LibManager.getKeysLabel(87))) {
				translateResetSessionTimer(requestCmd, values);
			} else {
				// An unrecognised response command fails the request with -10, the same code as an
				// unusable frame.
				requestStartedOrFailed(requestCmd, false, "Unknown Response Command", -10);
			}
		} else {
			// Reached when decryption gave nothing or the frame had no command.
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -10);
		}
		return;
	}
	
	/**
	 * Reads the terminal association reply. Success needs both a merchant id and a terminal id,
	 * and posts message code 27 with the merchant, terminal and receipt lines.
	 */
	protected void translateTerminalAssociation(String requestCmd, String response){
		String message = ""; int code = -1;
		String merchantId = "", merchantDBA = "", terminalId = "",
				header1 = "", header2 = "", header3 = "", header4 = "",
				footer1 = "", footer2 = "", footer3 = "", footer4 = "";
		XmlPullParser pullParser = LibManager.getParser(response);
		try{
			String endTag;
			int eventType = pullParser.getEventType();
			String currTextValue = "";
			// Stops at END_DOCUMENT, checked before any work. This matches the while conditions
			// used by the other methods.
			while (true) {
				if (eventType == XmlPullParser.END_DOCUMENT)
					break;
				endTag = pullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					currTextValue = "";
					break;
				case XmlPullParser.TEXT:
					currTextValue = pullParser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(156))){
						merchantId = currTextValue;
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(186))){
						merchantDBA = currTextValue;
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(159))){
						terminalId = currTextValue;
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(200))){
						header1 = currTextValue;
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(201))){
						header2 = currTextValue;
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(202))){
						header3 = currTextValue;
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(203))){
						header4 = currTextValue;
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(204))){
						footer1 = currTextValue;
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(205))){
						footer2 = currTextValue;
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(206))){
						footer3 = currTextValue;
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(207))){
						footer4 = currTextValue;
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(146))){
						try {
							// Integer.valueOf returns an Integer that is unboxed into code. A
							// failed parse keeps -1.
							code = Integer.valueOf(currTextValue);
						} catch(Exception ex){}
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(145))){
						message = currTextValue;
					}
					break;
				default:
					break;
				}
				eventType = pullParser.next();
			}
		}catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		bundle.putInt("code", code);
		
		// Both ids must be non-empty. A reply with only one of them is treated as a failure and
		// falls through to the message check.
		if (merchantId != null && !merchantId.equals("") && terminalId != null && !terminalId.equals("")){
			bundle.putString("merchantId", merchantId);
			bundle.putString("merchantDBA", merchantDBA);
			bundle.putString("terminalId", terminalId);
			bundle.putString("header1", header1);
			bundle.putString("header2", header2);
			bundle.putString("header3", header3);
			bundle.putString("header4", header4);
			bundle.putString("footer1", footer1);
			bundle.putString("footer2", footer2);
			bundle.putString("footer3", footer3);
			bundle.putString("footer4", footer4);
			// obtainMessage with only a code leaves arg1 and arg2 at 0. The methods that use the
			// three-argument form pass -1 instead.
			Message msg = this.mHandler.obtainMessage(27);
			msg.setData(bundle);
			msg.sendToTarget();
		}else if (message != null && !message.equals("")) { 		
			requestStartedOrFailed(requestCmd, false, message, code);
		} else
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
	}
	
	/**
	 * Reads the user authentication reply. A non-empty user id means success and posts message
	 * code 30. The message carries the user's names, super-user flag, merchant and terminal
	 * details, first-association flag and session timer.
	 */
	protected void translateUserAuthentication(String requestCmd, String response){
		String message = ""; int code = -1;
		String userId = "", DBA = "", firstName = "", lastName = "", merchantId = "", terminalId = "";
		boolean superUser = false, firstAssociation = false;
		// All three stay 0 when their tag is missing or not a whole number. The session timer is
		// then sent as 0.
		int merchantDeactivationLevel = 0, merchantCode = 0, sessionTimer = 0;
		
		XmlPullParser pullParser = LibManager.getParser(response);
		try{
			String endTag;
			int eventType = pullParser.getEventType();
			String currTextValue = "";
			while (true) {
				if (eventType == XmlPullParser.END_DOCUMENT)
					break;
				endTag = pullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					currTextValue = "";
					break;
				case XmlPullParser.TEXT:
					currTextValue = pullParser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(183))){
						userId = currTextValue;
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(186))){
						DBA = currTextValue;
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(189))){
						firstName = currTextValue;
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(190))){
						lastName = currTextValue;
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(184))){
						// The flag text is converted to a boolean by
						// LibEntryControl.reverseBoolean. A missing tag leaves false.
						superUser = LibEntryControl.reverseBoolean(currTextValue);
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(185))){
						try {
							merchantDeactivationLevel = Integer.parseInt(currTextValue);
						} catch (Exception ex){}
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(156))){
						merchantId = currTextValue;
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(531))){
						try {
							merchantCode = Integer.parseInt(currTextValue);
						} catch (Exception ex){}
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(159))){
						terminalId = currTextValue;
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(580))){
						firstAssociation = LibEntryControl.reverseBoolean(currTextValue);
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(172))){
						try {
							sessionTimer = Integer.valueOf(currTextValue);
						} catch(Exception ex){}
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(146))){
						try {
							code = Integer.valueOf(currTextValue);
						} catch(Exception ex){}
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(145))){
						message = currTextValue;
					}
					break;
				default:
					break;
				}
				eventType = pullParser.next();
			}
		}catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		bundle.putInt("code", code);

		// Only the user id decides success. Merchant and terminal fields may be empty in a
		// successful reply.
		if (userId != null && !userId.equals("")){
			// The user id is sent under "accountId", so receivers must read that key, not
			// "userId".
			bundle.putString("accountId", userId);
			bundle.putString("DBA", DBA);
			bundle.putString("firstName", firstName);
			bundle.putString("lastName", lastName);
			bundle.putBoolean("superUser", superUser);
			bundle.putInt("merchantDeactivationLevel", merchantDeactivationLevel);
			bundle.putString("merchantId", merchantId);
			bundle.putInt("merchantCode", merchantCode);
			bundle.putString("terminalId", terminalId);
			bundle.putBoolean("firstAssociation", firstAssociation);
			bundle.putInt("sessionTimer", sessionTimer);
			Message msg = mHandler.obtainMessage(30);
			msg.setData(bundle);
			msg.sendToTarget();
			
		}else if (message != null && !message.equals("")) { 		
			requestStartedOrFailed(requestCmd, false, message, code);
		} else
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
	}
	
	/**
	 * Reads the reply to creating an administrator. A non-empty administrator id posts message
	 * code 52 with that id; otherwise the server message, or "Parsing Error" with -11, is
	 * reported.
	 */
	protected void translateAdministratorCreate(String requestCmd, String response){
		String message = ""; int code = -1;
		String administratorId = "";
		
		XmlPullParser pullParser = LibManager.getParser(response);
		try{
			String endTag;
			int eventType = pullParser.getEventType();
			String currTextValue = "";
			while (true) {
				if (eventType == XmlPullParser.END_DOCUMENT)
					break;
				endTag = pullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					currTextValue = "";
					break;
				case XmlPullParser.TEXT:
					currTextValue = pullParser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(154))){
						administratorId = currTextValue;
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(146))){
						try {
							code = Integer.valueOf(currTextValue);
						} catch(Exception ex){}
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(145))){
						message = currTextValue;
					}
					break;
				default:
					break;
				}
				eventType = pullParser.next();
			}
		}catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		bundle.putInt("code", code);
		
		if (administratorId != null && !administratorId.equals("")){
			bundle.putString("administratorId", administratorId);
			Message msg = mHandler.obtainMessage(52);
			msg.setData(bundle);
			msg.sendToTarget();
		} else if (message != null && !message.equals("")) { 		
			requestStartedOrFailed(requestCmd, false, message, code);
		} else
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
	}
	
	/**
	 * Reads a list of administrators. Each opening item tag (keys label 400) starts a fresh
	 * Administrator. It receives the id and name tags inside it and is added to the list when that
	 * item closes.
	 */
	protected void translateAdministratorList(String requestCmd, String response) {
		String message = ""; int code = -1;
		ArrayList<Administrator> administratorList = new ArrayList<Administrator>();
		// Stays null until the first item tag opens. The setters below assume an item is open, so
		// id and name tags must sit inside an item element.
		Administrator admin = null;
		XmlPullParser pullParser = LibManager.getParser(response);
		try {
			String endTag;
			int eventType = pullParser.getEventType();
			String currTextValue = "";
			while (true) {
				if (eventType == XmlPullParser.END_DOCUMENT)
					break;
				endTag = pullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					currTextValue = "";
					if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(400)))
						admin = new Administrator();
					break;
				case XmlPullParser.TEXT:
					currTextValue = pullParser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(400))){
						// The item is added on close, after its fields were set. A later item tag
						// creates a new object, so items already in the list are not changed.
						administratorList.add(admin);
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(154))){
						admin.setAdministratorId(currTextValue);
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(189))){
						admin.setFirstName(currTextValue);
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(190))){
						admin.setLastName(currTextValue);
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(146))){
						try {
							code = Integer.valueOf(currTextValue);
						} catch(Exception ex){}
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(145))){
						message = currTextValue;
					}
					break;
				default:
					break;
				}
				eventType = pullParser.next();
			}
		} catch(IOException e) {
			e.printStackTrace();
		} catch(XmlPullParserException e) {
			e.printStackTrace();
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		bundle.putInt("code", code);
		
		// An empty list is not a success. With no items and no message the result is "Parsing
		// Error" with -11. A server message such as "Empty list" is mapped to code 13 in
		// requestStartedOrFailed.
		if (administratorList != null && administratorList.size() > 0) {
			// Administrator must be Parcelable for this call to compile. The handler reads the
			// list under "administratorList".
			bundle.putParcelableArrayList("administratorList", administratorList);
			Message msg = mHandler.obtainMessage(55);
			msg.setData(bundle);
			msg.sendToTarget();
		} else if (message != null && !message.equals("")) { 		
			requestStartedOrFailed(requestCmd, false, message, code);
		} else
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
	}
	
	/**
	 * Reads one administrator's details into a single object created up front. It posts message
	 * code 58 when an id came back.
	 */
	protected void translateAdministratorInfo(String requestCmd, String response) {
		Administrator admin = new Administrator();
		XmlPullParser pullParser = LibManager.getParser(response);
		String message = ""; int code = -1;
		
		try {
			String endTag;
			int eventType = pullParser.getEventType();
			String currTextValue = "";
			while (true) {
				if (eventType == XmlPullParser.END_DOCUMENT)
					break;
				endTag = pullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					currTextValue = "";
					break;
				case XmlPullParser.TEXT:
					currTextValue = pullParser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(154))){
						admin.setAdministratorId(currTextValue);
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(189))){
						admin.setFirstName(currTextValue);
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(190))){
						admin.setLastName(currTextValue);
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(191))){
						// Phone number and email are read only by this method, not by the list
						// translator. List items carry just the id and names.
						admin.setPhoneNumber(currTextValue);
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(192))){
						admin.setEmailAddress(currTextValue);
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(146))){
						try {
							code = Integer.valueOf(currTextValue);
						} catch(Exception ex){}
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(145))){
						message = currTextValue;
					}
					break;
				default:
					break;
				}
				eventType = pullParser.next();
			}
		} catch(IOException e) {
			e.printStackTrace();
		} catch(XmlPullParserException e) {
			e.printStackTrace();
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		bundle.putInt("code", code);
		
		// admin is never null here because it was created above, so only the id decides. A failure
		// ignores the server message and code and reports "Info unsuccessful" with 0.
		if (admin != null && !admin.getAdministratorId().equals("")) {
			bundle.putParcelable("administrator", admin);
			Message msg = mHandler.obtainMessage(58);
			msg.setData(bundle);
			msg.sendToTarget();
		}else {		
			// After mapping, "Info unsuccessful" matches no known phrase, so the handler gets that
			// text with code 0.
			requestStartedOrFailed(requestCmd, false, "Info unsuccessful", 0);
		}
	}
	
	/**
	 * Reads the reply to editing an administrator. Only a result text equal to "Updated", ignoring
	 * case, counts as success and posts message code 61.
	 */
	protected void translateAdministratorEdit(String requestCmd, String response) {
		String message = ""; int code = -1;
		String result = "";
	XmlPullParser pullParser = LibManager.getParser(response);
	try{
		String endTag;
		int eventType = pullParser.getEventType();
		String currTextValue = "";
		while (true) {
			if (eventType == XmlPullParser.END_DOCUMENT)
				break;
			endTag = pullParser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				currTextValue = "";
				break;
			case XmlPullParser.TEXT:
				currTextValue = pullParser.getText();
				break;
			case XmlPullParser.END_TAG:
				if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(144))){
					result = currTextValue;
				} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(146))){
					try {
						code = Integer.valueOf(currTextValue);
					} catch(Exception ex){}
				} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(145))){
					message = currTextValue;
				}
				break;
			default:
				break;
			}
			eventType = pullParser.next();
		}
	}catch (IOException e) {
		e.printStackTrace();
	} catch (XmlPullParserException e) {
		e.printStackTrace();
	}
	
	Bundle bundle = new Bundle();
	bundle.putString("message", message);
	bundle.putInt("code", code);
	
	// Any other result, including an empty one after a parse error, is reported as "Edit
	// unsuccessful" with 0. The server's message and code reach the handler only in the success
	// Bundle.
	if (result.equalsIgnoreCase("Updated")){
		Message msg = mHandler.obtainMessage(61, -1, -1);
		msg.setData(bundle);
		msg.sendToTarget();
	}else {		
		requestStartedOrFailed(requestCmd, false, "Edit unsuccessful", 0);
	}
	}
	
	/**
	 * Reads the reply to creating an agent. A non-empty agent id posts message code 72; otherwise
	 * the server message, or "Parsing Error" with -11, is reported.
	 */
	protected void translateAgentCreate(String requestCmd, String response) {
		String message = ""; int code = -1;
		String agentId = "";
		
		XmlPullParser pullParser = LibManager.getParser(response);
		try{
			String endTag;
			int eventType = pullParser.getEventType();
			String currTextValue = "";
			while (true) {
				if (eventType == XmlPullParser.END_DOCUMENT)
					break;
				endTag = pullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					currTextValue = "";
					break;
				case XmlPullParser.TEXT:
					currTextValue = pullParser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(155))){
						agentId = currTextValue;
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(146))){
						try {
							code = Integer.valueOf(currTextValue);
						} catch(Exception ex){}
					} else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(145))){
						message = currTextValue;
					}
					break;
				default:
					break;
				}
				eventType = pullParser.next();
			}
		}catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		bundle.putInt("code", code);
		
		if (agentId != null && !agentId.equals("")){
			bundle.putString("agentId", agentId);
			Message msg = mHandler.obtainMessage(72);
			msg.setData(bundle);
			msg.sendToTarget();
		} else if (message != null && !message.equals("")) { 		
			requestStartedOrFailed(requestCmd, false, message, code);
		} else
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
	}
	
    // Parses a list of agents; each agent element starts a new Agent that is added when the element closes.
    protected void translateAgentList(String cmdId, String xml) {
        // The list starts empty and grows only at closing item tags, which use keys label 401.
        ArrayList<Agent> agentList = new ArrayList<>();
        Agent agent = null;
        int code = -1;
        String message = "";
        String value = "";

        XmlPullParser parser = LibManager.getParser(xml);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (event) {
                    // START_DOCUMENT needs no work. The first element is handled on a later pass.
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        value = "";
                        if (name.equalsIgnoreCase(LibManager.getKeysLabel(401))) {
                            agent = new Agent();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        value = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase(LibManager.getKeysLabel(401))) {
                            agentList.add(agent);
                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(155))) {
                            agent.setAgentId(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(186))) {
                            agent.setDBA(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(189))) {
                            agent.setFirstName(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(190))) {
                            agent.setLastName(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
                            try {
                                code = Integer.valueOf(value);
                            } catch (Exception ex) {
                                // do nothing
                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(145))) {
                            message = value;

                        }
                        break;
                    default:
                        break;
                }

                event = parser.next();
            }

        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (XmlPullParserException exception) {
            exception.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putInt("code", code);

        // Message code 75 carries the list under "agentList". With no agents, the server message
        // or "Parsing Error" with -11 is reported instead.
        if (agentList != null && agentList.size() > 0) {
            bundle.putParcelableArrayList("agentList", agentList);

            Message msg = mHandler.obtainMessage(75);
            msg.setData(bundle);
            msg.sendToTarget();
        } else {
            if (message != null && !message.equals("")) {
                requestStartedOrFailed(cmdId, false, message, code);
            } else {
                requestStartedOrFailed(cmdId, false, "Parsing Error", -11);
            }
        }
    }

    /**
     * Reads one agent's full record: identity, address, bank account, card details and per-brand
     * rates. It posts message code 78 when an agent id came back.
     */
    protected void translateAgentInfo(String cmdId, String xml) {
        Agent agent = new Agent();
        int code = -1;
        String message = "";
        String value = "";

        XmlPullParser parser = LibManager.getParser(xml);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (event) {
                    // Like the other methods this loop advances with next(), so entity
                    // references and character data sections arrive as part of one TEXT event.
                    case XmlPullParser.START_TAG:
                        value = "";
                        break;
                    case XmlPullParser.TEXT:
                        value = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        // Fields are matched by tag name only, wherever they sit in the document.
                        // A name that appears twice writes the same field twice, and the later
                        // value wins.
                        if (name.equalsIgnoreCase(LibManager.getKeysLabel(155))) {
                            agent.setAgentId(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(186))) {
                            agent.setDBA(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(500))) {
                            agent.setTaxId(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(189))) {
                            agent.setFirstName(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(190))) {
                            agent.setLastName(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(501))) {
                            agent.setSSN(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(502))) {
                            // Address parts are written through the object that agent.getAddress()
                            // returns. These setters need that object to exist.
                            agent.getAddress().setPostalAddress(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(503))) {
                            agent.getAddress().setAptSuite(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(504))) {
                            agent.getAddress().setCity(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(505))) {
                            agent.getAddress().setZipCode(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(506))) {
                            agent.getAddress().setUsaState(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(538))) {
                            agent.setActive(LibEntryControl.reverseBoolean(value));

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(539))) {
                            try {
                                // A non-numeric deactivation level is ignored. The Agent keeps
                                // whatever value it held before.
                                agent.setDeactivationLevel(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }
                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(191))) {
                            agent.setPhoneNumber(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(192))) {
                            agent.setEmailAddress(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(507))) {
                            agent.setAccountName(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(508))) {
                            try {
                                agent.setAccountType(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }
                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(509))) {
                            agent.setAccountRoutingNumber(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(510))) {
                            agent.setAccountNumber(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(555))) {
                            agent.getCardInfo().setCardHolderName(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(556))) {
                            agent.getCardInfo().setCardNumber(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(557))) {
                            try {
                                // Expiry month and year are parsed as ints, so "07" becomes 7.
                                // Text that is not a number leaves the previous value.
                                agent.getCardInfo().setCardExpirationMonth(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }
                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(558))) {
                            try {
                                agent.getCardInfo().setCardExpirationYear(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }
                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(559))) {
                            agent.getCardInfo().setCardCVVNumber(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(560))) {
                            agent.getCardInfo().setCardBillingZipCode(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(511))) {
                            try {
                                // Each rate is parsed as a whole int. Text such as "2.5" fails to
                                // parse and leaves that rate at the Agent's previous value.
                                agent.setRateMonthlyPayment(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(512))) {
                            try {
                                agent.setRateVisaPercentage(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(513))) {
                            try {
                                agent.setRateVisaAdditionalAmount(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(514))) {
                            try {
                                agent.setRateMasterCardPercentage(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(515))) {
                            try {
                                agent.setRateMasterCardAdditionalAmount(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(516))) {
                            try {
                                agent.setRateDiscoverPercentage(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(517))) {
                            try {
                                agent.setRateDiscoverAdditionalAmount(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(518))) {
                            try {
                                agent.setRateDinerPercentage(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(519))) {
                            try {
                                agent.setRateDinerAdditionalAmount(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(520))) {
                            try {
                                agent.setRateAmericanExpressPercentage(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(521))) {
                            try {
                                agent.setRateAmericanExpressAdditionalAmount(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(522))) {
                            try {
                                agent.setRateJCBPercentage(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(523))) {
                            try {
                                agent.setRateJCBAdditionalAmount(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(524))) {
                            try {
                                agent.setRateLoyaltyCardPercentage(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(525))) {
                            try {
                                agent.setRateLoyaltyCardAdditionalAmount(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(526))) {
                            try {
                                agent.setRateKeyedEntryCardPercentage(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(527))) {
                            try {
                                agent.setRateKeyedEntryCardAdditionalAmount(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(528))) {
                            try {
                                agent.setRateChargeBack(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
                            try {
                                code = Integer.valueOf(value);
                            } catch (Exception ex) {
                                // do nothing
                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(145))) {
                            message = value;

                        }
                        break;
                    default:
                        break;
                }

                // Same role as parser.next() in the other methods.
                event = parser.next();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (XmlPullParserException exception) {
            exception.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putInt("code", code);

        // The Agent is created up front, so the only check is a non-empty id. Failures report
        // "Info unsuccessful" with 0 and drop any server message.
        if (agent != null && !agent.getAgentId().equals("")) {
            bundle.putParcelable("agent", agent);

            Message msg = mHandler.obtainMessage(78);
            msg.setData(bundle);
            msg.sendToTarget();
        } else {
            requestStartedOrFailed(cmdId, false, "Info unsuccessful", 0);
        }
    }

    /**
     * Reads the reply to editing an agent. "Updated", ignoring case, posts message code 81;
     * anything else reports "Edit unsuccessful" with 0.
     */
    protected void translateAgentEdit(String cmdId, String xml) {
        String response = "";
        int code = -1;
        String message = "";
        String value = "";

        XmlPullParser parser = LibManager.getParser(xml);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        value = "";
                        break;
                    case XmlPullParser.TEXT:
                        value = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase(LibManager.getKeysLabel(144))) {
                            response = value;

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
                            try {
                                code = Integer.valueOf(value);
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(145))) {
                            message = value;

                        }
                        break;
                    default:
                        break;
                }

                event = parser.next();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (XmlPullParserException exception) {
            exception.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putInt("code", code);

        if (response.equalsIgnoreCase("Updated")) {
            Message msg = mHandler.obtainMessage(81, -1, -1);
            msg.setData(bundle);
            msg.sendToTarget();
        } else {
            requestStartedOrFailed(cmdId, false, "Edit unsuccessful", 0);
        }
    }

    /**
     * Reads the reply to creating a merchant. Only the merchant id decides success. The user and
     * terminal ids go with it under message code 92.
     */
    protected void translateMerchantCreate(String cmdId, String xml) {
        String merchantId = "";
        String userId = "";
        String terminalId = "";
        int code = -1;
        String message = "";
        String value = "";

        XmlPullParser parser = LibManager.getParser(xml);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        value = "";
                        break;
                    case XmlPullParser.TEXT:
                        value = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase(LibManager.getKeysLabel(156))) {
                            merchantId = value;

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(157))) {
                            userId = value;

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(159))) {
                            terminalId = value;

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
                            try {
                                code = Integer.valueOf(value);
                            } catch (Exception ex) {
                                // do nothing
                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(145))) {
                            message = value;

                        }
                        break;
                    default:
                        break;
                }

                event = parser.next();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (XmlPullParserException exception) {
            exception.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putInt("code", code);

        // A merchant id without a user or terminal id still succeeds. The receiver gets "" for the
        // missing values.
        if (merchantId != null && !merchantId.equals("")) {
            bundle.putString("merchantId", merchantId);
            bundle.putString("userId", userId);
            bundle.putString("terminalId", terminalId);

            Message msg = mHandler.obtainMessage(92);
            msg.setData(bundle);
            msg.sendToTarget();
        } else {
            if (message != null && !message.equals("")) {
                requestStartedOrFailed(cmdId, false, message, code);
            } else {
                requestStartedOrFailed(cmdId, false, "Parsing Error", -11);
            }
        }
    }

    /**
     * Reads the merchant sign-up reply. It uses the same three tags as translateMerchantCreate but
     * posts message code 95, so the receiver can tell the two apart.
     */
    protected void translateMerchantSignUp(String cmdId, String xml) {
        String merchantId = "";
        String userId = "";
        String terminalId = "";

        int code = -1;
        String message = "";
        String value = "";

        XmlPullParser parser = LibManager.getParser(xml);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        value = "";
                        break;
                    case XmlPullParser.TEXT:
                        value = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase(LibManager.getKeysLabel(156))) {
                            merchantId = value;

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(157))) {
                            userId = value;

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(159))) {
                            terminalId = value;

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
                            try {
                                code = Integer.valueOf(value);
                            } catch (Exception ex) {
                                // do nothing
                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(145))) {
                            message = value;

                        }
                        break;
                    default:
                        break;
                }

                event = parser.next();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (XmlPullParserException exception) {
            exception.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putInt("code", code);

        if (merchantId != null && !merchantId.equals("")) {
            bundle.putString("merchantId", merchantId);
            bundle.putString("userId", userId);
            bundle.putString("terminalId", terminalId);

            Message msg = mHandler.obtainMessage(95);
            msg.setData(bundle);
            msg.sendToTarget();

        } else {
            if (message != null && !message.equals("")) {
                requestStartedOrFailed(cmdId, false, message, code);
            } else {
                requestStartedOrFailed(cmdId, false, "Parsing Error", -11);
            }
        }
    }
	
	/**
	 * Reads a list of merchants. Each opening item tag (keys label 402) starts a new Merchant,
	 * which is filled from the tags inside and added when it closes.
	 */
	protected void translateMerchantList(String requestCmd, String response) {

		String name = "";
		String content = "";
		String errorMessage = "";
		int errorCode = -1;
		// Stays null until an item opens. The id, DBA and name tags must sit inside an item.
		Merchant newMerchant = null;
		ArrayList<Merchant> tempMerchantsList = new ArrayList<Merchant>();

		XmlPullParser parser = LibManager.getParser(response);

		int eventType;
		try {
			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				name = parser.getName();
			
				// The TEXT case comes last in this switch. Case order does not change the result,
				// because each event type matches exactly one case.
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					content = "";
					if (name.equalsIgnoreCase(LibManager.getKeysLabel(402))) {
						newMerchant = new Merchant();
					}

					break;
				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase(LibManager.getKeysLabel(402))) {
						// Adds the item only when it closes, so a reply cut off inside an item
						// leaves that item out of the list.
						tempMerchantsList.add(newMerchant);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(156))) {
						newMerchant.setMerchantId(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(186))) {
						newMerchant.setDBA(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(189))) {
						newMerchant.setFirstName(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(190))) {
						newMerchant.setLastName(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
						try {
							errorCode = Integer.valueOf(content);
						} catch (Exception e) {
							// keep the default error code
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(145))) {
						errorMessage = content;
					} 

					break;
				case XmlPullParser.TEXT:
					content = parser.getText();
					
					break;
				}
				eventType = parser.next();
			}

		} catch (IOException ie) {
			ie.printStackTrace();
		} catch (XmlPullParserException ie) {
			ie.printStackTrace();
		}

		Bundle bundle = new Bundle();
		bundle.putString("message", errorMessage);
		bundle.putInt("code", errorCode);

		// Message code 98 carries the list under "merchantList". An empty list falls through to
		// the server message or "Parsing Error" with -11.
		if (tempMerchantsList != null && tempMerchantsList.size() > 0) {
			bundle.putParcelableArrayList("merchantList", tempMerchantsList);
			
			Message msg = mHandler.obtainMessage(98);
			msg.setData(bundle);
				
			msg.sendToTarget();
		} else {
			if (errorMessage != null && !errorMessage.equals("")) {
				requestStartedOrFailed(requestCmd,false, errorMessage, errorCode);
			}
			else {
				requestStartedOrFailed(requestCmd,false, "Parsing Error", -11);
			}			
		}

	}

	/**
	 * Reads one merchant's complete record, including contract signatures, dates and receipt
	 * lines. It posts message code 101 when a merchant id came back.
	 */
	protected void translateMerchantInfo(String requestCmd, String response) {
		String name = "";
		String content = "";
		String errorMessage = "";
		int errorCode = -1;
		
		Merchant merchant = new Merchant();

		XmlPullParser parser = LibManager.getParser(response);

		int eventType;
		try {
			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				name = parser.getName();
			
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					content = "";

					break;
				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase(LibManager.getKeysLabel(156))) {//MerchantId
						merchant.setMerchantId(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(186))) {//MerchantDBA
						merchant.setDBA(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(500))) {//MerchantTaxId
						merchant.setTaxId(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(189))) {//MerchantFirstName
						merchant.setFirstName(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(190))) {//MerchantLastName
						merchant.setLastName(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(501))) {//MerchantSsn
						merchant.setSSN(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(502))) {//MerchantPostalAddress
						merchant.getAddress().setPostalAddress(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(503))) {//MerchantAptSuite
						merchant.getAddress().setAptSuite(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(504))) {//MerchantCity
						merchant.getAddress().setCity(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(505))) {//MerchantZipCode
						merchant.getAddress().setZipCode(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(506))) {//MerchantState
						merchant.getAddress().setUsaState(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(538))) {//Is Active
						merchant.setActive(LibEntryControl.reverseBoolean(content));
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(539))) {//Deactivation Level
						try {
							merchant.setDeactivationLevel(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(191))) {//MerchantPhoneNumber
						merchant.setPhoneNumber(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(192))) {//MerchantEmailAddress
						merchant.setEmailAddress(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(194))) {//MerchantWebSite
						merchant.setWebsite(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(195))) {//Is Order Enabled
						merchant.setOrderEnabled(LibEntryControl.reverseBoolean(content));
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(529))) {//MerchantCategory
						merchant.setMerchantCategory(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(530))) {//MerchantType
						merchant.setMerchantType(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(531))) {//MerchantCode
						try {
							merchant.setMerchantCode(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(507))) {//AccountName
						merchant.setAccountName(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(508))) {//AccountType
						try {
							merchant.setAccountType(Integer.parseInt(content));
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(509))) {//AccountRoutingNumber
						merchant.setAccountRoutingNumber(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(510))) {//AccountNumber
						merchant.setAccountNumber(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(555))) {//CardHolder
						merchant.getCardInfo().setCardHolderName(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(556))) {//CardNumber
						merchant.getCardInfo().setCardNumber(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(557))) {//ExpMonth
						try {
							merchant.getCardInfo().setCardExpirationMonth(Integer.parseInt(content));
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(558))) {//ExpYear
						try {
							merchant.getCardInfo().setCardExpirationYear(Integer.parseInt(content));
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(559))) {//Cvv
						merchant.getCardInfo().setCardCVVNumber(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(560))) {//BillingZipCode
						merchant.getCardInfo().setCardBillingZipCode(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(159))) {//DefaultTerminalId
						// The default terminal id comes from keys label 159, the same label the
						// other methods read as a terminal id.
						merchant.setDefaultTerminalId(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(511))) {
						try {
							merchant.setRateMonthlyPayment(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(512))) {
						try {
							merchant.setRateVisaPercentage(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(513))) {
						try {
							merchant.setRateVisaAdditionalAmount(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(514))) {
						try {
							merchant.setRateMasterCardPercentage(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(515))) {
						try {
							merchant.setRateMasterCardAdditionalAmount(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(516))) {
						try {
							merchant.setRateDiscoverPercentage(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(517))) {
						try {
							merchant.setRateDiscoverAdditionalAmount(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(518))) {
						try {
							merchant.setRateDinerPercentage(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(519))) {
						try {
							merchant.setRateDinerAdditionalAmount(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(520))) {
						try {
							merchant.setRateAmericanExpressPercentage(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(522))) {
						try {
							merchant.setRateJCBPercentage(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(523))) {
						try {
							merchant.setRateJCBAdditionalAmount(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(521))) {
						try {
							merchant.setRateAmericanExpressAdditionalAmount(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(524))) {
						try {
							merchant.setRateLoyaltyCardPercentage(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(525))) {
						try {
							merchant.setRateLoyaltyCardAdditionalAmount(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(526))) {
						try {
							merchant.setRateKeyedEntryCardPercentage(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(527))) {
						try {
							merchant.setRateKeyedEntryCardAdditionalAmount(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(528))) {
						try {
							merchant.setRateChargeBack(Integer.parseInt(content));  
						} catch (Exception e) {
							// ignore malformed number
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(532))) {//SignaturePersonalGuarantee
						// The signature text is decoded from Base64 into bytes by the library's
						// Base64 helper before it is stored.
						byte[] signature64 =  Base64.decode(content);
						merchant.setSignaturePersonalGuarantee(signature64);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(533))) {//SignatureAuthorization
						byte[] signature64 =  Base64.decode(content);
						merchant.setSignatureAuthorization(signature64);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(534))) {//DateOfContract
						// Dates arrive as text and are converted by
						// LibEntryControl.reverseDateFormatLong before being stored.
						merchant.setContractDate(LibEntryControl.reverseDateFormatLong(content));
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(537))) {//DateOfAcceptance
						merchant.setAcceptanceDate(LibEntryControl.reverseDateFormatLong(content));
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(200))) {//HeaderLine1
						// Receipt lines go into the merchant's receipt object: four header lines
						// and four footer lines.
						merchant.getReceipt().setReceiptHeader1(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(201))) {//HeaderLine2
						merchant.getReceipt().setReceiptHeader2(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(202))) {//HeaderLine3
						merchant.getReceipt().setReceiptHeader3(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(203))) {//HeaderLine4
						merchant.getReceipt().setReceiptHeader4(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(204))) {//FooterLine1
						merchant.getReceipt().setReceiptFooter1(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(205))) {//FooterLine2
						merchant.getReceipt().setReceiptFooter2(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(206))) {//FooterLine3
						merchant.getReceipt().setReceiptFooter3(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(207))) {//FooterLine4
						merchant.getReceipt().setReceiptFooter4(content);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(146))) {//Error Message Code
						try {
							errorCode = Integer.valueOf(content);
						} catch (Exception e) {
							// keep the default error code
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(145))) {//Error Message
						errorMessage = content;
					} 

					break;
				case XmlPullParser.TEXT:
					content = parser.getText();
					
					break;
				}
				eventType = parser.next();
			}

		} catch (IOException ie) {
			ie.printStackTrace();
		} catch (XmlPullParserException ie) {
			ie.printStackTrace();
		}

		Bundle bundle = new Bundle();
		bundle.putString("message", errorMessage);
		bundle.putInt("code", errorCode);

		// merchant is never null here. An empty merchant id gives "Info unsuccessful" with 0, and
		// the server message is not passed on.
		if (merchant != null && !merchant.getMerchantId().equals("")) {
			bundle.putParcelable("merchant", merchant);
			
			Message msg = mHandler.obtainMessage(101);
			msg.setData(bundle);
				
			msg.sendToTarget();
		} else {
			requestStartedOrFailed(requestCmd,false, "Info unsuccessful", 0);
		}

	}

	/**
	 * Reads the reply to editing a merchant. "Updated", ignoring case, posts message code 104.
	 * This method builds its own parser instead of calling LibManager.getParser.
	 */
	protected void translateMerchantEdit(String requestCmd, String response) {
		String name = "";
		String content = "";
		String res = "";
		String errorMessage = "";
		int errorCode = -1;

		XmlPullParser parser = null;
		try {
			// The parser is set up here: a new factory instance, a pull parser with namespace
			// processing off, and the reply as an in-memory byte stream.
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			  parser = pullParserFactory.newPullParser();		
			  // getBytes() encodes with the platform default charset. Passing null as the encoding
			  // to setInput lets the parser choose the encoding itself.
			  InputStream in_s = new ByteArrayInputStream(response.getBytes());
			  parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in_s, null);
        // Closing a ByteArrayInputStream has no effect, so the parser can still read from it after
        // this call.
        in_s.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		int eventType;
		try {
			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				name = parser.getName();
			
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					content = "";
					break;
				case XmlPullParser.END_TAG:
				
					if (name.equalsIgnoreCase(LibManager.getKeysLabel(144))) {
						res = content;
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
						try {
							errorCode = Integer.valueOf(content);
						} catch (Exception e) {
							// keep the default error code
						}
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(145))) {
						errorMessage = content;
					} 

					break;
				case XmlPullParser.TEXT:
					content = parser.getText();
					
					break;
				}
				eventType = parser.next();
			}

		} catch (IOException ie) {
			ie.printStackTrace();
		} catch (XmlPullParserException ie) {
			ie.printStackTrace();
		}

		Bundle bundle = new Bundle();
		bundle.putString("message", errorMessage);
		bundle.putInt("code", errorCode);

		// Any result other than "Updated" reports "Edit unsuccessful" with 0, whatever message the
		// server sent.
		if (res.equalsIgnoreCase("Updated")) {
			
			Message msg = mHandler.obtainMessage(104, -1,-1);
			msg.setData(bundle);

			msg.sendToTarget();
		
		} else {
			requestStartedOrFailed(requestCmd,false, "Edit unsuccessful", 0);
		}

	}
	
	
	/**
	 * Reads the reply to creating a merchant user. A non-empty user id posts message code 112 with
	 * the id under "userId".
	 */
	protected void translateMerchantUserCreate(String requestCmd, String response) {
		String merchantUserId = "", text = "", errorMessageResponse = "";
		int errorCodeResponse = -1;
		XmlPullParser parser = LibManager.getParser(response);
		try {
			// A for loop with next() as its step does the same walk as the while loops elsewhere:
			// read the event, handle it, advance.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				String tagName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					text = "";
					break;
				case XmlPullParser.TEXT:
					text = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(157)))
						merchantUserId = text;
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
						try {
							errorCodeResponse = Integer.valueOf(text);
						} catch (Exception e) {}
					}
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						errorMessageResponse = text;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		Message msg;
		bundle.putString("message", errorMessageResponse);
		bundle.putInt("code", errorCodeResponse);
		if (merchantUserId != null
				&& !merchantUserId.equals("")) {
			bundle.putString("userId", merchantUserId);
			msg = mHandler.obtainMessage(112);
            msg.setData(bundle);
    		msg.sendToTarget();
		} else { // Error
			if (errorMessageResponse != null
					&& !errorMessageResponse.equals(""))
				requestStartedOrFailed(requestCmd, false, errorMessageResponse, errorCodeResponse);
			else
				requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
		}
	}

	/**
	 * Reads a list of merchant users. Each opening item tag (keys label 403) starts a new
	 * MerchantUser, which is filled from its inner tags and added when it closes.
	 */
	protected void translateMerchantUserList(String requestCmd, String response) {
		ArrayList<MerchantUser> merchantUserList = new ArrayList<MerchantUser>();
		MerchantUser merchantUser = null;
		String text = "", errorMessageResponse = "";
		int errorCodeResponse = -1;
		XmlPullParser parser = LibManager.getParser(response);
		try {
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				String tagName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// The item check runs before the text is cleared. The order does not matter,
					// since both happen on the same opening tag.
					if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(403)))
						merchantUser = new MerchantUser();
					text = "";
					break;
				case XmlPullParser.TEXT:
					text = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(403)))
						merchantUserList.add(merchantUser);
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(157)))
						merchantUser.setMerchantUserId(text);
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(184)))
						merchantUser.setSuperUser(LibEntryControl.reverseBoolean(text));
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(538)))
						merchantUser.setActive(LibEntryControl.reverseBoolean(text));
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(539))) {
						try {
							merchantUser.setDeactivationLevel(Integer.parseInt(text));
						} catch (Exception e) {}
					}
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(189)))
						merchantUser.setFirstName(text);
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(190)))
						merchantUser.setLastName(text);
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
						try {
							errorCodeResponse = Integer.valueOf(text);
						} catch (Exception e) {}
					}
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						errorMessageResponse = text;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		Message msg;
		bundle.putString("message", errorMessageResponse);
		bundle.putInt("code", errorCodeResponse);
		// Message code 115 carries the list under "userList". An empty list takes the failure
		// path.
		if (merchantUserList != null && merchantUserList.size() > 0) {
			bundle.putParcelableArrayList("userList", merchantUserList);
			msg = mHandler.obtainMessage(115);
            msg.setData(bundle);
    		msg.sendToTarget();
		} else { // Error
			if (errorMessageResponse != null
					&& !errorMessageResponse.equals(""))
				requestStartedOrFailed(requestCmd, false, errorMessageResponse, errorCodeResponse);
			else
				requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
		}
	}

	/**
	 * Reads one merchant user's details and address. A non-empty user id posts message code 118
	 * with the object under "user".
	 */
	protected void translateMerchantUserInfo(String requestCmd, String response) {
		MerchantUser merchantUser = new MerchantUser();
		String text = "", errorMessageResponse = "";
		int errorCodeResponse = -1;
		XmlPullParser parser = LibManager.getParser(response);
		try {
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				String tagName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					text = "";
					break;
				case XmlPullParser.TEXT:
					text = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(157)))
						merchantUser.setMerchantUserId(text);
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(184)))
						merchantUser.setSuperUser(LibEntryControl.reverseBoolean(text));
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(538)))
						merchantUser.setActive(LibEntryControl.reverseBoolean(text));
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(539))) {
						try {
							merchantUser.setDeactivationLevel(Integer.parseInt(text));
						} catch (Exception e) {}
					}
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(189)))
						merchantUser.setFirstName(text);
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(190)))
						merchantUser.setLastName(text);
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(501)))
						merchantUser.setSSN(text);
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(502)))
						merchantUser.getAddress().setPostalAddress(text);
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(503)))
						merchantUser.getAddress().setAptSuite(text);
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(504)))
						merchantUser.getAddress().setCity(text);
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(505)))
						merchantUser.getAddress().setZipCode(text);
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(506)))
						merchantUser.getAddress().setUsaState(text);
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(191)))
						merchantUser.setPhoneNumber(text);
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(192)))
						merchantUser.setEmailAddress(text);
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
						try {
							errorCodeResponse = Integer.valueOf(text);
						} catch (Exception e) {}
					}
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						errorMessageResponse = text;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		Message msg;
		bundle.putString("message", errorMessageResponse);
		bundle.putInt("code", errorCodeResponse);
		// merchantUser is never null, so only the id decides. Failures report "Info unsuccessful"
		// with 0.
		if (merchantUser != null
				&& !merchantUser.getMerchantUserId().equals("")) {
			bundle.putParcelable("user", merchantUser);
			msg = mHandler.obtainMessage(118);
            msg.setData(bundle);
    		msg.sendToTarget();
		} else // Error
			requestStartedOrFailed(requestCmd, false, "Info unsuccessful", 0);
	}

	/**
	 * Reads the reply to editing a merchant user with its own parser. "Updated" posts message code
	 * 121.
	 */
	protected void translateMerchantUserEdit(String requestCmd, String response) {
		String result = "", text = "", errorMessageResponse = "";
		int errorCodeResponse = -1;
		XmlPullParser parser = null;
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			parser = pullParserFactory.newPullParser();
			InputStream in_s = new ByteArrayInputStream(response.getBytes());
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in_s, null);
			in_s.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		try {
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				String tagName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					text = "";
					break;
				case XmlPullParser.TEXT:
					text = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(144)))
						result = text;
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
						try {
							errorCodeResponse = Integer.valueOf(text);
						} catch (Exception e) {}
					}
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						errorMessageResponse = text;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		Message msg;
		bundle.putString("message", errorMessageResponse);
		bundle.putInt("code", errorCodeResponse);
		// The success Bundle holds only the reply's message and code. No user data is returned for
		// an edit.
		if (result.equalsIgnoreCase("Updated"))	{
			msg = mHandler.obtainMessage(121, -1, -1);
            msg.setData(bundle);
    		msg.sendToTarget();
		} else // Error
			requestStartedOrFailed(requestCmd, false, "Edit unsuccessful", 0);
	}

	/**
	 * Reads the reply to activating a merchant user. The same "Updated" test applies, and success
	 * posts message code 124.
	 */
	protected void translateMerchantUserActivate(String requestCmd, String response) {
		String result = "", text = "", errorMessageResponse = "";
		int errorCodeResponse = -1;
		XmlPullParser parser = null;
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			parser = pullParserFactory.newPullParser();
			InputStream in_s = new ByteArrayInputStream(response.getBytes());
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in_s, null);
			in_s.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		try {
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				String tagName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					text = "";
					break;
				case XmlPullParser.TEXT:
					text = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(144)))
						result = text;
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
						try {
							errorCodeResponse = Integer.valueOf(text);
						} catch (Exception e) {}
					}
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						errorMessageResponse = text;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		Message msg;
		bundle.putString("message", errorMessageResponse);
		bundle.putInt("code", errorCodeResponse);
		if (result.equalsIgnoreCase("Updated"))	{
			msg = mHandler.obtainMessage(124, -1, -1);
            msg.setData(bundle);
    		msg.sendToTarget();
		} else // Error
			requestStartedOrFailed(requestCmd, false, "Edit unsuccessful", 0);
	}

	/**
	 * Reads the reply to activating an agent. "Updated", ignoring case, posts message code 84;
	 * anything else reports "Edit unsuccessful" with 0.
	 */
	protected void translateAgentActivate(String requestCmd, String response) {
        String result = "", text = "", errorMessageResponse = "";
        int errorCodeResponse = -1;
        XmlPullParser parser = null;
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            parser = pullParserFactory.newPullParser();
            InputStream in_s = new ByteArrayInputStream(response.getBytes());
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in_s, null);
            in_s.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                String tagName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(144)))
                            result = text;
                        else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
                            try {
                                errorCodeResponse = Integer.valueOf(text);
                            } catch (Exception e) {}
                        }
                        else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(145)))
                            errorMessageResponse = text;
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        Message msg;
        bundle.putString("message", errorMessageResponse);
        bundle.putInt("code", errorCodeResponse);
        if (result.equalsIgnoreCase("Updated")) {
            msg = mHandler.obtainMessage(84, -1, -1);
            msg.setData(bundle);
            msg.sendToTarget();
        } else // Error
            requestStartedOrFailed(requestCmd, false, "Edit unsuccessful", 0);
	}

	/**
	 * Reads the reply to activating a merchant. "Updated" posts message code 107.
	 */
	protected void translateMerchantActivate(String requestCmd, String response) {
        String result = "", text = "", errorMessageResponse = "";
        int errorCodeResponse = -1;
        XmlPullParser parser = null;
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            parser = pullParserFactory.newPullParser();
            InputStream in_s = new ByteArrayInputStream(response.getBytes());
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in_s, null);
            in_s.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                String tagName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = "";
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(144)))
                            result = text;
                        else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
                            try {
                                errorCodeResponse = Integer.valueOf(text);
                            } catch (Exception e) {}
                        }
                        else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(145)))
                            errorMessageResponse = text;
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        Message msg;
        bundle.putString("message", errorMessageResponse);
        bundle.putInt("code", errorCodeResponse);
        if (result.equalsIgnoreCase("Updated")) {
            msg = mHandler.obtainMessage(107, -1, -1);
            msg.setData(bundle);
            msg.sendToTarget();
        } else // Error
            requestStartedOrFailed(requestCmd, false, "Edit unsuccessful", 0);
	}

	/**
	 * Reads the reply to creating a terminal. A non-empty terminal id posts message code 132 with
	 * the id and a flag read from keys label 541. The flag is sent under "updated".
	 */
	protected void translateTerminalCreate(String requestCmd, String response) {
		String terminalId = "", text = "", errorMessageResponse = "";
		// Stays false when the flag tag is missing.
		boolean usatResult = false;
		int errorCodeResponse = -1;
		XmlPullParser parser = LibManager.getParser(response);
		try {
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				String tagName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					text = "";
					break;
				case XmlPullParser.TEXT:
					text = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(159)))
						terminalId = text;
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(541)))
						usatResult = LibEntryControl.reverseBoolean(text);
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
						try {
							errorCodeResponse = Integer.valueOf(text);
						} catch (Exception e) {}
					}
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						errorMessageResponse = text;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		Message msg;
		bundle.putString("message", errorMessageResponse);
		bundle.putInt("code", errorCodeResponse);
		if (terminalId != null && !terminalId.equals("")) {
			bundle.putString("terminalId", terminalId);
			// The label 541 flag is sent under "updated", alongside the terminal id.
			bundle.putBoolean("updated", usatResult);
			msg = mHandler.obtainMessage(132);
            msg.setData(bundle);
    		msg.sendToTarget();
		} else { // Error
			if (errorMessageResponse != null
					&& !errorMessageResponse.equals(""))
				requestStartedOrFailed(requestCmd, false, errorMessageResponse, errorCodeResponse);
			else
				requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
		}
	}
	
	/****************************************************************************************************************************************************************************************************************
	 * Parses the terminal list XML coming from the web service and passes the terminals to the handler
	 */
	//TERMINAL LIST
	protected void translateTerminalList(String requestCmd, String response)
	{
		// Reads a list of terminals. The tag name is fetched only inside the tag cases, so name
		// stays null for other events and is never read there.
		String tempText = "";
		String errMessage = "";
		int errorCode = -1;

		//declare terminal list 
		ArrayList <Terminal> terminalList = new ArrayList<Terminal>();
		
		// Stays null until an item tag (keys label 404) opens. The id, active and deactivation
		// tags must sit inside an item.
		Terminal tempTerminal = null;

		//response pull parser
		XmlPullParser parser = null;

		//get parser from LibManager
		parser = LibManager.getParser(response);

		int eventType;
		try {
			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tempText = "";
					name = parser.getName();
					          
					if (name.equalsIgnoreCase(LibManager.getKeysLabel(404)))  
						tempTerminal = new Terminal();
					break;

				case XmlPullParser.TEXT:
					tempText = parser.getText();
					break;

				case XmlPullParser.END_TAG:
					name = parser.getName();

					if (name.equalsIgnoreCase(LibManager.getKeysLabel(404))) {
						terminalList.add(tempTerminal);
					} 
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(159))) 
						tempTerminal.setTerminalId(tempText);
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(538)))
						tempTerminal.setActive(LibEntryControl.reverseBoolean(tempText));
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(539)))
					{
						try {
							tempTerminal.setDeactivationLevel(Integer.parseInt(tempText));
						} catch (Exception e) {}
					}		
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(146)))
					{
						try {
							errorCode = Integer.valueOf(tempText);
						}catch (Exception e) {}
					}
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						errMessage = tempText;
					break;
				}
				eventType = parser.next();    
			}

		} 
		catch (IOException e) { e.printStackTrace(); } 
		catch (XmlPullParserException e) { e.printStackTrace(); }

		Bundle bundle = new Bundle();
		bundle.putString("message", errMessage);
		bundle.putInt("code", errorCode);

		// Message code 135 carries the list under "terminalList". An empty list reports the server
		// message, or "Parsing Error" with -11.
		if (terminalList != null && terminalList.size() > 0){
			bundle.putParcelableArrayList("terminalList", terminalList);
			
			//terminal list response
			Message msg = mHandler.obtainMessage(135);
			msg.setData(bundle);
			msg.sendToTarget();
		}
		else if(errMessage != null && !errMessage.equals(""))
			requestStartedOrFailed(requestCmd, false, errMessage, errorCode);
		else requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
	}

	/****************************************************************************************************************************************************************************************************************
	 * Parses the terminal information XML coming from the web service and passes the terminal to the handler
	 */
	//GET TERMINAL INFORMATION
	protected void translateTerminalInfo(String requestCmd, String response)
	{
		// Reads one terminal's details, including its type and a credentials update date. It posts
		// message code 138 when a terminal id came back.
		String tempText = "";
		String errMessage = "";
		int errorCode = -1;

		//declare return object
		Terminal terminal = new Terminal();

		//response pull parser
		XmlPullParser parser = null;

		//get parser from LibManager
		parser = LibManager.getParser(response);

		int eventType;
		try {
			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					tempText = "";
					name = parser.getName();
					break;

				case XmlPullParser.TEXT:
					tempText = parser.getText();
					break;

				case XmlPullParser.END_TAG:
					name = parser.getName();

					if(name.equalsIgnoreCase(LibManager.getKeysLabel(159))) 
						terminal.setTerminalId(tempText);
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(538)))
						terminal.setActive(LibEntryControl.reverseBoolean(tempText));
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(539))) 
					{
						try {
							terminal.setDeactivationLevel(Integer.parseInt(tempText));
						} catch (Exception e) {}
					}		
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(540))) 
					{
						try {
							// The terminal type is an int. Text that is not a number leaves the
							// Terminal's previous type.
							terminal.setTerminalType(Integer.parseInt(tempText));
						} catch (Exception e) {}
					}
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(544))) 
					{
						// The conversion is wrapped so that any exception inside it leaves the
						// date unset without stopping the parse.
						try
						{
							//parse the date and store it in the USAT authentication
							terminal.getUsatAuthentication().setUSATCredentialsUpdateDate(LibEntryControl.reverseDateFormatLong(tempText));
						} 
						catch (Exception e) {}
					}
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(146))) 
					{
						try {
							errorCode = Integer.valueOf(tempText);
						}catch (Exception e) {}
					}
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						errMessage = tempText;
					break;
				}
				eventType = parser.next();    
			}

		} 
		catch (IOException e) { e.printStackTrace(); } 
		catch (XmlPullParserException e) { e.printStackTrace(); }

		Bundle bundle = new Bundle();
		bundle.putString("message", errMessage);
		bundle.putInt("code", errorCode);

		// terminal is never null, so only the id decides. Failures report "Info unsuccessful" with
		// 0.
		if (terminal != null && !terminal.getTerminalId().equals("")){
			bundle.putParcelable("terminal", terminal);
			
			//terminal info response
			Message msg = mHandler.obtainMessage(138);
			msg.setData(bundle);
			msg.sendToTarget();
		}
		else requestStartedOrFailed(requestCmd, false, "Info unsuccessful", 0);
	}

	/****************************************************************************************************************************************************************************************************************
	 * Parses the terminal activation XML coming from the web service and notifies the handler
	 */
	//ACTIVATE TERMINAL
	protected void translateTerminalActivate(String requestCmd, String response)
	{
		// Reads the reply to activating a terminal with its own parser. "Updated" posts message
		// code 144.
		String tempTxt = "";
		String errMessage = "";
		int errorCode = -1;

		//result objects
		String editReturn = "";

		//response pull parser
		XmlPullParser parser = null;

		//try block for instantiating parser
		try {
			// init pull parse 
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
			parser = factory.newPullParser();  

			// read xml from response 
			InputStream in_s = new ByteArrayInputStream(response.getBytes());  
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);  
			parser.setInput(in_s, null);  
			in_s.close();
		}
		catch (IOException e) { e.printStackTrace(); }
		catch (XmlPullParserException e) { e.printStackTrace(); }
 
		int eventType;
		try {
			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					tempTxt = "";
					name = parser.getName();
					break;

				case XmlPullParser.TEXT:
					tempTxt = parser.getText();
					break;

				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase(LibManager.getKeysLabel(144))) {
						editReturn = tempTxt;
					}
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(146))) 
					{
						try {
							errorCode = Integer.valueOf(tempTxt);
						}catch (Exception e) {}
					}
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						errMessage = tempTxt;
					break;
				}
				eventType = parser.next();    
			}
		} 
		catch (IOException e) { e.printStackTrace(); } 
		catch (XmlPullParserException e) { e.printStackTrace(); }

		Bundle bundle = new Bundle();
		bundle.putString("message", errMessage);
		bundle.putInt("code", errorCode);

		// The match ignores case, so "UPDATED" also succeeds. An empty result after a parse error
		// fails.
		if (editReturn.equalsIgnoreCase("Updated")){
			
			//terminal activate response
			Message msg = mHandler.obtainMessage(144, -1, -1);
			msg.setData(bundle);
			msg.sendToTarget();
		}
		else requestStartedOrFailed(requestCmd, false, "Edit unsuccessful", 0);	
	}

	/****************************************************************************************************************************************************************************************************************/
	//UPDATE TERMINAL
	protected void translateTerminalUpdate(String requestCmd, String response)
	{
		// Reads the reply to updating a terminal. Parsing is the same as for activation, but
		// success posts message code 141.
		String tempTxt = "";
		String errMessage = "";
		int errorCode = -1;

		//result objects
		String editReturn = "";

		//response pull parser
		XmlPullParser parser = null;

		//try block for instantiating parser
		try {
			// init pull parse 
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
			parser = factory.newPullParser();  

			// read xml from response 
			InputStream in_s = new ByteArrayInputStream(response.getBytes());  
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);  
			parser.setInput(in_s, null);  
			in_s.close();
		}
		catch (IOException e) { e.printStackTrace(); }
		catch (XmlPullParserException e) { e.printStackTrace(); }
 
		int eventType;
		try {
			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					tempTxt = "";
					name = parser.getName();
					break;

				case XmlPullParser.TEXT:
					tempTxt = parser.getText();
					break;

				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase(LibManager.getKeysLabel(144))) {
						editReturn = tempTxt;
					}
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(146))) 
					{
						try {
							errorCode = Integer.valueOf(tempTxt);
						}catch (Exception e) {}
					}
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						errMessage = tempTxt;
					break;
				}
				eventType = parser.next();    
			}
		} 
		catch (IOException e) { e.printStackTrace(); } 
		catch (XmlPullParserException e) { e.printStackTrace(); }

		Bundle bundle = new Bundle();
		bundle.putString("message", errMessage);
		bundle.putInt("code", errorCode);

		if (editReturn.equalsIgnoreCase("Updated")){
			
			//terminal update response
			Message msg = mHandler.obtainMessage(141, -1, -1);
			msg.setData(bundle);
			msg.sendToTarget();
		}
		else requestStartedOrFailed(requestCmd, false, "Edit unsuccessful", 0);	
	}

	/****************************************************************************************************************************************************************************************************************
	 * Parses the card reader creation XML coming from the web service and passes the serial number to the handler
	 */
	//CREATE CARD READER
	protected void translateCardReaderCreate(String requestCmd, String response)
	{
		// Reads the reply to creating a card reader. The serial number (keys label 213) decides
		// success. It is sent under "cardReaderSN", with the label 541 flag under "updated", as
		// message code 152.
		String tempText = "";
		String errMessage = "";
		int errorCode = -1;

		String createReturn = "";
		boolean tempUsat = false;

		//response pull parser
		XmlPullParser parser = null;

		//get parser from LibManager
		parser = LibManager.getParser(response);

		int eventType;
		try {
			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tempText = "";
					name = parser.getName();
					break;

				case XmlPullParser.TEXT:
					tempText = parser.getText();
					break;

				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase(LibManager.getKeysLabel(213))) {
						createReturn = tempText;
					}
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(541))) {
						tempUsat = LibEntryControl.reverseBoolean(tempText);
					}
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(146))) 
					{
						try {
							errorCode = Integer.valueOf(tempText);
						}catch (Exception e) {}
					}
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						errMessage = tempText;
					break;
				}
				eventType = parser.next();    
			}

		} 
		catch (IOException e) { e.printStackTrace(); } 
		catch (XmlPullParserException e) { e.printStackTrace(); }

		Bundle bundle = new Bundle();
		bundle.putString("message", errMessage);
		bundle.putInt("code", errorCode);

		// A missing serial number falls back to the server message, or "Parsing Error" with -11.
		if (createReturn != null && !createReturn.equals("")){
			
			bundle.putString("cardReaderSN", createReturn);
			bundle.putBoolean("updated", tempUsat);
			
			//card reader create response
			Message msg = mHandler.obtainMessage(152, -1, -1);			
			msg.setData(bundle);
			msg.sendToTarget();
		}
		else if(errMessage != null && !errMessage.equals(""))
			requestStartedOrFailed(requestCmd, false, errMessage, errorCode);
		else requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);

	}

	/****************************************************************************************************************************************************************************************************************
	 * Parses the card reader list XML coming from the web service and passes the card readers to the handler
	 */
	//GET CARD READER LIST
	protected void translateCardReaderList(String requestCmd, String response)
	{
		// Reads a list of card readers. Items open and close on keys label 405, and each is filled
		// with its serial number, active flag and deactivation level.
		String tempText = "";
		String errMessage = "";
		int errorCode = -1;

		//result objects
		ArrayList <CardReader> cardReaderList = new ArrayList<CardReader>();
		CardReader tempCardReader = null;

		//response pull parser
		XmlPullParser parser = null;

		//get parser from LibManager
		parser = LibManager.getParser(response);

		int eventType;
		try {
			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tempText = "";
					name = parser.getName();

					if (name.equalsIgnoreCase(LibManager.getKeysLabel(405)))
						tempCardReader = new CardReader();
					break;

				case XmlPullParser.TEXT:
					tempText = parser.getText();
					break;

				case XmlPullParser.END_TAG:
					name = parser.getName();

					if (name.equalsIgnoreCase(LibManager.getKeysLabel(405)))
						cardReaderList.add(tempCardReader);
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(213))) 
						tempCardReader.setCardReaderSerialNumber(tempText);
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(538)))
						tempCardReader.setActive(LibEntryControl.reverseBoolean(tempText));
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(539)))
					{
						try {
							tempCardReader.setDeactivationLevel(Integer.parseInt(tempText));
						} catch (Exception e) {}
					}		
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(146)))
					{
						try {
							errorCode = Integer.valueOf(tempText);
						}catch (Exception e) {}
					}
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						errMessage = tempText;
					break;
				}
				eventType = parser.next();    
			}

		} 
		catch (IOException e) { e.printStackTrace(); } 
		catch (XmlPullParserException e) { e.printStackTrace(); }

		Bundle bundle = new Bundle();
		bundle.putString("message", errMessage);
		bundle.putInt("code", errorCode);

		if (cardReaderList != null && cardReaderList.size() > 0){
			
			// The key is "cardReaderlist" with a lowercase l. Bundle keys are case-sensitive, so
			// receivers must use this exact spelling.
			bundle.putParcelableArrayList("cardReaderlist", cardReaderList);
			
			//card reader list response
			Message msg = mHandler.obtainMessage(155);
			msg.setData(bundle);
			msg.sendToTarget();
		}
		else if(errMessage != null && !errMessage.equals(""))
			requestStartedOrFailed(requestCmd, false, errMessage, errorCode);
		else requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
	}

	/****************************************************************************************************************************************************************************************************************
	 * Parses the card reader information XML coming from the web service and passes the card reader to the handler
	 */
	//GET CARD READER INFO
	protected void translateCardReaderInfo(String requestCmd, String response)
	{
		// Reads one card reader's details. It posts message code 158 when a serial number came
		// back.
		String tempText = "";
		String errMessage = "";
		int errorCode = -1;

		CardReader cardReader = new CardReader();

		//response pull parser
		XmlPullParser parser = null;

		//get parser from LibManager
		parser = LibManager.getParser(response);

		int eventType;
		try {
			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tempText = "";
					name = parser.getName();

					break;

				case XmlPullParser.TEXT:
					tempText = parser.getText();
					break;

				case XmlPullParser.END_TAG:
					name = parser.getName();

					if(name.equalsIgnoreCase(LibManager.getKeysLabel(213))) 
						cardReader.setCardReaderSerialNumber(tempText);
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(538)))
						cardReader.setActive(LibEntryControl.reverseBoolean(tempText));
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(539))) 
					{
						try {
							cardReader.setDeactivationLevel(Integer.parseInt(tempText));
						} catch (Exception e) {}
					}		

					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(544))) 
					{
						try
						{
							//parse the date and store it in the USAT authentication
							cardReader.getUsatAuthentication().setUSATCredentialsUpdateDate(LibEntryControl.reverseDateFormatLong(tempText));
						} 
						catch (Exception e) {}
					}
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(146))) 
					{
						try {
							errorCode = Integer.valueOf(tempText);
						}catch (Exception e) {}
					}
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						errMessage = tempText;
					break;
				}
				eventType = parser.next();    
			}

		} 
		catch (IOException e) { e.printStackTrace(); } 
		catch (XmlPullParserException e) { e.printStackTrace(); }

		Bundle bundle = new Bundle();
		bundle.putString("message", errMessage);
		bundle.putInt("code", errorCode);

		// The object always exists, so an empty serial number is the only failure test. It reports
		// "Info unsuccessful" with 0.
		if (cardReader != null && !cardReader.getCardReaderSerialNumber().equals("")){
			
			bundle.putParcelable("cardReader", cardReader);
			
			//card reader info response
			Message msg = mHandler.obtainMessage(158);
			msg.setData(bundle);
			msg.sendToTarget();
		}
		else requestStartedOrFailed(requestCmd, false, "Info unsuccessful", 0);
	}
	
// <editor-fold defaultstate="collapsed" desc="Translate to Classes">

	protected void translateCardReaderActivate(String requestCmd, String response)
	{
		// Reads the reply to activating a card reader with its own parser. "Updated" posts message
		// code 164.
		String result = "";
		String tagname = "", text = "", errorMessageResponse = "";
		int errorCodeResponse = -1;
		XmlPullParserFactory pullParserFactory;
		XmlPullParser parser = null;

		try
		{
			pullParserFactory = XmlPullParserFactory.newInstance();
			parser = pullParserFactory.newPullParser();
			InputStream in_s = new ByteArrayInputStream(response.getBytes());
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in_s, null);
			in_s.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}

		try
		{
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				tagname = parser.getName();
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						text = "";
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						break;
					case XmlPullParser.END_TAG:
						if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(144)))
						{
							result = text;
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(146)))
						{
							try
							{
								errorCodeResponse = Integer.valueOf(text);
							}
							catch (Exception e)
							{
							}
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						{
							errorMessageResponse = text;
						}
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		bundle.putString("message", errorMessageResponse);
		bundle.putInt("code", errorCodeResponse);

		if (result.equalsIgnoreCase("Updated"))
		{
			Message m = mHandler.obtainMessage(164, -1, -1);
			m.setData(bundle);
			m.sendToTarget();

		}
		else
		{
			requestStartedOrFailed(requestCmd, false, "Edit unsuccessful", 0);
		}
	}

	/**
	 * Reads the reply to updating a card reader. Parsing is the same as for activation, and
	 * success posts message code 161.
	 */
	protected void translateCardReaderUpdate(String requestCmd, String response)
	{
		String result = "";
		String tagname = "", text = "", errorMessageResponse = "";
		int errorCodeResponse = -1;
		XmlPullParserFactory pullParserFactory;
		XmlPullParser parser = null;

		try
		{
			pullParserFactory = XmlPullParserFactory.newInstance();
			parser = pullParserFactory.newPullParser();
			InputStream in_s = new ByteArrayInputStream(response.getBytes());
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in_s, null);
			in_s.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}

		try
		{
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				tagname = parser.getName();
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						text = "";
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						break;
					case XmlPullParser.END_TAG:
						if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(144)))
						{
							result = text;
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(146)))
						{
							try
							{
								errorCodeResponse = Integer.valueOf(text);
							}
							catch (Exception e)
							{
							}
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						{
							errorMessageResponse = text;
						}
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		bundle.putString("message", errorMessageResponse);
		bundle.putInt("code", errorCodeResponse);

		if (result.equalsIgnoreCase("Updated"))
		{
			Message m = mHandler.obtainMessage(161, -1, -1);
			m.setData(bundle);
			m.sendToTarget();

		}
		else
		{
			requestStartedOrFailed(requestCmd, false, "Edit unsuccessful", 0);
		}
	}

	/**
	 * Reads the reply to a transaction being processed. A transaction id means the server answered
	 * with a result. A non-empty approval then selects message code 3, an empty one code 4. Both
	 * carry the id, approval, amount, duplicate text, a user-facing processing message and the
	 * session timer.
	 */
	protected void translateProcessingTransaction(String requestCmd, String response)
	{
		String tagname = "", text = "";
		String transactionId = "", approval = "", amount = "", duplicate = "", processingMessage = "", errorMessageResponse = "";
		// sessionTimer stays 0 when the reply has no usable timer value.
		int errorCodeResponse = -1, sessionTimer = 0;

		XmlPullParser parser = LibManager.getParser(response);
		try
		{
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				tagname = parser.getName();
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						text = "";
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						break;
					case XmlPullParser.END_TAG:
						if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(140)))
						{
							transactionId = text;
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(141)))
						{
							approval = text;
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(142)))
						{
							amount = text;
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(143)))
						{
							// The duplicate value is kept as raw text. The receiver interprets it.
							duplicate = text;
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(171)))
						{
							// Keys label 171 holds the encrypted payload in the outer frame.
							// Inside the decrypted payload, this method reads it as the processing
							// message.
							processingMessage = text;
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(172)))
						{
							try
							{
								sessionTimer = Integer.valueOf(text);
							}
							catch (Exception e)
							{
							}
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(146)))
						{
							try
							{
								errorCodeResponse = Integer.valueOf(text);
							}
							catch (Exception e)
							{
							}
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						{
							errorMessageResponse = text;
						}
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		bundle.putString("message", errorMessageResponse);
		bundle.putInt("code", errorCodeResponse);

		// The transaction id, not the approval, decides whether the reply is a result or a failed
		// request.
		if (transactionId != null && !transactionId.equals(""))
		{
			bundle.putString("transactionId", transactionId);
			bundle.putString("approval", approval);
			// The amount is sent as the raw text under "amountProceed", not as a number.
			bundle.putString("amountProceed", amount);
			bundle.putString("duplicate", duplicate);
			// The raw message is rewritten by transformProcessingMessage before it is sent. For
			// example, "Failed" becomes a prompt to check the card.
			bundle.putString("processingMessage",
				transformProcessingMessage(processingMessage));
			bundle.putInt("sessionTimer", sessionTimer);

			// An approval means message code 3 and none means code 4. Both are results, not
			// request failures.
			if (approval != null && !approval.equals(""))
			{
				Message m = mHandler.obtainMessage(3);
				m.setData(bundle);
				m.sendToTarget();

			}
			else
			{
				Message m = mHandler.obtainMessage(4);
				m.setData(bundle);
				m.sendToTarget();
			}
		}
		else if (errorMessageResponse != null && !errorMessageResponse.equals(""))
		{
			requestStartedOrFailed(requestCmd, false, errorMessageResponse, errorCodeResponse);
		}
		else
		{
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
		}
	}

	/**
	 * Reads the reply to an order being processed. It uses the same tags as
	 * translateProcessingTransaction but has no session timer. It posts code 7 when approved and
	 * code 8 otherwise.
	 */
	protected void translateProcessingOrder(String requestCmd, String response)
	{
		String tagname = "", text = "";
		String transactionId = "", approval = "", amount = "", duplicate = "", processingMessage = "", errorMessageResponse = "";
		int errorCodeResponse = -1;

		XmlPullParser parser = LibManager.getParser(response);
		try
		{
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				tagname = parser.getName();
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						text = "";
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						break;
					case XmlPullParser.END_TAG:
						if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(140)))
						{
							transactionId = text;
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(141)))
						{
							approval = text;
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(142)))
						{
							amount = text;
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(143)))
						{
							duplicate = text;
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(171)))
						{
							processingMessage = text;
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(146)))
						{
							try
							{
								errorCodeResponse = Integer.valueOf(text);
							}
							catch (Exception e)
							{
							}
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						{
							errorMessageResponse = text;
						}
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		bundle.putString("message", errorMessageResponse);
		bundle.putInt("code", errorCodeResponse);

		if (transactionId != null && !transactionId.equals(""))
		{
			bundle.putString("transactionId", transactionId);
			bundle.putString("approval", approval);
			bundle.putString("amountProceed", amount);
			bundle.putString("duplicate", duplicate);
			bundle.putString("processingMessage",
				transformProcessingMessage(processingMessage));

			// As with transactions, the approval text only chooses between the two result codes.
			// The request has already succeeded once a transaction id came back.
			if (approval != null && !approval.equals(""))
			{
				Message m = mHandler.obtainMessage(7);
				m.setData(bundle);
				m.sendToTarget();

			}
			else
			{
				Message m = mHandler.obtainMessage(8);
				m.setData(bundle);
				m.sendToTarget();
			}
		}
		else if (errorMessageResponse != null && !errorMessageResponse.equals(""))
		{
			requestStartedOrFailed(requestCmd, false, errorMessageResponse, errorCodeResponse);
		}
		else
		{
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
		}
	}

	/**
	 * Turns a server processing message into text for the user. If the text contains
	 * "returnMessage", it is split on commas, and the value after the key in each matching piece
	 * replaces the text. Two known values, "Authentication failure" and "Failed", are then swapped
	 * for fuller sentences. Without the key, the same two swaps are applied to the whole text.
	 */
	public String transformProcessingMessage(String errorMessage)
	{
		String[] response;
		// The parameter must not be null, because contains is called on it. Callers pass a string
		// that starts as "".
		if (errorMessage.contains("returnMessage"))
		{
			// The text is split by LibEntryControl.split. If that returns null or no pieces, the
			// original text is returned unchanged by the last return.
			response = LibEntryControl.split(errorMessage, ",");
			if ((response != null) && (response.length > 0))
			{
				for (int i = 0; i < response.length; i++)
				{
					// Every matching piece overwrites errorMessage, so when several pieces carry
					// the key the last one wins.
					if (response[i].contains("returnMessage"))
					{
						// Skip the key and the three separator characters after it
						int size = "returnMessage".length();
						// Each matching piece must start with the key. For "returnMessage =
						// Failed" the key is 13 characters long, so substring(16) skips " = " and
						// yields "Failed". A piece shorter than 16 characters makes substring
						// throw StringIndexOutOfBoundsException, which this method does not catch.
						errorMessage = response[i].substring(size + 3);
						// Both sides are lowercased with the default locale, so "failed" and
						// "Failed" compare equal.
						if (errorMessage.toLowerCase(Locale.getDefault())
							.equals("Authentication failure".toLowerCase(Locale.getDefault())))
						{
							errorMessage = "Unsuccessful authentication. This terminal may not have been activated yet. Please, try again later.";
						}
						else if (errorMessage.toLowerCase(Locale.getDefault())
							.equals("Failed".toLowerCase(Locale.getDefault())))
						{
							errorMessage = "Unsuccessful transaction. Please, check the card.";
						}
					}
				}
				// Returns the extracted and possibly swapped value once all pieces were checked.
				return errorMessage;
			}

		}
		else
		{
			// Without the key, the whole text is compared. For example, "authentication failure"
			// becomes the sentence about the terminal not being activated.
			if (errorMessage.toLowerCase(Locale.getDefault())
				.equals("Authentication failure".toLowerCase(Locale.getDefault())))
			{
				errorMessage = "Unsuccessful authentication. This terminal may not have been activated yet. Please, try again later.";
			}
			else if (errorMessage.toLowerCase(Locale.getDefault())
				.equals("Failed".toLowerCase(Locale.getDefault())))
			{
				errorMessage = "Unsuccessful transaction. Please, check the card.";
			}
		}

		return errorMessage;
	}

	/**
	 * Reads the reply to a signature upload. A result of "Uploaded", ignoring case, is logged and
	 * posts message code 12; anything else reports "Signature Upload unsuccessful" with 0.
	 */
	protected void translateSignatureUpload(String requestCmd, String response)
	{
		String result = "";
		String tagname = "", text = "", errorMessageResponse = "";
		int errorCodeResponse = -1;

		XmlPullParser parser = LibManager.getParser(response);
		try
		{
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				tagname = parser.getName();
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						text = "";
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						break;
					case XmlPullParser.END_TAG:
						if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(144)))
						{
							result = text;
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(146)))
						{
							try
							{
								errorCodeResponse = Integer.valueOf(text);
							}
							catch (Exception e)
							{
							}
						}
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(145)))
						{
							errorMessageResponse = text;
						}
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		bundle.putString("message", errorMessageResponse);
		bundle.putInt("code", errorCodeResponse);

		// The upload result is the only test. The server's message and code reach the handler only
		// when the upload succeeded.
		if (result.equalsIgnoreCase("Uploaded"))
		{
			LibLogging.writeLibLogError("Signature Upload", "Uploaded");

			Message m = mHandler.obtainMessage(12);
			m.setData(bundle);
			m.sendToTarget();

		}
		else
		{
			requestStartedOrFailed(requestCmd, false, "Signature Upload unsuccessful", 0);
		}
	}
// </editor-fold>
	
    protected void translateProcessTransactionList(String requestCmd, String response) {

		// Totals for the whole query come from keys labels 242, 243 and 244. Each stays 0 when
		// missing or non-numeric.
		int totalPage = 0;
		int totalTransaction = 0;
		int totalAmount = 0;

		ArrayList<Transaction> transactionList = new ArrayList<Transaction>();
		// Each transaction item opens and closes on keys label 61, the same label the dispatcher
		// matches for the processing command. Here it is read only as an element name inside the
		// decrypted list payload.
		Transaction transaction = null;

		String text = "";
		String errorMessageResponse = "";
		int errorCodeResponse = -1;
		
        XmlPullParser parser = LibManager.getParser(response);
        try {
            int eventType = parser.getEventType();
            String tagname;
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	tagname = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                    	text = "";
                    	if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(61))){
                    		transaction = new Transaction();
                    	}
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                    	if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(61))){
                    		transactionList.add(transaction);                    		
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(263))){
                    		transaction.setTransactionId(text);
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(262))){
                    		// Dates are converted from text by
                    		// LibEntryControl.reverseDateFormatLong.
                    		transaction.setTransactionDate(LibEntryControl.reverseDateFormatLong(text));
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(211))){
							try{
	                    		transaction.setTransactionType(Integer.valueOf(text));
							}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(260))){
							try{
	                    		// The state value is written into the current-state object that
	                    		// the Transaction supplies.
	                    		transaction.getTransactionCurrentState().setState(Integer.valueOf(text));
							}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(234))){
                    		transaction.getCardInfo().setCardType(text);
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(236))){
                    		transaction.setAuthorizationNumber(text);
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(235))){
                    		transaction.setApprovalNumber(text);
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(285))){
							try{
	                    		// Amounts are whole ints. A decimal text such as "12.50" fails to
	                    		// parse and leaves the Transaction's previous value.
	                    		transaction.setTransactionTotalAmount(Integer.valueOf(text));
							}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(225))){
                    		transaction.getCardInfo().setCardNumberTruncated(text);
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(246))){
                    		transaction.setTransactionPaymentId(text);
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(247))){
                    		transaction.setTransactionPaymentDate(LibEntryControl.reverseDateFormatLong(text));
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(248))){
                    		transaction.setBatchNumber(text);
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(249))){
                    		transaction.setRefundConfirmationDate(LibEntryControl.reverseDateFormatLong(text));
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(250))){
                    		transaction.setRefundConfirmationName(text);
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(292))){
							try{
	                    		transaction.setAgentAmount(Integer.valueOf(text));
							}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(293))){
							try{
	                    		transaction.setMerchantAmount(Integer.valueOf(text));
							}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(251))){
                    		try{
	                    		transaction.setRefundAmount(Integer.parseInt(text));
							}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(242))){
                    		try{
	                    		totalPage = Integer.parseInt(text);
							}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(243))){
                    		try{
                        		totalTransaction = Integer.parseInt(text);
							}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(244))){
                    		try{
                        		totalAmount = Integer.parseInt(text);
							}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(146))){
                    		try{
                        		errorCodeResponse = Integer.valueOf(text);
                    		}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(145))){
                    		errorMessageResponse = text;
                    	}
                        break;
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    	Bundle data = new Bundle();
    	data.putString("message", errorMessageResponse);
    	data.putInt("code", errorCodeResponse);
        // Success needs at least one item. The totals are sent only with a non-empty list.
        if(transactionList != null && transactionList.size() > 0){
        	data.putInt("total_page", totalPage);
			data.putInt("total_transaction", totalTransaction);
			data.putInt("total_amount", totalAmount);
            // The list is not sent as Parcelables. Transaction.getTransactionListValues turns it
            // into strings, which go under "transactionList" as a String array.
            data.putStringArray("transactionList", Transaction.getTransactionListValues(transactionList).toArray(new String[transactionList.size()]));

            Message msg = mHandler.obtainMessage(172);

            msg.setData(data);
            msg.sendToTarget();
		} else if (errorMessageResponse != null && !"".equals(errorMessageResponse)) {
            requestStartedOrFailed(requestCmd, false, errorMessageResponse, errorCodeResponse);
        } else {
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
		}
    }

    /**
     * Reads the reply to a payment. Every closing keys label 263 tag appends its text, so the
     * reply can list many transaction ids. A non-empty payment id posts message code 192 with the
     * payment id and that list.
     */
    protected void translatePaymentTransaction(String requestCmd, String response) {

		String paymentId = "";
		ArrayList<String> transactionList = new ArrayList<String>();
		String text = "";
		String errorMessageResponse = "";
		int errorCodeResponse = -1;
        XmlPullParser parser = LibManager.getParser(response);
        try {
            int eventType = parser.getEventType();
            String tagname;
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	tagname = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                    	text = "";
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                    	if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(263))){
                    		// The ids are appended in document order, and duplicates are kept.
                    		transactionList.add(text);                    		
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(246))){
                    		paymentId = text;
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(146))){
							try{
	                    		errorCodeResponse = Integer.valueOf(text);
							}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(145))){
                    		errorMessageResponse = text;
                    	}
                        break;
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    	Bundle data = new Bundle();
    	data.putString("message", errorMessageResponse);
    	data.putInt("code", errorCodeResponse);
        // Only the payment id decides success. An empty transaction list is still sent, as an
        // empty array.
        if(paymentId != null && !paymentId.equals("")){
        	data.putString("paymentId", paymentId);
            data.putStringArray("transactionList", transactionList.toArray(new String[transactionList.size()]));
            Message msg = mHandler.obtainMessage(192);
            msg.setData(data);
            msg.sendToTarget();
		} else if (errorMessageResponse != null && !"".equals(errorMessageResponse)) {
            requestStartedOrFailed(requestCmd, false, errorMessageResponse, errorCodeResponse);
        } else {
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
		}
    }

    /**
     * Reads the reply to sending an email. A result of "Sent", ignoring case, is logged and posts
     * message code 195 with the email id, which may be empty.
     */
    protected void translateEmailNew(String requestCmd, String response) {

		String result = "";
		String emailId = "";
		String text = "";
		String errorMessageResponse = "";
		int errorCodeResponse = -1;
        XmlPullParser parser = LibManager.getParser(response);
        try {
            int eventType = parser.getEventType();
            String tagname;
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	tagname = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                    	text = "";
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                    	if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(144))){
                    		result = text;                    		
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(554))){
                    		emailId = text;
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(146))){
							try{
	                    		errorCodeResponse = Integer.valueOf(text);
							}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(145))){
                    		errorMessageResponse = text;
                    	}
                        break;
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    	Bundle data = new Bundle();
    	data.putString("message", errorMessageResponse);
    	data.putInt("code", errorCodeResponse);
        // Any other result reports "Email New unsuccessful" with 0 and drops the server message.
        if(result.equalsIgnoreCase("Sent")){
        	LibLogging.writeLibLogError("Email New", "Sent");
        	data.putString("emailId", emailId);
            Message msg = mHandler.obtainMessage(195);
            msg.setData(data);
            msg.sendToTarget();
		} else {
            requestStartedOrFailed(requestCmd, false, "Email New unsuccessful", 0);
        }
    }
    
    /**
     * Reads the reply to removing an agent. The removal counts as failed only when the result is
     * not "Deleted" and no id came back.
     */
    protected void translateAgentRemove(String requestCmd, String response) {

		String result = "";
		String id = "";
		String text = "";
		String errorMessageResponse = "";
		int errorCodeResponse = -1;
        XmlPullParser parser = LibManager.getParser(response);
        try {
            int eventType = parser.getEventType();
            String tagname;
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	tagname = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                    	text = "";
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                    	if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(144))){
                    		result = text;                    		
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(2000))){
                    		id = text;
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(146))){
							try{
	                    		errorCodeResponse = Integer.valueOf(text);
							}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(145))){
                    		errorMessageResponse = text;
                    	}
                        break;
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    	Bundle data = new Bundle();
    	data.putString("message", errorMessageResponse);
    	data.putInt("code", errorCodeResponse);
        // Either signal is enough for success. Result "" with id "42" sends agentId "42", and
        // result "Deleted" with no id sends agentId "". Success posts message code 87; failure
        // reports "Agent Remove unsuccessful" with 0.
        if(!result.equalsIgnoreCase("Deleted") && id.equals("")){
            requestStartedOrFailed(requestCmd, false, "Agent Remove unsuccessful", 0);
		} else {
        	data.putString("agentId", id);
            Message msg = mHandler.obtainMessage(87);
            msg.setData(data);
            msg.sendToTarget();
        }
    }
    
    /**
     * Reads the reply to removing a merchant, using the same rule as agent removal. Success is
     * logged and posts message code 109 with the id under "merchantId".
     */
    protected void translateMerchantRemove(String requestCmd, String response) {

		String result = "";
		String id = "";
		String text = "";
		String errorMessageResponse = "";
		int errorCodeResponse = -1;
        XmlPullParser parser = LibManager.getParser(response);
        try {
            int eventType = parser.getEventType();
            String tagname;
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	tagname = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                    	text = "";
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                    	if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(144))){
                    		result = text;                    		
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(2000))){
                    		id = text;
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(146))){
							try{
	                    		errorCodeResponse = Integer.valueOf(text);
							}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(145))){
                    		errorMessageResponse = text;
                    	}
                        break;
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    	Bundle data = new Bundle();
    	data.putString("message", errorMessageResponse);
    	data.putInt("code", errorCodeResponse);
        if(!result.equalsIgnoreCase("Deleted") && id.equals("")){
            requestStartedOrFailed(requestCmd, false, "Merchant Remove unsuccessful", 0);
		} else {
        	LibLogging.writeLibLogError("Merchant Remove", "Deleted");
        	data.putString("merchantId", id);
            Message msg = mHandler.obtainMessage(109);
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    /**
     * Handles removal of a merchant user with the same result-or-id rule. Success is logged and
     * posts message code 127 with the id under "userId".
     */
    protected void translateMerchantUserRemove(String requestCmd, String response) {

		String result = "";
		String id = "";
		String text = "";
		String errorMessageResponse = "";
		int errorCodeResponse = -1;
        XmlPullParser parser = LibManager.getParser(response);
        try {
            int eventType = parser.getEventType();
            String tagname;
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	tagname = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                    	text = "";
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                    	if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(144))){
                    		result = text;                    		
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(2000))){
                    		id = text;
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(146))){
							try{
	                    		errorCodeResponse = Integer.valueOf(text);
							}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(145))){
                    		errorMessageResponse = text;
                    	}
                        break;
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    	Bundle data = new Bundle();
    	data.putString("message", errorMessageResponse);
    	data.putInt("code", errorCodeResponse);
        if(!result.equalsIgnoreCase("Deleted") && id.equals("")){
            requestStartedOrFailed(requestCmd, false, "MerchantUser Remove unsuccessful", 0);
		} else {
        	LibLogging.writeLibLogError("MerchantUser Remove", "Deleted");
        	data.putString("userId", id);
            Message msg = mHandler.obtainMessage(127);
            msg.setData(data);
            msg.sendToTarget();
        }
    }
    
    /**
     * Handles removal of a transaction with the same result-or-id rule. Success is logged and
     * posts message code 178 with the id under "transactionId".
     */
    protected void translateTransactionRemove(String requestCmd, String response) {

		String result = "";
		String id = "";
		String text = "";
		String errorMessageResponse = "";
		int errorCodeResponse = -1;
        XmlPullParser parser = LibManager.getParser(response);
        try {
            int eventType = parser.getEventType();
            String tagname;
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	tagname = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                    	text = "";
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                    	if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(144))){
                    		result = text;                    		
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(2000))){
                    		id = text;
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(146))){
							try{
	                    		errorCodeResponse = Integer.valueOf(text);
							}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(145))){
                    		errorMessageResponse = text;
                    	}
                        break;
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    	Bundle data = new Bundle();
    	data.putString("message", errorMessageResponse);
    	data.putInt("code", errorCodeResponse);
        if(!result.equalsIgnoreCase("Deleted") && id.equals("")){
            requestStartedOrFailed(requestCmd, false, "Transaction Remove unsuccessful", 0);
		} else {
        	LibLogging.writeLibLogError("Transaction Remove", "Deleted");
        	data.putString("transactionId", id);
            Message msg = mHandler.obtainMessage(178);
            msg.setData(data);
            msg.sendToTarget();
        }
    }
	
	/**
	 * Translates Terminal Remove command to POJO we can use
	 * 
	 * @param cmdRsp
	 */
	protected void translateTerminalRemove(final String requestCmd, final String cmdRsp) {
		// Reads the reply to removing a terminal: the result text from keys label 144, the removed
		// id from label 2000, and the server error. Success is logged and posts message code 147.
		String event = "";
		String terminalId = "";
		String val = "";
		String terminalMessage = "";
		int terminalCode = -1;
		XmlPullParser parser = LibManager.getParser(cmdRsp);
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					val = "";
					break;
				case XmlPullParser.TEXT:
					val = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(144))) {
						event = val;
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(2000))) {
						terminalId = val;
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(146))) {
						try {
							terminalCode = Integer.valueOf(val);
						} catch (Exception e) {
						}
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(145))) {
						terminalMessage = val;
					}
					break;
				}
				eventType = parser.next();
			}
		}

		catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		Bundle data = new Bundle();
		data.putString("message", terminalMessage);
		data.putInt("code", terminalCode);

		// Fails only when there is neither a "Deleted" result nor an id. Either one alone sends
		// the id, possibly "", under "terminalId".
		if (!event.equalsIgnoreCase("Deleted") && terminalId.equals("")) {
			requestStartedOrFailed(requestCmd, false,
					"Terminal Remove unsuccessful", 0);
		} else {
			LibLogging.writeLibLogError("Terminal Remove", "Deleted");
			data.putString("terminalId", terminalId);
			Message msg = mHandler.obtainMessage(147);
			msg.setData(data);
			msg.sendToTarget();
		}
	}
	
	/**
	 * Translates Card Reader Remove command to POJO we can use
	 * 
	 * @param cmdRsp
	 */
	protected void translateCardReaderRemove(final String requestCmd, final String cmdRsp) {
		// Handles removal of a card reader, parsed like terminal removal. Success posts message
		// code 167 with the id under "cardReaderId".
		String event = "";
		String cardReaderId = "";
		String val = "";
		String cardReaderMessage = "";
		int cardReaderCode = -1;
		XmlPullParser parser = LibManager.getParser(cmdRsp);
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					val = "";
					break;
				case XmlPullParser.TEXT:
					val = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(144))) {
						event = val;
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(2000))) {
						cardReaderId = val;
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(146))) {
						try {
							cardReaderCode = Integer.valueOf(val);
						} catch (Exception e) {
						}
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(145))) {
						cardReaderMessage = val;
					}
					break;
				}
				eventType = parser.next();
			}
		}

		catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		Bundle data = new Bundle();
		data.putString("message", cardReaderMessage);
		data.putInt("code", cardReaderCode);

		if (!event.equalsIgnoreCase("Deleted") && cardReaderId.equals("")) {
			requestStartedOrFailed(requestCmd, false,
					"Card Reader Remove unsuccessful", 0);
		} else {
			LibLogging.writeLibLogError("Card Reader Remove", "Deleted");
			data.putString("cardReaderId", cardReaderId);
			Message msg = mHandler.obtainMessage(167);
			msg.setData(data);
			msg.sendToTarget();
		}
	}

	/**
	 * Translates Reset Terminal Session Timer command to POJO we can use
	 * 
	 * @param cmdRsp
	 */
	protected void translateResetSessionTimer(final String requestCmd, final String cmdRsp) {
		// Reads the reply to resetting the session timer. Only a positive timer counts as success,
		// and it posts message code 198 with the timer.
		int sessionTimer = 0;
		String val = "";
		String message = "";
		int code = -1;
		XmlPullParser parser = LibManager.getParser(cmdRsp);
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					val = "";
					break;
				case XmlPullParser.TEXT:
					val = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(172))) {
						try {
							sessionTimer = Integer.valueOf(val);
						} catch (Exception e) {
						}
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(146))) {
						try {
							code = Integer.valueOf(val);
						} catch (Exception e) {
						}
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(145))) {
						message = val;
					}
					break;
				}
				eventType = parser.next();
			}
		}

		catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		Bundle data = new Bundle();
		data.putString("message", message);
		data.putInt("code", code);

		// A timer of 0, a negative value, a missing tag or non-numeric text all end here as "Reset
		// Session Timer unsuccessful" with 0. The server message is not passed on.
		if (sessionTimer > 0) {
			data.putInt("sessionTimer", sessionTimer);
			Message msg = mHandler.obtainMessage(198);
			msg.setData(data);
			msg.sendToTarget();
		} else {
			requestStartedOrFailed(requestCmd, false,
					"Reset Session Timer unsuccessful", 0);
		}
	}

	/**
	 * Translates Process Transaction Info command to POJO we can use
	 * 
	 * @param cmdRsp
	 */
	protected void translateProcessTransactionInfo(final String requestCmd, final String cmdRsp) {
		// Reads one transaction with its history of states. refundInd numbers the states with
		// value 7 or 8 in the order they close, across the whole reply; it is not reset when
		// another state list opens.
		int refundInd = 0;
		// The transaction is created up front. It is filled from matching tags anywhere in the
		// reply, inside or outside the state list.
		Transaction transaction = new Transaction();
		// Replaced by a fresh object at each opening state tag (keys label 582), so each state
		// added to the list is a separate object.
		TransactionState transactionState = new TransactionState();
		// Also replaced at each opening list tag (keys label 581). The transaction receives the
		// list when that tag closes.
		List<TransactionState> transactionList = new ArrayList<TransactionState>();
		String val = "";
		String message = "";
		int code = -1;

		XmlPullParser parser = LibManager.getParser(cmdRsp);
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					val = "";
					if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(581))) {
						transactionList = new ArrayList<TransactionState>();
					}
					if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(582))) {
						transactionState = new TransactionState();
					}
					break;
				case XmlPullParser.TEXT:
					val = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(581))) {
						// The list is attached when it closes and holds every state added since it
						// opened. If the list tag appears again, setTransactionStateList is called
						// once more with the later list.
						transaction.setTransactionStateList(transactionList);
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(582))) {
						// refund states (8 and 7) get a numbered id
						if (transactionState.getState() == 8
								|| transactionState.getState() == 7) {
							// For states closing in the order 1, 8, 7, 2 the ids are "", "@0",
							// "@1", "". The state value must be set by its inner tag before the
							// state element closes.
							transactionState.setStateId("@" + refundInd);
							refundInd++;
						} else {
							transactionState.setStateId("");
						}
						transactionList.add(transactionState);
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(584))) {
						transactionState
								.setStateDate(LibEntryControl.reverseDateFormatLong(val));
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(584))) {
						transactionState
								.setStateDate(LibEntryControl.reverseDateFormatLong(val));
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(583))) {
						try {
							// Sets the state value of the current state. A non-numeric value
							// leaves the state's previous value, which then decides the numbering
							// above.
							transactionState.setState(Integer.parseInt(val));
						} catch (Exception e) {
						}
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(159))) {
						transaction.setTerminalId(val);
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(213))) {
						transaction.setCardReaderSN(val);
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(262))) {
						transaction
								.setTransactionDate(LibEntryControl.reverseDateFormatLong(val));
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(260))) {
						try {
							transaction.getTransactionCurrentState().setState(Integer.parseInt(val));
						} catch (Exception e) {
						}
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(263))) {
						transaction.setTransactionId(val);
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(211))) {
						try {
							transaction.setTransactionType(Integer.parseInt(val));
						} catch (Exception e) {
						}
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(260))) {
						try {
							transaction.getTransactionCurrentState().setState(Integer.valueOf(val));
						} catch (Exception e) {
						}
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(234))) {
						transaction.getCardInfo().setCardType(val);
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(236))) {
						transaction.setAuthorizationNumber(val);
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(235))) {
						transaction.setApprovalNumber(val);
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(285))) {
						try {
							transaction.setTransactionTotalAmount(Integer.valueOf(val));
						} catch (Exception e) {
						}
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(225))) {
						transaction.getCardInfo().setCardNumberTruncated(val);
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(246))) {
						transaction.setTransactionPaymentId(val);
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(247))) {
						transaction
								.setTransactionPaymentDate(LibEntryControl.reverseDateFormatLong(val));
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(248))) {
						transaction.setBatchNumber(val);
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(249))) {
						transaction
								.setRefundConfirmationDate(LibEntryControl.reverseDateFormatLong(val));
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(250))) {
						transaction.setRefundConfirmationName(val);
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(251))) {
						try {
							transaction.setRefundAmount(Integer.valueOf(val));
						} catch (Exception e) {
						}
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(292))) {
						try {
							transaction.setAgentAmount(Integer.valueOf(val));
						} catch (Exception e) {
						}
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(293))) {
						try {
							transaction.setMerchantAmount(Integer.valueOf(val));
						} catch (Exception e) {
						}
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(264))) {
						try {
							// The signature is kept as the received text. The try block only
							// guards the setter.
							transaction.setSignature64(val);
						} catch (Exception e) {
						}
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(146))) {
						try {
							code = Integer.valueOf(val);
						} catch (Exception e) {
						}
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(145))) {
						message = val;
					}

					break;
				}
				eventType = parser.next();
			}
		}

		catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		Bundle data = new Bundle();
		data.putString("message", message);
		data.putInt("code", code);

		// Only the transaction id decides the outcome. Success posts message code 175 with the
		// whole transaction under "transaction"; failure reports "Process Transaction Info
		// unsuccessful" with 0.
		if (!transaction.getTransactionId().equals("")) {
			data.putParcelable("transaction", transaction);
			Message msg = mHandler.obtainMessage(175);
			msg.setData(data);
			msg.sendToTarget();
		} else {
			requestStartedOrFailed(requestCmd, false,
					"Process Transaction Info unsuccessful", 0);
		}
	}

	/**
	 * Translates Transaction Refund command to POJO we can use
	 * 
	 * @param cmdRsp
	 */
	protected void translateTransactionRefund(final String requestCmd, final String cmdRsp) {
		// Reads the reply to a refund. A non-empty transaction id posts message code 181 with that
		// id; otherwise it reports "Transaction Refund unsuccessful" with 0.
		String val = "";
		String transactionId = "";
		String message = "";
		int code = -1;
		XmlPullParser parser = LibManager.getParser(cmdRsp);
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					val = "";
					break;
				case XmlPullParser.TEXT:
					val = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(263))) {
						transactionId = val;
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(146))) {
						try {
							code = Integer.valueOf(val);
						} catch (Exception e) {
						}
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(145))) {
						message = val;
					}

					break;
				}
				eventType = parser.next();
			}
		}

		catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		Bundle data = new Bundle();
		data.putString("message", message);
		data.putInt("code", code);
		if (!transactionId.equals("")) {
			data.putString("transactionId", transactionId);
			Message msg = mHandler.obtainMessage(181);
			msg.setData(data);
			msg.sendToTarget();
		} else {
			requestStartedOrFailed(requestCmd, false,
					"Transaction Refund unsuccessful", 0);
		}
	}

	/**
	 * Translates Administrator Remove command to POJO we can use
	 * 
	 * @param cmdRsp
	 */
	protected void translateAdministratorRemove(final String requestCmd, final String cmdRsp) {
		// Handles removal of an administrator with the same result-or-id rule as the other
		// removals. Success posts message code 64 and, like agent removal, writes no log line.
		String event = "";
		String administratorId = "";
		String val = "";
		String administratorMessage = "";
		int administratorCode = -1;
		XmlPullParser parser = LibManager.getParser(cmdRsp);
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					val = "";
					break;
				case XmlPullParser.TEXT:
					val = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(144))) {
						event = val;
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(2000))) {
						administratorId = val;
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(146))) {
						try {
							administratorCode = Integer.valueOf(val);
						} catch (Exception e) {
						}
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(145))) {
						administratorMessage = val;
					}
					break;
				}
				eventType = parser.next();
			}
		}

		catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		Bundle data = new Bundle();
		data.putString("message", administratorMessage);
		data.putInt("code", administratorCode);

		// A result of "Deleted" with no id still succeeds and sends administratorId as "".
		if (!event.equalsIgnoreCase("Deleted") && administratorId.equals("")) {
			requestStartedOrFailed(requestCmd, false,
					"Administrator Remove unsuccessful", 0);
		} else {
			data.putString("administratorId", administratorId);
			Message msg = mHandler.obtainMessage(64);
			msg.setData(data);
			msg.sendToTarget();
		}
	}

	/**
	 * Translates BIN Control command to POJO we can use
	 * 
	 * @param cmdRsp
	 */
	protected void translateBINControl(final String cmdRsp) {
		// Reads a card BIN lookup reply, using labels from LibManager.getBINParameterLabel instead
		// of the keys labels. It has no request command, so it reports directly: message code 18
		// with the card details on success, 17 otherwise. Neither Bundle carries a message or
		// code.
		String Bin = "";
		String Brand = "";
		String SubBrand = "";
		String CountryCode = "";
		String Bank = "";
		String CardType = "";
		String CardCategory = "";
		String val = "";
		XmlPullParser parser = LibManager.getParser(cmdRsp);
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					val = "";
					break;
				case XmlPullParser.TEXT:
					val = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase(LibManager
							.getBINParameterLabel(300))) {
						Bin = val;
					} else if (name.equalsIgnoreCase(LibManager
							.getBINParameterLabel(301))) {
						Brand = val;
					} else if (name.equalsIgnoreCase(LibManager
							.getBINParameterLabel(302))) {
						SubBrand = val;
					} else if (name.equalsIgnoreCase(LibManager
							.getBINParameterLabel(303))) {
						CountryCode = val;
					} else if (name.equalsIgnoreCase(LibManager
							.getBINParameterLabel(304))) {
						// value is not reported
					} else if (name.equalsIgnoreCase(LibManager
							.getBINParameterLabel(305))) {
						Bank = val;
					} else if (name.equalsIgnoreCase(LibManager
							.getBINParameterLabel(306))) {
						CardType = val;
					} else if (name
							.equalsIgnoreCase(LibManager
									.getBINParameterLabel(307))) {
						CardCategory = val;
					} else if (!name.equalsIgnoreCase(LibManager
							.getBINParameterLabel(308))
							&& !name.equalsIgnoreCase(LibManager
									.getBINParameterLabel(309))) {
						// values are not reported
						name.equalsIgnoreCase(LibManager
								.getBINParameterLabel(310));
					}
					break;
				}
				eventType = parser.next();
			}
			// After a complete parse, an empty card type becomes "UNKNOWN". A reply that parsed to
			// the end therefore always takes the success branch below.
			if (CardType.equals("")) {
				CardType = "UNKNOWN";
			}
		}

		catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		Bundle data = new Bundle();

		// CardType can still be "" here only when a parse exception skipped the defaulting above.
		// That case sends message code 17 with arg1 set to 3 and an empty Bundle.
		if (!CardType.equals("")) {
			data.putString("bin", Bin);
			data.putString("brand", Brand);
			data.putString("subBrand", SubBrand);
			data.putString("countryCode", CountryCode);
			data.putString("bank", Bank);
			data.putString("cardType", CardType);
			data.putString("cardCategory", CardCategory);
			Message msg = mHandler.obtainMessage(18);
			msg.setData(data);
			msg.sendToTarget();
		} else {
			Message msg = mHandler.obtainMessage(17,
					3, -1);
			msg.setData(data);
			msg.sendToTarget();

		}
	}
	
	/**
	 * Sends the handler message that belongs to a request command. On failure it logs the raw
	 * server text, maps known phrases to fixed codes and messages, and posts the command's failure
	 * code with that Bundle. On success it posts the command's success code with no data. req is
	 * compared with the keys labels exactly, case included; a command with no branch still logs
	 * its failure but sends nothing.
	 */
	protected void requestStartedOrFailed(String req, boolean successfulRequest, String serverSideReturnMessage, int serverSideReturnCode)
	{
		int errorCode;
		Bundle data = new Bundle();
		Message msg;
		
		if(!successfulRequest)
		{
			// The raw server text and code are logged before mapping. The log keeps what the
			// server said even when the handler gets a friendlier message.
			LibLogging.writeLibLogError("Request "+req+" Failed", serverSideReturnMessage+" - "+serverSideReturnCode);
			// The code is worked out first because the message lookup is keyed by the mapped code.
			// For example, message "Empty list" with code 3 becomes code 13 and message "No result
			// found.".
			errorCode = checkForKnownErrorCode(serverSideReturnMessage, serverSideReturnCode);
			data.putString("message", checkForKnownErrorMessage(serverSideReturnMessage, errorCode));
			data.putInt("code", errorCode);
		}
		
		// Each branch pairs one request label with a success code and a failure code. For example,
		// label 22 sends 25 on success and 26 on failure.
		if(req.equals(LibManager.getKeysLabel(22))){
			// A success message has no Bundle. The data Bundle is filled only when
			// successfulRequest is false.
			if(successfulRequest)mHandler.obtainMessage(25, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(26, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(23))){
			if(successfulRequest)mHandler.obtainMessage(28, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(29, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(24))){
			if(successfulRequest)mHandler.obtainMessage(50, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(51, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(25))){
			if(successfulRequest)mHandler.obtainMessage(53, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(54, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(27))){
			if(successfulRequest)mHandler.obtainMessage(56, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(57, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(26))){
			if(successfulRequest)mHandler.obtainMessage(59, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(60, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(28))){
			if(successfulRequest)mHandler.obtainMessage(70, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(71, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(29))){
			if(successfulRequest)mHandler.obtainMessage(73, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(74, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(31))){
			if(successfulRequest)mHandler.obtainMessage(76, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(77, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(30))){
			if(successfulRequest)mHandler.obtainMessage(79, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(80, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(32))){
			if(successfulRequest)mHandler.obtainMessage(82, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(83, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(33))){
			if(successfulRequest)mHandler.obtainMessage(90, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(91, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(34))){
			if(successfulRequest)mHandler.obtainMessage(93, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(94, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(35))){
			if(successfulRequest)mHandler.obtainMessage(96, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(97, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(37))){
			if(successfulRequest)mHandler.obtainMessage(99, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(100, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(36))){
			if(successfulRequest)mHandler.obtainMessage(102, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(103, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(38))){
			if(successfulRequest)mHandler.obtainMessage(105, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(106, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(39))){
			if(successfulRequest)mHandler.obtainMessage(110, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(111, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(40))){
			if(successfulRequest)mHandler.obtainMessage(113, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(114, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(42))){
			if(successfulRequest)mHandler.obtainMessage(116, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(117, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(41))){
			if(successfulRequest)mHandler.obtainMessage(119, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(120, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(43))){
			if(successfulRequest)mHandler.obtainMessage(122, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(123, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(44))){
			if(successfulRequest)mHandler.obtainMessage(130, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(131, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(45))){
			if(successfulRequest)mHandler.obtainMessage(133, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(134, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(47))){
			if(successfulRequest)mHandler.obtainMessage(136, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(137, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(49))){
			if(successfulRequest)mHandler.obtainMessage(139, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(140, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(48))){
			if(successfulRequest)mHandler.obtainMessage(142, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(143, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(50))){
			if(successfulRequest)mHandler.obtainMessage(150, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(151, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(51))){
			if(successfulRequest)mHandler.obtainMessage(153, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(154, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(53))){
			if(successfulRequest)mHandler.obtainMessage(156, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(157, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(55))){
			if(successfulRequest)mHandler.obtainMessage(159, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(160, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(54))){
			if(successfulRequest)mHandler.obtainMessage(162, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(163, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(61))){
			if(successfulRequest)mHandler.obtainMessage(1, -1, -1).sendToTarget();
			else{
				
				// Processing failures also carry empty transaction fields. A receiver reading them
				// gets "" instead of the null that Bundle.getString returns for missing keys.
				data.putString("transactionId", "");
				data.putString("approval", "");
				data.putString("amountProceed", "");
				
				msg = mHandler.obtainMessage(2, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(60))){
			if(successfulRequest)mHandler.obtainMessage(5, -1, -1).sendToTarget();
			else{
				
				// The order failure, code 6, carries the same three empty fields as the
				// transaction failure.
				data.putString("transactionId", "");
				data.putString("approval", "");
				data.putString("amountProceed", "");
				
				msg = mHandler.obtainMessage(6, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(62))){
			if(successfulRequest)mHandler.obtainMessage(10, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(11, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(63))){
			if(successfulRequest)mHandler.obtainMessage(170, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(171, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(67))){
			if(successfulRequest)mHandler.obtainMessage(173, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(174, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(68))){
			if(successfulRequest)mHandler.obtainMessage(179, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(180, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(64))){
			if(successfulRequest)mHandler.obtainMessage(190, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(191, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(65))){
			if(successfulRequest)mHandler.obtainMessage(193, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(194, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(67))){
			if(successfulRequest)mHandler.obtainMessage(173, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(174, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(80))){
			if(successfulRequest)mHandler.obtainMessage(62, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(63, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(81))){
			if(successfulRequest)mHandler.obtainMessage(85, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(86, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(82))){
			if(successfulRequest)mHandler.obtainMessage(89, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(108, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(83))){
			if(successfulRequest)mHandler.obtainMessage(125, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(126, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(84))){
			if(successfulRequest)mHandler.obtainMessage(176, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(177, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(85))){
			if(successfulRequest)mHandler.obtainMessage(145, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(146, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(86))){
			if(successfulRequest)mHandler.obtainMessage(165, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(166, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}else if(req.equals(LibManager.getKeysLabel(87))){
			if(successfulRequest)mHandler.obtainMessage(196, -1, -1).sendToTarget();
			else{
				msg = mHandler.obtainMessage(197, -1, -1);
				msg.setData(data);
				msg.sendToTarget();
			}
		}
	}
	
	/**
	 * Maps a server message to a fixed code by a case-insensitive substring search, checked in the
	 * order written; the first phrase found wins. With no match the server's code is kept: "Error:
	 * Session expired" gives 10, while "Timeout" with code 7 stays 7.
	 */
	private int checkForKnownErrorCode(String serverSideReturnMessage, int serverSideReturnCode)
	{
		int discoveredErrorCode = serverSideReturnCode;
		
		// Phrases are compared in lower case, so the server's capitalisation does not matter.
		// Spacing must match exactly, including the run of spaces in the security-level phrase.
		if(serverSideReturnMessage.toLowerCase(Locale.getDefault()).contains("Session expired".toLowerCase(Locale.getDefault())))
			discoveredErrorCode = 10;
		else if(serverSideReturnMessage.toLowerCase(Locale.getDefault()).contains("The security level   does not allow this request".toLowerCase(Locale.getDefault())))
			discoveredErrorCode = 11;
		else if(serverSideReturnMessage.toLowerCase(Locale.getDefault()).contains("javax.persistence.NoResultException: getSingleResult() did not retrieve any entities".toLowerCase(Locale.getDefault())))
			discoveredErrorCode = 12;
		else if(serverSideReturnMessage.toLowerCase(Locale.getDefault()).contains("Empty list".toLowerCase(Locale.getDefault())))
			discoveredErrorCode = 13;
		else if(serverSideReturnMessage.toLowerCase(Locale.getDefault()).contains("The device could not be associated to another merchant from the current".toLowerCase(Locale.getDefault())))
			discoveredErrorCode = 14;
		else if(serverSideReturnMessage.toLowerCase(Locale.getDefault()).contains("Terminal Already Associated".toLowerCase(Locale.getDefault())))
			discoveredErrorCode = 15;
		else if(serverSideReturnMessage.toLowerCase(Locale.getDefault()).contains("Authentication Denied".toLowerCase(Locale.getDefault())))
			discoveredErrorCode = 16;
		else if(serverSideReturnMessage.toLowerCase(Locale.getDefault()).contains("Duplicate email impossible".toLowerCase(Locale.getDefault())))
			discoveredErrorCode = 17;
		else if(serverSideReturnMessage.toLowerCase(Locale.getDefault()).contains("cardReadersSN|Device attempted".toLowerCase(Locale.getDefault())))
			discoveredErrorCode = 18;
		else if(serverSideReturnMessage.toLowerCase(Locale.getDefault()).contains("TerminalId|Device attempted".toLowerCase(Locale.getDefault())))
			discoveredErrorCode = 19;
		return discoveredErrorCode;
	}
	
	/**
	 * Replaces the message for codes 10 to 19 and keeps it for any other code. The code may have
	 * come straight from the server, so a server code of 12 with message "x" also becomes "No
	 * result found.".
	 */
	private String checkForKnownErrorMessage(String serverSideReturnMessage, int errorCode)
	{
		String discoveredErrorMsg = serverSideReturnMessage;
		switch(errorCode){
			case 10: discoveredErrorMsg = "Session expired. Please, log in again to use this application."; break;
			case 11: discoveredErrorMsg = "Action Denied. You don't have access to this request."; break;
			case 12: discoveredErrorMsg = "No result found."; break;
			// Codes 12 and 13 share one message.
			case 13: discoveredErrorMsg = "No result found."; break;
			case 14: discoveredErrorMsg = "This terminal can't be associated with this device."; break;
			case 15: discoveredErrorMsg = "This terminal is already associated to another device."; break;
			case 16:
				// keep the message from the "Authentication Denied" part on, when it is present
				int deniedIndex = discoveredErrorMsg.toLowerCase(Locale.getDefault()).indexOf("Authentication Denied".toLowerCase(Locale.getDefault()));
				// For "Login failed: Authentication Denied - wrong PIN", the text from the phrase
				// onward is kept: "Authentication Denied - wrong PIN". If code 16 came from the
				// server without the phrase, indexOf returns -1 and the message stays whole.
				if(deniedIndex >= 0) discoveredErrorMsg = discoveredErrorMsg.substring(deniedIndex);
				break;
			case 17: discoveredErrorMsg = "Refused: The email address entered has already been used."; break;
			case 18: discoveredErrorMsg = "This card reader can't be used with this merchant."; break;
			case 19: discoveredErrorMsg = "The Terminal Id is used by another device."; break;
		}
		return discoveredErrorMsg;
	}
}
