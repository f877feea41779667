/*
 * Builds XML requests for an administration and payment server, queues them, and sends them one at
 * a time over HTTP. Every outcome goes to a ServerResponse, which reports to the caller's Handler.
 * Each request method checks its inputs, sets the shared requestCmd, and writes the body to a
 * temporary file in the cache directory. It then reads the file back and passes the text to
 * addReqestToServer. The queue in listRequest is drained by sendRequestToServer, startFrameExhange
 * and removeRequestToServer, and exchanging_data keeps a second frame from starting while one is
 * pending. When no usable public key is stored, sendRequestToServer fetches one instead of
 * sending, and in demo mode canned replies are delivered after a delay in place of network calls.
 */
package com.elvero.lib.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import com.elvero.lib.v2.data.Administrator;
import com.elvero.lib.v2.data.Agent;
import com.elvero.lib.v2.data.CardReader;
import com.elvero.lib.v2.data.Email;
import com.elvero.lib.v2.data.Merchant;
import com.elvero.lib.v2.data.MerchantUser;
import com.elvero.lib.v2.data.SearchFilter;
import com.elvero.lib.v2.data.Terminal;
import com.elvero.lib.v2.data.Transaction;
import com.elvero.lib.v2.util.Base64;
import com.elvero.lib.v2.util.HttpConnection;
import com.elvero.lib.v2.util.LibLogging;
import com.elvero.lib.v2.util.SHA1Cipher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

/**
 * The lint suppression covers the anonymous Handler subclasses created in several methods below.
 * As inner classes, each keeps an implicit reference to this instance for as long as messages for
 * it are pending.
 */
@SuppressLint("HandlerLeak")
public class ServerCommunication {
	
	/**
	 * The server address and timeout are read from LibManager once, when the instance is built.
	 * Every POST in this class uses these two values, so a later change in LibManager does not
	 * reach an instance that already exists.
	 */
	private final String SERVER_URL_DEFAULT = LibManager.getServerURLDefault();
	private final int SERVER_TIMEOUT = LibManager.getServerTimeOut();
	
	/**
	 * mContext supplies the cache directory for temporary files, the key storage and the demo-mode
	 * checks. mHandler is the caller's Handler that ServerResponse and the BIN lookup report to.
	 * Nearly every request method does nothing when either one is null.
	 */
	private Context mContext;
	private Handler mHandler;
	
	/**
	 * Neither identifier is ever null after construction: the constructor and both update methods
	 * turn null into an empty string. Later code can therefore test for a missing id with
	 * equals("") alone.
	 */
	private String mAgentId = "";
	private String mDeviceId = "";
	/**
	 * The version name and code are sent with the symmetric key request and with user
	 * authentication. The constructor puts "1" in place of a null name.
	 */
	private String appVersionName = "";
	private int appVersionCode = 0;
	
	/**
	 * Request bodies waiting to be sent, in arrival order. The head is the body being exchanged or
	 * about to be. It stays at index 0 until removeRequestToServer drops it when the exchange
	 * ends.
	 */
	List<String> listRequest = new ArrayList<String>();
	/**
	 * True from the moment startFrameExhange begins until the frame fails, succeeds or gets its
	 * demo reply. While it is set, sendRequestToServer starts nothing. A DID_START message leaves
	 * it unchanged.
	 */
	private boolean exchanging_data = false;
	/**
	 * Label of the command built most recently. It is used as the XML root tag and is passed to
	 * every ServerResponse call, including calls made later from network callbacks and the demo
	 * delay. A callback therefore reports whichever command was built last, which is not always
	 * the command of the frame it answers when several requests are queued.
	 */
	private String requestCmd = "";
	/**
	 * Body of the frame in flight, set by startFrameExhange and cleared by removeRequestToServer.
	 * While it holds a body, addReqestToServer ignores an identical one.
	 */
	String currentRequestToServer = "";
	
	/**
	 * Copied from the transaction in startProcessTransaction and startProcessOrder before the
	 * request is built. They are read only when the demo branch builds the reply for the two
	 * processing commands.
	 */
	private int amountToProceed = 0;
	private boolean forceTransaction = false;
	
	/**
	 * Login identity kept for the demo authentication reply. requestUserAuthentication sets one of
	 * these in demo mode and clears both outside it.
	 */
	private String loginEmailDemo = null;
	private String loginPhoneDemo = null;
	
	/**
	 * Created once in the constructor from the same Context and Handler. Reply parsing and failure
	 * reports for the server requests go through this object.
	 */
	ServerResponse serverResponse = null;
	
	/**
	 * A null agent or device id becomes an empty string and a null version name becomes "1", so
	 * none of these fields is null afterwards. The ServerResponse is created last, after mContext
	 * and mHandler are assigned, because it is built from those two fields.
	 */
	protected ServerCommunication(Context context, Handler handler, 
			String agentId, String deviceId, String appVersionName, int appVersionCode) {
		mContext = context;
		mHandler = handler;
		
		if(agentId != null) {
			mAgentId = agentId;
		} else {
			mAgentId = "";
		}

		if(deviceId != null) {
			mDeviceId = deviceId;
		} else {
			mDeviceId = "";
		}
		
		if(appVersionName != null) {
			this.appVersionName = appVersionName;
		} else {
			this.appVersionName = "1";
		}
		
		this.appVersionCode = appVersionCode;		

		serverResponse = new ServerResponse(mContext, mHandler);
	}
	
	/**
	 * Uses the same null rule as the constructor: a null id clears the agent id to an empty
	 * string. While the agent id is empty, requestUserAuthentication returns without building
	 * anything.
	 */
	protected void updateAgentId(String id) {
		if(id != null) {
			mAgentId = id;
		} else {
			mAgentId = "";
		}
	}
	
	/**
	 * A null id clears the device id. An empty device id makes
	 * requestTerminalAssociationToMerchant return at once. The public key request and every frame
	 * still write it as it is, as tag 158.
	 */
	protected void updateDeviceId(String id) {
		if(id != null) {
			mDeviceId = id;
		} else {
			mDeviceId = "";
		}
	}
	
	/**
	 * The head of the queue is sent only when two conditions hold. KeyManager must hold a
	 * non-empty encrypted public key, and that key must not be flagged for renewal; demo mode
	 * bypasses both. Otherwise this method fetches a public key and leaves the queue as it is. It
	 * does nothing when the queue is empty or a frame is already pending.
	 */
	protected void sendRequestToServer() {
		if((!KeyManager.getPublicKeyEnc(mContext).equals("") && !KeyManager.isPublicKeyRenewal(mContext))
				|| DemoModeManager.isUsingAsDemo(mContext)) {
			// Only index 0 is ever started here. Later entries move up through
			// removeRequestToServer, which starts the next frame itself and does not pass through
			// this check.
			if(listRequest.size() > 0 && exchanging_data == false) {
				startFrameExhange(listRequest.get(0));
			}
		} else {
			// A key fetch leaves listRequest unchanged. Queued bodies stay until something calls
			// this method or removeRequestToServer again.
			requestPublicKey();	
		}
	}
	
	/**
	 * Builds a request from the SHA1Cipher form of the init key, the device serial number and the
	 * app version. It POSTs the request with code 1 and parameter label 130. It bypasses both the
	 * request queue and the frame encryption and talks to the server directly. A non-empty reply
	 * goes to translateSymmetricKey, and failures go to requestDeviceIdFailed with -4.
	 */
	private void requestSymmetricKey(final String ik, String deviceSerialNumber) {
		// Only the transformed init key goes into the body. The untransformed ik is kept by the
		// final variable for use in the callback.
		String hashedInitKey = SHA1Cipher.encryptPassword(ik);
		
		File xml_file = null;
		try {
			// createTempFile adds a random part to the prefix, so builders writing to the cache
			// directory at the same moment get distinct files. The file is removed at the end of
			// the method.
			xml_file = File.createTempFile("symmetric_key.xml", null, mContext.getCacheDir());
		} catch (IOException e) {
			LibLogging.writeLibLogError("Symmetric Key", "IOException - exception in createNewFile() method " + e);
		}
		
		FileOutputStream fileos = null;
		try {
			fileos = new FileOutputStream(xml_file);
		} catch (FileNotFoundException e) {
			LibLogging.writeLibLogError("Symmetric Key", "FileNotFoundException - can't create FileOutputStream " + e);
		}

		// The serializer writes UTF-8 straight into the file stream. The document is ended,
		// flushed and the stream closed before getContents reads the file back; without the flush
		// the read could miss buffered output.
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			
			// The root element is keys label 10. Inside it, tags 150 to 153 are written in order:
			// the hashed init key, the serial number, the version name and the version code
			// converted to text.
			serializer.startTag(null, LibManager.getKeysLabel(10));
				serializer = LibManager.addTag(serializer, 150, hashedInitKey);
				serializer = LibManager.addTag(serializer, 151, deviceSerialNumber);
				
				serializer = LibManager.addTag(serializer, 152, appVersionName);
				serializer = LibManager.addTag(serializer, 153, String.valueOf(appVersionCode));
				
			serializer.endTag(null, LibManager.getKeysLabel(10));
			
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Symmetric Key", "Exception - error occurred while creating xml file " + e);
			try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
		}

		// The whole XML document is read back as a string. An empty result counts as a build
		// failure and nothing is sent.
		String values = LibEntryControl.getContents(xml_file);
		
		// The request carries the hashed init key, so its content is not logged
		LibLogging.writeLibLogError("Request Symmetric Key", "Sending request");
		
		if (!values.equals("")) {
			// A Handler created without a Looper argument binds to the calling thread's Looper.
			// HttpConnection's DID_START, DID_ERROR and DID_SUCCEED messages are handled there.
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case HttpConnection.DID_START://Start progressing event
						LibLogging.writeLibLogError("Symmetric Key", "Started");
						// The start of this request is signalled straight to the caller's Handler
						// as message 19, not through ServerResponse.
						mHandler.obtainMessage(19, -1, -1).sendToTarget();
						break;
					case HttpConnection.DID_ERROR://Fail request event
						Exception e = (Exception)msg.obj;
						LibLogging.writeLibLogError("Symmetric Key", "Failed - " + e);
						String mess1 = "";
						// An arg1 of 3 or 4 is reported as a timeout and any other value as a
						// connection error. Both are passed to requestDeviceIdFailed with code -4.
						if(msg.arg1 == 3 || msg.arg1 == 4) {
							mess1 = "Connection Timeout";
						} else {
							mess1 = "Connection error";
						}
						serverResponse.requestDeviceIdFailed(mess1, -4);
						break;
					case HttpConnection.DID_SUCCEED://Complete request event
						String response1 = (String)msg.obj;
						// A null or empty body counts as a failure, the same as a network error,
						// and is reported with -4.
						if (response1 != null && !response1.equals("")) {
							// The response carries the symmetric key, so its content is not logged
							LibLogging.writeLibLogError("Symmetric Key", "Finished");
							
							// translateSymmetricKey receives the reply together with the raw init
							// key, not the transformed form that was sent.
							serverResponse.translateSymmetricKey(response1, ik);
						} else {
							LibLogging.writeLibLogError("Symmetric Key", "Finished: No response");
							serverResponse.requestDeviceIdFailed("No response", -4);
						}
						break;
					}
				}
			};

			HttpConnection httpConnection = new HttpConnection(handler);
			httpConnection.post(mContext, SERVER_URL_DEFAULT,
					1, values, 
					LibManager.getParameterLabel(130), SERVER_TIMEOUT);
		} else {
			// A build failure is reported through requestStartedOrFailed with the current
			// requestCmd and code -8. Network failures above use requestDeviceIdFailed instead.
			serverResponse.requestStartedOrFailed(requestCmd, false, "Creation error", -8);
		}
		
		// The file is deleted whether or not a request was made. The HTTP call already has the
		// text in values.
		xml_file.delete();
	}
	
	/**
	 * Asks the server for its public key with a body that holds only the device id: tag 158 under
	 * keys label 11. It is POSTed with code 2 and parameter label 131. A non-empty reply goes to
	 * translatePublicKey together with the current requestCmd. Network failures and empty replies
	 * report -5, and a build failure reports -9.
	 */
	private void requestPublicKey() {
		File xml_file = null;
		try {
			xml_file = File.createTempFile("public_key.xml", null, mContext.getCacheDir());
		} catch (IOException e) {
			LibLogging.writeLibLogError("Public Key", "IOException - exception in createNewFile() method " + e);
		}
		
		FileOutputStream fileos = null;
		try {
			fileos = new FileOutputStream(xml_file);
		} catch (FileNotFoundException e) {
			LibLogging.writeLibLogError("Public Key", "FileNotFoundException - can't create FileOutputStream " + e);
		}

		// The serializer follows the same steps as the symmetric key request: set the output,
		// start, write, end, flush and close before the read-back.
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			
			serializer.startTag(null, LibManager.getKeysLabel(11));
				
				serializer = LibManager.addTag(serializer, 158, mDeviceId);
				
			serializer.endTag(null, LibManager.getKeysLabel(11));
			
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Public Key", "Exception - error occurred while creating xml file " + e);
			try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
		}

		String values = LibEntryControl.getContents(xml_file);
		
		LibLogging.writeLibLogError("Request Public Key", values);
		
		if (!values.equals("")) {
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case HttpConnection.DID_START://Start progressing event
						LibLogging.writeLibLogError("Public Key", "Started");
						// The start of the key fetch is reported as the start of requestCmd, the
						// command that was pending when the key was found missing.
						serverResponse.requestStartedOrFailed(requestCmd, true, "", 0);
						break;
					case HttpConnection.DID_ERROR://Fail request event
						Exception e = (Exception)msg.obj;
						LibLogging.writeLibLogError("Public Key", "Failed - " + e);
						String mess1 = "";
						// arg1 values 3 and 4 give "Connection Timeout" and any other value gives
						// "Connection error".
						if(msg.arg1 == 3 || msg.arg1 == 4) {
							mess1 = "Connection Timeout";
						} else {
							mess1 = "Connection error";
						}
						// A failed fetch leaves the queue and the stored key untouched. While no
						// key is stored, the next call to sendRequestToServer tries the fetch
						// again.
						serverResponse.requestStartedOrFailed(requestCmd, false, mess1, -5);
						break;
					case HttpConnection.DID_SUCCEED://Complete request event
						String response1 = (String)msg.obj;
						if (response1 != null && !response1.equals("")) {
							LibLogging.writeLibLogError("Public Key", "Finished: " + response1);
							
							// translatePublicKey receives both the command and the reply. The
							// queue is not restarted anywhere in this method.
							serverResponse.translatePublicKey(requestCmd, response1);
						} else {
							LibLogging.writeLibLogError("Public Key", "Finished: No response");
							serverResponse.requestStartedOrFailed(requestCmd, false, "No response", -5);
						}
						break;
					}
				}
			};

			HttpConnection httpConnection = new HttpConnection(handler);
			httpConnection.post(mContext, SERVER_URL_DEFAULT,
					2, values, 
					LibManager.getParameterLabel(131), SERVER_TIMEOUT);
		} else {
			// Code -9 marks a public key request that could not be built; nothing was sent.
			serverResponse.requestStartedOrFailed(requestCmd, false, "Creation error", -9);
		}
		
		xml_file.delete();
	}
	
	/**
	 * Sends one queued body. It marks the body as current and sets exchanging_data. Outside demo
	 * mode it refreshes the temporary symmetric key and recovers the server public key by
	 * AES-decrypting the stored copy with the stored symmetric key. It then RSA-encrypts the
	 * temporary key with that public key and AES-encrypts the body with the temporary key. The
	 * frame, keys label 12, carries the device id, the wrapped key and the encrypted body. Errors,
	 * successes, build failures and the demo reply each clear exchanging_data and call
	 * removeRequestToServer.
	 */
	private void startFrameExhange(String requestToServer) {
		// Recorded first so that addReqestToServer ignores an identical body added while this one
		// is pending.
		currentRequestToServer = requestToServer;
		
		// Set before any work, so a request queued during the exchange only joins listRequest and
		// does not start a second frame.
		exchanging_data = true;
		
		String tempSymKeyEncodedByPublicKey = "";
		String valuesEncodedByTempSymKey = "";
		if(!DemoModeManager.isUsingAsDemo(mContext)) {
			// Generate temporary symmetric key
			KeyManager.updateTempSymmetricKey(mContext);
			// The key read here is the one the update call just stored, so each frame's body and
			// wrapped key use the temporary key of that call.
			String tempSymKey = KeyManager.getTempSymmetricKey(mContext);
			// Encrypt temporary symmetric key with public key
			String publicKeyEnc = KeyManager.getPublicKeyEnc(mContext);
			String symKey = KeyManager.getSymmetricKey(mContext);
			// The public key is kept only in AES-encrypted form under the symmetric key obtained
			// through requestDeviceId, so it is decrypted before each use.
			String publicKey = HttpConnection.decryptAESMessage(publicKeyEnc, symKey);
			tempSymKeyEncodedByPublicKey = HttpConnection.encryptRSAMessage(tempSymKey, publicKey);
			// Encrypt values by temporary symmetric key
			valuesEncodedByTempSymKey = HttpConnection.encryptAESMessage(requestToServer, tempSymKey);
		} else {
			// In demo mode the body goes into the frame as plain text and no key is wrapped, so
			// tag 163 is written with an empty string.
			valuesEncodedByTempSymKey = requestToServer;
		}
		
		File xml_file = null;
		try {
			xml_file = File.createTempFile("frame_exchange.xml", null, mContext.getCacheDir());
		} catch (IOException e) {
			LibLogging.writeLibLogError("Frame Exchange", "IOException - exception in createNewFile() method " + e);
		}
		
		FileOutputStream fileos = null;
		try {
			fileos = new FileOutputStream(xml_file);
		} catch (FileNotFoundException e) {
			LibLogging.writeLibLogError("Frame Exchange", "FileNotFoundException - can't create FileOutputStream " + e);
		}

		// An empty encrypted body means encryption gave nothing. The frame is not built, the
		// failure is reported with -7 in the else branch, and the queue moves on.
		if(!valuesEncodedByTempSymKey.equals("")) {
			XmlSerializer serializer = Xml.newSerializer();
			try {
				serializer.setOutput(fileos, "UTF-8");
				serializer.startDocument(null, null);
				
				// Frame layout: device id as tag 158, the wrapped temporary key as tag 163, and
				// the encrypted or plain body as tag 164.
				serializer.startTag(null, LibManager.getKeysLabel(12));
					
					serializer = LibManager.addTag(serializer, 158, mDeviceId);
					serializer = LibManager.addTag(serializer, 163, tempSymKeyEncodedByPublicKey);
					serializer = LibManager.addTag(serializer, 164, valuesEncodedByTempSymKey);
					
				serializer.endTag(null, LibManager.getKeysLabel(12));
				
				serializer.endDocument();
				serializer.flush();
				fileos.close();
			} catch (Exception e) {
				LibLogging.writeLibLogError("Frame Exchange", "Exception - error occurred while creating xml file " + e);
				try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
			}

			// The frame text is read back the same way as a request body, and an empty read stops
			// the exchange with -7.
			String valuesFrame = LibEntryControl.getContents(xml_file);
			
			// The frame's body is AES-encrypted outside demo mode, so the logged text shows the
			// encrypted form; in demo mode it is plain.
			LibLogging.writeLibLogError("Request Frame Exchange", valuesFrame);
			
			if (!valuesFrame.equals("")) {
				// The frame is built in demo mode too, but only the non-demo branch posts it; the
				// demo branch answers locally.
				if(!DemoModeManager.isUsingAsDemo(mContext)) {
					// Both ending messages clear exchanging_data and drop the head of the queue,
					// so a failed frame is not sent again. DID_START only reports progress.
					Handler handler = new Handler() {
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case HttpConnection.DID_START://Start progressing event
								LibLogging.writeLibLogError("Frame Exchange", "Started");
								serverResponse.requestStartedOrFailed(requestCmd, true, "", 0);
								break;
							case HttpConnection.DID_ERROR://Fail request event
								Exception e = (Exception)msg.obj;
								LibLogging.writeLibLogError("Frame Exchange", "Failed - " + e);
								String mess1 = "";
								if(msg.arg1 == 3 || msg.arg1 == 4) {
									mess1 = "Connection Timeout";
								} else {
									mess1 = "Connection error";
								}
								// Frame failures use code -3, whether the cause was a timeout or
								// another connection error.
								serverResponse.requestStartedOrFailed(requestCmd, false, mess1, -3);
								
								exchanging_data = false;
								removeRequestToServer();
								break;
							case HttpConnection.DID_SUCCEED://Complete request event
								String response2 = (String)msg.obj;
								if (response2 != null && !response2.equals("")) {
									// The reply is passed with requestCmd as it stands when the
									// reply arrives, which is the command built most recently.
									serverResponse.translateFrameExchanged(requestCmd, response2);
								} else {
									LibLogging.writeLibLogError("Frame Exchange", "Finished: No response");
									// An empty reply is reported with -3, like a network failure,
									// and the head is still dropped below.
									serverResponse.requestStartedOrFailed(requestCmd, false, "No response", -3);
								}
								
								exchanging_data = false;
								removeRequestToServer();
								break;
							}
						}
					};

					HttpConnection httpConnection = new HttpConnection(handler);
					// The whole frame is POSTed with code 3 and parameter label 132.
					httpConnection.post(mContext, SERVER_URL_DEFAULT,
							3, valuesFrame, 
							LibManager.getParameterLabel(132), SERVER_TIMEOUT);
				} else {
					// The demo branch announces the start itself. It then picks a canned reply by
					// comparing requestCmd with each keys label in turn. Commands with no canned
					// reply leave values empty, and that empty string is still delivered after the
					// delay.
					String values = "";
					
					// Start the request
					serverResponse.requestStartedOrFailed(requestCmd, true, "", 0);
					
					if(requestCmd.equals(LibManager.getKeysLabel(22))) {
						// no demo response
					} else if(requestCmd.equals(LibManager.getKeysLabel(23))) {
						// The authentication reply is built from the email or phone number that
						// requestUserAuthentication remembered for demo mode.
						values = DemoModeManager.getDemoResponseUserAuthentication(mContext, requestCmd, 
								0, 
								loginEmailDemo, loginPhoneDemo);
					} else if(requestCmd.equals(LibManager.getKeysLabel(24))) {
						values = DemoModeManager.getDemoResponseAdministratorCreate(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(25))) {
						values = DemoModeManager.getDemoResponseAdministratorList(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(27))) {
						values = DemoModeManager.getDemoResponseAdministratorInfo(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(26))) {
						values = DemoModeManager.getDemoResponseAdministratorEdit(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(28))) {
						values = DemoModeManager.getDemoResponseAgentCreate(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(29))) {
						values = DemoModeManager.getDemoResponseAgentList(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(31))) {
						values = DemoModeManager.getDemoResponseAgentInfo(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(30))) {
						values = DemoModeManager.getDemoResponseAgentEdit(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(32))) {
						values = DemoModeManager.getDemoResponseAgentActivate(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(33))) {
						values = DemoModeManager.getDemoResponseMerchantCreate(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(34))) {
						values = DemoModeManager.getDemoResponseMerchantSignUp(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(35))) {
						values = DemoModeManager.getDemoResponseMerchantList(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(37))) {
						values = DemoModeManager.getDemoResponseMerchantInfo(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(36))) {
						values = DemoModeManager.getDemoResponseMerchantEdit(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(38))) {
						values = DemoModeManager.getDemoResponseMerchantActivate(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(39))) {
						values = DemoModeManager.getDemoResponseMerchantUserCreate(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(40))) {
						values = DemoModeManager.getDemoResponseMerchantUserList(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(42))) {
						values = DemoModeManager.getDemoResponseMerchantUserInfo(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(41))) {
						values = DemoModeManager.getDemoResponseMerchantUserEdit(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(43))) {
						values = DemoModeManager.getDemoResponseMerchantUserActivate(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(44))) {
						// no demo response
					} else if(requestCmd.equals(LibManager.getKeysLabel(45))) {
						// no demo response
					} else if(requestCmd.equals(LibManager.getKeysLabel(47))) {
						// no demo response
					} else if(requestCmd.equals(LibManager.getKeysLabel(48))) {
						// no demo response
					} else if(requestCmd.equals(LibManager.getKeysLabel(49))) {
						// no demo response
					} else if(requestCmd.equals(LibManager.getKeysLabel(50))) {
						// no demo response
					} else if(requestCmd.equals(LibManager.getKeysLabel(51))) {
						// no demo response
					} else if(requestCmd.equals(LibManager.getKeysLabel(53))) {
						// no demo response
					} else if(requestCmd.equals(LibManager.getKeysLabel(54))) {
						// no demo response
					} else if(requestCmd.equals(LibManager.getKeysLabel(55))) {
						// Label 55 is the same command that requestCardReaderUpdate builds, and
						// here it receives the card reader activation reply.
						values = DemoModeManager.getDemoResponseCardReaderActivation(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(61))) {
						// Both processing commands, labels 61 and 60, get the same kind of reply.
						// It is built from amountToProceed and forceTransaction as stored when the
						// transaction or order was started.
						values = DemoModeManager.getDemoResponseProcessing(mContext, requestCmd, 
								amountToProceed, forceTransaction, 
								0, 0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(60))) {
						values = DemoModeManager.getDemoResponseProcessing(mContext, requestCmd, 
								amountToProceed, forceTransaction, 
								0, 0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(62))) {
						values = DemoModeManager.getDemoResponseSignatureUpload(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(63))) {
						values = DemoModeManager.getDemoResponseHistoryTransaction(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(64))) {
						values = DemoModeManager.getDemoResponsePaymentTransaction(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(65))) {
						values = DemoModeManager.getResponseDemoEmailNew(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(67))) {
						values = DemoModeManager.getDemoResponseProcessTransactionInfo(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(68))) {
						values = DemoModeManager.getDemoTransactionRefund(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(80))) {
						values = DemoModeManager.getDemoResponseAdministratorRemove(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(81))) {
						values = DemoModeManager.getDemoResponseAgentRemove(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(82))) {
						values = DemoModeManager.getDemoResponseMerchantRemove(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(83))) {
						values = DemoModeManager.getDemoResponseMerchantUserRemove(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(84))) {
						values = DemoModeManager.getDemoResponseProcessTransactionRemove(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(85))) {
						values = DemoModeManager.getDemoResponseTerminalRemove(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(86))) {
						values = DemoModeManager.getDemoResponseCardReaderRemove(mContext, requestCmd, 
								0);
					}
					
					// The reply is delivered later. exchanging_data stays set until then, so
					// requests added in the meantime wait in the queue.
					startDelayForReply(requestCmd, values);
				}
			} else {
				// The frame file was empty after the build. The failure is reported with -7, and
				// the head is dropped so the next queued body is tried.
				serverResponse.requestStartedOrFailed(requestCmd, false, "Creation error", -7);
				exchanging_data = false;
				removeRequestToServer();
			}
		} else {
			// Encryption gave nothing: reported with the same code -7 but a different message,
			// followed by the same queue advance.
			serverResponse.requestStartedOrFailed(requestCmd, false, "Encrypt error", -7);
			
			exchanging_data = false;
			removeRequestToServer();
		}
		
		// The frame file is deleted at once. The POST already holds the text in valuesFrame, and
		// the demo branch never needed it.
		xml_file.delete();
	}
	
	/**
	 * Posts a Runnable to a Handler on the calling thread that runs 3000 ms later. It clears
	 * exchanging_data, passes the canned reply to the four-argument translateFrameExchanged, and
	 * starts the next queued body. cmd is the command captured when the delay was scheduled, while
	 * requestCmd is read when the Runnable runs. Both are passed, and they differ if another
	 * request was built during the delay.
	 */
	private void startDelayForReply(final String cmd, final String values) {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				exchanging_data = false;
				serverResponse.translateFrameExchanged(true, requestCmd, cmd, values);
				
				removeRequestToServer();
			}
		}, 3000L);
	}
	
    protected void requestDeviceId(String ik, String deviceSerialNumber) {

        // Nothing happens, and nothing is reported, unless the init key and the serial number are
        // both non-empty and Context and Handler exist.
        if (ik != null && !ik.equals("") && deviceSerialNumber != null && !deviceSerialNumber.equals("") && mContext != null && mHandler != null) {

            // stored keys are cleared before a new symmetric key is requested
            KeyManager.setSymmetricKey(mContext, "");
            // Clearing the encrypted public key makes getPublicKeyEnc return an empty string.
            // sendRequestToServer then fetches a new public key instead of sending, until one is
            // stored again.
            KeyManager.setPublicKeyEnc(mContext, "");
            requestSymmetricKey(ik, deviceSerialNumber);

        }

    }

    /**
     * Returns without any report when the device id or merchant id is null or empty, when
     * terminalId is null, or when Context or Handler is missing. An empty terminalId passes the
     * guard. The body, under label 22, carries the device id, merchant id, terminal id and the
     * forced flag.
     */
    protected void requestTerminalAssociationToMerchant(String merchantId, String terminalId, boolean forced) {

        if (mDeviceId == null || mDeviceId.equals("") || merchantId == null || merchantId.equals("") || terminalId == null || mContext == null || mHandler == null)
            return;

        // requestCmd is set before validation, so a validation failure below is reported against
        // this command.
        requestCmd = LibManager.getKeysLabel(22);
        // The LibEntryControl check returns an empty string when the entered data passes.
        // Otherwise it returns a description, which is appended to the -6 failure message and
        // stops the build.
        String dataVerification = LibEntryControl.controlDeviceAssociationToMerchantDataEntry(DemoModeManager.isUsingAsDemo(mContext));

        if (dataVerification.equals("")) {

            File xml_file = null;
            try {
                // Most builders use the prefix "request.xml". createTempFile still gives each call
                // its own file name.
                xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
            } catch (IOException e) {
                LibLogging.writeLibLogError("Terminal Association", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {
                LibLogging.writeLibLogError("Terminal Association", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                // The command label is the root element name of the body. Each field is a child
                // element added through LibManager.addTag by tag number.
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer, 158, mDeviceId);
                serializer = LibManager.addTag(serializer, 156, merchantId);
                serializer = LibManager.addTag(serializer, 159, terminalId);
                // Tag 233 is written here through the boolean overload of addTag. The processing
                // builders write the same tag number through addTagBooleanLabel.
                serializer = LibManager.addTag(serializer, 233, forced);

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {
                LibLogging.writeLibLogError("Terminal Association", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String values = LibEntryControl.getContents(xml_file);

            LibLogging.writeLibLogError("Request Terminal Association", values);
            // A non-empty body joins the queue through addReqestToServer. An empty one is reported
            // with -6 and nothing is queued.
            if (!values.equals(""))
                addReqestToServer(values);
            else
                serverResponse.requestStartedOrFailed(requestCmd, false, "Terminal Association - Request Error", -6);

            // The queue holds the body as a string, so the file can be removed straight after
            // reading.
            xml_file.delete();
        } else
            serverResponse.requestStartedOrFailed(requestCmd, false, "Terminal Association - Error Data: " + dataVerification, -6);

    }

    /**
     * Needs a non-empty agent id; without one it returns silently. The body, under label 23,
     * carries the agent id and terminal id. It adds the email and the phone number only when each
     * is non-null, the password in its SHA1Cipher form, and the app version name and code.
     */
    protected void requestUserAuthentication(String terminalId, String userEmail, String userPhoneNumber, String userPwd) {

        if (mAgentId == null || mAgentId.equals("") || mContext == null || mHandler == null)
            return;
        requestCmd = LibManager.getKeysLabel(23);

        // In demo mode the email is kept when given, otherwise the phone number; the field not
        // assigned keeps its earlier value. Outside demo mode both are reset to null.
        if (DemoModeManager.isUsingAsDemo(mContext)) {
            if (userEmail != null)
                loginEmailDemo = userEmail;
            else
                loginPhoneDemo = userPhoneNumber;
        } else {
            loginEmailDemo = null;
            loginPhoneDemo = null;
        }

        String dataVerification = LibEntryControl.controlUserAuthenticationDataEntry(DemoModeManager.isUsingAsDemo(mContext));

        if (dataVerification.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
            } catch (IOException e) {
                LibLogging.writeLibLogError("User Authentication", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {
                LibLogging.writeLibLogError("User Authentication", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer, 155, mAgentId);
                serializer = LibManager.addTag(serializer, 159, terminalId);
                if (userEmail != null)
                    serializer = LibManager.addTag(serializer, 180, userEmail);
                if (userPhoneNumber != null)
                    serializer = LibManager.addTag(serializer, 181, userPhoneNumber);
                // Only the SHA1Cipher form of the password is written, never the plain text.
                serializer = LibManager.addTag(serializer, 182, SHA1Cipher.encryptPassword(userPwd));
                serializer = LibManager.addTag(serializer, 152, appVersionName);
                serializer = LibManager.addTag(serializer, 153, String.valueOf(appVersionCode));

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {
                LibLogging.writeLibLogError("User Authentication", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String values = LibEntryControl.getContents(xml_file);

            // the request holds the password hash, so only its size is logged
            LibLogging.writeLibLogError("Request User Authentication", "request length: " + values.length());
            if (!values.equals(""))
                addReqestToServer(values);
            else
                serverResponse.requestStartedOrFailed(requestCmd, false, "User Authentication - Request Error", -6);

            xml_file.delete();
        } else
            serverResponse.requestStartedOrFailed(requestCmd, false, "User Authentication - Error Data: " + dataVerification, -6);

    }

    /**
     * Lists administrators. The body is a single tag 154 with the given administrator id under
     * label 25, and no check on the id is made before it is written.
     */
    protected void requestAdministratorList(String administratorId) {

        if (mContext == null || mHandler == null)
            return;

        requestCmd = LibManager.getKeysLabel(25);
        String dataVerification = LibEntryControl.controlAdministratorListDataEntry(DemoModeManager.isUsingAsDemo(mContext));

        if (dataVerification.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
            } catch (IOException e) {
                LibLogging.writeLibLogError("Administrator List", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {
                LibLogging.writeLibLogError("Administrator List", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer, 154, administratorId);

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {
                LibLogging.writeLibLogError("Administrator List", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String values = LibEntryControl.getContents(xml_file);

            LibLogging.writeLibLogError("Request Administrator List", values);
            if (!values.equals(""))
                addReqestToServer(values);
            else
                serverResponse.requestStartedOrFailed(requestCmd, false, "Administrator List - Request Error", -6);

            xml_file.delete();
        } else
            serverResponse.requestStartedOrFailed(requestCmd, false, "Administrator List - Error Data: " + dataVerification, -6);

    }

    /**
     * An empty administrator id selects create, label 24, with its own validation. Any other id
     * selects edit, label 26. The title chosen alongside names the log entries and failure
     * messages. getAdministratorId() and getPassword() must not return null, since equals is
     * called on them.
     */
    protected void requestAdministratorCreateEdit(Administrator administrator) {

        if (administrator == null || mContext == null || mHandler == null)
            return;

        String title;
        String dataVerification;
        if (administrator.getAdministratorId().equals("")) {
            title = "Administrator Create";
            requestCmd = LibManager.getKeysLabel(24);
            dataVerification = LibEntryControl.controlAdministratorCreateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
        } else {
            title = "Administrator Edit";
            requestCmd = LibManager.getKeysLabel(26);
            dataVerification = LibEntryControl.controlAdministratorEditDataEntry(DemoModeManager.isUsingAsDemo(mContext));
        }

        if (dataVerification.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
            } catch (IOException e) {
                LibLogging.writeLibLogError(title, "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {
                LibLogging.writeLibLogError(title, "FileNotFoundException - can't create FileOutputStream " + e);
            }

            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                // The id tag is written only for edit. A create sends no 154 tag at all.
                if (!administrator.getAdministratorId().equals(""))
                    serializer = LibManager.addTag(serializer, 154, administrator.getAdministratorId());
                serializer = LibManager.addTag(serializer, 189, administrator.getFirstName());
                serializer = LibManager.addTag(serializer, 190, administrator.getLastName());
                serializer = LibManager.addTag(serializer, 191, administrator.getPhoneNumber());
                serializer = LibManager.addTag(serializer, 192, administrator.getEmailAddress().toLowerCase(Locale.ROOT));
                // The password tag appears only when a password was entered, so an edit without
                // one sends no 193 tag.
                if (!administrator.getPassword().equals(""))
                    serializer = LibManager.addTag(serializer, 193, SHA1Cipher.encryptPassword(administrator.getPassword()));

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {
                LibLogging.writeLibLogError(title, "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String values = LibEntryControl.getContents(xml_file);

            // the request may hold the password hash, so only its size is logged
            LibLogging.writeLibLogError("Request " + title, "request length: " + values.length());
            if (!values.equals(""))
                addReqestToServer(values);
            else
                serverResponse.requestStartedOrFailed(requestCmd, false, title + " - Request Error", -6);

            xml_file.delete();
        } else
            serverResponse.requestStartedOrFailed(requestCmd, false, title + " - Error Data: " + dataVerification, -6);

    }

    /**
     * Sends only the administrator's id, tag 154 under label 27. The other fields of the object
     * are not read.
     */
    protected void requestAdministratorInfo(Administrator administrator) {

        if (administrator == null || mContext == null || mHandler == null)
            return;

        requestCmd = LibManager.getKeysLabel(27);
        String dataVerification = LibEntryControl.controlAdministratorInfoDataEntry(DemoModeManager.isUsingAsDemo(mContext));

        if (dataVerification.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
            } catch (IOException e) {
                LibLogging.writeLibLogError("Administrator Info", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {
                LibLogging.writeLibLogError("Administrator Info", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer, 154, administrator.getAdministratorId());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {
                LibLogging.writeLibLogError("Administrator Info", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String values = LibEntryControl.getContents(xml_file);

            LibLogging.writeLibLogError("Request Administrator Info", values);
            if (!values.equals(""))
                addReqestToServer(values);
            else
                serverResponse.requestStartedOrFailed(requestCmd, false, "Administrator Info - Request Error", -6);

            xml_file.delete();
        } else
            serverResponse.requestStartedOrFailed(requestCmd, false, "Administrator Info - Error Data: " + dataVerification, -6);

    }

    /**
     * Lists agents under an administrator. The body is tag 154 with the given id under label 29,
     * the same layout as the administrator list with a different command.
     */
    protected void requestAgentList(String administratorId) {

        if (mContext == null || mHandler == null)
            return;

        requestCmd = LibManager.getKeysLabel(29);
        String dataVerification = LibEntryControl.controlAgentListDataEntry(DemoModeManager.isUsingAsDemo(mContext));

        if (dataVerification.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
            } catch (IOException e) {
                LibLogging.writeLibLogError("Agent List", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {
                LibLogging.writeLibLogError("Agent List", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer, 154, administratorId);

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {
                LibLogging.writeLibLogError("Agent List", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String values = LibEntryControl.getContents(xml_file);

            LibLogging.writeLibLogError("Request Agent List", values);
            if (!values.equals(""))
                addReqestToServer(values);
            else
                serverResponse.requestStartedOrFailed(requestCmd, false, "Agent List - Request Error", -6);

            xml_file.delete();
        } else
            serverResponse.requestStartedOrFailed(requestCmd, false, "Agent List - Error Data: " + dataVerification, -6);

    }

    /**
     * An empty agent id selects create, label 28; otherwise edit, label 30. The administrator id
     * is always written, the agent id only on edit, and the password tag only when non-empty. With
     * onlyPassword set, the profile, address, bank, card and rate tags are all left out. A
     * password change on an existing agent therefore sends exactly three tags: 154, 155 and 193.
     */
    protected void requestAgentCreateEdit(String administratorId, Agent agent, boolean onlyPassword) {

        if (agent == null || mContext == null || mHandler == null)
            return;

        String title;
        String dataVerification;
        if (agent.getAgentId().equals("")) {
            title = "Agent Create";
            requestCmd = LibManager.getKeysLabel(28);
            dataVerification = LibEntryControl.controlAgentCreateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
        } else {
            title = "Agent Edit";
            requestCmd = LibManager.getKeysLabel(30);
            dataVerification = LibEntryControl.controlAgentEditDataEntry(DemoModeManager.isUsingAsDemo(mContext));
        }

        if (dataVerification.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
            } catch (IOException e) {
                LibLogging.writeLibLogError(title, "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {
                LibLogging.writeLibLogError(title, "FileNotFoundException - can't create FileOutputStream " + e);
            }

            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                // The administrator id is written first in both create and edit, without a check
                // on its value.
                serializer = LibManager.addTag(serializer, 154, administratorId);

                if (!agent.getAgentId().equals(""))
                    serializer = LibManager.addTag(serializer, 155, agent.getAgentId());
                if (!agent.getPassword().equals(""))
                    serializer = LibManager.addTag(serializer, 193, SHA1Cipher.encryptPassword(agent.getPassword()));
                // The full profile follows in a fixed order: business details, contact, address,
                // bank account, card, then rates.
                if (!onlyPassword) {
                    serializer = LibManager.addTag(serializer, 186, agent.getDBA());
                    serializer = LibManager.addTag(serializer, 500, agent.getTaxId());
                    serializer = LibManager.addTag(serializer, 189, agent.getFirstName());
                    serializer = LibManager.addTag(serializer, 190, agent.getLastName());
                    serializer = LibManager.addTag(serializer, 501, agent.getSSN());
                    serializer = LibManager.addTag(serializer, 191, agent.getPhoneNumber());
                    serializer = LibManager.addTag(serializer, 192, agent.getEmailAddress().toLowerCase(Locale.ROOT));
                    serializer = LibManager.addTag(serializer, 502, agent.getAddress().getPostalAddress());
                    serializer = LibManager.addTag(serializer, 503, agent.getAddress().getAptSuite());
                    serializer = LibManager.addTag(serializer, 504, agent.getAddress().getCity());
                    serializer = LibManager.addTag(serializer, 505, agent.getAddress().getZipCode());
                    serializer = LibManager.addTag(serializer, 506, agent.getAddress().getUsaState());
                    serializer = LibManager.addTag(serializer, 507, agent.getAccountName());
                    serializer = LibManager.addTag(serializer, 508, agent.getAccountType());
                    serializer = LibManager.addTag(serializer, 509, agent.getAccountRoutingNumber());
                    serializer = LibManager.addTag(serializer, 510, agent.getAccountNumber());
                    // Card fields come from getCardInfo(), tags 555 to 560: holder name, number,
                    // expiry month, expiry year, CVV and billing zip code.
                    serializer = LibManager.addTag(serializer, 555, agent.getCardInfo().getCardHolderName());
                    serializer = LibManager.addTag(serializer, 556, agent.getCardInfo().getCardNumber());
                    serializer = LibManager.addTag(serializer, 557, agent.getCardInfo().getCardExpirationMonth());
                    serializer = LibManager.addTag(serializer, 558, agent.getCardInfo().getCardExpirationYear());
                    serializer = LibManager.addTag(serializer, 559, agent.getCardInfo().getCardCVVNumber());
                    serializer = LibManager.addTag(serializer, 560, agent.getCardInfo().getCardBillingZipCode());
                    // The rates run in pairs from 512/513 for Visa to 526/527 for keyed entry,
                    // each pair a percentage tag followed by an additional-amount tag. The monthly
                    // payment is 511 and the charge-back 528.
                    serializer = LibManager.addTag(serializer, 511, agent.getRateMonthlyPayment());
                    serializer = LibManager.addTag(serializer, 512, agent.getRateVisaPercentage());
                    serializer = LibManager.addTag(serializer, 513, agent.getRateVisaAdditionalAmount());
                    serializer = LibManager.addTag(serializer, 514, agent.getRateMasterCardPercentage());
                    serializer = LibManager.addTag(serializer, 515, agent.getRateMasterCardAdditionalAmount());
                    serializer = LibManager.addTag(serializer, 516, agent.getRateDiscoverPercentage());
                    serializer = LibManager.addTag(serializer, 517, agent.getRateDiscoverAdditionalAmount());
                    serializer = LibManager.addTag(serializer, 518, agent.getRateDinerPercentage());
                    serializer = LibManager.addTag(serializer, 519, agent.getRateDinerAdditionalAmount());
                    serializer = LibManager.addTag(serializer, 520, agent.getRateAmericanExpressPercentage());
                    serializer = LibManager.addTag(serializer, 521, agent.getRateAmericanExpressAdditionalAmount());
                    serializer = LibManager.addTag(serializer, 522, agent.getRateJCBPercentage());
                    serializer = LibManager.addTag(serializer, 523, agent.getRateJCBAdditionalAmount());
                    serializer = LibManager.addTag(serializer, 524, agent.getRateLoyaltyCardPercentage());
                    serializer = LibManager.addTag(serializer, 525, agent.getRateLoyaltyCardAdditionalAmount());
                    serializer = LibManager.addTag(serializer, 526, agent.getRateKeyedEntryCardPercentage());
                    serializer = LibManager.addTag(serializer, 527, agent.getRateKeyedEntryCardAdditionalAmount());
                    serializer = LibManager.addTag(serializer, 528, agent.getRateChargeBack());
                }

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {
                LibLogging.writeLibLogError(title, "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String values = LibEntryControl.getContents(xml_file);

            // the request may hold card, account and SSN data, so only its size is logged
            LibLogging.writeLibLogError("Request " + title, "request length: " + values.length());
            if (!values.equals(""))
                addReqestToServer(values);
            else
                serverResponse.requestStartedOrFailed(requestCmd, false, title + " - Request Error", -6);

            xml_file.delete();
        } else
            serverResponse.requestStartedOrFailed(requestCmd, false, title + " - Error Data: " + dataVerification, -6);

    }
	
	/**
	 * Fetches one agent: tag 155 with the agent's id under label 31. Nothing happens when the
	 * agent, Context or Handler is null.
	 */
	protected void requestAgentInfo(Agent agent)
	{
		if(agent != null && mContext != null && mHandler != null)
		{
			requestCmd = LibManager.getKeysLabel(31);
			String dataVerification = LibEntryControl.controlAgentInfoDataEntry(DemoModeManager.isUsingAsDemo(mContext));
			if(dataVerification.equals(""))
			{
				File xml_file = null;
				try { 
					xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());							
				} catch (IOException e) {
					LibLogging.writeLibLogError("Agent Info", "IOException - exception in createNewFile() method " + e);
				} 	
				
				FileOutputStream fileos = null;        
				try {          
					fileos = new FileOutputStream(xml_file);
				} catch (FileNotFoundException e) {
					LibLogging.writeLibLogError("Agent Info", "FileNotFoundException - can't create FileOutputStream " + e);
				}        
				XmlSerializer serializer = Xml.newSerializer();
				try 
				{
					serializer.setOutput(fileos, "UTF-8");
					serializer.startDocument(null, null);
					serializer.startTag(null, requestCmd);
					
					serializer = LibManager.addTag(serializer, 155, agent.getAgentId());
					
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				} catch (Exception e) {
					LibLogging.writeLibLogError("Agent Info", "Exception - error occurred while creating xml file " + e);
					try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
				} 
				String values = LibEntryControl.getContents(xml_file);
				LibLogging.writeLibLogError("Request Agent Info", values);
				if(!values.equals("")){
					addReqestToServer(values);
				}
				else{
					serverResponse.requestStartedOrFailed(requestCmd, false, "Agent Info - Request Error", -6);
				}
				xml_file.delete();
			}
			else{
				serverResponse.requestStartedOrFailed(requestCmd, false, "Agent Info - Error Data: " + dataVerification, -6);
			}
		}
	}
		
	/**
	 * Lists the merchants of the given agent: tag 155 under label 35. A null Context or Handler
	 * makes it do nothing.
	 */
	protected void requestMerchantList(String agentId)
	{		
		if(mContext != null && mHandler != null)
		{
			requestCmd = LibManager.getKeysLabel(35);
			String dataVerification = LibEntryControl.controlMerchantListDataEntry(DemoModeManager.isUsingAsDemo(mContext));
			if(dataVerification.equals(""))
			{
				File xml_file = null;
				try { 
					xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());							
				} catch (IOException e) {
					LibLogging.writeLibLogError("Merchant List", "IOException - exception in createNewFile() method " + e);
				} 	
				
				FileOutputStream fileos = null;        
				try {          
					fileos = new FileOutputStream(xml_file);
				} catch (FileNotFoundException e) {
					LibLogging.writeLibLogError("Merchant List", "FileNotFoundException - can't create FileOutputStream " + e);
				}        
				XmlSerializer serializer = Xml.newSerializer();
				try 
				{
					serializer.setOutput(fileos, "UTF-8");
					serializer.startDocument(null, null);
					serializer.startTag(null, requestCmd);
					
					serializer = LibManager.addTag(serializer, 155,agentId);
					
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				} catch (Exception e) {
					LibLogging.writeLibLogError("Merchant List", "Exception - error occurred while creating xml file " + e);
					try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
				} 
				String values = LibEntryControl.getContents(xml_file);
				LibLogging.writeLibLogError("Request Merchant List", values);
				if(!values.equals(""))
					addReqestToServer(values);
				else{
					serverResponse.requestStartedOrFailed(requestCmd, false, "Merchant List - Request Error", -6);
				}
				xml_file.delete();
			}
			else{
				serverResponse.requestStartedOrFailed(requestCmd, false, "Merchant List - Error Data: " + dataVerification, -6);
			}
		}
		
	}
	
	/**
	 * An empty merchant id selects create, label 33, otherwise edit, label 36. The method does
	 * nothing unless the merchant has a receipt. password must not be null: an empty string leaves
	 * out tag 193, and any other value is replaced by its SHA1Cipher form before writing. With
	 * onlyPassword set, only the agent id, the merchant id on edit and the password are sent.
	 */
	protected void requestMerchantCreateEdit(String agentId, Merchant merchant, String password, boolean onlyPassword)
	{
		if(merchant != null && merchant.getReceipt() != null && mContext != null && mHandler != null)
		{
			// The title is derived from the same empty-id test used to choose the command, so log
			// entries and messages match the branch taken.
			String d = merchant.getMerchantId().equals("") ? "Merchant Create" : "Merchant Edit";
			String dataVerification = "";
			if(merchant.getMerchantId().equals(""))
			{
				requestCmd = LibManager.getKeysLabel(33);
				dataVerification = LibEntryControl.controlMerchantCreateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
			}
			else
			{
				requestCmd = LibManager.getKeysLabel(36);
				dataVerification = LibEntryControl.controlMerchantEditDataEntry(DemoModeManager.isUsingAsDemo(mContext));
			}
			if(dataVerification.equals(""))
			{
				File xml_file = null;
				try { 
					xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());							
				} catch (IOException e) {
					LibLogging.writeLibLogError(d, "IOException - exception in createNewFile() method " + e);
				} 	
				
				FileOutputStream fileos = null;        
				try {          
					fileos = new FileOutputStream(xml_file);
				} catch (FileNotFoundException e) {
					LibLogging.writeLibLogError(d, "FileNotFoundException - can't create FileOutputStream " + e);
				}        
				XmlSerializer serializer = Xml.newSerializer();
				try 
				{
					serializer.setOutput(fileos, "UTF-8");
					serializer.startDocument(null, null);
					serializer.startTag(null, requestCmd);
					
					serializer = LibManager.addTag(serializer, 155, agentId);
					if(!merchant.getMerchantId().equals(""))
						serializer = LibManager.addTag(serializer, 156, merchant.getMerchantId());
					if(!password.equals("")){
						// The transformed value replaces the local password variable only; the
						// caller's string is untouched, as Java passes references by value.
						password = SHA1Cipher.encryptPassword(password);
						serializer = LibManager.addTag(serializer, 193, password);
					}
					
					if(!onlyPassword){
						serializer = LibManager.addTag(serializer, 186, merchant.getDBA());
						serializer = LibManager.addTag(serializer, 500, merchant.getTaxId());
						serializer = LibManager.addTag(serializer, 189, merchant.getFirstName());
						serializer = LibManager.addTag(serializer, 190, merchant.getLastName());
						serializer = LibManager.addTag(serializer, 501, merchant.getSSN());
						serializer = LibManager.addTag(serializer, 191, merchant.getPhoneNumber());
						serializer = LibManager.addTag(serializer, 192, merchant.getEmailAddress().toLowerCase(Locale.ROOT));
						serializer = LibManager.addTag(serializer, 194, merchant.getWebsite());
						serializer = LibManager.addTag(serializer, 502, merchant.getAddress().getPostalAddress());
						serializer = LibManager.addTag(serializer, 503, merchant.getAddress().getAptSuite());
						serializer = LibManager.addTag(serializer, 504, merchant.getAddress().getCity());
						serializer = LibManager.addTag(serializer, 505, merchant.getAddress().getZipCode());
						serializer = LibManager.addTag(serializer, 506, merchant.getAddress().getUsaState());					
						// The order flag is written through the boolean overload of addTag.
						serializer = LibManager.addTag(serializer, 195, merchant.isOrderEnabled());
						serializer = LibManager.addTag(serializer, 529, merchant.getMerchantCategory());
						serializer = LibManager.addTag(serializer, 530, merchant.getMerchantType());
						serializer = LibManager.addTag(serializer, 531, merchant.getMerchantCode());
						
						serializer = LibManager.addTag(serializer, 507, merchant.getAccountName());
						serializer = LibManager.addTag(serializer, 508, merchant.getAccountType());
						serializer = LibManager.addTag(serializer, 509, merchant.getAccountRoutingNumber());
						serializer = LibManager.addTag(serializer, 510, merchant.getAccountNumber());
						
						serializer = LibManager.addTag(serializer, 555, merchant.getCardInfo().getCardHolderName());
						serializer = LibManager.addTag(serializer, 556, merchant.getCardInfo().getCardNumber());
						serializer = LibManager.addTag(serializer, 557, merchant.getCardInfo().getCardExpirationMonth());
						serializer = LibManager.addTag(serializer, 558, merchant.getCardInfo().getCardExpirationYear());
						serializer = LibManager.addTag(serializer, 559, merchant.getCardInfo().getCardCVVNumber());
						serializer = LibManager.addTag(serializer, 560, merchant.getCardInfo().getCardBillingZipCode());
						
						// An empty default terminal id is left out rather than sent as an empty
						// element.
						if(!merchant.getDefaultTerminalId().equals(""))
							serializer = LibManager.addTag(serializer, 159, merchant.getDefaultTerminalId());
						
						serializer = LibManager.addTag(serializer, 511, merchant.getRateMonthlyPayment());
						serializer = LibManager.addTag(serializer, 512, merchant.getRateVisaPercentage());
						serializer = LibManager.addTag(serializer, 513, merchant.getRateVisaAdditionalAmount());
						serializer = LibManager.addTag(serializer, 514, merchant.getRateMasterCardPercentage());
						serializer = LibManager.addTag(serializer, 515, merchant.getRateMasterCardAdditionalAmount());
						serializer = LibManager.addTag(serializer, 516, merchant.getRateDiscoverPercentage());
						serializer = LibManager.addTag(serializer, 517, merchant.getRateDiscoverAdditionalAmount());
						serializer = LibManager.addTag(serializer, 518, merchant.getRateDinerPercentage());
						serializer = LibManager.addTag(serializer, 519, merchant.getRateDinerAdditionalAmount());
						serializer = LibManager.addTag(serializer, 520, merchant.getRateAmericanExpressPercentage());
						serializer = LibManager.addTag(serializer, 521, merchant.getRateAmericanExpressAdditionalAmount());
						serializer = LibManager.addTag(serializer, 522, merchant.getRateJCBPercentage());
						serializer = LibManager.addTag(serializer, 523, merchant.getRateJCBAdditionalAmount());
						serializer = LibManager.addTag(serializer, 524, merchant.getRateLoyaltyCardPercentage());
						serializer = LibManager.addTag(serializer, 525, merchant.getRateLoyaltyCardAdditionalAmount());
						serializer = LibManager.addTag(serializer, 526, merchant.getRateKeyedEntryCardPercentage());
						serializer = LibManager.addTag(serializer, 527, merchant.getRateKeyedEntryCardAdditionalAmount());							
						serializer = LibManager.addTag(serializer, 528, merchant.getRateChargeBack());
						
						// contract data is only sent when creating a new merchant
						if(merchant.getMerchantId().equals(""))
						{
							serializer = LibManager.addTag(serializer, 532, merchant.getSignaturePersonalGuarantee64());
							serializer = LibManager.addTag(serializer, 533, merchant.getSignatureAuthorization64());
							// The contract date goes through addTagDate, which takes the numeric
							// date and formats the tag itself.
							serializer = LibManager.addTagDate(serializer, 534, merchant.getContractDate());
							serializer = LibManager.addTag(serializer, 535, merchant.getContractAdvisor());
						}
						
						// The acceptance fields are optional. An empty user name or a date of 0
						// means not set, and the tag is skipped.
						if(!merchant.getAcceptanceUserName().equals(""))
							serializer = LibManager.addTag(serializer, 536, merchant.getAcceptanceUserName());
						if(merchant.getAcceptanceDate() != 0)
							serializer = LibManager.addTagDate(serializer, 537, merchant.getAcceptanceDate());
						
						// The receipt's four header lines and four footer lines fill tags 200 to
						// 207 in order. The guard already ensured getReceipt() is not null.
						serializer = LibManager.addTag(serializer, 200, merchant.getReceipt().getReceiptHeader1());
						serializer = LibManager.addTag(serializer, 201, merchant.getReceipt().getReceiptHeader2());
						serializer = LibManager.addTag(serializer, 202, merchant.getReceipt().getReceiptHeader3());
						serializer = LibManager.addTag(serializer, 203, merchant.getReceipt().getReceiptHeader4());								
						serializer = LibManager.addTag(serializer, 204, merchant.getReceipt().getReceiptFooter1());
						serializer = LibManager.addTag(serializer, 205, merchant.getReceipt().getReceiptFooter2());
						serializer = LibManager.addTag(serializer, 206, merchant.getReceipt().getReceiptFooter3());
						serializer = LibManager.addTag(serializer, 207, merchant.getReceipt().getReceiptFooter4());
					}
					
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				} catch (Exception e) {
					// This builder logs through writeLibLogException, passing the exception object
					// separately from the message.
					LibLogging.writeLibLogException(d, "Exception - error occurred while creating xml file ", e);
					try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
				} 
				String values = LibEntryControl.getContents(xml_file);
				// the request holds card, account and password data, so its contents are not logged
				LibLogging.writeLibLogError("Request " + d, "request created");
				if(!values.equals("")){
					addReqestToServer(values);
				}
				else{
					serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Request Error", -6);
				}
				xml_file.delete();
			}
			else{
				serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Error Data: " + dataVerification, -6);
			}
		}
	}
	
	/**
	 * Sign-up, label 34, requires a merchant without an id, a non-empty password and a receipt;
	 * otherwise nothing happens. Unlike create/edit there is no password-only mode. The profile,
	 * bank, card, rates, contract data and receipt lines are always written, and the deactivation
	 * level is added when non-zero. password must not be null, since equals is called on it in the
	 * guard.
	 */
	protected void requestMerchantSignUp(String agentId, Merchant merchant, String password)
	{
		String d= "Merchant Sign Up";
		if(merchant != null && merchant.getReceipt() != null && merchant.getMerchantId().equals("") && !password.equals("") && mContext != null && mHandler != null)
		{
			requestCmd = LibManager.getKeysLabel(34);
			String dataVerification = LibEntryControl.controlMerchantSignUpDataEntry(DemoModeManager.isUsingAsDemo(mContext));		
			if(dataVerification.equals(""))
			{
				File xml_file = null;
				try { 
					xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());							
				} catch (IOException e) {
					LibLogging.writeLibLogError(d, "IOException - exception in createNewFile() method " + e);
				} 	
				
				FileOutputStream fileos = null;        
				try {          
					fileos = new FileOutputStream(xml_file);
				} catch (FileNotFoundException e) {
					LibLogging.writeLibLogError(d, "FileNotFoundException - can't create FileOutputStream " + e);
				}        
				XmlSerializer serializer = Xml.newSerializer();
				try 
				{
					serializer.setOutput(fileos, "UTF-8");
					serializer.startDocument(null, null);
					serializer.startTag(null, requestCmd);
					
					serializer = LibManager.addTag(serializer, 155, agentId);
					if (!merchant.getMerchantId().equals(""))
						serializer = LibManager.addTag(serializer, 156, merchant.getMerchantId());
					
					// The password is transformed once into a separate variable, leaving the
					// parameter itself unchanged, and written as tag 193.
					String cipherPassword = SHA1Cipher.encryptPassword(password);

					serializer = LibManager.addTag(serializer, 193, cipherPassword);
					serializer = LibManager.addTag(serializer, 186, merchant.getDBA());
					serializer = LibManager.addTag(serializer, 500, merchant.getTaxId());
					serializer = LibManager.addTag(serializer, 189, merchant.getFirstName());
					serializer = LibManager.addTag(serializer, 190, merchant.getLastName());
					serializer = LibManager.addTag(serializer, 501, merchant.getSSN());
					serializer = LibManager.addTag(serializer, 191, merchant.getPhoneNumber());
					serializer = LibManager.addTag(serializer, 192, merchant.getEmailAddress().toLowerCase(Locale.ROOT));
					serializer = LibManager.addTag(serializer, 194, merchant.getWebsite());
					serializer = LibManager.addTag(serializer, 502, merchant.getAddress().getPostalAddress());
					serializer = LibManager.addTag(serializer, 503, merchant.getAddress().getAptSuite());
					serializer = LibManager.addTag(serializer, 504, merchant.getAddress().getCity());
					serializer = LibManager.addTag(serializer, 505, merchant.getAddress().getZipCode());
					serializer = LibManager.addTag(serializer, 506, merchant.getAddress().getUsaState());					
					serializer = LibManager.addTag(serializer, 195, merchant.isOrderEnabled());
					serializer = LibManager.addTag(serializer, 529, merchant.getMerchantCategory());
					serializer = LibManager.addTag(serializer, 530, merchant.getMerchantType());
					serializer = LibManager.addTag(serializer, 531, merchant.getMerchantCode());
					
					serializer = LibManager.addTag(serializer, 507, merchant.getAccountName());
					serializer = LibManager.addTag(serializer, 508, merchant.getAccountType());
					serializer = LibManager.addTag(serializer, 509, merchant.getAccountRoutingNumber());
					serializer = LibManager.addTag(serializer, 510, merchant.getAccountNumber());
					
					serializer = LibManager.addTag(serializer, 555, merchant.getCardInfo().getCardHolderName());
					serializer = LibManager.addTag(serializer, 556, merchant.getCardInfo().getCardNumber());
					serializer = LibManager.addTag(serializer, 557, merchant.getCardInfo().getCardExpirationMonth());
					serializer = LibManager.addTag(serializer, 558, merchant.getCardInfo().getCardExpirationYear());
					serializer = LibManager.addTag(serializer, 559, merchant.getCardInfo().getCardCVVNumber());
					serializer = LibManager.addTag(serializer, 560, merchant.getCardInfo().getCardBillingZipCode());
					
					if(!merchant.getDefaultTerminalId().equals(""))
						serializer = LibManager.addTag(serializer, 159, merchant.getDefaultTerminalId());
					
					serializer = LibManager.addTag(serializer, 511, merchant.getRateMonthlyPayment());
					serializer = LibManager.addTag(serializer, 512, merchant.getRateVisaPercentage());
					serializer = LibManager.addTag(serializer, 513, merchant.getRateVisaAdditionalAmount());
					serializer = LibManager.addTag(serializer, 514, merchant.getRateMasterCardPercentage());
					serializer = LibManager.addTag(serializer, 515, merchant.getRateMasterCardAdditionalAmount());
					serializer = LibManager.addTag(serializer, 516, merchant.getRateDiscoverPercentage());
					serializer = LibManager.addTag(serializer, 517, merchant.getRateDiscoverAdditionalAmount());
					serializer = LibManager.addTag(serializer, 518, merchant.getRateDinerPercentage());
					serializer = LibManager.addTag(serializer, 519, merchant.getRateDinerAdditionalAmount());
					serializer = LibManager.addTag(serializer, 520, merchant.getRateAmericanExpressPercentage());
					serializer = LibManager.addTag(serializer, 521, merchant.getRateAmericanExpressAdditionalAmount());
					serializer = LibManager.addTag(serializer, 522, merchant.getRateJCBPercentage());
					serializer = LibManager.addTag(serializer, 523, merchant.getRateJCBAdditionalAmount());
					serializer = LibManager.addTag(serializer, 524, merchant.getRateLoyaltyCardPercentage());
					serializer = LibManager.addTag(serializer, 525, merchant.getRateLoyaltyCardAdditionalAmount());
					serializer = LibManager.addTag(serializer, 526, merchant.getRateKeyedEntryCardPercentage());
					serializer = LibManager.addTag(serializer, 527, merchant.getRateKeyedEntryCardAdditionalAmount());							
					serializer = LibManager.addTag(serializer, 528, merchant.getRateChargeBack());
					
					// Contract signatures and data are always sent here, because sign-up only ever
					// creates a merchant.
					serializer = LibManager.addTag(serializer, 532, merchant.getSignaturePersonalGuarantee64());
					serializer = LibManager.addTag(serializer, 533, merchant.getSignatureAuthorization64());
					serializer = LibManager.addTagDate(serializer, 534, merchant.getContractDate());
					serializer = LibManager.addTag(serializer, 535, merchant.getContractAdvisor());
					
					if(!merchant.getAcceptanceUserName().equals(""))
						serializer = LibManager.addTag(serializer, 536, merchant.getAcceptanceUserName());
					if(merchant.getAcceptanceDate() != 0)
						serializer = LibManager.addTagDate(serializer, 537, merchant.getAcceptanceDate());
					
					serializer = LibManager.addTag(serializer, 200, merchant.getReceipt().getReceiptHeader1());
					serializer = LibManager.addTag(serializer, 201, merchant.getReceipt().getReceiptHeader2());
					serializer = LibManager.addTag(serializer, 202, merchant.getReceipt().getReceiptHeader3());
					serializer = LibManager.addTag(serializer, 203, merchant.getReceipt().getReceiptHeader4());								
					serializer = LibManager.addTag(serializer, 204, merchant.getReceipt().getReceiptFooter1());
					serializer = LibManager.addTag(serializer, 205, merchant.getReceipt().getReceiptFooter2());
					serializer = LibManager.addTag(serializer, 206, merchant.getReceipt().getReceiptFooter3());
					serializer = LibManager.addTag(serializer, 207, merchant.getReceipt().getReceiptFooter4());
					
					// A deactivation level of 0 counts as not set, and tag 539 is left out.
					if (merchant.getDeactivationLevel()!= 0)
						serializer = LibManager.addTag(serializer, 539, merchant.getDeactivationLevel());

					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				} catch (Exception e) {
					LibLogging.writeLibLogException(d, "Exception - error occurred while creating xml file ", e);
					try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
				} 
				String values = LibEntryControl.getContents(xml_file);
				// the request holds card, account and password data, so its contents are not logged
				LibLogging.writeLibLogError("Request " + d, "request created");
				if(!values.equals("")){
					addReqestToServer(values);
				}
				else{
					serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Request Error", -6);
				}
				xml_file.delete();
			}
			else{
				serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Error Data: " + dataVerification, -6);
			}
		}		
	}	
	
	//*** General Information
	protected void requestMerchantInfo(Merchant merchant) {
		// Fetches one merchant by id: tag 156 under label 37. Nothing else from the Merchant
		// object is sent.
		if (merchant != null && mContext != null && mHandler != null) {
			requestCmd = LibManager.getKeysLabel(37);
			String dataVerification = LibEntryControl.controlMerchantInfoDataEntry(DemoModeManager.isUsingAsDemo(mContext));
			
			if (dataVerification.equals("")) {
				File xml_file = null;
				try {
					xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
				} catch (IOException e1) {
					LibLogging.writeLibLogError("Merchant Info", "IOException - exception in createNewFile() method " + e1);					
				}
				FileOutputStream fileos = null;
				try {
					fileos= new FileOutputStream(xml_file);
				} catch (FileNotFoundException e) {
					LibLogging.writeLibLogError("Merchant Info", "FileNotFoundException - can't create FileOutputStream " + e);
				}
				XmlSerializer serializer = Xml.newSerializer();
				try {
					serializer.setOutput(fileos, "UTF-8");
					serializer.startDocument(null, null);
					serializer.startTag(null, requestCmd);
					serializer = LibManager.addTag(serializer, 156, merchant.getMerchantId());
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				} catch (Exception e) {
					LibLogging.writeLibLogError("Merchant Info", "Exception - error occurred while creating xml file " + e);
					try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
				}
				String values = LibEntryControl.getContents(xml_file);
				LibLogging.writeLibLogError("Request Merchant Info", values);
				if (!values.equals("")) {
					addReqestToServer(values);
				} else {
					serverResponse.requestStartedOrFailed(requestCmd, false, "Merchant Info - Request Error", -6);
				}
				xml_file.delete();
			} else {
				serverResponse.requestStartedOrFailed(requestCmd, false, "Merchant Info - Error Data: " +dataVerification, -6);
			}
		}		
	}
	
	// ***** Merchant User
	protected void requestMerchantUserList(String merchantId) {
		// Lists the users of the given merchant: tag 156 under label 40. Only Context and Handler
		// are checked.
		if (mContext != null && mHandler != null) {
			requestCmd = LibManager.getKeysLabel(40);
			String dataVerification = LibEntryControl.controlMerchantUserListDataEntry(DemoModeManager.isUsingAsDemo(mContext));
			
			if (dataVerification.equals("")) {
				File xml_file = null;
				try {
					xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
				} catch (IOException e1) {
					LibLogging.writeLibLogError("MerchantUser List", "IOException - exception in createNewFile() method " + e1);					
				}
				FileOutputStream fileos = null;
				try {
					fileos= new FileOutputStream(xml_file);
				} catch (FileNotFoundException e) {
					LibLogging.writeLibLogError("MerchantUser List", "FileNotFoundException - can't create FileOutputStream " + e);
				}
				XmlSerializer serializer = Xml.newSerializer();
				try {
					serializer.setOutput(fileos, "UTF-8");
					serializer.startDocument(null, null);
					serializer.startTag(null, requestCmd);
					serializer = LibManager.addTag(serializer, 156, merchantId);
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				} catch (Exception e) {
					LibLogging.writeLibLogError("MerchantUser List", "Exception - error occurred while creating xml file " + e);
					try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
				}
				String values = LibEntryControl.getContents(xml_file);
				LibLogging.writeLibLogError("Request MerchantUser List", values);
				if (!values.equals("")) {
					addReqestToServer(values);
				} else {
					serverResponse.requestStartedOrFailed(requestCmd, false, "MerchantUser List - Request Error", -6);
				}
				xml_file.delete();
			} else {
				serverResponse.requestStartedOrFailed(requestCmd, false, "MerchantUser List - Error Data: " +dataVerification, -6);
			}
		}
	}

	/**
	 * An empty user id selects create, label 39, otherwise edit, label 41. The merchant id is
	 * always written and the user id only on edit. The password is written in SHA1Cipher form only
	 * when entered. changeOnlyPassword leaves out the super-user flag and every personal and
	 * address tag.
	 */
	protected void requestMerchantUserCreateEdit(String merchantId, MerchantUser merchantUser, boolean changeOnlyPassword) {
		if (merchantUser != null && mContext != null && mHandler != null) {
			String title = "";
			String dataVerification = "";
			if (merchantUser.getMerchantUserId().equals("")) {
				title = "MerchantUser Create";
				requestCmd = LibManager.getKeysLabel(39);
				dataVerification = LibEntryControl.controlMerchantUserCreateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
			} else {
				title = "MerchantUser Edit";
				requestCmd = LibManager.getKeysLabel(41);
				dataVerification = LibEntryControl.controlMerchantUserEditDataEntry(DemoModeManager.isUsingAsDemo(mContext));
			}
			
			if (dataVerification.equals("")) {
				File xml_file = null;
				try {
					xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
				} catch (IOException e1) {
					LibLogging.writeLibLogError(title, "IOException - exception in createNewFile() method " + e1);					
				}
				FileOutputStream fileos = null;
				try {
					fileos= new FileOutputStream(xml_file);
				} catch (FileNotFoundException e) {
					LibLogging.writeLibLogError(title, "FileNotFoundException - can't create FileOutputStream " + e);
				}
				XmlSerializer serializer = Xml.newSerializer();
				try {
					serializer.setOutput(fileos, "UTF-8");
					serializer.startDocument(null, null);
					serializer.startTag(null, requestCmd);
					serializer = LibManager.addTag(serializer, 156, merchantId);
					
					if (!merchantUser.getMerchantUserId().equals("")) {
						serializer = LibManager.addTag(serializer, 157, merchantUser.getMerchantUserId());
					}
					
					// getPassword() must not return null; an empty string means no password tag.
					if (!merchantUser.getPassword().equals("")) {
						serializer = LibManager.addTag(serializer, 193, SHA1Cipher.encryptPassword(merchantUser.getPassword()));						
					}
					
					if (!changeOnlyPassword) {					
						// The super-user flag, tag 184, goes through the boolean overload and is
						// sent only outside password-only mode.
						serializer = LibManager.addTag(serializer, 184, merchantUser.isSuperUser());
						serializer = LibManager.addTag(serializer, 189, merchantUser.getFirstName());
						serializer = LibManager.addTag(serializer, 190, merchantUser.getLastName());
						serializer = LibManager.addTag(serializer, 501, merchantUser.getSSN());
						serializer = LibManager.addTag(serializer, 191, merchantUser.getPhoneNumber());
						serializer = LibManager.addTag(serializer, 192, merchantUser.getEmailAddress().toLowerCase(Locale.ROOT));
						serializer = LibManager.addTag(serializer, 502, merchantUser.getAddress().getPostalAddress());
						serializer = LibManager.addTag(serializer, 503, merchantUser.getAddress().getAptSuite());
						serializer = LibManager.addTag(serializer, 504, merchantUser.getAddress().getCity());
						serializer = LibManager.addTag(serializer, 505, merchantUser.getAddress().getZipCode());
						serializer = LibManager.addTag(serializer, 506, merchantUser.getAddress().getUsaState());					
					}
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				} catch (Exception e) {
					LibLogging.writeLibLogError(title, "Exception - error occurred while creating xml file " + e);
					try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
				}
				String values = LibEntryControl.getContents(xml_file);
				// The request holds the password hash and personal data, so its content is not logged
				LibLogging.writeLibLogError("Request " + title, "request content not logged");
				if (!values.equals("")) {
					addReqestToServer(values);
				} else {
					serverResponse.requestStartedOrFailed(requestCmd, false, title + " - Request Error", -6);
				}
				xml_file.delete();
			} else {
				serverResponse.requestStartedOrFailed(requestCmd, false, title + " - Error Data: " +dataVerification, -6);
			}
		}
	}

	/**
	 * Uses the edit command, label 41, but has its own validation. It sends only the merchant id,
	 * the user id and the super-user flag, so the role changes without the profile being resent.
	 */
	protected void requestMerchantUserType(String merchantId, MerchantUser merchantUser) {
		if (merchantUser != null && mContext != null && mHandler != null) {
			requestCmd = LibManager.getKeysLabel(41);			
			String dataVerification = LibEntryControl.controlMerchantUserTypeDataEntry(DemoModeManager.isUsingAsDemo(mContext));
			if (dataVerification.equals("")) {
				File xml_file = null;
				try {
					xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
				} catch (IOException e1) {
					LibLogging.writeLibLogError("MerchantUser Type", "IOException - exception in createNewFile() method " + e1);					
				}
				FileOutputStream fileos = null;
				try {
					fileos= new FileOutputStream(xml_file);
				} catch (FileNotFoundException e) {
					LibLogging.writeLibLogError("MerchantUser Type", "FileNotFoundException - can't create FileOutputStream " + e);
				}
				XmlSerializer serializer = Xml.newSerializer();
				try {
					serializer.setOutput(fileos, "UTF-8");
					serializer.startDocument(null, null);
					serializer.startTag(null, requestCmd);
					serializer = LibManager.addTag(serializer, 156, merchantId);
					serializer = LibManager.addTag(serializer, 157, merchantUser.getMerchantUserId());
					serializer = LibManager.addTag(serializer, 184, merchantUser.isSuperUser());
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				} catch (Exception e) {
					LibLogging.writeLibLogError("MerchantUser Type", "Exception - error occurred while creating xml file " + e);
					try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
				}
				String values = LibEntryControl.getContents(xml_file);
				LibLogging.writeLibLogError("Request MerchantUser Type", values);
				if (!values.equals("")) {
					addReqestToServer(values);
				} else {
					serverResponse.requestStartedOrFailed(requestCmd, false, "MerchantUser Type - Request Error", -6);
				}
				xml_file.delete();
			} else {
				serverResponse.requestStartedOrFailed(requestCmd, false, "MerchantUser Type - Error Data: " +dataVerification, -6);
			}
		}
	}

	/**
	 * Fetches one merchant user: tag 157 with the user id under label 42.
	 */
	protected void requestMerchantUserInfo(MerchantUser merchantUser) {
		if (merchantUser != null && mContext != null && mHandler != null) {
			requestCmd = LibManager.getKeysLabel(42);			
			String dataVerification = LibEntryControl.controlMerchantUserInfoDataEntry(DemoModeManager.isUsingAsDemo(mContext));
			if (dataVerification.equals("")) {
				File xml_file = null;
				try {
					xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
				} catch (IOException e1) {
					LibLogging.writeLibLogError("MerchantUser Info", "IOException - exception in createNewFile() method " + e1);					
				}
				FileOutputStream fileos = null;
				try {
					fileos= new FileOutputStream(xml_file);
				} catch (FileNotFoundException e) {
					LibLogging.writeLibLogError("MerchantUser Info", "FileNotFoundException - can't create FileOutputStream " + e);
				}
				XmlSerializer serializer = Xml.newSerializer();
				try {
					serializer.setOutput(fileos, "UTF-8");
					serializer.startDocument(null, null);
					serializer.startTag(null, requestCmd);
					serializer = LibManager.addTag(serializer, 157, merchantUser.getMerchantUserId());
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				} catch (Exception e) {
					LibLogging.writeLibLogError("MerchantUser Info", "Exception - error occurred while creating xml file " + e);
					try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
				}
				String values = LibEntryControl.getContents(xml_file);
				LibLogging.writeLibLogError("Request MerchantUser Info", values);
				if (!values.equals("")) {
					addReqestToServer(values);
				} else {
					serverResponse.requestStartedOrFailed(requestCmd, false, "MerchantUser Info - Request Error", -6);
				}
				xml_file.delete();
			} else {
				serverResponse.requestStartedOrFailed(requestCmd, false, "MerchantUser Info - Error Data: " +dataVerification, -6);
			}
		}
	}
		
	/**
	 * Activation requests for users, agents, merchants, terminals and card readers share one
	 * shape. Each sends the entity's id, the active flag as tag 538 and the deactivation level as
	 * tag 539. Here the id is the merchant user id, tag 157, under label 43.
	 */
	protected void requestMerchantUserActivate(MerchantUser merchantUser) {
		if (merchantUser != null && mContext != null && mHandler != null) {
			requestCmd = LibManager.getKeysLabel(43);			
			String dataVerification = LibEntryControl.controlMerchantUserActivateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
			if (dataVerification.equals("")) {
				File xml_file = null;
				try {
					xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
				} catch (IOException e1) {
					LibLogging.writeLibLogError("MerchantUser Activate", "IOException - exception in createNewFile() method " + e1);					
				}
				FileOutputStream fileos = null;
				try {
					fileos= new FileOutputStream(xml_file);
				} catch (FileNotFoundException e) {
					LibLogging.writeLibLogError("MerchantUser Activate", "FileNotFoundException - can't create FileOutputStream " + e);
				}
				XmlSerializer serializer = Xml.newSerializer();
				try {
					serializer.setOutput(fileos, "UTF-8");
					serializer.startDocument(null, null);
					serializer.startTag(null, requestCmd);
					serializer = LibManager.addTag(serializer, 157, merchantUser.getMerchantUserId());
					// The active flag is written through the boolean overload. The deactivation
					// level is always written here, even when it is 0.
					serializer = LibManager.addTag(serializer, 538, merchantUser.isActive());
					serializer = LibManager.addTag(serializer, 539, merchantUser.getDeactivationLevel());				
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				} catch (Exception e) {
					LibLogging.writeLibLogError("MerchantUser Activate", "Exception - error occurred while creating xml file " + e);
					try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
				}
				String values = LibEntryControl.getContents(xml_file);
				LibLogging.writeLibLogError("Request MerchantUser Activate", values);
				if (!values.equals("")) {
					addReqestToServer(values);
				} else {
					serverResponse.requestStartedOrFailed(requestCmd, false, "MerchantUser Activate - Request Error", -6);
				}
				xml_file.delete();
			} else {
				serverResponse.requestStartedOrFailed(requestCmd, false, "MerchantUser Activate - Error Data: " +dataVerification, -6);
			}
		}
	}
	
	// ***** Agent			
	protected void requestAgentActivate(Agent agent) {		
		// Agent variant of activation: the agent id as tag 155 under label 32, followed by tags
		// 538 and 539.
		if (agent != null && mContext != null && mHandler != null) {
			requestCmd = LibManager.getKeysLabel(32);
			String dataVerification = LibEntryControl.controlAgentActivateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
			if (dataVerification.equals("")) {
				File xml_file = null;
				try {
					xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
				} catch (IOException e1) {
					LibLogging.writeLibLogError("Agent Activate", "IOException - exception in createNewFile() method " + e1);					
				}
				FileOutputStream fileos = null;
				try {
					fileos= new FileOutputStream(xml_file);
				} catch (FileNotFoundException e) {
					LibLogging.writeLibLogError("Agent Activate", "FileNotFoundException - can't create FileOutputStream " + e);
				}
				XmlSerializer serializer = Xml.newSerializer();
				try {
					serializer.setOutput(fileos, "UTF-8");
					serializer.startDocument(null, null);
					serializer.startTag(null, requestCmd);
					serializer = LibManager.addTag(serializer, 155, agent.getAgentId());					
					serializer = LibManager.addTag(serializer, 538, agent.isActive());
					serializer = LibManager.addTag(serializer, 539, agent.getDeactivationLevel());				
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				} catch (Exception e) {
					LibLogging.writeLibLogError("Agent Activate", "Exception - error occurred while creating xml file " + e);
					try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
				}
				String values = LibEntryControl.getContents(xml_file);
				LibLogging.writeLibLogError("Request Agent Activate", values);
				if (!values.equals("")) {
					addReqestToServer(values);
				} else {
					serverResponse.requestStartedOrFailed(requestCmd, false, "Agent Activate - Request Error", -6);
				}
				xml_file.delete();
			} else {
				serverResponse.requestStartedOrFailed(requestCmd, false, "Agent Activate - Error Data: " +dataVerification, -6);
			}
		}
	}

	// ***** Merchant

	protected void requestMerchantActivate(Merchant merchant) {
		// Merchant variant of activation: the merchant id as tag 156 under label 38, followed by
		// tags 538 and 539.
		if (merchant != null && mContext != null && mHandler != null) {
			requestCmd = LibManager.getKeysLabel(38);
			String dataVerification = LibEntryControl.controlMerchantActivateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
			if (dataVerification.equals("")) {
				File xml_file = null;
				try {
					xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
				} catch (IOException e1) {
					LibLogging.writeLibLogError("Merchant Activate", "IOException - exception in createNewFile() method " + e1);					
				}
				FileOutputStream fileos = null;
				try {
					fileos= new FileOutputStream(xml_file);
				} catch (FileNotFoundException e) {
					LibLogging.writeLibLogError("Merchant Activate", "FileNotFoundException - can't create FileOutputStream " + e);
				}
				XmlSerializer serializer = Xml.newSerializer();
				try {
					serializer.setOutput(fileos, "UTF-8");
					serializer.startDocument(null, null);
					serializer.startTag(null, requestCmd);
					serializer = LibManager.addTag(serializer, 156, merchant.getMerchantId());					
					serializer = LibManager.addTag(serializer, 538, merchant.isActive());
					serializer = LibManager.addTag(serializer, 539, merchant.getDeactivationLevel());				
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				} catch (Exception e) {
					LibLogging.writeLibLogError("Merchant Activate", "Exception - error occurred while creating xml file " + e);
					try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
				}
				String values = LibEntryControl.getContents(xml_file);
				LibLogging.writeLibLogError("Request Merchant Activate", values);
				if (!values.equals("")) {
					addReqestToServer(values);
				} else {
					serverResponse.requestStartedOrFailed(requestCmd, false, "Merchant Activate - Request Error", -6);
				}
				xml_file.delete();
			} else {
				serverResponse.requestStartedOrFailed(requestCmd, false, "Merchant Activate - Error Data: " +dataVerification, -6);
			}
		}
	}
	
	// ***** Terminal

	protected void requestTerminalList(String merchantId) {
		// Lists the terminals of the given merchant: tag 156 under label 45.
		if (mContext != null && mHandler != null) {
			requestCmd = LibManager.getKeysLabel(45);
			String dataVerification = LibEntryControl.controlTerminalListDataEntry(DemoModeManager.isUsingAsDemo(mContext));
			
			if (dataVerification.equals("")) {
				File xml_file = null;
				try {
					xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
				} catch (IOException e1) {
					LibLogging.writeLibLogError("Terminal List", "IOException - exception in createNewFile() method " + e1);					
				}
				FileOutputStream fileos = null;
				try {
					fileos= new FileOutputStream(xml_file);
				} catch (FileNotFoundException e) {
					LibLogging.writeLibLogError("Terminal List", "FileNotFoundException - can't create FileOutputStream " + e);
				}
				XmlSerializer serializer = Xml.newSerializer();
				try {
					serializer.setOutput(fileos, "UTF-8");
					serializer.startDocument(null, null);
					serializer.startTag(null, requestCmd);
					serializer = LibManager.addTag(serializer, 156, merchantId);
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				} catch (Exception e) {
					LibLogging.writeLibLogError("Terminal List", "Exception - error occurred while creating xml file " + e);
					try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
				}
				String values = LibEntryControl.getContents(xml_file);
				LibLogging.writeLibLogError("Request Terminal List", values);				
				if (!values.equals("")) {
					addReqestToServer(values);
				} else {
					serverResponse.requestStartedOrFailed(requestCmd, false, "Terminal List - Request Error", -6);
				}
				xml_file.delete();
			} else {
				serverResponse.requestStartedOrFailed(requestCmd, false, "Terminal List - Error Data: " +dataVerification, -6);
			}
		}
	}
	
    // WS Create Terminal

    protected void requestTerminalCreate(String merchantId, Terminal terminal) {
        // Creates a terminal, label 44, for the given merchant. The terminal id is sent only when
        // the caller set one, while the terminal type, tag 540, is always sent.
        if ((terminal != null) && (mContext != null) && (mHandler != null)) {
            String d = "Terminal Create";
            requestCmd = LibManager.getKeysLabel(44);
            String dataVerification = LibEntryControl
                    .controlTerminalCreateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError(d, "IOException - exception in createNewFile() method "
                            + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError(d, "FileNotFoundException - can't create FileOutputStream "
                            + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 156, merchantId);
                    // getTerminalId() must not return null, since equals is called on it.
                    if (!terminal.getTerminalId().equals(""))
                        serializer = LibManager.addTag(serializer, 159,
                                terminal.getTerminalId());
                    serializer = LibManager.addTag(serializer, 540,
                            terminal.getTerminalType());
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError(d, "Exception - error occurred while creating xml file "
                            + e);
                    try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
                }
                String values = LibEntryControl.getContents(xml_file);
                LibLogging.writeLibLogError("Request " + d, values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Request Error",
                            -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Get Terminal Info

    protected void requestTerminalInfo(Terminal terminal) {
        // Returns silently when the terminal id is empty; otherwise sends it as tag 159 under
        // label 47.
        if ((terminal != null) && !terminal.getTerminalId().equals("") && (mContext != null) && (mHandler != null)) {
            requestCmd = LibManager.getKeysLabel(47);
            String dataVerification = LibEntryControl
                    .controlTerminalInfoDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError("Terminal Info",
                            "IOException - exception in createNewFile() method " + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError("Terminal Info",
                            "FileNotFoundException - can't create FileOutputStream " + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 159,
                            terminal.getTerminalId());
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError("Terminal Info",
                            "Exception - error occurred while creating xml file " + e);
                            try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
                }
                String values = LibEntryControl.getContents(xml_file);
                LibLogging.writeLibLogError("Request Terminal Info", values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false, "Terminal Info" + " - Request Error",
                            -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, "Terminal Info" + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Activate Terminal

    protected void requestTerminalActivate(Terminal terminal) {
        // Terminal variant of activation: tag 159 with the id, then 538 and 539, under label 48.
        // An empty id stops it in the guard.
        if ((terminal != null) && !terminal.getTerminalId().equals("") && (mContext != null) && (mHandler != null)) {
            requestCmd = LibManager.getKeysLabel(48);
            String dataVerification = LibEntryControl
                    .controlTerminalActivateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError("Terminal Activate",
                            "IOException - exception in createNewFile() method " + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError("Terminal Activate",
                            "FileNotFoundException - can't create FileOutputStream " + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 159,
                            terminal.getTerminalId());
                    serializer = LibManager.addTag(serializer, 538,
                            terminal.isActive());
                    serializer = LibManager.addTag(serializer, 539,
                            terminal.getDeactivationLevel());
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError("Terminal Activate",
                            "Exception - error occurred while creating xml file " + e);
                            try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
                }
                String values = LibEntryControl.getContents(xml_file);
                LibLogging.writeLibLogError("Request Terminal Activate", values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false, "Terminal Activate" + " - Request Error",
                            -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, "Terminal Activate" + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Update Terminal

    protected void requestTerminalUpdate(Terminal terminal) {
        // Updates a terminal, label 49. The optional USAT credentials are username tag 542 and
        // password tag 543, each written only when the authentication object exists and the value
        // is non-empty. The password is written as given, not through SHA1Cipher.
        if ((terminal != null) && !terminal.getTerminalId().equals("") && (mContext != null) && (mHandler != null)) {
            requestCmd = LibManager.getKeysLabel(49);
            String dataVerification = LibEntryControl
                    .controlTerminalUpdateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError("Terminal Update",
                            "IOException - exception in createNewFile() method " + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError("Terminal Update",
                            "FileNotFoundException - can't create FileOutputStream " + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 159,
                            terminal.getTerminalId());
                    // Without an authentication object, the body holds only the terminal id.
                    if (terminal.getUsatAuthentication() != null) {
                        if (!terminal.getUsatAuthentication().getUSATUsername().equals(""))
                            serializer = LibManager.addTag(serializer, 542,
                                    terminal.getUsatAuthentication().getUSATUsername());
                        if (!terminal.getUsatAuthentication().getUSATPassword().equals(""))
                            serializer = LibManager.addTag(serializer, 543,
                                    terminal.getUsatAuthentication().getUSATPassword());
                    }
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError("Terminal Update",
                            "Exception - error occurred while creating xml file " + e);
                            try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
                }
                String values = LibEntryControl.getContents(xml_file);
                // The request may carry a password, which must not reach the log
                if (terminal.getUsatAuthentication() != null
                        && !terminal.getUsatAuthentication().getUSATPassword().equals(""))
                    LibLogging.writeLibLogError("Request Terminal Update", "[request contains credentials]");
                else
                    LibLogging.writeLibLogError("Request Terminal Update", values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false,
                            "Terminal Update" + " - Request Error", -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, "Terminal Update" + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Get Card Reader List

    protected void requestCardReaderList(String merchantId) {
        // Lists the card readers of the given merchant: tag 156 under label 51.
        if ((mContext != null) && (mHandler != null)) {
            requestCmd = LibManager.getKeysLabel(51);
            String dataVerification = LibEntryControl.controlCardReaderListDataEntry(DemoModeManager
                    .isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError("CardReader List",
                            "IOException - exception in createNewFile() method " + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError("CardReader List",
                            "FileNotFoundException - can't create FileOutputStream " + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 156, merchantId);
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError("CardReader List",
                            "Exception - error occurred while creating xml file " + e);
                            try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
                }
                String values = LibEntryControl.getContents(xml_file);
                LibLogging.writeLibLogError("Request CardReader List", values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false, "CardReader List" + " - Request Error",
                            -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, "CardReader List" + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Create CardReader

    protected void requestCardReaderCreate(String merchantId, CardReader cardReader) {
        // Needs a non-empty serial number; otherwise it returns silently. It sends the merchant id
        // and the serial, tag 213, under label 50.
        if ((cardReader != null) && !cardReader.getCardReaderSerialNumber().equals("") && (mContext != null)
                && (mHandler != null)) {
            String d = "CardReader Create";
            requestCmd = LibManager.getKeysLabel(50);
            String dataVerification = LibEntryControl
                    .controlCardReaderCreateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError(d, "IOException - exception in createNewFile() method "
                            + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError(d, "FileNotFoundException - can't create FileOutputStream "
                            + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 156, merchantId);
                    serializer = LibManager.addTag(serializer, 213,
                            cardReader.getCardReaderSerialNumber());
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError(d, "Exception - error occurred while creating xml file "
                            + e);
                    try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
                }
                String values = LibEntryControl.getContents(xml_file);
                LibLogging.writeLibLogError("Request " + d, values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Request Error",
                            -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Get CardReader Info

    protected void requestCardReaderInfo(CardReader cardReader) {
        // Fetches one card reader by serial number: tag 213 under label 53. An empty serial stops
        // it in the guard.
        if ((cardReader != null) && !cardReader.getCardReaderSerialNumber().equals("") && (mContext != null)
                && (mHandler != null)) {
            requestCmd = LibManager.getKeysLabel(53);
            String dataVerification = LibEntryControl.controlCardReaderInfoDataEntry(DemoModeManager
                    .isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError("CardReader Info",
                            "IOException - exception in createNewFile() method " + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError("CardReader Info",
                            "FileNotFoundException - can't create FileOutputStream " + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 213,
                            cardReader.getCardReaderSerialNumber());
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError("CardReader Info",
                            "Exception - error occurred while creating xml file " + e);
                            try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
                }
                String values = LibEntryControl.getContents(xml_file);
                LibLogging.writeLibLogError("Request CardReader Info", values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false, "CardReader Info" + " - Request Error",
                            -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, "CardReader Info" + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Activate CardReader

    protected void requestCardReaderActivate(CardReader cardReader) {
        // Card reader variant of activation: the serial as tag 213, then 538 and 539, under label
        // 54.
        if ((cardReader != null) && !cardReader.getCardReaderSerialNumber().equals("") && (mContext != null)
                && (mHandler != null)) {
            requestCmd = LibManager.getKeysLabel(54);
            String dataVerification = LibEntryControl
                    .controlCardReaderActivateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError("CardReader Activate",
                            "IOException - exception in createNewFile() method " + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError("CardReader Activate",
                            "FileNotFoundException - can't create FileOutputStream " + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 213,
                            cardReader.getCardReaderSerialNumber());
                    serializer = LibManager.addTag(serializer, 538,
                            cardReader.isActive());
                    serializer = LibManager.addTag(serializer, 539,
                            cardReader.getDeactivationLevel());
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError("CardReader Activate",
                            "Exception - error occurred while creating xml file " + e);
                            try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
                }
                String values = LibEntryControl.getContents(xml_file);
                LibLogging.writeLibLogError("Request CardReader Activate", values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false, "CardReader Activate"
                            + " - Request Error", -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, "CardReader Activate" + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Update CardReader

    protected void requestCardReaderUpdate(CardReader cardReader) {
        // Same optional USAT credentials as the terminal update, keyed by the card reader serial,
        // under label 55. As with terminals, the password tag is written as given.
        if ((cardReader != null) && !cardReader.getCardReaderSerialNumber().equals("") && (mContext != null)
                && (mHandler != null)) {
            requestCmd = LibManager.getKeysLabel(55);
            String dataVerification = LibEntryControl
                    .controlCardReaderUpdateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError("CardReader Update",
                            "IOException - exception in createNewFile() method " + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError("CardReader Update",
                            "FileNotFoundException - can't create FileOutputStream " + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 213,
                            cardReader.getCardReaderSerialNumber());
                    if (cardReader.getUsatAuthentication() != null) {
                        if (!cardReader.getUsatAuthentication().getUSATUsername().equals(""))
                            serializer = LibManager.addTag(serializer, 542,
                                    cardReader.getUsatAuthentication().getUSATUsername());
                        if (!cardReader.getUsatAuthentication().getUSATPassword().equals(""))
                            serializer = LibManager.addTag(serializer, 543,
                                    cardReader.getUsatAuthentication().getUSATPassword());
                    }
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError("CardReader Update",
                            "Exception - error occurred while creating xml file " + e);
                            try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
                }
                String values = LibEntryControl.getContents(xml_file);
                // The request may carry a password, which must not reach the log
                if (cardReader.getUsatAuthentication() != null
                        && !cardReader.getUsatAuthentication().getUSATPassword().equals(""))
                    LibLogging.writeLibLogError("Request CardReader Update", "[request contains credentials]");
                else
                    LibLogging.writeLibLogError("Request CardReader Update", values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false, "CardReader Update"
                            + " - Request Error", -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, "CardReader Update" + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Process Transaction

    protected void startProcessTransaction(Transaction t) {
        // requestCmd becomes label 61 even when the guard fails, and in that case nothing is
        // reported. The total and force flag are stored for the demo reply before the type is
        // checked. Card info must be present for every type, cash included, because the cash
        // builder also reads the card type from it.
        requestCmd = LibManager.getKeysLabel(61);
        if ((mContext != null) && (mHandler != null) && (t != null) && (t.getCardInfo() != null)) {
            amountToProceed = t.getTransactionTotalAmount();
            forceTransaction = t.isForceTransaction();
            // 1 swiped, 2 encrypted swipe, 0 keyed, 4 cash
            if (t.getTransactionType() == 1) {
                processTransactionSwipedCardNonEncrypted(t);
            } else if (t.getTransactionType() == 2) {
                processTransactionSwipedCardEncrypted(t);
            } else if (t.getTransactionType() == 0) {
                processTransactionKeyedCardNonEncrypted(t);
            } else if (t.getTransactionType() == 4) {
                processTransactionCash(t);
            } else {
                // -23 marks an unsupported transaction type; nothing is built or queued.
                serverResponse.requestStartedOrFailed(requestCmd, false, "Transaction Type Not Valid",
                        -23);
            }
        }
    }
	
    /**
     * Validates the swiped-card data and writes the common transaction header, the card details
     * and an optional signature under label 61. The file is read back even after a serializer
     * exception, so only an empty read keeps the request out of the queue.
     */
    private void processTransactionSwipedCardNonEncrypted(Transaction transaction) {

        String errorDetail = "";
        requestCmd = LibManager.getKeysLabel(61);

        errorDetail = LibEntryControl.controlSwipedCardNonEncryptedDataEntry(DemoModeManager.isUsingAsDemo(mContext), transaction);

        if(errorDetail.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("transaction.xml", null, mContext.getCacheDir());
            } catch (IOException e) {

                LibLogging.writeLibLogError("Swiped Card Non Encrypted", "IOException - exception in createNewFile() method " + e);
            }

            XmlSerializer serializer;
            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {

                LibLogging.writeLibLogError("Swiped Card Non Encrypted", "FileNotFoundException - can't create FileOutputStream " + e);
            }
            serializer = Xml.newSerializer();   //ANDROID SDK
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                // Header shared by the four payment builders: terminal id, date through
                // addTagDate, type, current state, then the amounts converted with String.valueOf.
                serializer = LibManager.addTag(serializer,159,transaction.getTerminalId());
                serializer = LibManager.addTagDate(serializer,210,transaction.getTransactionDate());
                serializer = LibManager.addTag(serializer,211,transaction.getTransactionType());
                serializer = LibManager.addTag(serializer,212,transaction.getTransactionCurrentState().getState());
                serializer = LibManager.addTag(serializer,214,String.valueOf(transaction.getTransactionItemTypedAmount()));
                serializer = LibManager.addTag(serializer,215,String.valueOf(transaction.getItemTaxAmount()));
                serializer = LibManager.addTag(serializer,216,String.valueOf(transaction.getGratuityAmount()));
                // Tag 217 carries fees, toll and surcharge combined into one value. The server
                // therefore receives no separate toll or surcharge field.
                serializer = LibManager.addTag(serializer,217,String.valueOf(transaction.getTransactionFeesAmount()+transaction.getTollAmount()+transaction.getSurchargeAmount()));
                serializer = LibManager.addTag(serializer,218,String.valueOf(transaction.getTransactionDiscountsAmount()));
                serializer = LibManager.addTag(serializer,219,String.valueOf(transaction.getTransactionTotalAmount()));

                // The detail text and the expiration come from LibEntryControl helpers.
                // parseExpiration takes the year first and then the month.
                serializer = LibManager.addTag(serializer,223,LibEntryControl.parseDetail(transaction));
                // Tag n. 234
                serializer = LibManager.addTag(serializer,234,transaction.getCardInfo().getCardType());
                serializer = LibManager.addTag(serializer,224,transaction.getCardInfo().getCardHolderName());
                serializer = LibManager.addTag(serializer,225,transaction.getCardInfo().getCardNumber());
                serializer = LibManager.addTag(serializer,226,LibEntryControl.parseExpiration(transaction.getCardInfo().getCardExpirationYear(),transaction.getCardInfo().getCardExpirationMonth()));

                // Additional card data, tag 227, is sent for swiped cards only. Coordinates go
                // through addTagCoord, and the force flag through addTagBooleanLabel.
                serializer = LibManager.addTag(serializer,227,transaction.getCardInfo().getCardAdditionalData());
                serializer = LibManager.addTagCoord(serializer,231,transaction.getTransactionLatitude());
                serializer = LibManager.addTagCoord(serializer,232,transaction.getTransactionLongitude());
                serializer = LibManager.addTagBooleanLabel(serializer,233,transaction.isForceTransaction());

                // Embed and send signature
                if(transaction.getSignature64() != null && !transaction.getSignature64().equals(""))
                    serializer = LibManager.addTag(serializer, 264, transaction.getSignature64());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {

                LibLogging.writeLibLogError("Swiped Card Non Encrypted", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String requestToSend = "";
            requestToSend = LibEntryControl.getContents(xml_file);

            // The request holds card data, so only its length is logged
            LibLogging.writeLibLogError("Request Swiped Card Non Encrypted", "length " + requestToSend.length());

            if (!requestToSend.equals("")) {
                addReqestToServer(requestToSend);
            } else {
                serverResponse.requestStartedOrFailed(requestCmd,false,"Swiped Card Non Encrypted - Request Error", -6);
            }
            xml_file.delete();
        }
        else{
            serverResponse.requestStartedOrFailed(requestCmd,false,"Swiped Card Non Encrypted - Error Data: " + errorDetail, -6);
        }

    }

    /**
     * Adds the card reader serial and three parts of the encrypted card data to the common header,
     * under label 61. Unlike the other payment builders, it records a serializer failure in
     * buildFailed and then sends nothing.
     */
    private void processTransactionSwipedCardEncrypted(Transaction transaction) {

        String errorDetail = "";
        requestCmd = LibManager.getKeysLabel(61);

        errorDetail = LibEntryControl.controlSwipedCardEncryptedDataEntry(DemoModeManager.isUsingAsDemo(mContext), transaction);

        if(errorDetail.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("transaction.xml", null, mContext.getCacheDir());
            } catch (IOException e) {

                LibLogging.writeLibLogError("Swiped Card Encrypted", "IOException - exception in createNewFile() method " + e);
            }

            XmlSerializer serializer;
            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {

                LibLogging.writeLibLogError("Swiped Card Encrypted", "FileNotFoundException - can't create FileOutputStream " + e);
            }
            // Stays false unless the catch below runs; it decides whether the file is read at all.
            boolean buildFailed = false;
            serializer = Xml.newSerializer();   //ANDROID SDK
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer,159,transaction.getTerminalId());
                serializer = LibManager.addTagDate(serializer,210,transaction.getTransactionDate());
                serializer = LibManager.addTag(serializer,211,transaction.getTransactionType());
                serializer = LibManager.addTag(serializer,212,transaction.getTransactionCurrentState().getState());
                serializer = LibManager.addTag(serializer,214,String.valueOf(transaction.getTransactionItemTypedAmount()));
                serializer = LibManager.addTag(serializer,215,String.valueOf(transaction.getItemTaxAmount()));
                serializer = LibManager.addTag(serializer,216,String.valueOf(transaction.getGratuityAmount()));
                serializer = LibManager.addTag(serializer,217,String.valueOf(transaction.getTransactionFeesAmount()+transaction.getTollAmount()+transaction.getSurchargeAmount()));
                serializer = LibManager.addTag(serializer,218,String.valueOf(transaction.getTransactionDiscountsAmount()));
                serializer = LibManager.addTag(serializer,219,String.valueOf(transaction.getTransactionTotalAmount()));

                // Tag n.213
                serializer = LibManager.addTag(serializer,213,transaction.getCardReaderSN());
                // Only elements 2, 3 and 4 of the encrypted data array are sent, so the array must
                // hold at least five entries. A shorter array throws here, and the catch below
                // marks the build as failed so nothing is queued.
                serializer = LibManager.addTag(serializer,220,transaction.getCardInfo().getCardEncryptedData()[2]);
                serializer = LibManager.addTag(serializer,221,transaction.getCardInfo().getCardEncryptedData()[3]);
                serializer = LibManager.addTag(serializer,222,transaction.getCardInfo().getCardEncryptedData()[4]);

                serializer = LibManager.addTag(serializer,223,LibEntryControl.parseDetail(transaction));
                // Tag n. 234
                serializer = LibManager.addTag(serializer,234,transaction.getCardInfo().getCardType());
                serializer = LibManager.addTag(serializer,224,transaction.getCardInfo().getCardHolderName());
                serializer = LibManager.addTag(serializer,225,transaction.getCardInfo().getCardNumber());
                serializer = LibManager.addTag(serializer,226,LibEntryControl.parseExpiration(transaction.getCardInfo().getCardExpirationYear(),transaction.getCardInfo().getCardExpirationMonth()));

                serializer = LibManager.addTag(serializer,227,transaction.getCardInfo().getCardAdditionalData());
                serializer = LibManager.addTagCoord(serializer,231,transaction.getTransactionLatitude());
                serializer = LibManager.addTagCoord(serializer,232,transaction.getTransactionLongitude());
                serializer = LibManager.addTagBooleanLabel(serializer,233,transaction.isForceTransaction());

                // Embed and send signature
                if(transaction.getSignature64() != null && !transaction.getSignature64().equals(""))
                    serializer = LibManager.addTag(serializer, 264, transaction.getSignature64());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {

                LibLogging.writeLibLogError("Swiped Card Encrypted", "Exception - error occurred while creating xml file " + e);
                buildFailed = true;
                if (fileos != null) {
                    try {
                        fileos.close();
                    } catch (IOException closeError) {
                        LibLogging.writeLibLogError("Swiped Card Encrypted", "IOException - can't close FileOutputStream " + closeError);
                    }
                }
            }

            String requestToSend = "";
            // When the build failed the file is not read, so a half-written body never reaches the
            // queue; the empty string leads to the -6 report.
            requestToSend = buildFailed ? "" : LibEntryControl.getContents(xml_file);

            // The request holds card data, so only its length is logged
            LibLogging.writeLibLogError("Request Swiped Card Encrypted", "length " + requestToSend.length());

            if (!requestToSend.equals("")) {
                addReqestToServer(requestToSend);
            } else {
                serverResponse.requestStartedOrFailed(requestCmd,false,"Swiped Card Encrypted - Request Error", -6);
            }
            xml_file.delete();
        }
        else{
            serverResponse.requestStartedOrFailed(requestCmd,false,"Swiped Card Encrypted - Error Data: " + errorDetail, -6);
        }

    }

    /**
     * Keyed entry writes the card number plus the CVV (228), billing zip (229) and billing address
     * (230). It has no tag 227, which the swiped builders use for additional card data.
     */
    private void processTransactionKeyedCardNonEncrypted(Transaction transaction) {

        String errorDetail = "";
        requestCmd = LibManager.getKeysLabel(61);

        errorDetail = LibEntryControl.controlKeyedEntryCardNonEncryptedDataEntry(DemoModeManager.isUsingAsDemo(mContext), transaction);

        if(errorDetail.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("transaction.xml", null, mContext.getCacheDir());
            } catch (IOException e) {

                LibLogging.writeLibLogError("Keyed Card Non Encrypted", "IOException - exception in createNewFile() method " + e);
            }

            XmlSerializer serializer;
            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {

                LibLogging.writeLibLogError("Keyed Card Non Encrypted", "FileNotFoundException - can't create FileOutputStream " + e);
            }
            serializer = Xml.newSerializer();   //ANDROID SDK
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer,159,transaction.getTerminalId());
                serializer = LibManager.addTagDate(serializer,210,transaction.getTransactionDate());
                serializer = LibManager.addTag(serializer,211,transaction.getTransactionType());
                serializer = LibManager.addTag(serializer,212,transaction.getTransactionCurrentState().getState());
                serializer = LibManager.addTag(serializer,214,String.valueOf(transaction.getTransactionItemTypedAmount()));
                serializer = LibManager.addTag(serializer,215,String.valueOf(transaction.getItemTaxAmount()));
                serializer = LibManager.addTag(serializer,216,String.valueOf(transaction.getGratuityAmount()));
                serializer = LibManager.addTag(serializer,217,String.valueOf(transaction.getTransactionFeesAmount()+transaction.getTollAmount()+transaction.getSurchargeAmount()));
                serializer = LibManager.addTag(serializer,218,String.valueOf(transaction.getTransactionDiscountsAmount()));
                serializer = LibManager.addTag(serializer,219,String.valueOf(transaction.getTransactionTotalAmount()));
                serializer = LibManager.addTag(serializer,223,LibEntryControl.parseDetail(transaction));
                // Tag n. 234
                serializer = LibManager.addTag(serializer,234,transaction.getCardInfo().getCardType());
                serializer = LibManager.addTag(serializer,224,transaction.getCardInfo().getCardHolderName());
                serializer = LibManager.addTag(serializer,225,transaction.getCardInfo().getCardNumber());
                serializer = LibManager.addTag(serializer,226,LibEntryControl.parseExpiration(transaction.getCardInfo().getCardExpirationYear(),transaction.getCardInfo().getCardExpirationMonth()));
                serializer = LibManager.addTag(serializer,228,transaction.getCardInfo().getCardCVVNumber());
                serializer = LibManager.addTag(serializer,229,transaction.getCardInfo().getCardBillingZipCode());
                serializer = LibManager.addTag(serializer,230,transaction.getCardInfo().getCardBillingAddress());
                serializer = LibManager.addTagCoord(serializer,231,transaction.getTransactionLatitude());
                serializer = LibManager.addTagCoord(serializer,232,transaction.getTransactionLongitude());
                serializer = LibManager.addTagBooleanLabel(serializer,233,transaction.isForceTransaction());

                // Embed and send signature
                if(transaction.getSignature64() != null && !transaction.getSignature64().equals(""))
                    serializer = LibManager.addTag(serializer, 264, transaction.getSignature64());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {

                LibLogging.writeLibLogError("Keyed Card Non Encrypted", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String requestToSend = "";
            requestToSend = LibEntryControl.getContents(xml_file);

            // The request holds card data, so only its length is logged
            LibLogging.writeLibLogError("Request Keyed Card Non Encrypted", "length " + requestToSend.length());

            if (!requestToSend.equals("")) {
                addReqestToServer(requestToSend);
            } else {
                serverResponse.requestStartedOrFailed(requestCmd,false,"Keyed Card Non Encrypted - Request Error", -6);
            }
            xml_file.delete();
        }
        else{
            serverResponse.requestStartedOrFailed(requestCmd, false, "Keyed Card Non Encrypted - Error Data: " + errorDetail, -6);
        }
    }

    /**
     * Cash sends the common header, detail, card type, coordinates, force flag and optional
     * signature, with no card number or expiry. Unlike the card builders, it logs the full body.
     */
    private void processTransactionCash(Transaction transaction) {

        String errorDetail = "";
        requestCmd = LibManager.getKeysLabel(61);

        errorDetail = LibEntryControl.controlCashDataEntry(DemoModeManager.isUsingAsDemo(mContext), transaction);

        if(errorDetail.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("transaction.xml", null, mContext.getCacheDir());
            } catch (IOException e) {

                LibLogging.writeLibLogError("Cash", "IOException - exception in createNewFile() method " + e);
            }

            XmlSerializer serializer;
            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {

                LibLogging.writeLibLogError("Cash", "FileNotFoundException - can't create FileOutputStream " + e);
            }
            serializer = Xml.newSerializer();   //ANDROID SDK
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer,159,transaction.getTerminalId());
                serializer = LibManager.addTagDate(serializer,210,transaction.getTransactionDate());
                serializer = LibManager.addTag(serializer,211,transaction.getTransactionType());
                serializer = LibManager.addTag(serializer,212,transaction.getTransactionCurrentState().getState());
                serializer = LibManager.addTag(serializer,214,String.valueOf(transaction.getTransactionItemTypedAmount()));
                serializer = LibManager.addTag(serializer,215,String.valueOf(transaction.getItemTaxAmount()));
                serializer = LibManager.addTag(serializer,216,String.valueOf(transaction.getGratuityAmount()));
                serializer = LibManager.addTag(serializer,217,String.valueOf(transaction.getTransactionFeesAmount()+transaction.getTollAmount()+transaction.getSurchargeAmount()));
                serializer = LibManager.addTag(serializer,218,String.valueOf(transaction.getTransactionDiscountsAmount()));
                serializer = LibManager.addTag(serializer,219,String.valueOf(transaction.getTransactionTotalAmount()));

                serializer = LibManager.addTag(serializer,223,LibEntryControl.parseDetail(transaction));

                // Tag 234
                serializer = LibManager.addTag(serializer,234,transaction.getCardInfo().getCardType());

                serializer = LibManager.addTagCoord(serializer,231,transaction.getTransactionLatitude());
                serializer = LibManager.addTagCoord(serializer,232,transaction.getTransactionLongitude());
                serializer = LibManager.addTagBooleanLabel(serializer,233,transaction.isForceTransaction());

                // Embed and send signature
                if(transaction.getSignature64() != null && !transaction.getSignature64().equals(""))
                    serializer = LibManager.addTag(serializer, 264, transaction.getSignature64());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {

                LibLogging.writeLibLogError("Cash", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String requestToSend = "";
            requestToSend = LibEntryControl.getContents(xml_file);

            LibLogging.writeLibLogError("Request Cash", requestToSend);

            if (!requestToSend.equals("")) {
                addReqestToServer(requestToSend);
            } else {
                serverResponse.requestStartedOrFailed(requestCmd,false,"Cash - Request Error", -6);
            }
            xml_file.delete();
        }
        else{
            serverResponse.requestStartedOrFailed(requestCmd,false,"Cash - Error Data: " +errorDetail, -6);
        }
    }

    /**
     * Orders use label 60 and accept only type 0, keyed entry; any other type fails with -23. As
     * with processing, requestCmd is set before the guard, and the total and force flag are stored
     * first for the demo reply.
     */
    protected void startProcessOrder(Transaction transaction) {
        requestCmd = LibManager.getKeysLabel(60);
        if(!(mContext == null || mHandler == null || transaction == null || transaction.getCardInfo() == null)) {
            amountToProceed = transaction.getTransactionTotalAmount();
            forceTransaction = transaction.isForceTransaction();

            if (transaction.getTransactionType() == 0) {

                processOrderKeyedCardNonEncrypted(transaction);

            }
            else{
                serverResponse.requestStartedOrFailed(requestCmd,false,"Payment Type Not Valid", -23);
            }
        }
    }

    /**
     * Writes the same tags, with the same validation call, as the keyed processing builder, but
     * under label 60 and with its own failure messages.
     */
    private void processOrderKeyedCardNonEncrypted(Transaction transaction) {

        String errorDetail = "";
        requestCmd = LibManager.getKeysLabel(60);
        errorDetail = LibEntryControl.controlKeyedEntryCardNonEncryptedDataEntry(DemoModeManager.isUsingAsDemo(mContext), transaction);

        if(errorDetail.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("transaction.xml", null, mContext.getCacheDir());
            } catch (IOException e) {

                LibLogging.writeLibLogError("Keyed Card Non Encrypted", "IOException - exception in createNewFile() method " + e);
            }

            XmlSerializer serializer;
            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {

                LibLogging.writeLibLogError("Keyed Card Non Encrypted", "FileNotFoundException - can't create FileOutputStream " + e);
            }
            serializer = Xml.newSerializer();   //ANDROID SDK
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer,159,transaction.getTerminalId());
                serializer = LibManager.addTagDate(serializer,210,transaction.getTransactionDate());
                serializer = LibManager.addTag(serializer,211,transaction.getTransactionType());
                serializer = LibManager.addTag(serializer,212,transaction.getTransactionCurrentState().getState());
                serializer = LibManager.addTag(serializer,214,String.valueOf(transaction.getTransactionItemTypedAmount()));
                serializer = LibManager.addTag(serializer,215,String.valueOf(transaction.getItemTaxAmount()));
                serializer = LibManager.addTag(serializer,216,String.valueOf(transaction.getGratuityAmount()));
                serializer = LibManager.addTag(serializer,217,String.valueOf(transaction.getTransactionFeesAmount()+transaction.getTollAmount()+transaction.getSurchargeAmount()));
                serializer = LibManager.addTag(serializer,218,String.valueOf(transaction.getTransactionDiscountsAmount()));
                serializer = LibManager.addTag(serializer,219,String.valueOf(transaction.getTransactionTotalAmount()));
                serializer = LibManager.addTag(serializer,223,LibEntryControl.parseDetail(transaction));
                // Tag n. 234
                serializer = LibManager.addTag(serializer,234,transaction.getCardInfo().getCardType());
                serializer = LibManager.addTag(serializer,224,transaction.getCardInfo().getCardHolderName());
                serializer = LibManager.addTag(serializer,225,transaction.getCardInfo().getCardNumber());
                serializer = LibManager.addTag(serializer,226,LibEntryControl.parseExpiration(transaction.getCardInfo().getCardExpirationYear(),transaction.getCardInfo().getCardExpirationMonth()));
                serializer = LibManager.addTag(serializer,228,transaction.getCardInfo().getCardCVVNumber());
                serializer = LibManager.addTag(serializer,229,transaction.getCardInfo().getCardBillingZipCode());
                serializer = LibManager.addTag(serializer,230,transaction.getCardInfo().getCardBillingAddress());
                serializer = LibManager.addTagCoord(serializer,231,transaction.getTransactionLatitude());
                serializer = LibManager.addTagCoord(serializer,232,transaction.getTransactionLongitude());
                serializer = LibManager.addTagBooleanLabel(serializer,233,transaction.isForceTransaction());

                // Embed and send signature
                if(transaction.getSignature64() != null && !transaction.getSignature64().equals(""))
                    serializer = LibManager.addTag(serializer, 264, transaction.getSignature64());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {

                LibLogging.writeLibLogError("Keyed Card Non Encrypted", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String requestToSend = "";
            requestToSend = LibEntryControl.getContents(xml_file);

            // The request holds card data, so only its length is logged
            LibLogging.writeLibLogError("Request Keyed Card Non Encrypted", "length " + requestToSend.length());

            if (!requestToSend.equals("")) {
                addReqestToServer(requestToSend);
            } else {
                serverResponse.requestStartedOrFailed(requestCmd,false,"Keyed Card Non Encrypted - Request Error", -6);
            }
            xml_file.delete();
        }
        else{
            serverResponse.requestStartedOrFailed(requestCmd,false,"Keyed Card Non Encrypted - Error Data: " + errorDetail, -6);
        }
    }
	
		/**************************************************************************/
		/**** Upload Signature ****************************************************/
		/**************************************************************************/
		
		public void requestSignatureUpload(String transactionId, byte[] signature) {			
			// Uploads a signature for a transaction under label 62. The bytes are Base64-encoded
			// first, and a null array leaves an empty string. Validation receives the raw id and
			// bytes. Only the encoded length is logged before the build.
			requestCmd = LibManager.getKeysLabel(62);
			
			String dataVerification = LibEntryControl.controlSignatureDataEntry(DemoModeManager.isUsingAsDemo(mContext), transactionId, signature);
			
			String signature64 = "";
			if(signature != null){
				signature64 = Base64.encodeToString(signature, false);
			}
			
			if(dataVerification.equals("")){
				
				LibLogging.writeLibLogError("Signature Upload", "Length: " + signature64.length());
				
				File xml_file;
				
				try {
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
					
					// Body: the transaction id as tag 263 and the encoded signature as tag 264,
					// the same tag the payment builders use for an embedded signature.
					serializer = LibManager.addTag(serializer, 263, transactionId);
					serializer = LibManager.addTag(serializer, 264, signature64);
					
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				}catch (Exception e){
					LibLogging.writeLibLogError("Signature Upload", "Exception - error occurred while creating xml file " + e);
					try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
				}
				String values;
				values = LibEntryControl.getContents(xml_file);
				
				LibLogging.writeLibLogError("Request Signature Upload", values);
				
				if (!values.equals("")){
					addReqestToServer(values);
				} else {
					serverResponse.requestStartedOrFailed(requestCmd, false, "Signature - Request Error", -6);
				}
				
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
			// Looks up a card BIN with an HTTP GET to an external lookup service. It bypasses the
			// queue and the frame encryption and leaves requestCmd unchanged. Progress goes
			// straight to mHandler: message 16 on start, and 17 on failure or an empty reply, both
			// with arg1 3. A non-empty reply is handed to translateBINControl.
			Handler binHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
	                	case HttpConnection.DID_START: {
	                		LibLogging.writeLibLogError("BIN Control", "Started");
	                		mHandler.obtainMessage(16, 3, -1).sendToTarget();
	                		 
	                		break;
	                	}
	                	case HttpConnection.DID_ERROR: {
	                		Exception e = (Exception) msg.obj;
	                		LibLogging.writeLibLogError("BIN Control", "Failed - " + e);

	                		// The failure message carries an empty Bundle, so the receiver learns
	                		// what happened only from what and arg1.
	                		Message message = mHandler.obtainMessage(17, 3, -1);
                            Bundle bundle = new Bundle();
                            
                            message.setData(bundle);
                            message.sendToTarget();
	                		
	                		break;
	                	}
	                	case HttpConnection.DID_SUCCEED: {
	                		String response = (String) msg.obj;
	                		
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
			// The BIN is appended to the lookup address as given, and the same timeout as the
			// server calls applies.
			connection.get(mContext, "https://www.binlist.net/xml/" + BIN, SERVER_TIMEOUT);
		}
		
		/**************************************************************************/
		/**** Process Transaction List ********************************************/
		/**************************************************************************/
		
		protected void requestProcessTransactionList(SearchFilter searchFilter, String emailTo, int emailFormat){
			
			// Builds a transaction search, label 63, from a SearchFilter, adding an emailed report
			// when a recipient is given. Unset filter fields are left out, except the page number,
			// which is always written. Nothing happens when the filter, Context or Handler is
			// null.
			String d = "Process Transaction List";
			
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
							// Only one owner tag is written, chosen in the order merchant user,
							// merchant, agent. A filter naming both a user and a merchant sends
							// only the user id. Each test compares with the SearchFilter default
							// by reference.
							serializer = LibManager.addTag(serializer, 157, searchFilter.getMerchantUser().getMerchantUserId());
						} else if(searchFilter.getMerchant() != SearchFilter.MERCHANT_DEFAULT){
							serializer = LibManager.addTag(serializer, 156, searchFilter.getMerchant().getMerchantId());
						} else if(searchFilter.getAgent() != SearchFilter.AGENT_DEFAULT){
							serializer = LibManager.addTag(serializer, 155, searchFilter.getAgent().getAgentId());
						}
						
						if(searchFilter.getTerminal() != SearchFilter.TERMINAL_DEFAULT){
							serializer = LibManager.addTag(serializer, 159, searchFilter.getTerminal().getTerminalId());
						}
						
						if(searchFilter.getCardReader() != SearchFilter.CARD_READER_DEFAULT){
							serializer = LibManager.addTag(serializer, 213, searchFilter.getCardReader().getCardReaderSerialNumber());
						}
						
						// Numeric filters use sentinels: a request date of 0, a type below 0 and
						// an amount of 0 each mean unset. String filters such as status, card type
						// and ids are unset when empty.
						if(searchFilter.getRequestDate() != 0){
							serializer = LibManager.addTagDate(serializer, 210, searchFilter.getRequestDate());
						}
						
						if(searchFilter.getTransactionType() >= 0){
							serializer = LibManager.addTag(serializer, 211, searchFilter.getTransactionType());
						}
						
						if(!searchFilter.getTransactionStatusName().equals("")){
							serializer = LibManager.addTag(serializer, 261, searchFilter.getTransactionStatusName());
						}
						
						if(!searchFilter.getCardType().equals("")){
							serializer = LibManager.addTag(serializer, 234, searchFilter.getCardType());
						}
						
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
						
						// The card number filter has a start and an end part, tags 237 and 238,
						// each sent only when non-empty.
						if(!searchFilter.getCardNumberStart().equals("")){
							serializer = LibManager.addTag(serializer, 237, searchFilter.getCardNumberStart());
						}
						
						if(!searchFilter.getCardNumberEnd().equals("")){
							serializer = LibManager.addTag(serializer, 238, searchFilter.getCardNumberEnd());
						}
						
						// The page tag is always present: a negative page such as -1 is sent as 0,
						// and 0 or above is sent as given.
						if(searchFilter.getPageNumber() >= 0){
							serializer = LibManager.addTag(serializer, 239, searchFilter.getPageNumber());
						} else {
							serializer = LibManager.addTag(serializer, 239, 0);
						}
						
						//Payment
						if(searchFilter.getTransactionPaymentStatus() > -1){
							// A payment status of -1 or below means unset. 0 and above are sent as
							// tag 245.
							serializer = LibManager.addTag(serializer, 245, searchFilter.getTransactionPaymentStatus());
						}
						
						// The email tags are written only when a recipient is given. The address
						// is lower-cased with Locale.ROOT.
						if((emailTo != null) && !emailTo.equals("")){
							// The recipient is lower-cased with Locale.ROOT and sent with the
							// format number, tag 241. Both tags are skipped together when no
							// recipient is given.
							serializer = LibManager.addTag(serializer, 240, emailTo.toLowerCase(Locale.ROOT));
							serializer = LibManager.addTag(serializer, 241, emailFormat);
						}
						
						serializer.endTag(null, requestCmd);
						serializer.endDocument();
						serializer.flush();
						fileos.close();
					}catch (Exception e){
						LibLogging.writeLibLogError(d, "Exception - error occurred while creating xml file " + e);
						try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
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
		 * Marks transactions with a payment date, label 64. The date, tag 247, comes first, then
		 * one tag 263 per id in list order. For ids "A" and "B" the body holds the date followed
		 * by two 263 elements. Nothing happens when the list is null or empty.
		 */
		protected void requestTransactionPaymentList(long paymentDate, List<String> transactionIdList){
			
			String d = "Payment Transaction";
			
			if((transactionIdList != null) && (transactionIdList.size() > 0) && (mContext != null) && (mHandler != null)){
				
				requestCmd = LibManager.getKeysLabel(64);
				
				String dataVerification = "";
				
				// The verification string is set to empty just above, so the build always runs for
				// a non-empty list.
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
						
						for(int i = 0; i < transactionIdList.size(); i++){
							serializer = LibManager.addTag(serializer, 263, transactionIdList.get(i));
						}
						
						serializer.endTag(null, requestCmd);
						serializer.endDocument();
						serializer.flush();
						fileos.close();
					}catch (Exception e){
						LibLogging.writeLibLogError(d, "Exception - error occurred while creating xml file " + e);
						try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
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
			
			// Builds an email request, label 65. The sender is written once. To, CC and BCC may
			// hold comma-separated lists, split into one tag per entry (546, 547, 548), each
			// lower-cased with Locale.ROOT. When the split yields null or no entries, the whole
			// string is sent as one tag. Subject and encrypted body are written when non-null. The
			// attachment name, MIME type and content are written only when there is a non-empty
			// name and non-null content.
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
							serializer = LibManager.addTag(serializer, 545, email.getEmailFrom().toLowerCase(Locale.ROOT));
						}
						if((email.getEmailTo() != null) && !email.getEmailTo().equals("")){
							
							// For a To value of "a,b" the split gives two entries, so two 546
							// elements are written in that order.
							String[] emails = LibEntryControl.split(email.getEmailTo(), ",");
							
							if((emails != null) && (emails.length > 0)){
								for(int i = 0 ; i < emails.length ; i++){
									serializer = LibManager.addTag(serializer, 546, emails[i].toLowerCase(Locale.ROOT));
								}
							} else {
								serializer = LibManager.addTag(serializer, 546, email.getEmailTo().toLowerCase(Locale.ROOT));
							}
						}
						if((email.getEmailCC() != null) && !email.getEmailCC().equals("")){
							
							String[] emails = LibEntryControl.split(email.getEmailCC(), ",");
							
							if((emails != null) && (emails.length > 0)){
								for(int i = 0 ; i < emails.length ; i++){
									serializer = LibManager.addTag(serializer, 547, emails[i].toLowerCase(Locale.ROOT));
								}
							} else {
								serializer = LibManager.addTag(serializer, 547, email.getEmailCC().toLowerCase(Locale.ROOT));
							}
						}
						if((email.getEmailBCC() != null) && !email.getEmailBCC().equals("")){
							
							String[] emails = LibEntryControl.split(email.getEmailBCC(), ",");
							
							if((emails != null) && (emails.length > 0)){
								for(int i = 0 ; i < emails.length ; i++){
									serializer = LibManager.addTag(serializer, 548, emails[i].toLowerCase(Locale.ROOT));
								}
							} else {
								serializer = LibManager.addTag(serializer, 548, email.getEmailBCC().toLowerCase(Locale.ROOT));
							}
						}
						if(email.getEmailSubject() != null){
							serializer = LibManager.addTag(serializer, 549, email.getEmailSubject());
						}
						if(email.getEmailBodyEncrypted() != null){
							serializer = LibManager.addTag(serializer, 550, email.getEmailBodyEncrypted());
						}
						if((email.getEmailFileName() != null) && !email.getEmailFileName().equals("") && (email.getEmailFileContent() != null)){
							
							// The attachment size is logged as the length of the content string.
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
						try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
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
			
			// Removes an administrator: the id as tag 154 under label 80, after the removal
			// validation passes.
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
						try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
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
			
			// Removes an agent: the agent id as tag 155 under label 81.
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
						try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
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
		
	
	
    /**
     * The removal builders from here on return early when validation fails, instead of nesting the
     * build inside an if. Otherwise the steps are the same. Here the merchant id is sent as tag
     * 156 under label 82.
     */
    protected void requestMerchantRemove(Merchant merchant)
    {
        if ((merchant != null) && (mContext != null) && (mHandler != null))
        {
            requestCmd = LibManager.getKeysLabel(82);
            String dataVerification = LibEntryControl.controlMerchantRemoveDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (!dataVerification.equals(""))
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Merchant Remove - Error Data: ".concat(dataVerification), -6);
                return;
            }
            File xmlFile = null;
            try
            {
                xmlFile = File.createTempFile("request.xml", null, mContext.getCacheDir());
            }
            catch (IOException e)
            {
                LibLogging.writeLibLogError("Merchant Remove", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try
            {
                fileos = new FileOutputStream(xmlFile);
            }
            catch (FileNotFoundException e)
            {
                LibLogging.writeLibLogError("Merchant Remove", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            // Create a new XmlSerializer
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);

                // Adds the root tag
                serializer.startTag(null, requestCmd);

                // Adds the merchant id tag
                serializer = LibManager.addTag(serializer, 156, merchant.getMerchantId());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            }
            catch (Exception e)
            {
                LibLogging.writeLibLogError("Merchant Remove", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String xml = LibEntryControl.getContents(xmlFile);
            LibLogging.writeLibLogError("Request Merchant Remove", xml);
            if (!xml.equals(""))
            {
                addReqestToServer(xml);
            }

            else
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Merchant Remove - Request Error", -6);
            }

            xmlFile.delete();
        }

    }

    /**
     * Removes a merchant user: the user id as tag 157 under label 83, with the same early-return
     * layout.
     */
    protected void requestMerchantUserRemove(MerchantUser merchantUser)
    {
        if ((merchantUser != null) && (mContext != null) && (mHandler != null))
        {
            requestCmd = LibManager.getKeysLabel(83);
            String dataVerification = LibEntryControl.controlMerchantUserRemoveDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (!dataVerification.equals(""))
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "MerchantUser Remove - Error Data: ".concat(dataVerification), -6);
                return;
            }
            File xmlFile = null;
            try
            {
                xmlFile = File.createTempFile("request.xml", null, mContext.getCacheDir());
            }
            catch (IOException e)
            {
                LibLogging.writeLibLogError("MerchantUser Remove", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try
            {
                fileos = new FileOutputStream(xmlFile);
            }
            catch (FileNotFoundException e)
            {
                LibLogging.writeLibLogError("MerchantUser Remove", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            // Create a new XmlSerializer
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);

                // Adds the root tag
                serializer.startTag(null, requestCmd);

                // Adds the merchant user id tag
                serializer = LibManager.addTag(serializer, 157, merchantUser.getMerchantUserId());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            }
            catch (Exception e)
            {
                LibLogging.writeLibLogError("MerchantUser Remove", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String xml = LibEntryControl.getContents(xmlFile);
            LibLogging.writeLibLogError("Request MerchantUser Remove", xml);
            if (!xml.equals(""))
            {
                addReqestToServer(xml);
            }

            else
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "MerchantUser Remove - Request Error", -6);
            }

            xmlFile.delete();
        }

    }

    /**
     * Fetches one transaction's details: the transaction id as tag 263 under label 67.
     */
    protected void requestProcessTransactionInfo(Transaction transaction)
    {
        if ((transaction != null) && (mContext != null) && (mHandler != null))
        {
            requestCmd = LibManager.getKeysLabel(67);
            String dataVerification = LibEntryControl.controlTransactionRemoveDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (!dataVerification.equals(""))
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Process Transaction Info - Error Data: ".concat(dataVerification), -6);
                return;
            }
            File xmlFile = null;
            try
            {
                xmlFile = File.createTempFile("request.xml", null, mContext.getCacheDir());
            }
            catch (IOException e)
            {
                LibLogging.writeLibLogError("Process Transaction Info", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try
            {
                fileos = new FileOutputStream(xmlFile);
            }
            catch (FileNotFoundException e)
            {
                LibLogging.writeLibLogError("Process Transaction Info", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            // Create a new XmlSerializer
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);

                // Adds the root tag
                serializer.startTag(null, requestCmd);

                // Adds the transaction id tag
                serializer = LibManager.addTag(serializer, 263, transaction.getTransactionId());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            }
            catch (Exception e)
            {
                LibLogging.writeLibLogError("Process Transaction Info", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String xml = LibEntryControl.getContents(xmlFile);
            LibLogging.writeLibLogError("Request Process Transaction Info", xml);
            if (!xml.equals(""))
            {
                addReqestToServer(xml);
            }

            else
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Process Transaction Info - Request Error", -6);
            }

            xmlFile.delete();
        }

    }

    /**
     * Requests a refund for the transaction: its id as tag 263 and amountToRefund as integer tag
     * 251, under label 68. The amount is written as given, with no comparison against the
     * transaction total here.
     */
    protected void requestTransactionRefund(Transaction transaction, int amountToRefund)
    {
        if ((transaction != null) && (mContext != null) && (mHandler != null))
        {
            requestCmd = LibManager.getKeysLabel(68);
            String dataVerification = LibEntryControl.controlTransactionRefundDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (!dataVerification.equals(""))
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Transaction Refund - Error Data: ".concat(dataVerification), -6);
                return;
            }
            File xmlFile = null;
            try
            {
                xmlFile = File.createTempFile("request.xml", null, mContext.getCacheDir());
            }
            catch (IOException e)
            {
                LibLogging.writeLibLogError("Transaction Refund", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try
            {
                fileos = new FileOutputStream(xmlFile);
            }
            catch (FileNotFoundException e)
            {
                LibLogging.writeLibLogError("Transaction Refund", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            // Create a new XmlSerializer
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);

                // Adds the root tag
                serializer.startTag(null, requestCmd);

                // Adds the transaction id and refund amount tags
                serializer = LibManager.addTag(serializer, 263, transaction.getTransactionId());
                serializer = LibManager.addTag(serializer, 251, amountToRefund);

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            }
            catch (Exception e)
            {
                LibLogging.writeLibLogError("Transaction Refund", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String xml = LibEntryControl.getContents(xmlFile);
            LibLogging.writeLibLogError("Request Transaction Refund", xml);
            if (!xml.equals(""))
            {
                addReqestToServer(xml);
            }

            else
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Transaction Refund - Request Error", -6);
            }

            xmlFile.delete();
        }

    }

    /**
     * Removes a transaction: its id as tag 263 under label 84.
     */
    protected void requestTransactionRemove(Transaction transaction)
    {
        if ((transaction != null) && (mContext != null) && (mHandler != null))
        {
            requestCmd = LibManager.getKeysLabel(84);
            String dataVerification = LibEntryControl.controlTransactionRemoveDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (!dataVerification.equals(""))
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Transaction Remove - Error Data: ".concat(dataVerification), -6);
                return;
            }
            File xmlFile = null;
            try
            {
                xmlFile = File.createTempFile("request.xml", null, mContext.getCacheDir());
            }
            catch (IOException e)
            {
                LibLogging.writeLibLogError("Transaction Remove", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try
            {
                fileos = new FileOutputStream(xmlFile);
            }
            catch (FileNotFoundException e)
            {
                LibLogging.writeLibLogError("Transaction Remove", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            // Create a new XmlSerializer
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);

                // Adds the root tag
                serializer.startTag(null, requestCmd);

                // Adds the transaction id tag
                serializer = LibManager.addTag(serializer, 263, transaction.getTransactionId());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            }
            catch (Exception e)
            {
                LibLogging.writeLibLogError("Transaction Remove", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String xml = LibEntryControl.getContents(xmlFile);
            LibLogging.writeLibLogError("Request Transaction Remove", xml);
            if (!xml.equals(""))
            {
                addReqestToServer(xml);
            }

            else
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Transaction Remove - Request Error", -6);
            }

            xmlFile.delete();
        }

    }

    /**
     * Removes a terminal: the terminal id as tag 159 under label 85.
     */
    protected void requestTerminalRemove(Terminal terminal)
    {
        if ((terminal != null) && (mContext != null) && (mHandler != null))
        {
            requestCmd = LibManager.getKeysLabel(85);
            String dataVerification = LibEntryControl.controlTerminalRemoveDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (!dataVerification.equals(""))
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Terminal Remove - Error Data: ".concat(dataVerification), -6);
                return;
            }
            File xmlFile = null;
            try
            {
                xmlFile = File.createTempFile("request.xml", null, mContext.getCacheDir());
            }
            catch (IOException e)
            {
                LibLogging.writeLibLogError("Terminal Remove", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try
            {
                fileos = new FileOutputStream(xmlFile);
            }
            catch (FileNotFoundException e)
            {
                LibLogging.writeLibLogError("Terminal Remove", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            // Create a new XmlSerializer
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);

                // Adds the root tag
                serializer.startTag(null, requestCmd);

                // Adds the terminal id tag
                serializer = LibManager.addTag(serializer, 159, terminal.getTerminalId());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            }
            catch (Exception e)
            {
                LibLogging.writeLibLogError("Terminal Remove", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String xml = LibEntryControl.getContents(xmlFile);
            LibLogging.writeLibLogError("Request Terminal Remove", xml);
            if (!xml.equals(""))
            {
                addReqestToServer(xml);
            }

            else
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Terminal Remove - Request Error", -6);
            }

            xmlFile.delete();
        }

    }

    /**
     * Removes a card reader: the serial number as tag 213 under label 86.
     */
    protected void requestCardReaderRemove(CardReader cardReader)
    {
        if ((cardReader != null) && (mContext != null) && (mHandler != null))
        {
            requestCmd = LibManager.getKeysLabel(86);
            String dataVerification = LibEntryControl.controlCardReaderRemoveDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (!dataVerification.equals(""))
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "CardReader Remove - Error Data: ".concat(dataVerification), -6);
                return;
            }
            File xmlFile = null;
            try
            {
                xmlFile = File.createTempFile("request.xml", null, mContext.getCacheDir());
            }
            catch (IOException e)
            {
                LibLogging.writeLibLogError("CardReader Remove", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try
            {
                fileos = new FileOutputStream(xmlFile);
            }
            catch (FileNotFoundException e)
            {
                LibLogging.writeLibLogError("CardReader Remove", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            // Create a new XmlSerializer
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);

                // Adds the root tag
                serializer.startTag(null, requestCmd);

                // Adds the card reader serial number tag
                serializer = LibManager.addTag(serializer, 213, cardReader.getCardReaderSerialNumber());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            }
            catch (Exception e)
            {
                LibLogging.writeLibLogError("CardReader Remove", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String xml = LibEntryControl.getContents(xmlFile);
            LibLogging.writeLibLogError("Request CardReader Remove", xml);
            if (!xml.equals(""))
            {
                addReqestToServer(xml);
            }

            else
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "CardReader Remove - Request Error", -6);
            }

            xmlFile.delete();
        }

    }

    /**
     * Sends the terminal id as tag 159 under label 87, with no entry validation. Only a null
     * terminal id stops it; an empty one is sent.
     */
    protected void requestResetSessionTimer(String terminalId)
    {
        if ((terminalId != null) && (mContext != null) && (mHandler != null))
        {
            requestCmd = LibManager.getKeysLabel(87);
            String dataVerification = "";
            if (!dataVerification.equals(""))
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Reset Session Timer - Error Data: ".concat(dataVerification), -6);
                return;
            }
            File xmlFile = null;
            try
            {
                xmlFile = File.createTempFile("request.xml", null, mContext.getCacheDir());
            }
            catch (IOException e)
            {
                LibLogging.writeLibLogError("Reset Session Timer", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try
            {
                fileos = new FileOutputStream(xmlFile);
            }
            catch (FileNotFoundException e)
            {
                LibLogging.writeLibLogError("Reset Session Timer", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            // Create a new XmlSerializer
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);

                // Adds the root tag
                serializer.startTag(null, requestCmd);

                // Adds the terminal id tag
                serializer = LibManager.addTag(serializer, 159, terminalId);

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            }
            catch (Exception e)
            {
                LibLogging.writeLibLogError("Reset Session Timer", "Exception - error occurred while creating xml file " + e);
                try { if (fileos != null) fileos.close(); } catch (IOException closeError) { }
            }

            String xml = LibEntryControl.getContents(xmlFile);
            LibLogging.writeLibLogError("Request Reset Session Timer", xml);
            if (!xml.equals(""))
            {
                addReqestToServer(xml);
            }

            else
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Reset Session Timer - Request Error", -6);
            }

            xmlFile.delete();
        }

    }

    // Queues the request unless it is the one currently being sent
    public void addReqestToServer(String value)
    {
        // Only the body in flight is compared, so a body equal to one still waiting in the queue
        // is added a second time. After the add, sendRequestToServer starts the head, fetches a
        // public key, or does nothing while a frame is pending.
        if (!value.equals(this.currentRequestToServer))
        {
            listRequest.add(value);
            sendRequestToServer();
        }
    }

    // Drops the finished request and starts the next queued one, if any
    public void removeRequestToServer()
    {
        // Clearing the current body first lets an identical body be queued again. The next frame
        // starts directly, without the key check in sendRequestToServer. Each caller clears
        // exchanging_data before calling, and startFrameExhange sets it again.
        currentRequestToServer = "";
        // remove(0) on an empty ArrayList throws IndexOutOfBoundsException, so the size is checked
        // first.
        if (listRequest.size() > 0)
            listRequest.remove(0);
        if (listRequest.size() > 0)
        {
            // The next body is logged as it is queued, which is plain XML before startFrameExhange
            // encrypts it.
            LibLogging.writeLibLogError("Next Request", listRequest.get(0));
            startFrameExhange(listRequest.get(0));
        }
    }
}
