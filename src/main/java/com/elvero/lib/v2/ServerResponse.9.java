package com.elvero.lib.v2;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.elvero.lib.v2.data.Transaction;
import com.elvero.lib.v2.data.TransactionState;
import com.elvero.lib.v2.util.LibLogging;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerResponse {

	private Handler mHandler = null;

	/**
	 * Translates Terminal Remove command to POJO we can use
	 * 
	 * @param cmdRsp
	 */
	protected void translateTerminalRemove(final String requestCmd, final String cmdRsp) {
		// Parses the reply of a terminal remove request. It sends message 147 with id, code and
		// message, or reports failure through requestStartedOrFailed.
		String event = "";
		String terminalId = "";
		String val = "";
		String terminalMessage = "";
		int terminalCode = -1;
		XmlPullParser parser = LibManager.getParser(cmdRsp);
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName() is null on TEXT and document events. It is read only in the tag cases
				// below.
				String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Clearing on every start tag makes an element with no text read as "" rather
					// than the previous element's text.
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
							// Non-numeric or out-of-int-range text is ignored, and the code stays
							// -1.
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
			// Parse errors are only printed. The result is built from whatever fields were read
			// before the error.
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		// "message" and "code" are filled even on failure. The failure branch does not send this
		// bundle.
		Bundle data = new Bundle();
		data.putString("message", terminalMessage);
		data.putInt("code", terminalCode);

		// Failure only when the event is not "Deleted" (case-insensitive) and no id arrived.
		// Either one alone is enough to send 147, possibly with an empty terminalId.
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
		// Parses the reply of a card reader remove request. It sends message 167 or reports
		// failure.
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

		// Same rule as terminal remove: a "Deleted" event or a non-empty id counts as success.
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
		// Parses the session timer reply. The timer defaults to 0 so that a missing value fails
		// below.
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

		// Zero, negative, missing or non-numeric timers all take the failure path. Only a positive
		// value is sent with 198.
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
		// Builds one Transaction from the reply. Tag names are compared case-insensitively against
		// labels from LibManager. Unparseable numbers keep the Transaction's prior values.
		int refundInd = 0;
		Transaction transaction = new Transaction();
		TransactionState transactionState = new TransactionState();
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
						// The list is attached to the transaction only at the 581 END_TAG. Without
						// a 581 element the parsed states never reach the transaction.
						transactionList = new ArrayList<TransactionState>();
					}
					if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(582))) {
						// A new TransactionState per 582 element. Reusing one would add the same
						// object to the list repeatedly.
						transactionState = new TransactionState();
					}
					break;
				case XmlPullParser.TEXT:
					val = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(581))) {
						transaction.setTransactionStateList(transactionList);
					} else if (name.equalsIgnoreCase(LibManager
							.getKeysLabel(582))) {
						// refund states (8 and 7) get a numbered id
						if (transactionState.getState() == 8
								|| transactionState.getState() == 7) {
							// Refund states 7 and 8 get ids "@0", "@1" and so on, in document
							// order. refundInd is never reset, so the count runs across the whole
							// response. For states 1, 8, 7, 8 the ids are "", "@0", "@1", "@2".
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
							// The state element must close inside its 582 element, before that
							// element's END_TAG. Otherwise the refund numbering above sees the
							// state of the previous (or default) entry.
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
							// Sets the state on the object returned by
							// getTransactionCurrentState(), not on the list entries.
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

		// Success depends only on a non-empty transaction id. The other fields may still hold
		// their defaults.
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
		// Parses the refund reply. Only the transaction id, code and message are read.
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
		// The id must be non-empty to send 181. Code and message alone do not count as success.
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
		// Parses the reply of an administrator remove request. It sends message 64 or reports
		// failure.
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

		// Same rule as terminal remove: a "Deleted" event or a non-empty id counts as success.
		// This path writes no log line.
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
		// Parses the BIN lookup reply. Labels come from getBINParameterLabel, not getKeysLabel.
		// All fields default to "".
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
			// This runs only if the whole document parsed without an exception. So CardType
			// becomes empty only when parsing failed part way.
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

		// After a clean parse CardType is never empty, so this branch always sends 18. The else
		// path is reached only through a parse exception.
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
			// Failure message 17 carries arg1 3 and arg2 -1 and an empty bundle, with none of the
			// partial BIN fields.
			Message msg = mHandler.obtainMessage(17,
					3, -1);
			msg.setData(data);
			msg.sendToTarget();

		}
	}

}
