package com.elvero.lib.v2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.elvero.lib.v2.util.LibLogging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses XML server replies for card reader, transaction and signature
 * requests, then posts results or failures to the handler.
 */
public class ServerResponse
{
	/**
	 * All results are posted here. Every success path dereferences it, so it must be set before
	 * any reply is translated.
	 */
	private Handler mHandler = null;

// <editor-fold defaultstate="collapsed" desc="Translate to Classes">

	protected void translateCardReaderActivate(String requestCmd, String response)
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
			// Closing a ByteArrayInputStream has no effect, so the parser can still read the bytes
			// after this.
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
				// getName() is null on TEXT events. tagname is only dereferenced under END_TAG,
				// where it is always set.
				tagname = parser.getName();
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						// Clearing text on each start tag keeps an empty element from taking the
						// previous element's value. An end tag reads the last text seen since the
						// latest start tag.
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
								// A missing or non-numeric code leaves errorCodeResponse at -1.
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

		// "message" and "code" are always sent, even on success, holding "" and -1 when the reply
		// lacked them.
		Bundle bundle = new Bundle();
		bundle.putString("message", errorMessageResponse);
		bundle.putInt("code", errorCodeResponse);

		// Only a result of "Updated", in any case, counts as success. Anything else reports
		// failure with code 0 and drops the parsed error message and code.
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

		// This also requires "Updated", and posts 161 where activation posts 164.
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

	protected void translateProcessingTransaction(String requestCmd, String response)
	{
		String tagname = "", text = "";
		String transactionId = "", approval = "", amount = "", duplicate = "", processingMessage = "", errorMessageResponse = "";
		int errorCodeResponse = -1, sessionTimer = 0;

		// The parser comes from LibManager here, while the card reader methods build their own.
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
						else if (tagname.equalsIgnoreCase(LibManager.getKeysLabel(172)))
						{
							try
							{
								// A missing or non-numeric timer leaves sessionTimer at 0, and
								// that 0 is still sent.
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

		// A transaction ID takes priority over any error message. When it is present, the reply is
		// posted as a result even if an error tag also appeared.
		if (transactionId != null && !transactionId.equals(""))
		{
			bundle.putString("transactionId", transactionId);
			bundle.putString("approval", approval);
			bundle.putString("amountProceed", amount);
			bundle.putString("duplicate", duplicate);
			bundle.putString("processingMessage",
				transformProcessingMessage(processingMessage));
			bundle.putInt("sessionTimer", sessionTimer);

			// A non-empty approval posts 3 and an empty one posts 4. Either way the full bundle,
			// including the ID and amount, goes to the handler.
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
			// Neither an ID nor an error message was found, so the reply is reported as
			// unparseable with code -11.
			requestStartedOrFailed(requestCmd, false, "Parsing Error", -11);
		}
	}

	/**
	 * This mirrors translateProcessingTransaction without the session timer. It posts 7 for
	 * approved and 8 for not approved.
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

	public String transformProcessingMessage(String errorMessage)
	{
		String[] response;
		// Replies that embed a comma-separated "returnMessage" field are narrowed to that field's
		// value before mapping. Any other text is mapped whole. The argument must not be null.
		if (errorMessage.contains("returnMessage"))
		{
			response = LibEntryControl.split(errorMessage, ",");
			// If the split yields nothing, the original text is returned unchanged, with no
			// mapping applied.
			if ((response != null) && (response.length > 0))
			{
				for (int i = 0; i < response.length; i++)
				{
					if (response[i].contains("returnMessage"))
					{
						// Skip the key and the three separator characters after it
						int size = "returnMessage".length();
						// "returnMessage" is 13 characters, so the value starts at index 16 of the
						// segment. If several segments hold the key, the last one wins.
						errorMessage = response[i].substring(size + 3);
						// Both sides are lowercased with the same locale, so the match ignores
						// case.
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
				return errorMessage;
			}

		}
		else
		{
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

		// Only "Uploaded", in any case, counts as success. Anything else reports failure with code
		// 0, not the parsed code.
		if (result.equalsIgnoreCase("Uploaded"))
		{
			// The success is logged before the handler is notified.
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

}
