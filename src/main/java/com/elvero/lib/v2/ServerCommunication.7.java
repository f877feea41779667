package com.elvero.lib.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.elvero.lib.v2.data.Administrator;
import com.elvero.lib.v2.data.Agent;
import com.elvero.lib.v2.data.Email;
import com.elvero.lib.v2.data.SearchFilter;
import com.elvero.lib.v2.util.Base64;
import com.elvero.lib.v2.util.HttpConnection;
import com.elvero.lib.v2.util.LibLogging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

/**
 * Talks to the server. Builds XML request files for signatures, transaction lists,
 * payments, emails and the removal of administrators and agents, then sends them on.
 */
@SuppressLint("HandlerLeak")
public class ServerCommunication {
		/**
		 * Read once when the instance is created. Later changes in LibManager do not affect this
		 * instance.
		 */
		private final int SERVER_TIMEOUT = LibManager.getServerTimeOut();
		
		private Context mContext;
		private Handler mHandler;
		/**
		 * Holds the command of the latest request. Each request method sets it before building the
		 * XML, because it names the root tag and is passed back in every failure callback.
		 */
		private String requestCmd = "";
		
		ServerResponse serverResponse = null;
		
		/**************************************************************************/
		/**** Upload Signature ****************************************************/
		/**************************************************************************/
		
		public void requestSignatureUpload(String transactionId, byte[] signature) {			
			// Builds the signature upload request from the transaction id and the Base64 signature
			// in a cache temp file, then queues its text for the server.
			requestCmd = LibManager.getKeysLabel(62);
			
			// An empty string means the entry passed. Any other value is the error text appended
			// to the failure message.
			String dataVerification = LibEntryControl.controlSignatureDataEntry(DemoModeManager.isUsingAsDemo(mContext), transactionId, signature);
			
			// Stays empty when no signature is given, so the length log and tag 264 still get a
			// value. The entry check decides whether that is accepted.
			String signature64 = "";
			if(signature != null){
				signature64 = Base64.encodeToString(signature, false);
			}
			
			if(dataVerification.equals("")){
				
				LibLogging.writeLibLogError("Signature Upload", "Length: " + signature64.length());
				
				File xml_file;
				
				try {
					// With a null suffix, createTempFile uses the name as a prefix and adds a
					// unique part plus ".tmp". Overlapping requests therefore never share a file.
					xml_file = File.createTempFile("signature.xml", null, mContext.getCacheDir());
				} catch (IOException e) {
					xml_file = null;
					LibLogging.writeLibLogError("Signature Upload", "IOException - exception in createNewFile() method " + e);	
				}
				FileOutputStream fileos = null;
				try{
					fileos = new FileOutputStream(xml_file);
				}catch(FileNotFoundException e){
					LibLogging.writeLibLogError("Signature Upload", "FileNotFoundException - can't create FileOutputStream " + e);
				}
				XmlSerializer serializer = Xml.newSerializer();
				try{
					serializer.setOutput(fileos, "UTF-8");
					serializer.startDocument(null, null);
					serializer.startTag(null, requestCmd);
					
					// addTag returns the serializer to keep writing to, so its result is assigned
					// back each time.
					serializer = LibManager.addTag(serializer, 263, transactionId);
					serializer = LibManager.addTag(serializer, 264, signature64);
					
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					// Flush before close so all serializer output is in the file before
					// getContents reads it back.
					serializer.flush();
					fileos.close();
				}catch (Exception e){
					LibLogging.writeLibLogError("Signature Upload", "Exception - error occurred while creating xml file " + e);
				}
				String values;
				// The request is sent as the file's text. An empty result is treated as a failed
				// build.
				values = LibEntryControl.getContents(xml_file);
				
				LibLogging.writeLibLogError("Request Signature Upload", values);
				
				if (!values.equals("")){
					addReqestToServer(values);
				} else {
					// An empty file and a rejected entry both report failure with code -6. Only
					// the message text differs.
					serverResponse.requestStartedOrFailed(requestCmd, false, "Signature - Request Error", -6);
				}
				
				// The temp file is removed whether or not the request was queued.
				xml_file.delete();
			
			} else {
				//Send error message
				serverResponse.requestStartedOrFailed(requestCmd, false, "Signature - Error Data: " + dataVerification, -6);
			}
		}
		
		/**************************************************************************/
		/**** BIN Control *********************************************************/
		/**************************************************************************/
		
		protected void requestBINControl(String BIN){
			// The no-argument Handler binds to the calling thread's Looper, so requestBINControl
			// must run on a thread that has one. Messages from HttpConnection use what 0 for
			// started, 1 for failed (Exception in obj) and 2 for finished (String body in obj).
			Handler binHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
	                	case 0: {
	                		LibLogging.writeLibLogError("BIN Control", "Started");
	                		// The start (16) and failure (17) messages from this lookup both carry
	                		// arg1 3, which is how the receiver tells them apart from other
	                		// requests.
	                		mHandler.obtainMessage(16, 3, -1).sendToTarget();
	                		 
	                		break;
	                	}
	                	case 1: {
	                		Exception e = (Exception) msg.obj;
	                		LibLogging.writeLibLogError("BIN Control", "Failed - " + e);

	                		// Failures are signalled with an empty Bundle, so the receiver gets no
	                		// error detail.
	                		Message message = mHandler.obtainMessage(17, 3, -1);
                            Bundle bundle = new Bundle();
                            
                            message.setData(bundle);
                            message.sendToTarget();
	                		
	                		break;
	                	}
	                	case 2: {
	                		String response = (String) msg.obj;
	                		
	                		// A null or empty body is reported like a connection failure, with
	                		// what 17 and arg1 3, and never reaches translateBINControl.
	                		if(response != null && !response.equals("")) {
	                			LibLogging.writeLibLogError("BIN Control", "Finished: " + response);
	                			
	                			serverResponse.translateBINControl(response);
	                		} else {
	                			LibLogging.writeLibLogError("BIN Control", "Finished: No response");
	                			
		                		Message message = mHandler.obtainMessage(17, 3, -1);
	                            Bundle bundle = new Bundle();
	                            
	                            message.setData(bundle);
	                            message.sendToTarget();
	                		}
	                		
	                		break;
	                	}
					}
				}
			};
			HttpConnection connection = new HttpConnection(binHandler);
			// The BIN is appended to the binlist.net XML path as given, so it must already be
			// URL-safe.
			connection.get(mContext, "https://www.binlist.net/xml/" + BIN, SERVER_TIMEOUT);
		}
		
		/**************************************************************************/
		/**** Process Transaction List ********************************************/
		/**************************************************************************/
		
		protected void requestProcessTransactionList(SearchFilter searchFilter, String emailTo, int emailFormat){
			
			// Used both as the log tag and as the prefix of failure messages.
			String d = "Process Transaction List";
			
			// If the filter, context or handler is missing, the method returns without any
			// callback.
			if((searchFilter != null) && (mContext != null) && (mHandler != null)){
				requestCmd = LibManager.getKeysLabel(63);
				
				String dataVerification = LibEntryControl.controlProcessTransactionListDataEntry(DemoModeManager.isUsingAsDemo(mContext));
				
				if(dataVerification.equals("")){
					
					File xml_file;
					
					try {
						xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
					} catch (IOException e) {
						xml_file = null;
						LibLogging.writeLibLogError(d, "IOException - exception in createNewFile() method " + e);	
					}
					FileOutputStream fileos = null;
					try{
						fileos = new FileOutputStream(xml_file);
					}catch(FileNotFoundException e){
						LibLogging.writeLibLogError(d, "FileNotFoundException - can't create FileOutputStream " + e);
					}
					XmlSerializer serializer = Xml.newSerializer();
					try{
						serializer.setOutput(fileos, "UTF-8");
						serializer.startDocument(null, null);
						serializer.startTag(null, requestCmd);

						//Add tags
						if(searchFilter.getMerchantUser() != SearchFilter.MERCHANT_USER_DEFAULT){
							// Only one owner id is sent, in priority order merchant user, then
							// merchant, then agent. The checks compare references against the
							// DEFAULT constants, so a field counts as unset only when it holds
							// that exact default instance.
							serializer = LibManager.addTag(serializer, 157, searchFilter.getMerchantUser().getMerchantUserId());
						} else if(searchFilter.getMerchant() != SearchFilter.MERCHANT_DEFAULT){
							serializer = LibManager.addTag(serializer, 156, searchFilter.getMerchant().getMerchantId());
						} else if(searchFilter.getAgent() != SearchFilter.AGENT_DEFAULT){
							serializer = LibManager.addTag(serializer, 155, searchFilter.getAgent().getAgentId());
						}
						
						// Terminal and card reader are added independently of the owner choice
						// above.
						if(searchFilter.getTerminal() != SearchFilter.TERMINAL_DEFAULT){
							serializer = LibManager.addTag(serializer, 159, searchFilter.getTerminal().getTerminalId());
						}
						
						if(searchFilter.getCardReader() != SearchFilter.CARD_READER_DEFAULT){
							serializer = LibManager.addTag(serializer, 213, searchFilter.getCardReader().getCardReaderSerialNumber());
						}
						
						// A request date of 0 means no date filter.
						if(searchFilter.getRequestDate() != 0){
							serializer = LibManager.addTagDate(serializer, 210, searchFilter.getRequestDate());
						}
						
						// A negative type means any type. 0 is a real value and is sent.
						if(searchFilter.getTransactionType() >= 0){
							serializer = LibManager.addTag(serializer, 211, searchFilter.getTransactionType());
						}
						
						// An empty string means the field is unset. These getters must not return
						// null, or equals() throws and the request is only logged.
						if(!searchFilter.getTransactionStatusName().equals("")){
							serializer = LibManager.addTag(serializer, 261, searchFilter.getTransactionStatusName());
						}
						
						if(!searchFilter.getCardType().equals("")){
							serializer = LibManager.addTag(serializer, 234, searchFilter.getCardType());
						}
						
						// Amount 0 means no amount filter, so zero itself cannot be searched for.
						if(searchFilter.getAmount() != 0){
							serializer = LibManager.addTag(serializer, 219, searchFilter.getAmount());
						}
						
						if(!searchFilter.getTransactionId().equals("")){
							serializer = LibManager.addTag(serializer, 263, searchFilter.getTransactionId());
						}
						
						if(!searchFilter.getAuthorizationNumber().equals("")){
							serializer = LibManager.addTag(serializer, 236, searchFilter.getAuthorizationNumber());
						}
						
						if(!searchFilter.getApprovalNumber().equals("")){
							serializer = LibManager.addTag(serializer, 235, searchFilter.getApprovalNumber());
						}
						
						if(!searchFilter.getCardNumberStart().equals("")){
							serializer = LibManager.addTag(serializer, 237, searchFilter.getCardNumberStart());
						}
						
						if(!searchFilter.getCardNumberEnd().equals("")){
							serializer = LibManager.addTag(serializer, 238, searchFilter.getCardNumberEnd());
						}
						
						// The page tag is always written. A negative page number is sent as page
						// 0.
						if(searchFilter.getPageNumber() >= 0){
							serializer = LibManager.addTag(serializer, 239, searchFilter.getPageNumber());
						} else {
							serializer = LibManager.addTag(serializer, 239, 0);
						}
						
						//Payment
						if(searchFilter.getTransactionPaymentStatus() > -1){
							// -1 and below mean any payment status.
							serializer = LibManager.addTag(serializer, 245, searchFilter.getTransactionPaymentStatus());
						}
						
						// The email tags are written only when a recipient is given. The address
						// is lower-cased with the device's default locale.
						if((emailTo != null) && !emailTo.equals("")){
							serializer = LibManager.addTag(serializer, 240, emailTo.toLowerCase(Locale.getDefault()));
							serializer = LibManager.addTag(serializer, 241, (emailFormat == 1) ? emailFormat : 1);
						}
						
						serializer.endTag(null, requestCmd);
						serializer.endDocument();
						serializer.flush();
						fileos.close();
					}catch (Exception e){
						LibLogging.writeLibLogError(d, "Exception - error occurred while creating xml file " + e);
					}
					String values;
					values = LibEntryControl.getContents(xml_file);
					
					LibLogging.writeLibLogError("Request " + d, values);
					
					if (!values.equals("")){
						addReqestToServer(values);
					} else {
						serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Request Error", -6);
					}
					
					xml_file.delete();
				
				} else {
					//Send error message
					serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Error Data: " + dataVerification, -6);
				}
			}
		}
		
		/**
		 * Sends the payment date plus one transaction id tag per list entry. Nothing happens and
		 * no callback is made for a null or empty list, or while context or handler is unset.
		 */
		protected void requestTransactionPaymentList(long paymentDate, List<String> transactionIdList){
			
			String d = "Payment Transaction";
			
			if((transactionIdList != null) && (transactionIdList.size() > 0) && (mContext != null) && (mHandler != null)){
				
				requestCmd = LibManager.getKeysLabel(64);
				
				String dataVerification = "";
				
				if(dataVerification.equals("")){
					
					File xml_file;
					
					try {
						xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
					} catch (IOException e) {
						xml_file = null;
						LibLogging.writeLibLogError(d, "IOException - exception in createNewFile() method " + e);	
					}
					FileOutputStream fileos = null;
					try{
						fileos = new FileOutputStream(xml_file);
					}catch(FileNotFoundException e){
						LibLogging.writeLibLogError(d, "FileNotFoundException - can't create FileOutputStream " + e);
					}
					XmlSerializer serializer = Xml.newSerializer();
					try{
						serializer.setOutput(fileos, "UTF-8");
						serializer.startDocument(null, null);
						serializer.startTag(null, requestCmd);
						
						//Tags
						serializer = LibManager.addTagDate(serializer, 247, paymentDate);
						
						// Ids go out in list order, and duplicates are sent as given.
						for(int i = 0; i < transactionIdList.size(); i++){
							serializer = LibManager.addTag(serializer, 263, transactionIdList.get(i));
						}
						
						serializer.endTag(null, requestCmd);
						serializer.endDocument();
						serializer.flush();
						fileos.close();
					}catch (Exception e){
						LibLogging.writeLibLogError(d, "Exception - error occurred while creating xml file " + e);
					}
					String values;
					values = LibEntryControl.getContents(xml_file);
					
					LibLogging.writeLibLogError("Request " + d, values);
					
					if (!values.equals("")){
						addReqestToServer(values);
					} else {
						serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Request Error", -6);
					}
					
					xml_file.delete();
				
				} else {
					//Send error message
					serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Error Data: " + dataVerification, -6);
				}
			}
		}
		
		
		/**************************************************************************/
		/**** Email New ***********************************************************/
		/**************************************************************************/
		
		protected void requestEmailNew(Email email){
			
			// Builds the email request. Nothing is sent and no callback is made when email,
			// context or handler is null.
			String d = "Email New";
			
			if((email != null) && (mContext != null) && (mHandler != null)){
				requestCmd = LibManager.getKeysLabel(65);
				
				String dataVerification = LibEntryControl.controlEmailNewDataEntry(DemoModeManager.isUsingAsDemo(mContext));
				
				if(dataVerification.equals("")){
					
					File xml_file;
					
					try {
						xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
					} catch (IOException e) {
						xml_file = null;
						LibLogging.writeLibLogError(d, "IOException - exception in createNewFile() method " + e);	
					}
					FileOutputStream fileos = null;
					try{
						fileos = new FileOutputStream(xml_file);
					}catch(FileNotFoundException e){
						LibLogging.writeLibLogError(d, "FileNotFoundException - can't create FileOutputStream " + e);
					}
					XmlSerializer serializer = Xml.newSerializer();
					try{
						serializer.setOutput(fileos, "UTF-8");
						serializer.startDocument(null, null);
						serializer.startTag(null, requestCmd);
						
						//Add tags
						
						if((email.getEmailFrom() != null) && !email.getEmailFrom().equals("")){
							serializer = LibManager.addTag(serializer, 545, email.getEmailFrom().toLowerCase(Locale.getDefault()));
						}
						if((email.getEmailTo() != null) && !email.getEmailTo().equals("")){
							
							// Recipients are split on commas and each part is lower-cased. If the
							// split yields nothing, the whole string is sent as one address.
							String[] emails = LibEntryControl.split(email.getEmailTo(), ",");
							
							if((emails != null) && (emails.length > 0)){
								for(int i = 0 ; i < emails.length ; i++){
									serializer = LibManager.addTag(serializer, 546, emails[i].toLowerCase(Locale.getDefault()));
								}
							} else {
								serializer = LibManager.addTag(serializer, 546, email.getEmailTo().toLowerCase(Locale.getDefault()));
							}
						}
						if((email.getEmailCC() != null) && !email.getEmailCC().equals("")){
							
							String[] emails = LibEntryControl.split(email.getEmailCC(), ",");
							
							if((emails != null) && (emails.length > 0)){
								for(int i = 0 ; i < emails.length ; i++){
									serializer = LibManager.addTag(serializer, 547, emails[i].toLowerCase(Locale.getDefault()));
								}
							} else {
								serializer = LibManager.addTag(serializer, 547, email.getEmailCC().toLowerCase(Locale.getDefault()));
							}
						}
						if((email.getEmailBCC() != null) && !email.getEmailBCC().equals("")){
							
							String[] emails = LibEntryControl.split(email.getEmailBCC(), ",");
							
							if((emails != null) && (emails.length > 0)){
								for(int i = 0 ; i < emails.length ; i++){
									serializer = LibManager.addTag(serializer, 548, emails[i].toLowerCase(Locale.getDefault()));
								}
							} else {
								serializer = LibManager.addTag(serializer, 548, email.getEmailBCC().toLowerCase(Locale.getDefault()));
							}
						}
						// Only null is skipped, so an empty subject is still sent as an empty tag.
						// The body is sent as returned by getEmailBodyEncrypted.
						if(email.getEmailSubject() != null){
							serializer = LibManager.addTag(serializer, 549, email.getEmailSubject());
						}
						if(email.getEmailBodyEncrypted() != null){
							serializer = LibManager.addTag(serializer, 550, email.getEmailBodyEncrypted());
						}
						// The attachment needs a non-empty name and non-null content. Name, mime
						// and content are then written together, and mime is not checked.
						if((email.getEmailFileName() != null) && !email.getEmailFileName().equals("") && (email.getEmailFileContent() != null)){
							
							// Only the content length is logged, not the content.
							LibLogging.writeLibLogError(d, "Size: " + email.getEmailFileContent().length());
							
							serializer = LibManager.addTag(serializer, 551, email.getEmailFileName());
							serializer = LibManager.addTag(serializer, 552, email.getEmailFileMime());
							serializer = LibManager.addTag(serializer, 553, email.getEmailFileContent());
						}
						
						serializer.endTag(null, requestCmd);
						serializer.endDocument();
						serializer.flush();
						fileos.close();
					}catch (Exception e){
						LibLogging.writeLibLogError(d, "Exception - error occurred while creating xml file " + e);
					}
					String values;
					values = LibEntryControl.getContents(xml_file);
					
					LibLogging.writeLibLogError("Request " + d, values);
					
					if (!values.equals("")){
						addReqestToServer(values);
					} else {
						serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Request Error", -6);
					}
					
					xml_file.delete();
				
				} else {
					//Send error message
					serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Error Data: " + dataVerification, -6);
				}
			}
		}
		
		/**************************************************************************/
		/**** Administrator Remove ************************************************/
		/**************************************************************************/
		
		protected void requestAdministratorRemove(Administrator administrator){
			
			// Sends only the administrator id. There is no callback when administrator, context or
			// handler is null.
			if((administrator != null) && (mContext != null) && (mHandler != null)){
				requestCmd = LibManager.getKeysLabel(80);
				
				String dataVerification = LibEntryControl.controlAdministratorRemoveDataEntry(DemoModeManager.isUsingAsDemo(mContext));
				
				if(dataVerification.equals("")){
					
					File xml_file;
					
					try {
						xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
					} catch (IOException e) {
						xml_file = null;
						LibLogging.writeLibLogError("Administrator Remove", "IOException - exception in createNewFile() method " + e);	
					}
					FileOutputStream fileos = null;
					try{
						fileos = new FileOutputStream(xml_file);
					}catch(FileNotFoundException e){
						LibLogging.writeLibLogError("Administrator Remove", "FileNotFoundException - can't create FileOutputStream " + e);
					}
					XmlSerializer serializer = Xml.newSerializer();
					try{
						serializer.setOutput(fileos, "UTF-8");
						serializer.startDocument(null, null);
						serializer.startTag(null, requestCmd);
						
						//Add tags
						serializer = LibManager.addTag(serializer, 154, administrator.getAdministratorId());
						
						serializer.endTag(null, requestCmd);
						serializer.endDocument();
						serializer.flush();
						fileos.close();
					}catch (Exception e){
						LibLogging.writeLibLogError("Administrator Remove", "Exception - error occurred while creating xml file " + e);
					}
					String values;
					values = LibEntryControl.getContents(xml_file);
					
					LibLogging.writeLibLogError("Request Administrator Remove", values);
					
					if (!values.equals("")){
						addReqestToServer(values);
					} else {
						serverResponse.requestStartedOrFailed(requestCmd, false, "Administrator Remove - Request Error", -6);	
					}
					
					xml_file.delete();
				
				} else {
					//Send error message
					serverResponse.requestStartedOrFailed(requestCmd, false, "Administrator Remove - Error Data: " + dataVerification, -6);
				}
			}
		}
		
		/**************************************************************************/
		/**** Agent Remove ********************************************************/
		/**************************************************************************/
		
		protected void requestAgentRemove(Agent agent){
			
			// Sends only the agent id, under the same key 155 that the transaction list filter
			// uses for an agent. There is no callback when agent, context or handler is null.
			if((agent != null) && (mContext != null) && (mHandler != null)){
				requestCmd = LibManager.getKeysLabel(81);
				
				String dataVerification = LibEntryControl.controlAgentRemoveDataEntry(DemoModeManager.isUsingAsDemo(mContext));
				
				if(dataVerification.equals("")){
					
					File xml_file;
					
					try {
						xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
					} catch (IOException e) {
						xml_file = null;
						LibLogging.writeLibLogError("Agent Remove", "IOException - exception in createNewFile() method " + e);	
					}
					FileOutputStream fileos = null;
					try{
						fileos = new FileOutputStream(xml_file);
					}catch(FileNotFoundException e){
						LibLogging.writeLibLogError("Agent Remove", "FileNotFoundException - can't create FileOutputStream " + e);
					}
					XmlSerializer serializer = Xml.newSerializer();
					try{
						serializer.setOutput(fileos, "UTF-8");
						serializer.startDocument(null, null);
						serializer.startTag(null, requestCmd);
						
						//Add tags
						serializer = LibManager.addTag(serializer, 155, agent.getAgentId());
						
						serializer.endTag(null, requestCmd);
						serializer.endDocument();
						serializer.flush();
						fileos.close();
					}catch (Exception e){
						LibLogging.writeLibLogError("Agent Remove", "Exception - error occurred while creating xml file " + e);
					}
					String values;
					values = LibEntryControl.getContents(xml_file);
					
					LibLogging.writeLibLogError("Request Agent Remove", values);
					
					if (!values.equals("")){
						addReqestToServer(values);
					} else {
						serverResponse.requestStartedOrFailed(requestCmd, false, "Agent Remove - Request Error", -6);	
					}
					
					xml_file.delete();
				
				} else {
					//Send error message
					serverResponse.requestStartedOrFailed(requestCmd, false, "Agent Remove - Error Data: " + dataVerification, -6);
				}
			}
		}
		
	}
