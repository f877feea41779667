package com.elvero.lib.v2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.elvero.lib.v2.data.CardReader;
import com.elvero.lib.v2.data.Terminal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Turns web service XML responses into messages for mHandler. Each translate method parses one
 * kind of response and either posts a success message, whose what value identifies the response
 * type, or calls requestStartedOrFailed with requestCmd.
 */
public class ServerResponse {

    /**
     * Must be assigned before any translate method runs, because every success path posts a
     * message to it.
     */
    private Handler mHandler;

	/****************************************************************************************************************************************************************************************************************
	 * Parses the terminal list XML coming from the web service and passes the terminals to the handler
	 */
	//TERMINAL LIST
	protected void translateTerminalList(String requestCmd, String response)
	{
		String tempText = "";
		String errMessage = "";
		int errorCode = -1;

		//declare terminal list 
		ArrayList <Terminal> terminalList = new ArrayList<Terminal>();
		
		Terminal tempTerminal = null;

		//response pull parser
		XmlPullParser parser = null;

		//get parser from LibManager
		parser = LibManager.getParser(response);

		int eventType;
		try {
			eventType = parser.getEventType();

			// An IOException or XmlPullParserException ends the loop early, but everything parsed
			// up to that point is still used below. A list cut short by bad XML can therefore
			// still be reported as a success.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Clearing here makes an empty element yield "" instead of the previous
					// element's text. The value seen at an end tag is the last TEXT event since
					// the most recent start tag, so a container's end tag may see only whitespace.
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
						// The same object is added once per closing item tag. Child tags between
						// an opening and a closing item tag update whichever item was most
						// recently opened.
						terminalList.add(tempTerminal);
					} 
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(159))) 
						tempTerminal.setTerminalId(tempText);
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(538)))
						tempTerminal.setActive(LibEntryControl.reverseBoolean(tempText));
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(539)))
					{
						try {
							// A value that is not a number is ignored, so the field keeps its
							// default. The same applies to every other numeric field in this
							// class.
							tempTerminal.setDeactivationLevel(Integer.parseInt(tempText));
						} catch (Exception e) {}
					}		
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(146)))
					{
						try {
							// If the code text is missing or not numeric, errorCode stays -1 while
							// errMessage may still be set.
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

		// Every outcome fills "message" and "code", so the handler can read both even when the
		// request succeeded.
		Bundle bundle = new Bundle();
		bundle.putString("message", errMessage);
		bundle.putInt("code", errorCode);

		// A non-empty list counts as success even if an error message was also parsed. Otherwise
		// the server's message and code are reported when a message exists, and the fixed "Parsing
		// Error" with -11 when none does.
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

					// The first matching label wins, so if two keys ever resolve to the same
					// label, the earlier branch takes it.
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
							terminal.setTerminalType(Integer.parseInt(tempText));
						} catch (Exception e) {}
					}
					else if(name.equalsIgnoreCase(LibManager.getKeysLabel(544))) 
					{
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

		// Success depends only on a non-empty terminal id. Without one, the fixed "Info
		// unsuccessful" with code 0 is reported, and any error message or code parsed from the
		// response is not passed on.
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
			// With namespace processing off, getName returns the tag exactly as written, prefix
			// included, so the label comparisons below must match that raw form.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);  
			parser.setInput(in_s, null);  
			// Closing here does not cut off the parse, because closing a ByteArrayInputStream has
			// no effect and the parser still reads the bytes it was given.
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

		// Only a result text equal to "Updated", ignoring case, counts as success. Anything else,
		// including a missing result element, reports "Edit unsuccessful" with code 0 rather than
		// the server's message.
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

		// Same success rule as activation: only "Updated", ignoring case, succeeds. This response
		// goes out with a different message code.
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

		// A non-empty serial number means success. Otherwise the server's message and code are
		// used, falling back to "Parsing Error" with -11.
		if (createReturn != null && !createReturn.equals("")){
			
			bundle.putString("cardReaderSN", createReturn);
			// Defaults to false when the response has no such element.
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
			
			// The handler must read the list back under exactly this key, spelling and case
			// included.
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

					// Tags not listed here, including the container tags, fall through and are
					// ignored.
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

		// As with terminal info, only a non-empty serial number counts as success. Failure always
		// reports "Info unsuccessful" with code 0.
		if (cardReader != null && !cardReader.getCardReaderSerialNumber().equals("")){
			
			bundle.putParcelable("cardReader", cardReader);
			
			//card reader info response
			Message msg = mHandler.obtainMessage(158);
			msg.setData(bundle);
			msg.sendToTarget();
		}
		else requestStartedOrFailed(requestCmd, false, "Info unsuccessful", 0);
	}

}
