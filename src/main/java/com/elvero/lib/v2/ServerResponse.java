package com.elvero.lib.v2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.elvero.lib.v2.util.HttpConnection;
import com.elvero.lib.v2.util.LibLogging;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns server XML replies into Handler messages. Every outcome is sent to mHandler with arg1 and
 * arg2 set to -1 and the details in the Bundle: what 21 for a device id, 20 for a failed device id
 * request, 321 for a stored public key.
 */
public class ServerResponse {
	
	private Context mContext;
	private Handler mHandler;
	
	protected ServerResponse(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * Parses the device id reply and decrypts the symmetric key with key. It succeeds only when
	 * the encrypted key, device id and agent id are all non-empty and the decrypted key is
	 * non-empty. Otherwise it reports the server's error message if there is one, and code -12 if
	 * not.
	 */
	protected void translateSymmetricKey(String response, String key) {
		XmlPullParser parser = LibManager.getParser(response);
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
		int errorCodeResponse = -1;
		try {
			eventType = parser.getEventType();
			// tempText is cleared at each start tag and holds the last text event seen, so an end
			// tag takes the text of its own element. An enclosing element's end tag takes whatever
			// text came last, often whitespace, so only leaf tags should be matched.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName() is null outside tag events. It is only dereferenced in the END_TAG
				// branch.
				tagName = parser.getName();
				switch (eventType) {
					case XmlPullParser.TEXT:
						tempText = parser.getText();
						break;
					case XmlPullParser.START_TAG:
						tempText = "";
						break;
					case XmlPullParser.END_TAG:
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
							// A non-numeric merchant code leaves merchantCode at 0.
							try {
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
							// A non-numeric error code leaves errorCodeResponse at -1, so a reply
							// with a message but an unreadable code reports -1.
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
		if (symKeyEncrypt != null && !symKeyEncrypt.equals("") && deviceId != null && !deviceId.equals("") &&
				agentId != null && !agentId.equals("") ){
			symKey = HttpConnection.decryptAESMessage(symKeyEncrypt, key);
			// The key is stored before the success message is posted, so the receiver can already
			// use it.
			if (symKey != null && !symKey.equals("")) {
				KeyManager.setSymmetricKey(mContext, symKey);
				// This goes through the error log even on success, and it records the device id.
				LibLogging.writeLibLogError("Symmetric Key", "received (" + deviceId + ")");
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
				requestDeviceIdFailed(errorMessageResponse, errorCodeResponse);
			} else {
				// The fields were present but the decrypt gave nothing, and the server sent no
				// message.
				requestDeviceIdFailed("Decrypt Error", -12);
			}
		} else if (errorMessageResponse != null && !errorMessageResponse.equals("")) {
			requestDeviceIdFailed(errorMessageResponse, errorCodeResponse);
		} else {
			// Same code as the decrypt failure, -12, with a different message.
			requestDeviceIdFailed("Parsing Error", -12);
		}
	
		return; 
	}
	
	protected void requestDeviceIdFailed(String errorMessage, int errorCode) {
		LibLogging.writeLibLogError("Request Device Id Failed", errorMessage + " - " + errorCode);
		Bundle bundle = new Bundle();
		bundle.putString("message", errorMessage);
		bundle.putInt("code", errorCode);
		// what 20 marks a failed device id request. The receiver reads "message" and "code" from
		// the data.
		Message msg = mHandler.obtainMessage(20, -1, -1);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	/**
	 * Posts what 21 with every field under a fixed Bundle key. The receiver depends on these key
	 * strings, so renaming one breaks it. merchantCode is an int, and all the others are strings
	 * that may be empty.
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
		Message msg = mHandler.obtainMessage(21, -1, -1);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	/**
	 * Stores the public key text exactly as received, with the time it was stored in epoch
	 * milliseconds, then posts what 321. That message's Bundle holds the server's message and
	 * code, which are "" and -1 when the server sent none. Failures go to requestStartedOrFailed
	 * with the server error, or with code -13.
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
		if (publicKeyEncryptedBySymKey != null && !publicKeyEncryptedBySymKey.equals("")) {
			KeyManager.setPublicKeyEnc(mContext, publicKeyEncryptedBySymKey);
			KeyManager.setPublicKeyRenew(mContext, System.currentTimeMillis());
			Message msg = mHandler.obtainMessage(321, -1, -1);
			msg.setData(bundle);
			msg.sendToTarget();
		} else if (errorMessageResponse != null && !errorMessageResponse.equals("")) {
			requestStartedOrFailed(requestCmd, false, errorMessageResponse, errorCodeResponse);
		} else {
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -13);
		}

		return; 
	}
	
	/**
	 * Parses the outer frame reply, decrypts the payload with the temporary symmetric key and
	 * passes it to the dispatching overload.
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
		if (serverReturn != null && !serverReturn.equals("") ) {
			// values may be null or empty if decryption fails. The overload below treats that as a
			// parsing error, with code -10.
			values = HttpConnection.decryptAESMessage(serverReturn, KeyManager.getTempSymmetricKey(mContext));
			translateFrameExchanged(false, requestCmd, responseCmd, values);
		} else if(errorMessageResponse != null && !errorMessageResponse.equals("")) {
			// Padding failures are spotted by substring in the server's message and mapped to "Key
			// Error" -19, in both spellings. Other server errors pass through with the server's
			// code.
			if (errorMessageResponse.contains("Bad Padding Exception") || 
					errorMessageResponse.contains("BadPaddingException")) {
				requestStartedOrFailed(requestCmd, false, "Key Error", -19);
			} else {
				requestStartedOrFailed(requestCmd, false, errorMessageResponse, errorCodeResponse);
			}
		} else {
			// No payload and no error message gives -10, the same code the dispatcher uses.
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -10);
		}
		return; 
	}
	
	/**
	 * demo only changes the log label. responseCmd must not be null: when values is non-empty it
	 * is dereferenced without a check. The decrypted payload is written to the error log in full.
	 */
	protected void translateFrameExchanged(boolean demo, String requestCmd, String responseCmd, String values) {
		String d = (demo ? "Demo Frame Exchange" : "Frame Exchange");
		LibLogging.writeLibLogError("Decrypt " + d + " " + responseCmd, values);
		if (values != null && !values.equals("") && !responseCmd.equals("")) {
			// Labels are compared case-insensitively and the first match wins, so the order of
			// this chain matters only if two labels match the same command.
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
				// A non-empty command that matches no label is reported as -10, like a parse
				// failure, but with its own message.
				requestStartedOrFailed(requestCmd, false, "Unknown Response Command", -10);
			}
		} else {
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -10);
		}
		return;
	}
	
}
