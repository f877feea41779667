package com.elvero.lib.v2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.elvero.lib.v2.util.LibLogging;
import java.util.Locale;

/**
 * Reports the start or failure of server requests to the handler, maps known server error
 * messages to error codes, and supplies the user-facing text for those codes.
 */
public class ServerResponse {
	
	/**
	 * Every event goes through this handler, so it must be set before requestStartedOrFailed is
	 * called, or obtainMessage throws a NullPointerException.
	 */
	private Handler mHandler;
	
	/**
	 * Posts one handler message for the request named by req: a success what value when
	 * successfulRequest is true, otherwise a failure what value carrying a Bundle. Labels are
	 * compared in order and the first equal one wins. A req matching no label sends nothing, and a
	 * null req throws on equals.
	 */
	protected void requestStartedOrFailed(String req, boolean successfulRequest, String serverSideReturnMessage, int serverSideReturnCode)
	{
		int errorCode;
		// Only failure messages carry this Bundle. Success messages are sent bare, with nothing
		// attached.
		Bundle data = new Bundle();
		Message msg;
		
		// On failure serverSideReturnMessage must be non-null: checkForKnownErrorCode calls
		// toLowerCase on it and would throw before any message is sent.
		if(!successfulRequest)
		{
			// Logs the raw server text and code before they are mapped, so the log keeps the
			// original even when the user sees canned text.
			LibLogging.writeLibLogError("Request "+req+" Failed", serverSideReturnMessage+" - "+serverSideReturnCode);
			// The code is mapped first because the message lookup switches on the mapped code, not
			// on the server's.
			errorCode = checkForKnownErrorCode(serverSideReturnMessage, serverSideReturnCode);
			// Receivers read the failure text under "message" and the mapped code under "code".
			data.putString("message", checkForKnownErrorMessage(serverSideReturnMessage, errorCode));
			data.putInt("code", errorCode);
		}
		
		// The handler tells events apart only by the what value, and arg1 and arg2 are always -1.
		// Any change to a what value here has to be matched where the handler reads it.
		if(req.equals(LibManager.getKeysLabel(22))){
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
			if(successfulRequest)mHandler.obtainMessage(136, -1, -1).sendToTarget();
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
				
				// Failures for this label also carry these keys as empty strings, so a receiver
				// that reads them gets "" rather than a missing value.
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
	 * Maps a server message to a code in 10..19 by case-insensitive substring match. The first
	 * phrase found wins, so if a message holds both "cardReadersSN|Device attempted" and
	 * "TerminalId|Device attempted", it gets 18.
	 */
	private int checkForKnownErrorCode(String serverSideReturnMessage, int serverSideReturnCode)
	{
		// A message matching no phrase keeps the server's own code. That code may itself fall in
		// 10..19 and so pick up canned text later. For example, server code 12 with "timeout"
		// becomes the message "No result found."
		int discoveredErrorCode = serverSideReturnCode;
		
		// Both sides are lowercased with the same default locale, so the match ignores case. Each
		// phrase must appear in the message exactly as written, including its spacing.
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
	 * Replaces the server text with user-facing text for codes 10..19. Any other code returns
	 * serverSideReturnMessage unchanged.
	 */
	private String checkForKnownErrorMessage(String serverSideReturnMessage, int errorCode)
	{
		// Codes with no case below keep the server's wording.
		String discoveredErrorMsg = serverSideReturnMessage;
		switch(errorCode){
			case 10: discoveredErrorMsg = "Session expired. Please, log in again to use this application."; break;
			case 11: discoveredErrorMsg = "Action Denied. You don't have access to this request."; break;
			case 12: discoveredErrorMsg = "No result found."; break;
			// Both code 12 and code 13 give the same text, so a receiver cannot tell them apart by
			// the message alone.
			case 13: discoveredErrorMsg = "No result found."; break;
			case 14: discoveredErrorMsg = "This terminal can't be associated with this device."; break;
			case 15: discoveredErrorMsg = "This terminal is already associated to another device."; break;
			case 16:
				// keep the message from the "Authentication Denied" part on, when it is present
				int deniedIndex = discoveredErrorMsg.toLowerCase(Locale.getDefault()).indexOf("Authentication Denied".toLowerCase(Locale.getDefault()));
				// When the phrase is absent, for instance when code 16 came straight from the
				// server, the whole message is kept. For example, "Error: Authentication Denied
				// for user" becomes "Authentication Denied for user".
				if(deniedIndex >= 0) discoveredErrorMsg = discoveredErrorMsg.substring(deniedIndex);
				break;
			case 17: discoveredErrorMsg = "Refused: The email address entered has already been used."; break;
			case 18: discoveredErrorMsg = "This card reader can't be used with this merchant."; break;
			case 19: discoveredErrorMsg = "The Terminal Id is used by another device."; break;
		}
		return discoveredErrorMsg;
	}
}
