/*
 * Turns a raw reader response frame into a readable message. getErrorCode checks the frame's total
 * length against the data length declared in its header, then reads the status byte. For an error
 * status, it passes the two-byte code to getErrorCodeDescription, which maps it through a switch
 * to fixed text. Both methods are static and keep no shared state.
 */
package com.zallatia.unipay;

public class UniPayErrorCodeInfo {
	
	public static String getErrorCode(byte[] cmdReturn){
		String strErrorCode = "";
		
		// A frame of six bytes or fewer is reported as a length error before any header byte is
		// read, so the indexes 1 to 5 below are always in range.
		if (cmdReturn.length > 6) {
			// The declared length is little-endian, with byte 2 high and byte 1 low. For example,
			// bytes 1=0x03 and 2=0x00 give 3, so the whole frame must be exactly 9 bytes. Lengths
			// above 0x7FFF turn negative after the short cast, so such frames fail the equality
			// check and get the length error.
			short dataLength = (short) ((cmdReturn[2] << 8 & 0xff00) | (cmdReturn[1] & 0xff));
			
			if (cmdReturn.length == 6 + dataLength) {

				// Byte 3 is the status. 0x06 means success, and 0x15 means an error code follows
				// in bytes 4 and 5. Any other value gives the format message.
				if (0x06 == cmdReturn[3]) {
					strErrorCode = "No Error Code.";
				} else if (0x15 == cmdReturn[3]) {
					// Unlike the length field, the error code is big-endian, with byte 4 high and
					// byte 5 low. For example, 0x81 0x00 gives 0x8100, which the short cast stores
					// as -32512.
					short errCode = (short) ((cmdReturn[4] << 8 & 0xff00) | (cmdReturn[5] & 0xff));

					strErrorCode = getErrorCodeDescription(errCode);
				} else {
					strErrorCode = "Unknown format.";
				}
			} else {
				// A frame whose size disagrees with its declared length gets the same message as
				// one that is too short, so callers cannot tell the two cases apart.
				strErrorCode = "Response data length error.";
			}
		} else {
			strErrorCode = "Response data length error.";
		}

		
		return strErrorCode;
	}
	
	private static String getErrorCodeDescription(int errorCode)
	{
		String errorCodeDescription="";

		// Masking with 0xFFFF undoes the sign extension from widening short to int. So -32512
		// becomes 0x8100 again and reaches the swipe-timeout case instead of the default.
		switch (0xFFFF & errorCode) {
		case 0x0D00: {
			errorCodeDescription = "0x0D00:\tThis Key was loaded";
		}
			break;
		case 0x0F00: {
			errorCodeDescription = "0x0F00:\tEncryption Or Decryption Failed";
		}
			break;
		case 0x0400: {
			errorCodeDescription = "0x0400: Related Key was not loaded";
		}
			break;
		case 0x1000: {
			errorCodeDescription = "0x1000:\tLow power, please charge the UniPay.";
		}
			break;
		case 0x3000: {
			errorCodeDescription = "0x3000:\tSecurity Chip is deactivation & Device is In Removal Legally State";
		}
			break;
		case 0x3101: {
			errorCodeDescription = "0x3101:\tSecurity Chip is activation & Device is In Removal Legally State";
		}
			break;
		case 0x30FF: {
			errorCodeDescription = "0x30FF:\tSecurity Chip is not connect";
		}
			break;
		case 0x8100: {
			errorCodeDescription = "0x8100:\tSwipe MSR Card Timeout.";
		}
			break;
		case 0x8200: {
			errorCodeDescription = "0x8200:\tWrong operate step";
		}
			break;
		case 0x8300: {
			errorCodeDescription = "0x8300:\tNo Card Data";
		}
			break;
			
		case 0x8400: {
			errorCodeDescription = "0x8400:\tTriMagII no Response";
		}
		break;
		case 0xF002: {
			errorCodeDescription = "0xF002:\tICC communication timeout";
		}
		break;
		case 0xF003: {
			errorCodeDescription = "0xF003:\tICC communication Error";
		}
		break;
		case 0xF005: {
			errorCodeDescription = "0xF005:\tICC Encrypted C-APDU Data Structure Length Error Or Format Error.";
		}
		break;
		case 0xF00F: {
			errorCodeDescription = "0xF00F:\tICC Card Seated and Highest Priority, disable MSR work request.";
		}
		break;
		case 0x2C02: {
			errorCodeDescription = "0x2C02:\tNo Microprocessor ICC seated";
		}
		break;
		case 0x6900: {
			errorCodeDescription = "0x6900:\tInvalid Command - Protocol is right, but task ID is invalid";
		}
		break;
		case 0x6A00: {
			errorCodeDescription = "0x6A00:\tUnsupported Command - Protocol and task ID are right, but command is invalid";
		}
		break;
		case 0x6A01: {
			errorCodeDescription = "0x6A01:\tUnsupported Command - Protocol and task ID are right, but command is invalid - In this State";
		}
		break;
		case 0x6B00: {
			errorCodeDescription = "0x6B00:\tUnknown parameter in command - Protocol task ID and command are right, but parameter is invalid";
		}
		break;
		case 0x6C00: {
			errorCodeDescription = "0x6C00:\tUnknown parameter in command - Protocol task ID and command are right, but length is out of the requirement.";
		}
		break;
		case 0x6200: {
			errorCodeDescription = "0x6200:\tNo Serial Number";
		}
		break;
		case 0x7300: {
			errorCodeDescription = "0x7300:\tPIN DUKPT is STOP (21 bit 1)";
		}
		break;
		case 0x6000: {
			errorCodeDescription = "0x6000:\tSave or Config Failed / Or Read Config Error";
		}
		break;
		case 0x8B10: {
			errorCodeDescription = "0x8B10:\tICC error on power-up";
		}
		break;
		case 0xE313: {
			errorCodeDescription = "0xE313:\tIO line low -- Card error after session start";
		}
		break;
		case 0x2C06: {
			errorCodeDescription = "0x2C06:\tNo card seated to request ATR";
		}
		break;
		case 0x5500: {
			errorCodeDescription = "0x5500:\tNo Admin DUKPT Key";
		}
		break;
		case 0x5501: {
			errorCodeDescription = "0x5501:\tAdmin DUKPT Key STOP";
		}
		break;
		case 0x5502: {
			errorCodeDescription = "0x5502:\tAdmin DUKPT Key KSN is Error";
		}
		break;
		case 0x5503: {
			errorCodeDescription = "0x5503:\tGet Authentication Code1 Failed";
		}
		break;
		case 0x5504: {
			errorCodeDescription = "0x5504:\tValidate Authentication Code Error";
		}
		break;
		case 0x5505: {
			errorCodeDescription = "0x5505:\tEncrypt Or Decrypt data failed";
		}
		break;
		case 0x5506: {
			errorCodeDescription = "0x5506:\tNot Support the New Key Type";
		}
		break;
		case 0x5507: {
			errorCodeDescription = "0x5507:\tNew Key Index is Error";
		}
		break;
		case 0x5508: {
			errorCodeDescription = "0x5508:\tStep Error";
		}
		break;
		case 0x550F: {
			errorCodeDescription = "0x550F:\tOther Error";
		}
			break;
		case 0x0702: {
			errorCodeDescription = "0x0702: PAN is Error";
		}
		break;
		// Codes missing from the table fall here, so the method never returns an empty or null
		// string.
		default:
		{
			errorCodeDescription = "Unknown error code.";
		}
			break;
		}
		return errorCodeDescription;
	}
}
