package com.elvero.lib.v2;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.elvero.lib.v2.data.MerchantUser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Turns XML server replies into handler messages. Success posts a message whose what value is
 * fixed per request type, with the results in its bundle. Failure goes to requestStartedOrFailed
 * with the request command.
 */
public class ServerResponse {

	/**
	 * Every success path posts through this handler, so it must be non-null before any translate
	 * method runs. Receivers get the results on the handler's thread.
	 */
	private Handler mHandler;

	/**
	 * Success posts 112 with "userId".
	 */
	protected void translateMerchantUserCreate(String requestCmd, String response) {
		String merchantUserId = "", text = "", errorMessageResponse = "";
		int errorCodeResponse = -1;
		XmlPullParser parser = LibManager.getParser(response);
		try {
			// Each tag's text is captured on TEXT and consumed on its END_TAG. Tags are matched by
			// name at any depth, so a repeated name keeps its last value.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				String tagName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Clearing here makes an empty element such as <tag/> read as "" instead of
					// keeping the text of the element closed before it.
					text = "";
					break;
				case XmlPullParser.TEXT:
					text = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					// Tag names are looked up from LibManager's key labels and compared ignoring
					// case.
					if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(157)))
						merchantUserId = text;
					else if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
						try {
							// Empty or non-numeric text leaves the code at -1. It also leaves it
							// at -1 when the tag is absent.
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

		// "message" and "code" are put in the bundle on every path, even when both still hold
		// their defaults.
		Bundle bundle = new Bundle();
		Message msg;
		bundle.putString("message", errorMessageResponse);
		bundle.putInt("code", errorCodeResponse);
		// A non-empty user id alone decides success. Any error tags present are still sent along
		// in the bundle.
		if (merchantUserId != null
				&& !merchantUserId.equals("")) {
			bundle.putString("userId", merchantUserId);
			// sendToTarget delivers to mHandler, the handler the message was obtained from.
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
	 * Success posts 115 with "userList" only when at least one entry was parsed. An empty list is
	 * reported as a failure.
	 */
	protected void translateMerchantUserList(String requestCmd, String response) {
		ArrayList<MerchantUser> merchantUserList = new ArrayList<MerchantUser>();
		// Stays null until the first list-entry start tag. A user field tag closing before that
		// throws NullPointerException, which the catch blocks below do not catch.
		MerchantUser merchantUser = null;
		String text = "", errorMessageResponse = "";
		int errorCodeResponse = -1;
		XmlPullParser parser = LibManager.getParser(response);
		try {
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				String tagName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Every list-entry start tag creates a new object, so one entry's fields
					// cannot carry over into the next.
					if (tagName.equalsIgnoreCase(LibManager.getKeysLabel(403)))
						merchantUser = new MerchantUser();
					text = "";
					break;
				case XmlPullParser.TEXT:
					text = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					// The entry is added when its own tag closes. By then all child fields inside
					// it have been set.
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
							// Non-numeric text leaves the deactivation level as MerchantUser set
							// it.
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
		// The null check always passes here. Only the size matters.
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
	 * Success posts 118 with the parsed user under "user". The address fields are written through
	 * getAddress(), so MerchantUser must supply that object already set.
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
		// Success depends only on a non-empty user id. The failure path always reports "Info
		// unsuccessful" with 0, not the server's message and code.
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
	 * Builds its own parser with namespace processing off. Success posts 121 when the result text
	 * is "Updated".
	 */
	protected void translateMerchantUserEdit(String requestCmd, String response) {
		String result = "", text = "", errorMessageResponse = "";
		int errorCodeResponse = -1;
		XmlPullParser parser = null;
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			parser = pullParserFactory.newPullParser();
			// getBytes() uses the platform default charset.
			InputStream in_s = new ByteArrayInputStream(response.getBytes());
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the encoding from the document itself.
			parser.setInput(in_s, null);
			// Closing a ByteArrayInputStream has no effect, so the parser can still read from it
			// after this line.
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
		// The result text is compared ignoring case. Any other value, including a missing result
		// tag, counts as failure.
		if (result.equalsIgnoreCase("Updated"))	{
			// arg1 and arg2 are set to -1. Receivers read the outcome from the bundle.
			msg = mHandler.obtainMessage(121, -1, -1);
            msg.setData(bundle);
    		msg.sendToTarget();
		} else // Error
			requestStartedOrFailed(requestCmd, false, "Edit unsuccessful", 0);
	}

	/**
	 * Same flow as the edit reply, but success posts 124. Failure is still reported as "Edit
	 * unsuccessful" with 0.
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
	 * Same flow as the edit reply. Success posts 84.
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
	 * Same flow as the edit reply. Success posts 107.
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
	 * Success posts 132 with "terminalId" and "updated". On failure it falls back to the server's
	 * message in the same way as user creation.
	 */
	protected void translateTerminalCreate(String requestCmd, String response) {
		String terminalId = "", text = "", errorMessageResponse = "";
		// Stays false if the response has no 541 tag.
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
		// Success is decided by the terminal id alone. "updated" only travels along as extra data.
		if (terminalId != null && !terminalId.equals("")) {
			bundle.putString("terminalId", terminalId);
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

}
