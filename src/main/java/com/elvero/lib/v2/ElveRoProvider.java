/*
 * Connects an app to the card-processing server and turns each server reply into a local
 * broadcast. Each public request method checks its input and the shared busy flag. It then either
 * hands the work to a ServerCommunication instance or broadcasts an immediate failure.
 * mServerHandler is given to that instance, and the what code of each message it receives picks
 * the return method that builds the broadcast. That code is copied into the dial_card_action
 * extra. Every broadcast uses the action DIAL_CARD_PROVIDER, so receivers tell replies apart by
 * dial_card_action and read errors from the message and code extras.
 */
package com.elvero.lib.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.elvero.lib.v2.data.Email;
import com.elvero.lib.v2.data.SearchFilter;
import com.elvero.lib.v2.data.Transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * HandlerLeak is suppressed because mServerHandler is an anonymous inner Handler, which holds a
 * reference to this provider and its Context while messages are queued.
 */
@SuppressLint("HandlerLeak")
/**
 * Define the Operations for the Dial Card SDK
 *
 */
public class ElveRoProvider{
	/**
	 * Busy flag shared by every request type. Each request method checks it and answers with code
	 * -2 "Exchanging Data" instead of calling the server while it is set. The start messages (1,
	 * 19, 25, 28, 170, 173, 193, 196) set it, and every error or result message below clears it.
	 */
	private boolean exchanging_data=false;
	
	/**
	 * The Handler is built without an explicit Looper, so it binds to the Looper of the thread
	 * that constructs the provider. Construction must happen on a thread that has a Looper, such
	 * as the main thread, and every handleMessage call runs on that thread.
	 */
	private final Handler mServerHandler=new Handler(){
		 @Override public void handleMessage(Message msg) {
			
			 // These defaults are what start and error messages broadcast: empty strings and
			 // zeros. Each reply therefore carries every key of its type even when the bundle held
			 // no data.
			 String deviceId="";
			 String agentDBA="";
			 String merchantDBA="";
			 String agentId="";
			 String merchantId="";
			 int merchantCode=0;
			 String terminalId="";
			 String transactionId="";
			 String emailId="";
			 String approval="";
			 String amount="";
			 String duplicate="";
			 String processingMessage="";
			 int sessionTimer=0;
			 
			 String errorMessage="";
			 int errorCode=0;
			 
			 int totalPage=0;
			 int totalTransaction=0;
			 int totalAmount=0;
			 
			 String header_1="";
			 String header_2="";
			 String header_3="";
			 String header_4="";
			 String footer_1="";
			 String footer_2="";
			 String footer_3="";
			 String footer_4="";
			 
			 // Codes come in groups of three per request type: a start code, an error code that
			 // carries message and code from the bundle, and a result code. The groups are 19-21
			 // device id, 25-27 terminal association, 28-30 authentication, 170-172 transaction
			 // list, 173-175 transaction info, 193-195 email and 196-198 session timer;
			 // transaction processing uses 1, 2 and 3 or 4.
			 switch(msg.what){
			 // The start broadcast carries only empty fields and code 0, marking that an exchange
			 // has begun.
			 case 1:
					exchanging_data=true;
					returnProcessingTransactionState(msg.what, transactionId, approval, amount, duplicate, processingMessage, sessionTimer, errorMessage, 0);
					break;
					
			 // Bundle.getString returns null for a missing key, so the forwarded message can be
			 // null if the sender omits it.
			 case 2:
					exchanging_data=false;
					errorMessage=msg.getData().getString("message");
					errorCode=msg.getData().getInt("code");
					returnProcessingTransactionState(msg.what, transactionId, approval, amount, duplicate, processingMessage, sessionTimer, errorMessage, errorCode);
					break;
			 	
			 // Both result codes read the same keys. The broadcast code is 0 and the action extra
			 // keeps 3 or 4, so receivers can tell the two apart.
			 case 3:
			 case 4:
					 	exchanging_data=false;
					 					 
					 	transactionId=msg.getData().getString("transactionId");
						approval=msg.getData().getString("approval");
						amount=msg.getData().getString("amountProceed");
						duplicate=msg.getData().getString("duplicate");
						processingMessage=msg.getData().getString("processingMessage");
						sessionTimer=msg.getData().getInt("sessionTimer");
						
						errorMessage=msg.getData().getString("message");
						errorCode=msg.getData().getInt("code");
						
						returnProcessingTransactionState(msg.what, transactionId, approval, amount, duplicate, processingMessage, sessionTimer, errorMessage, 0);
						
					 break;
			 
			 case 19:
					exchanging_data=true;
					returnDeviceIdState(msg.what, deviceId, agentId, agentDBA, merchantId, merchantDBA, merchantCode, terminalId, header_1, header_2, header_3, header_4, footer_1, footer_2, footer_3, footer_4, errorMessage, errorCode);
					break;
					
			 case 20:
					exchanging_data=false;
					errorMessage=msg.getData().getString("message");
					errorCode=msg.getData().getInt("code");
					returnDeviceIdState(msg.what, deviceId, agentId, agentDBA, merchantId, merchantDBA, merchantCode, terminalId, header_1, header_2, header_3, header_4, footer_1, footer_2, footer_3, footer_4, errorMessage, errorCode);
					break;
			 
			 // The device result carries the agent, merchant and terminal identities plus four
			 // header and four footer lines, all rebroadcast under the same key names they arrived
			 // with.
			 case 21:
				 	
					 	exchanging_data=false;
						deviceId=msg.getData().getString("deviceId");
						agentId=msg.getData().getString("agentId");
						agentDBA=msg.getData().getString("agentDBA");
						merchantId=msg.getData().getString("merchantId");
						merchantDBA=msg.getData().getString("merchantDBA");
						merchantCode=msg.getData().getInt("merchantCode");
						terminalId=msg.getData().getString("terminalId");
						
						header_1=msg.getData().getString("header1");
						header_2=msg.getData().getString("header2");
						header_3=msg.getData().getString("header3");
						header_4=msg.getData().getString("header4");
						footer_1=msg.getData().getString("footer1");
						footer_2=msg.getData().getString("footer2");
						footer_3=msg.getData().getString("footer3");
						footer_4=msg.getData().getString("footer4");
						
						// The returned agent and device ids are pushed into mServer before the
						// broadcast. Later requests sent through it therefore use these ids
						// instead of the ones given to the constructor.
						updateElveRoAgentDevice(agentId, deviceId);
						returnDeviceIdState(msg.what, deviceId, agentId, agentDBA, merchantId, merchantDBA, merchantCode, terminalId, header_1, header_2, header_3, header_4, footer_1, footer_2, footer_3, footer_4, errorMessage, 0);
					
					 
					 break;
			
			 case 25:
					exchanging_data=true;
					// Start and error broadcasts for association pass literal empty strings
					// instead of the locals; the effect is the same.
					returnTerminalAssociationState(msg.what, "", "", "", "", "", "", "", "", "", "", "", errorMessage, errorCode);
					break;
					
			 case 26:
					exchanging_data=false;
					errorMessage=msg.getData().getString("message");
					errorCode=msg.getData().getInt("code");
					returnTerminalAssociationState(msg.what, "", "", "", "", "", "", "", "", "", "", "", errorMessage, errorCode);
					break;
					 
			 // The association result reads no merchant code, so the broadcast has no merchantCode
			 // key, unlike the device id result.
			 case 27:
				 		exchanging_data=false;
				 		
						merchantId=msg.getData().getString("merchantId");
						merchantDBA=msg.getData().getString("merchantDBA");
						terminalId=msg.getData().getString("terminalId");
						
						header_1=msg.getData().getString("header1");
						header_2=msg.getData().getString("header2");
						header_3=msg.getData().getString("header3");
						header_4=msg.getData().getString("header4");
						footer_1=msg.getData().getString("footer1");
						footer_2=msg.getData().getString("footer2");
						footer_3=msg.getData().getString("footer3");
						footer_4=msg.getData().getString("footer4");
						
						returnTerminalAssociationState(msg.what, merchantId, merchantDBA, terminalId, header_1, header_2, header_3, header_4, footer_1, footer_2, footer_3, footer_4, errorMessage, 0);
						
					 break;
			
			 case 28:
					exchanging_data=true;
					// Booleans go out as false and numbers as 0 until the result message 30
					// supplies real values.
					returnUserAuthenticationState(msg.what, "", "", "", "", false, 0, "", 0, "", false, 0, errorMessage, 0);
					break;
					
			 case 29:
					exchanging_data=false;
					errorMessage=msg.getData().getString("message");
					errorCode=msg.getData().getInt("code");
					returnUserAuthenticationState(msg.what, "", "", "", "", false, 0, "", 0, "", false, 0, errorMessage, errorCode);
					break;
				 
			 case 30:
				 	exchanging_data=false;
					 					 
					// Every value read here is written back by returnUserAuthenticationState under
					// the same key, including the upper-case DBA key.
					String accountId=msg.getData().getString("accountId");
					String userDBA=msg.getData().getString("DBA");	
					String userFirstName=msg.getData().getString("firstName");
					String userLastName=msg.getData().getString("lastName");
					boolean isSuperUser=msg.getData().getBoolean("superUser");
					int merchantDeactivationLevel=msg.getData().getInt("merchantDeactivationLevel");
					merchantId=msg.getData().getString("merchantId");	
					merchantCode=msg.getData().getInt("merchantCode");
					terminalId=msg.getData().getString("terminalId");	
					boolean firstAssociation=msg.getData().getBoolean("firstAssociation");
					sessionTimer=msg.getData().getInt("sessionTimer");
					
					returnUserAuthenticationState(msg.what, accountId, userDBA, userFirstName, userLastName, isSuperUser, merchantDeactivationLevel, merchantId, merchantCode, terminalId, firstAssociation, sessionTimer, errorMessage, 0);
					
				break;
				 
			 // The list start and error broadcasts pass a null array. Receivers of these actions
			 // must expect transactionList to be absent or null.
			 case 170:
					exchanging_data=true;
					returnProcessTransactionListState(msg.what, null, totalPage, totalTransaction, totalAmount, errorMessage, 0);
					break;
			 	
			 case 171:
			 		exchanging_data=false;
			 					 	
			 		errorMessage=msg.getData().getString("message");
			 		errorCode=msg.getData().getInt("code");
			 		
					returnProcessTransactionListState(msg.what, null, totalPage, totalTransaction, totalAmount, errorMessage, errorCode);
					break;
					
			 case 172:
					exchanging_data=false;
							
					// Bundle.getInt gives 0 for a missing key, so absent totals become 0.
					// getStringArray gives null when no list was sent.
					totalPage=msg.getData().getInt("total_page");
					totalTransaction=msg.getData().getInt("total_transaction");
					totalAmount=msg.getData().getInt("total_amount");
					
					String [] tList=msg.getData().getStringArray("transactionList");
					
					returnProcessTransactionListState(msg.what, tList, totalPage, totalTransaction, totalAmount, errorMessage, 0);
					
					break;
					
			 case 173:
					exchanging_data=true;
					returnProcessTransactionInfoState(msg.what, null, errorMessage, 0);
					break;
					
			 case 174:
					exchanging_data=false;
							
					errorMessage=msg.getData().getString("message");
					errorCode=msg.getData().getInt("code");
					returnProcessTransactionInfoState(msg.what, null, errorMessage, errorCode);
					
					break;
					
			 case 175:
					exchanging_data=false;
							
					// getParcelable yields null if no transaction was attached, and that null is
					// forwarded unchanged.
					Transaction transaction=msg.getData().getParcelable("transaction");
					
					returnProcessTransactionInfoState(msg.what, transaction, errorMessage, 0);
					
					break;
				 	
			 case 193:
					 	exchanging_data=true;
					 	returnEmailNewState(msg.what, emailId, errorMessage, 0);
					 	break;
					 
			 case 194:
					exchanging_data=false;
					errorMessage=msg.getData().getString("message");
					errorCode=msg.getData().getInt("code");
				 
					returnEmailNewState(msg.what, emailId, errorMessage, errorCode);
					
					break;
					
			 // The success broadcast carries the empty emailId and code 0; nothing is read from
			 // this message's bundle.
			 case 195:
				 	exchanging_data=false;
				 	
				 	returnEmailNewState(msg.what, emailId, errorMessage, 0);
					
					break;
					
			 case 196:
				 	exchanging_data=true;
				 	returnSessionTimerState(msg.what, sessionTimer, errorMessage, 0);
					break;
					
			 case 197:
					exchanging_data=false;
					errorMessage=msg.getData().getString("message");
					errorCode=msg.getData().getInt("code");
					returnSessionTimerState(msg.what, sessionTimer, errorMessage, errorCode);
					break;
					 
			 // Only this result code carries the new session timer value; start and error send 0.
			 case 198:
					exchanging_data=false;
					sessionTimer=msg.getData().getInt("sessionTimer");
					
					returnSessionTimerState(msg.what, sessionTimer, errorMessage, 0);
					
					break;
					
			 // This internal code broadcasts nothing and leaves the busy flag as it is. It only
			 // calls mServer.sendRequestToServer() on the handler's thread.
			 case 321:
					mServer.sendRequestToServer();
					break;
					
			 // Unknown codes are ignored: no broadcast is sent and the busy flag keeps its value.
			 default:
					break;
			 }
		 }	
	};
	
	private Context mContext;
	private ServerCommunication mServer;
	
	/**
	 * The ids, version and code are given to the ServerCommunication instance, along with
	 * mServerHandler, which is the channel its replies come back on.
	 */
	public ElveRoProvider(Context c, String agentId, String deviceId, String version, int code){
		mContext=c;
		mServer=new ServerCommunication(mContext, mServerHandler, agentId, deviceId, version, code);
	}
	
	/**
	 * This is also called when device id result 21 arrives, so the server object uses the latest
	 * agent and device ids.
	 */
	public void updateElveRoAgentDevice(String agentId, String deviceId){
		mServer.updateAgentId(agentId);
		mServer.updateDeviceId(deviceId);
	}
	
	/**
	 * This is static, so it needs no provider instance. It returns whatever
	 * KeyManager.clearAllData reports and does not touch any provider's busy flag or server
	 * object.
	 */
	public static boolean clearCardDialData(Context c){
		boolean cleared=KeyManager.clearAllData(c);
		return cleared;
	}
	
	/**
	 * Request a Device Id for the Agent
	 * @param initKey
	 * @param SN
	 */
	public void requestDeviceId(String initKey, String SN){
		// Input is checked before the busy flag, so missing input is reported with code -20 even
		// during an exchange. For example, initKey "" and SN null add both labels to the list, and
		// one broadcast goes out with action 20.
		if(initKey==null||initKey.equals("")||
			SN==null||SN.equals("")){
			
			List<String>emptyList=new ArrayList<String>();
			if(initKey==null||initKey.equals("")){
				emptyList.add("Initialization Key");
			}
			if(SN==null||SN.equals("")){
				emptyList.add("Device SN");
			}
			
			String message=LibEntryControl.getListToString("Missing", emptyList);
			returnDeviceIdState(20, "", "", "", "","", 0, "", "", "", "", "","", "", "", "", message, -20);
		}else{
			// A busy rejection uses the same action 20 as a server error, with code -2, so
			// receivers handle both in one place.
			if(!exchanging_data){
				mServer.requestDeviceId(initKey, SN);
			}else{
				returnDeviceIdState(20, "", "", "", "","", 0, "", "", "", "", "","", "", "", "", "Exchanging Data", -2);
			}
		}
	}	
	
	/**
	 * Request a Terminal Association to a Merchant
	 * @param merchantId
	 * @param terminalId
	 * @param forced
	 */
	public void requestTerminalAssociationToMerchant(String merchantId, String terminalId, boolean forced){
		// Only the merchant id is required. A null terminal id becomes "", and an empty terminal
		// id is passed on to the server.
		if(terminalId==null){
			terminalId="";
		}
		
		if(merchantId==null||merchantId.equals("")){
			
			List<String>emptyList=new ArrayList<String>();
			// This repeats the outer test, so the list always holds exactly "Merchant Id" when
			// this branch runs.
			if(merchantId==null||merchantId.equals("")){
				emptyList.add("Merchant Id");
			}
			
			String message=LibEntryControl.getListToString("Missing", emptyList);
			returnTerminalAssociationState(26, "", "", "", "","", "", "", "", "", "","", message, -20);
		}else{
			if(!exchanging_data){
				mServer.requestTerminalAssociationToMerchant(merchantId,terminalId,forced);
			}else{
				returnTerminalAssociationState(26, "", "", "", "","", "", "", "", "", "","", "Exchanging Data", -2);
			}
		}
	}
	
	/**
	 * Request an authentication to a Merchant
	 * @param terminalId
	 * @param email
	 * @param phone
	 * @param pwd
	 */
	public void requestUserAuthentication(String terminalId,String email,String phone, String pwd){
		if(terminalId==null)
		{
			terminalId="";
		}
		
		// Either contact plus a password is enough. For example, email null, phone "555" and
		// password "" fail only on the password, so the list holds just "User Password".
		if(((email==null||(email.equals("")))&&
			(phone==null||(phone.equals("")))) 
			||
			(pwd==null||pwd.equals(""))){
			
			List<String>emptyList=new ArrayList<String>();
			if(((email==null||(email.equals("")))&&
				(phone==null||(phone.equals(""))))){
				emptyList.add("User Email or Phone Number");
			}
			if((pwd==null||pwd.equals(""))){
				emptyList.add("User Password");
			}
			
			String message=LibEntryControl.getListToString("Missing", emptyList);
			returnUserAuthenticationState(29, "", "", "", "", false, 0, "", 0, "", false, 0, message, -20);
		
		}else{
			if(!exchanging_data){
				// Email is used whenever it is not null or empty. The other contact is then passed as null,
				// so the server receives only one of them.
				if(email!=null&&!email.equals("")){
					mServer.requestUserAuthentication(terminalId, email, null, pwd);
				}else{
					mServer.requestUserAuthentication(terminalId, null, phone, pwd);
				}
			}else{
				returnUserAuthenticationState(29, "", "", "", "", false, 0, "", 0, "", false, 0, "Exchanging Data", -2);
			}
		}
	}
	
	/**
	 * Request a Encrypted Swiped Transaction Processing
	 * @param terminalId
	 * @param cardReaderSN
	 * @param t
	 * @param forceTransaction
	 */
	public void requestSwipedEncryptedProcessingTransaction(String terminalId,String cardReaderSN,Transaction t, boolean forceTransaction){
		// Transaction requests check the busy flag before their input, unlike the device,
		// association and authentication requests. These methods do not set the flag themselves;
		// it is set only when the handler receives message 1.
		if(exchanging_data){
			
			returnProcessingTransactionState(2, "", "", "", "", "", 0, "Exchanging Data", -2);
		
		}else{
			// A terminal id that is null, empty or starts with either parameter label is rejected
			// with -24, and so is a missing card reader SN. In demo mode the request goes on with
			// those values. Short-circuiting keeps startsWith from running on a null id.
			if((terminalId==null||terminalId.equals("")||cardReaderSN==null||cardReaderSN.equals(""))
					||
					((terminalId.startsWith(LibManager.getUSATParameterLabel(271)))||
					(terminalId.startsWith(LibManager.getUSATParameterLabel(270))))){
					
					if(DemoModeManager.isUsingAsDemo(mContext)){
						
					}else{
						
						returnProcessingTransactionState(2, "", "", "", "", "", 0, "Terminal Id Not Valid", -24);
						
						return;
					}
				}
				
				// A card is required with a non-empty type. A null card info and an empty card
				// type both end with code -22, and nothing is sent.
				if(t.getCardInfo()!=null){
					if(t.getCardInfo().getCardType().equals("")){
						returnProcessingTransactionState(2, "", "", "", "", "", 0, "Card Type Not Valid", -22);
						
						return;
					}
				
				}else{
					returnProcessingTransactionState(2, "", "", "", "", "", 0, "Card Info Not Valid", -22);
							
					return;
				}
				
				
				// The signature check is delegated to LibEntryControl. A failure broadcasts -21
				// and the transaction is never started.
				if(!LibEntryControl.isSignatureValid(true, t.getSignature())){
					
					
					returnProcessingTransactionState(2, "", "", "", "", "", 0, "Signature Not Valid", -21);
				
				}else{
				
					// From here on the caller's Transaction object is changed in place: result
					// reset, current date, terminal, card reader SN, force flag, total and type 2.
					// After the call the caller's instance holds these values.
					t.initializeTransactionResult();
					t.setTransactionDateToCurrentDate();			
					t.setTerminalId(terminalId);
					t.setCardReaderSN(cardReaderSN);
					t.setForceTransaction(forceTransaction);
					t.updateTransactionTotalAmount();
					// swiped, encrypted
					t.setTransactionType(2);
					
					// Billing address and zip are blanked for the encrypted swipe before the
					// transaction is sent.
					t.getCardInfo().setCardBillingAddress("");
					t.getCardInfo().setCardBillingZipCode("");
						
					mServer.startProcessTransaction(t);							
				}
			}
	}
	
	/**
	 * Request a Non Encrypted Swiped Transaction Processing
	 * @param terminalId
	 * @param t
	 * @param forceTransaction
	 */
	public void requestSwipedNonEncryptedProcessingTransaction(String terminalId, Transaction t, boolean forceTransaction){
		if(exchanging_data){
			
			returnProcessingTransactionState(2, "", "", "", "", "", 0, "Exchanging Data", -2);
		
		}else{
			// The terminal rules are the same as for the encrypted swipe, except no card reader SN
			// is required here.
			if((terminalId==null||terminalId.equals(""))
					||
					((terminalId.startsWith(LibManager.getUSATParameterLabel(271)))||
					(terminalId.startsWith(LibManager.getUSATParameterLabel(270))))){
					
					if(DemoModeManager.isUsingAsDemo(mContext)){
						
					}else{
						
						returnProcessingTransactionState(2, "", "", "", "", "", 0, "Terminal Id Not Valid", -24);
						
						return;
					}
				}
				
				if(t.getCardInfo()!=null){
					if(t.getCardInfo().getCardType().equals("")){
						returnProcessingTransactionState(2, "", "", "", "", "", 0, "Card Type Not Valid", -22);
						
						return;
					}
				
				}else{
					returnProcessingTransactionState(2, "", "", "", "", "", 0, "Card Info Not Valid", -22);
							
					return;
				}
				
				
				if(!LibEntryControl.isSignatureValid(true, t.getSignature())){
					
					returnProcessingTransactionState(2, "", "", "", "", "", 0, "Signature Not Valid", -21);
				
				}else{
				
					t.initializeTransactionResult();
					t.setTransactionDateToCurrentDate();			
					t.setTerminalId(terminalId);
					t.setForceTransaction(forceTransaction);
					// The total is recalculated after the other fields are set, and the type is
					// then set to 1 for a swipe without encryption.
					t.updateTransactionTotalAmount();
					// swiped, not encrypted
					t.setTransactionType(1);
					// Encrypted card data is dropped for this type, so only the unencrypted card
					// fields reach the server.
					t.getCardInfo().setCardEncryptedData(null);
						
					mServer.startProcessTransaction(t);							
				}
			}
	}
	
	/**
	 * Request a Non Encrypted Keyed Entry Transaction Processing
	 * @param terminalId
	 * @param t
	 * @param forceTransaction
	 */
	public void requestKeyedEntryNonEncryptedProcessingTransaction(String terminalId, Transaction t, boolean forceTransaction){
		if(exchanging_data){
			
			returnProcessingTransactionState(2, "", "", "", "", "", 0, "Exchanging Data", -2);
		
		}else{
			// The terminal rules and demo-mode bypass match the swiped requests.
			if((terminalId==null||terminalId.equals(""))
					||
					((terminalId.startsWith(LibManager.getUSATParameterLabel(271)))||
					(terminalId.startsWith(LibManager.getUSATParameterLabel(270))))){
					
					if(DemoModeManager.isUsingAsDemo(mContext)){
						
					}else{
						
						returnProcessingTransactionState(2, "", "", "", "", "", 0, "Terminal Id Not Valid", -24);
						
						return;
					}
			}
			
			if(t.getCardInfo()!=null){
				if(t.getCardInfo().getCardType().equals("")){
					returnProcessingTransactionState(2, "", "", "", "", "", 0, "Card Type Not Valid", -22);
					
					return;
				}
			
			}else{
				returnProcessingTransactionState(2, "", "", "", "", "", 0, "Card Info Not Valid", -22);
						
				return;
			}
			
			if(!LibEntryControl.isSignatureValid(true, t.getSignature())){
				
				returnProcessingTransactionState(2, "", "", "", "", "", 0, "Signature Not Valid", -21);
			
			}else{
				
				t.initializeTransactionResult();
				t.setTransactionDateToCurrentDate();			
				t.setTerminalId(terminalId);
				t.setForceTransaction(forceTransaction);
				// The keyed-entry type is 0.
				t.updateTransactionTotalAmount();
				// keyed entry
				t.setTransactionType(0);
				// Keyed entry removes the encrypted data and blanks the additional card data
				// before sending.
				t.getCardInfo().setCardEncryptedData(null);
				t.getCardInfo().setCardAdditionalData("");
					
				mServer.startProcessTransaction(t);							
			}		
		}
	}	
	
	/**
	 * Request a Cash Transaction Processing
	 * @param terminalId
	 * @param t
	 */
	public void requestCashTransaction(String terminalId, Transaction t){
		// For cash, card info is optional: there is no card-type check, and a null card info is
		// sent as is.
		if(exchanging_data){
			
			returnProcessingTransactionState(2, "", "", "", "", "", 0, "Exchanging Data", -2);
		
		}else{
			if((terminalId==null||terminalId.equals(""))
					||
					((terminalId.startsWith(LibManager.getUSATParameterLabel(271)))||
					(terminalId.startsWith(LibManager.getUSATParameterLabel(270))))){
					
					if(DemoModeManager.isUsingAsDemo(mContext)){
						
					}else{
						
						returnProcessingTransactionState(2, "", "", "", "", "", 0, "Terminal Id Not Valid", -24);
						
						return;
					}
			}
			
			
			if(!LibEntryControl.isSignatureValid(true, t.getSignature())){
				
				returnProcessingTransactionState(2, "", "", "", "", "", 0, "Signature Not Valid", -21);
			
			}else{
				
				t.initializeTransactionResult();
				t.setTransactionDateToCurrentDate();			
				t.setTerminalId(terminalId);
				// The force flag is always false for cash, whatever the caller set before.
				t.setForceTransaction(false);
				t.updateTransactionTotalAmount();
				// cash
				t.setTransactionType(4);
				
				// When card info is present, its card type, holder, number, expiry and billing
				// fields are blanked before the cash transaction is sent.
				if(t.getCardInfo()!=null){
					t.getCardInfo().setCardType("");				
					
					t.getCardInfo().setCardHolderName("");
					t.getCardInfo().setCardNumber("");
					t.getCardInfo().setCardHolderName("");
					t.getCardInfo().setCardExpirationMonth(0);
					t.getCardInfo().setCardExpirationYear(0);
					t.getCardInfo().setCardBillingAddress("");
					t.getCardInfo().setCardBillingZipCode("");
				}
					
				mServer.startProcessTransaction(t);							
			}		
		}
	}		

	/**
	 * Request to receive a List of Processing Transactions
	 * @param sf
	 * @param recipient
	 * @param printLayout
	 */
	public void requestProcessTransactionList(SearchFilter sf, String recipient, int printLayout){
		// The remaining requests do no input checks of their own. Their arguments go straight to
		// the server object unless the busy flag is set, and then a -2 reply with the matching
		// error action goes out instead.
		if(!exchanging_data){		
			mServer.requestProcessTransactionList(sf, recipient, printLayout);
		}else{
			returnProcessTransactionListState(171, null, 0, 0, 0, "Exchanging Data", -2);
		}
	}
	
	/**
	 * Request to receive the Information of a Processing Transaction
	 * @param t
	 */
	public void requestProcessTransactionInfo(Transaction t){
		if(!exchanging_data){		
			mServer.requestProcessTransactionInfo(t);				
		}else{
			returnProcessTransactionInfoState(174, null, "Exchanging Data", -2);
		}
	}
	
	
	/**
	 * Request to send a New Email
	 * @param email
	 */
	public void requestEmailNew(Email email){
		if(!exchanging_data){		
			mServer.requestEmailNew(email);
		}else{
			returnEmailNewState(194, "", "Exchanging Data", -2);
		}
	}
	
	/**
	 * Request to reset the current Session Timer
	 * @param terminalId
	 */
	public void requestResetSessionTimer(String terminalId){
		if(!exchanging_data){		
			mServer.requestResetSessionTimer(terminalId);
		}else{
			returnSessionTimerState(197, 0, "Exchanging Data", -2);
		}
	}
	
	
	/**
	 * Each return method builds a fresh Intent and writes every key of its reply type, even when
	 * the value is empty, so receivers can read any key without first checking for it.
	 */
	private void returnDeviceIdState(int action, String deviceId, String agentId, String agentDBA, String merchantId, String merchantDBA, int merchantCode, String terminalId, String header_1, String header_2, String header_3, String header_4, String footer_1, String footer_2, String footer_3, String footer_4, String errorMessage, int errorCode){
			 			 						
		Intent i=new Intent("DIAL_CARD_PROVIDER");
			
		Bundle extras=new Bundle();	
		extras.putInt("dial_card_action", action);
		
		extras.putString("deviceId", deviceId);
		extras.putString("agentId", agentId);
		extras.putString("agentDBA", agentDBA);
		extras.putString("merchantId", merchantId);
		extras.putString("merchantDBA", merchantDBA);
		extras.putInt("merchantCode", merchantCode);
		extras.putString("terminalId", terminalId);
		
		extras.putString("header1", header_1);
		extras.putString("header2", header_2);
		extras.putString("header3", header_3);
		extras.putString("header4", header_4);
		extras.putString("footer1", footer_1);
		extras.putString("footer2", footer_2);
		extras.putString("footer3", footer_3);
		extras.putString("footer4", footer_4);
		
		extras.putString("message", errorMessage);
		extras.putInt("code", errorCode);
		
			
		i.putExtras(extras);
		// LocalBroadcastManager delivers only to receivers registered in this app's process with
		// the same Context's application.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);		
	}
	
	private void returnTerminalAssociationState(int action, String merchantId, String merchantDBA, String terminalId, String header_1, String header_2, String header_3, String header_4, String footer_1, String footer_2, String footer_3, String footer_4, String errorMessage, int errorCode){
			 			 						
		Intent i=new Intent("DIAL_CARD_PROVIDER");
			
		Bundle extras=new Bundle();	
		extras.putInt("dial_card_action", action);
		
		extras.putString("merchantId", merchantId);
		extras.putString("merchantDBA", merchantDBA);
		extras.putString("terminalId", terminalId);
		
		extras.putString("header1", header_1);
		extras.putString("header2", header_2);
		extras.putString("header3", header_3);
		extras.putString("header4", header_4);
		extras.putString("footer1", footer_1);
		extras.putString("footer2", footer_2);
		extras.putString("footer3", footer_3);
		extras.putString("footer4", footer_4);
		
		extras.putString("message", errorMessage);
		extras.putInt("code", errorCode);
		
			
		i.putExtras(extras);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);		
	}
	
	private void returnUserAuthenticationState(int action, String accountId, String dba, String userFirstName, String userLastName,boolean isSuperUser,int merchantDeactivationLevel, String merchantId,int merchantCode, String terminalId,boolean firstAssociation, int sessionTimer,  String errorMessage, int errorCode){
			 			 						
		Intent i=new Intent("DIAL_CARD_PROVIDER");
			
		Bundle extras=new Bundle();	
		extras.putInt("dial_card_action", action);
		
		extras.putString("accountId", accountId);
		extras.putString("DBA", dba);
		extras.putString("firstName", userFirstName);
		extras.putString("lastName", userLastName);
		extras.putBoolean("superUser", isSuperUser);
		extras.putInt("merchantDeactivationLevel", merchantDeactivationLevel);
		extras.putString("merchantId", merchantId);
		extras.putInt("merchantCode", merchantCode);
		extras.putString("terminalId", terminalId);
		extras.putBoolean("firstAssociation", firstAssociation);
		extras.putInt("sessionTimer", sessionTimer);
		
		extras.putString("message", errorMessage);
		extras.putInt("code", errorCode);
		
		i.putExtras(extras);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
		
	}
	
	private void returnProcessingTransactionState(int action, String transId, String approval, String amountProceed, String duplicate, String processingMessage, int sessionTimer, String errorMessage, int errorCode){
			 			 						
		Intent i=new Intent("DIAL_CARD_PROVIDER");
			
		Bundle extras=new Bundle();	
		extras.putInt("dial_card_action", action);
		
		extras.putString("transactionId", transId);
		extras.putString("approval", approval);
		extras.putString("amountProceed", amountProceed);
		extras.putString("duplicate", duplicate);
		extras.putString("processingMessage", processingMessage);
		extras.putInt("sessionTimer", sessionTimer);
		
		extras.putString("message", errorMessage);
		extras.putInt("code", errorCode);
		
		i.putExtras(extras);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
		
	}
	
	/**
	 * The transaction list may be null for start and error replies; Bundle.putStringArray stores
	 * the null as given.
	 */
	private void returnProcessTransactionListState(int action, String[] transactionListArray, int totalPage,int totalTransaction, int totalAmount,  String errorMessage, int errorCode){		 			 						
		Intent i=new Intent("DIAL_CARD_PROVIDER");
			
		Bundle extras=new Bundle();	
		extras.putInt("dial_card_action", action);
		
		extras.putInt("total_page", totalPage);
		extras.putInt("total_transaction", totalTransaction);
		extras.putInt("total_amount", totalAmount);
		extras.putStringArray("transactionList", transactionListArray);
		
		extras.putString("message", errorMessage);
		extras.putInt("code", errorCode);
		
		i.putExtras(extras);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);		
	}
	
	private void returnProcessTransactionInfoState(int action, Transaction t,  String errorMessage, int errorCode){		 			 						
		Intent i=new Intent("DIAL_CARD_PROVIDER");
			
		Bundle extras=new Bundle();	
		extras.putInt("dial_card_action", action);
		
		// Start and error replies put a null transaction here; only result 175 carries a real one.
		extras.putParcelable("transaction", t);
		
		extras.putString("message", errorMessage);
		extras.putInt("code", errorCode);
		
		i.putExtras(extras);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);		
	}
	
	private void returnEmailNewState(int action, String emailId, String errorMessage, int errorCode){		 			 						
		Intent i=new Intent("DIAL_CARD_PROVIDER");
			
		Bundle extras=new Bundle();	
		extras.putInt("dial_card_action", action);
		
		extras.putString("emailId", emailId);
		
		extras.putString("message", errorMessage);
		extras.putInt("code", errorCode);
		
		i.putExtras(extras);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);		
	}
	
	/**
	 * The timer is 0 except on result 198, which forwards the value read from the server message.
	 */
	private void returnSessionTimerState(int action, int timer,  String errorMessage, int errorCode){		 			 						
		Intent i=new Intent("DIAL_CARD_PROVIDER");
			
		Bundle extras=new Bundle();	
		extras.putInt("dial_card_action", action);
		
		extras.putInt("sessionTimer", timer);
		
		extras.putString("message", errorMessage);
		extras.putInt("code", errorCode);
		
		i.putExtras(extras);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);		
	}
}
