package com.elvero.lib.v2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.elvero.lib.v2.data.Transaction;
import com.elvero.lib.v2.util.LibLogging;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Handlers that parse XML server replies for transaction lists, payments, email, and removal requests,
// then post results to the handler or report a failure.
public class ServerResponse {

	/**
	 * Receives every success message. It must be set before any translate method runs, because
	 * each success path posts through it without a null check.
	 */
	private Handler mHandler;

    /**
     * Parses a paged transaction list reply. Posts the list with page, count and amount totals, or
     * reports a failure through requestStartedOrFailed.
     */
    protected void translateProcessTransactionList(String requestCmd, String response) {

		int totalPage = 0;
		int totalTransaction = 0;
		int totalAmount = 0;

		ArrayList<Transaction> transactionList = new ArrayList<Transaction>();
		Transaction transaction = null;

		String text = "";
		String errorMessageResponse = "";
		int errorCodeResponse = -1;
		
        XmlPullParser parser = LibManager.getParser(response);
        try {
            int eventType = parser.getEventType();
            String tagname;
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	// getName() gives no name on TEXT events. The name is only read inside the
            	// START_TAG and END_TAG cases.
            	tagname = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                    	// Clearing text at every start tag makes an empty element yield "" instead
                    	// of the text of the element before it.
                    	text = "";
                    	if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(61))){
                    		// Each opening tag with label 61 starts a new Transaction. Field
                    		// elements closed after it write into that object until its own end
                    		// tag adds it to the list.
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
                    		transaction.setTransactionDate(LibEntryControl.reverseDateFormatLong(text));
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(211))){
							// A value that does not parse as an int is skipped and the Transaction
							// keeps its own default. One bad field does not fail the whole reply.
							try{
	                    		transaction.setTransactionType(Integer.valueOf(text));
							}catch(Exception ex){}
                    	}else if(tagname.equalsIgnoreCase(LibManager.getKeysLabel(260))){
							try{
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
                    		// Page, count and amount totals stay 0 when their elements are missing
                    		// or not numeric.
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
                    		// errorCodeResponse keeps -1 when the code element is missing or not
                    		// numeric.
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
    	// Message and code go into the bundle on every path, so a success message carries them
    	// too: an empty string and -1 when the server sent none.
    	Bundle data = new Bundle();
    	data.putString("message", errorMessageResponse);
    	data.putInt("code", errorCodeResponse);
        // Success means at least one parsed transaction. An empty list falls back to the server's
        // error message if one came, otherwise to "Parsing Error" with code -11. The totals are
        // sent only on success.
        if(transactionList != null && transactionList.size() > 0){
        	data.putInt("total_page", totalPage);
			data.putInt("total_transaction", totalTransaction);
			data.putInt("total_amount", totalAmount);
            data.putStringArray("transactionList", Transaction.getTransactionListValues(transactionList).toArray(new String[transactionList.size()]));

            // The handler tells the outcome apart by this message code. The results reach it only
            // through the message's Bundle.
            Message msg = mHandler.obtainMessage(172);

            msg.setData(data);
            msg.sendToTarget();
		} else if (errorMessageResponse != null && !"".equals(errorMessageResponse)) {
            requestStartedOrFailed(requestCmd, false, errorMessageResponse, errorCodeResponse);
        } else {
			// Reached when no transaction parsed and no error message arrived, including a reply
			// that failed to parse from the start.
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
		}
    }

    /**
     * Parses a payment reply. The payment id decides success. Transaction ids from label 263
     * elements are passed on in document order, and there may be none.
     */
    protected void translatePaymentTransaction(String requestCmd, String response) {

		String paymentId = "";
		// Collects ids as plain strings, one per closing label 263 element. Duplicates are kept.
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
        // Success rests on a non-empty payment id alone. An error message in the same reply is
        // still attached to the bundle but does not turn the outcome into a failure.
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
     * Parses the reply to a new email request and posts the email id on success.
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
        // Only a result of "Sent", in any letter case, counts as success. Any other result reports
        // code 0 with fixed text, not the server's error message and code parsed above.
        if(result.equalsIgnoreCase("Sent")){
        	LibLogging.writeLibLogError("Email New", "Sent");
        	// emailId is "" when the reply said "Sent" but had no id element.
        	data.putString("emailId", emailId);
            Message msg = mHandler.obtainMessage(195);
            msg.setData(data);
            msg.sendToTarget();
		} else {
            requestStartedOrFailed(requestCmd, false, "Email New unsuccessful", 0);
        }
    }
    
    /**
     * Parses an agent removal reply. The four removal parsers read the same tags (result, id,
     * error code, message) and differ only in message code, log text and bundle key.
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
        // Success needs only one of two signs: a result of "Deleted" in any case, or a non-empty
        // id. A reply with "Deleted" and no id element still succeeds, and agentId is then sent as
        // "".
        if(!result.equalsIgnoreCase("Deleted") && id.equals("")){
            // The failure always reports code 0 with fixed text, whatever error code and message
            // were parsed.
            requestStartedOrFailed(requestCmd, false, "Agent Remove unsuccessful", 0);
		} else {
        	data.putString("agentId", id);
            Message msg = mHandler.obtainMessage(87);
            msg.setData(data);
            msg.sendToTarget();
        }
    }
    
    /**
     * Parses a merchant removal reply and logs the removal on success.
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
        // Same rule as agent removal: "Deleted" or a non-empty id is enough, so merchantId may be
        // "" on success.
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
     * Parses a merchant user removal reply and logs the removal on success.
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
        // Same success rule as the other removals, so userId may be "" when only "Deleted" came
        // back.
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
     * Parses a transaction removal reply and logs the removal on success.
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
        // Same success rule as the other removals, so transactionId may be "" when only "Deleted"
        // came back.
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

}
