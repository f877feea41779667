package com.elvero.lib.v2;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.elvero.lib.v2.data.Merchant;
import com.elvero.lib.v2.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Turns XML server replies into Bundles for mHandler. Each translate method scans the whole
 * document with a pull parser, then either sends a handler message or reports failure through
 * requestStartedOrFailed.
 */
public class ServerResponse {

	
	/**
	 * Receives the result messages. It must be set before any translate method reaches a success
	 * branch.
	 */
	private Handler mHandler;
	
	/**
	 * Parses a merchant list reply. Element names are matched case-insensitively against
	 * LibManager labels. The bundle always carries "message" and "code", which default to an empty
	 * string and -1.
	 */
	protected void translateMerchantList(String requestCmd, String response) {

		String name = "";
		String content = "";
		String errorMessage = "";
		int errorCode = -1;
		Merchant newMerchant = null;
		ArrayList<Merchant> tempMerchantsList = new ArrayList<Merchant>();

		XmlPullParser parser = LibManager.getParser(response);

		int eventType;
		try {
			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				// The name is read for every event but is only used in the tag cases, where it
				// names the element.
				name = parser.getName();
			
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Resetting at each start tag makes an element with no text store an empty
					// string rather than the previous element's text. A parent's closing tag sees
					// only the last text event, which is often whitespace after its final child.
					content = "";
					if (name.equalsIgnoreCase(LibManager.getKeysLabel(402))) {
						newMerchant = new Merchant();
					}

					break;
				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase(LibManager.getKeysLabel(402))) {
						// Field tags update whichever merchant element was opened last. A merchant
						// joins the list only when its own element closes, so one left open at the
						// end of the document is dropped.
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
							// If the code text is not an integer, errorCode stays at -1.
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
			// Parse errors are only printed. Whatever was gathered before the failure is still
			// reported below.
			ie.printStackTrace();
		} catch (XmlPullParserException ie) {
			ie.printStackTrace();
		}

		Bundle bundle = new Bundle();
		bundle.putString("message", errorMessage);
		bundle.putInt("code", errorCode);

		
		
		// A non-empty list counts as success even when an error message was also read. Message 98
		// carries the list together with the message and code.
		if (tempMerchantsList != null && tempMerchantsList.size() > 0) {
			bundle.putParcelableArrayList("merchantList", tempMerchantsList);
			
			Message msg = mHandler.obtainMessage(98);
			msg.setData(bundle);
				
			msg.sendToTarget();
		} else {
			// With no merchants, the server's error text and code are passed on when a message is
			// present. Otherwise the failure is reported with code -11.
			if (errorMessage != null && !errorMessage.equals("")) {
				requestStartedOrFailed(requestCmd,false, errorMessage, errorCode);
			}
			else {
				requestStartedOrFailed(requestCmd,false, "Parsing Error", -11);
			}			
		}
		

		

	}

	/**
	 * Parses one merchant's details. Each recognised closing tag sets one field, and a repeated
	 * element overwrites the earlier value.
	 */
	protected void translateMerchantInfo(String requestCmd, String response) {
		String name = "";
		String content = "";
		String errorMessage = "";
		int errorCode = -1;
		
		// Created before parsing, so fields are captured without any enclosing merchant element
		// and the object is never null.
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
						// Text that is not an integer leaves the deactivation level unchanged. The
						// other numeric fields below follow the same rule.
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
						// Signatures arrive as Base64 text and are stored as the decoded bytes.
						byte[] signature64 =  Base64.decode(content);
						merchant.setSignaturePersonalGuarantee(signature64);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(533))) {//SignatureAuthorization
						byte[] signature64 =  Base64.decode(content);
						merchant.setSignatureAuthorization(signature64);
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(534))) {//DateOfContract
						// Dates arrive as text and are stored as the long returned by
						// reverseDateFormatLong.
						merchant.setContractDate(LibEntryControl.reverseDateFormatLong(content));
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(537))) {//DateOfAcceptance
						merchant.setAcceptanceDate(LibEntryControl.reverseDateFormatLong(content));
					} else if (name.equalsIgnoreCase(LibManager.getKeysLabel(200))) {//HeaderLine1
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

		
		
		// Success depends only on a non-empty merchant id. On failure, the code and message read
		// from the response are not passed on, and code 0 is reported instead.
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
	 * Parses the reply to an edit request. Only the result, error code and error message elements
	 * are read, using a parser built here with namespace processing turned off.
	 */
	protected void translateMerchantEdit(String requestCmd, String response) {
		String name = "";
		String content = "";
		String res = "";
		String errorMessage = "";
		int errorCode = -1;


		XmlPullParser parser = null;
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			  parser = pullParserFactory.newPullParser();		
			  // getBytes() encodes with the platform default charset, and the null encoding passed
			  // to setInput lets the parser take the encoding from the document itself.
			  InputStream in_s = new ByteArrayInputStream(response.getBytes());
			  parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in_s, null);
        // Closing a ByteArrayInputStream has no effect, so the parser can still read the whole
        // response after this close.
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

		
		
		// Success needs the result element to read "Updated", ignoring case. Any other text, or
		// none, is treated as a failure. Message 104 carries only message and code, with both int
		// arguments set to -1.
		if (res.equalsIgnoreCase("Updated")) {
			
			Message msg = mHandler.obtainMessage(104, -1,-1);
			msg.setData(bundle);

			msg.sendToTarget();
		
		} else {
			requestStartedOrFailed(requestCmd,false, "Edit unsuccessful", 0);
		}
		

	}
	
}
