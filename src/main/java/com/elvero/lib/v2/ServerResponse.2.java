package com.elvero.lib.v2;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvero.lib.v2.data.Administrator;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns XML server replies into messages on mHandler. Each method either posts its own message
 * type or reports failure through requestStartedOrFailed, and never both.
 */
public class ServerResponse {
	
	private Handler mHandler;
	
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
			while (true) {
				if (eventType == XmlPullParser.END_DOCUMENT)
					break;
				// getName() is only read in the START_TAG and END_TAG branches, where it is
				// non-null; for TEXT events it is not used.
				endTag = pullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Clearing the text on every start tag means an empty element yields "" and
					// does not take the text of the element before it.
					currTextValue = "";
					break;
				case XmlPullParser.TEXT:
					// A TEXT event also fires for whitespace between tags, so a parent's end tag
					// can pick up that whitespace. Only leaf tags are matched, so this has no
					// effect.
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
							// A missing or non-numeric code leaves the default -1. A later valid
							// code tag overwrites an earlier one.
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
		// Message and code are put in the bundle before the branch, so the success message carries
		// them too.
		bundle.putString("message", message);
		bundle.putInt("code", code);
		
		// Success needs both merchantId and terminalId to be non-empty. A reply that has only one
		// of them is treated as a failure, even if the other fields were filled.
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
			// The message numbers (27, 30, 52, 55, 58, 61, 72) must match what the handler
			// switches on. Changing one here without changing the handler silently drops the
			// reply.
			Message msg = this.mHandler.obtainMessage(27);
			msg.setData(bundle);
			msg.sendToTarget();
		}else if (message != null && !message.equals("")) { 		
			requestStartedOrFailed(requestCmd, false, message, code);
		} else
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
	}
	
	protected void translateUserAuthentication(String requestCmd, String response){
		String message = ""; int code = -1;
		String userId = "", DBA = "", firstName = "", lastName = "", merchantId = "", terminalId = "";
		boolean superUser = false, firstAssociation = false;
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
						superUser = LibEntryControl.reverseBoolean(currTextValue);
					}else if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(185))){
						try {
							// An unparseable number keeps the earlier value, 0 unless a previous
							// tag of the same name set it.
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

		// Success is decided on userId alone. Missing numeric fields stay at 0, and missing flags
		// stay false.
		if (userId != null && !userId.equals("")){
			// The user id goes out under the key "accountId", not "userId"; receivers read that
			// key.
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
	
	protected void translateAdministratorList(String requestCmd, String response) {
		String message = ""; int code = -1;
		ArrayList<Administrator> administratorList = new ArrayList<Administrator>();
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
					// Each entry tag starts a fresh Administrator. The id and name tags that
					// follow are applied to the most recent entry, so they are expected inside an
					// entry element.
					if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(400)))
						admin = new Administrator();
					break;
				case XmlPullParser.TEXT:
					currTextValue = pullParser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (endTag.equalsIgnoreCase(LibManager.getKeysLabel(400))){
						// An entry is added only when its closing tag is reached, so an entry cut
						// off by a parse error is not listed.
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
		
		// Any entry at all counts as success, even if the reply also carries an error message. An
		// empty list falls back to the message, or to "Parsing Error".
		if (administratorList != null && administratorList.size() > 0) {
			bundle.putParcelableArrayList("administratorList", administratorList);
			Message msg = mHandler.obtainMessage(55);
			msg.setData(bundle);
			msg.sendToTarget();
		} else if (message != null && !message.equals("")) { 		
			requestStartedOrFailed(requestCmd, false, message, code);
		} else
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
	}
	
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
		
		// Success means a non-empty administrator id was parsed. On failure the server's message
		// and code are not used; the fixed text "Info unsuccessful" with code 0 is reported
		// instead.
		if (admin != null && !admin.getAdministratorId().equals("")) {
			bundle.putParcelable("administrator", admin);
			Message msg = mHandler.obtainMessage(58);
			msg.setData(bundle);
			msg.sendToTarget();
		}else {		
			requestStartedOrFailed(requestCmd, false, "Info unsuccessful", 0);
		}
	}
	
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
	
	// Only a result of "Updated" (any letter case) counts as success. Any other value, or none,
	// reports "Edit unsuccessful" with code 0.
	if (result.equalsIgnoreCase("Updated")){
		// arg1 and arg2 are set to -1; the message and code travel in the bundle.
		Message msg = mHandler.obtainMessage(61, -1, -1);
		msg.setData(bundle);
		msg.sendToTarget();
	}else {		
		requestStartedOrFailed(requestCmd, false, "Edit unsuccessful", 0);
	}
	}
	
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
		
		// Same shape as administrator create: a non-empty agent id posts 72, otherwise the failure
		// path runs.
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
}
