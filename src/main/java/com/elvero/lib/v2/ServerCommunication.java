package com.elvero.lib.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import com.elvero.lib.v2.util.HttpConnection;
import com.elvero.lib.v2.util.LibLogging;
import com.elvero.lib.v2.util.SHA1Cipher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * The anonymous Handlers below hold a reference to this instance; the lint warning for that is
 * suppressed for the whole class.
 */
@SuppressLint("HandlerLeak")
public class ServerCommunication {
	
	/**
	 * Read once when the instance is built, so later changes in LibManager do not reach this
	 * instance.
	 */
	private final String SERVER_URL_DEFAULT = LibManager.getServerURLDefault();
	private final int SERVER_TIMEOUT = LibManager.getServerTimeOut();
	
	private Context mContext;
	private Handler mHandler;
	
	private String mAgentId = "";
	private String mDeviceId = "";
	private String appVersionName = "";
	private int appVersionCode = 0;
	
	/**
	 * Pending request bodies; only the head is ever sent by this class.
	 */
	List<String> listRequest = new ArrayList<String>();
	/**
	 * True from the start of a frame until its reply or failure has been handled.
	 */
	private boolean exchanging_data = false;
	private String requestCmd = "";
	String currentRequestToServer = "";
	
	/**
	 * Read only to build demo responses.
	 */
	private int amountToProceed = 0;
	private boolean forceTransaction = false;
	
	private String loginEmailDemo = null;
	private String loginPhoneDemo = null;
	
	ServerResponse serverResponse = null;
	
	/**
	 * Null ids become empty strings, and a null version name becomes "1". serverResponse is given
	 * the same context and handler.
	 */
	protected ServerCommunication(Context context, Handler handler, 
			String agentId, String deviceId, String appVersionName, int appVersionCode) {
		mContext = context;
		mHandler = handler;
		
		// Stored as "" rather than null so later string calls and XML tags need no null check.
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
			// A missing version name is sent as "1".
			this.appVersionName = "1";
		}
		
		this.appVersionCode = appVersionCode;		

		serverResponse = new ServerResponse(mContext, mHandler);
	}
	
	protected void updateAgentId(String id) {
		if(id != null) {
			mAgentId = id;
		} else {
			mAgentId = "";
		}
	}
	
	protected void updateDeviceId(String id) {
		if(id != null) {
			mDeviceId = id;
		} else {
			mDeviceId = "";
		}
	}
	
	protected void sendRequestToServer() {
		// A frame is sent only once an encrypted public key is stored and not flagged for renewal.
		// Otherwise the public key is requested first and listRequest is left as it is. Demo mode
		// skips this check because it never contacts the server.
		if((!KeyManager.getPublicKeyEnc(mContext).equals("") && !KeyManager.isPublicKeyRenewal(mContext))
				|| DemoModeManager.isUsingAsDemo(mContext)) {
			// Only the head of listRequest is sent, and only while no exchange is in progress.
			// Every frame's completion path clears exchanging_data and calls
			// removeRequestToServer, so a path that skipped either would leave later requests
			// waiting forever.
			if(listRequest.size() > 0 && exchanging_data == false) {
				startFrameExhange(listRequest.get(0));
			}
		} else {
			requestPublicKey();	
		}
	}
	
	private void requestSymmetricKey(final String ik, String deviceSerialNumber) {
		// Only the SHA-1 hash of the init key is sent. The raw ik is captured by the handler below
		// and passed to translateSymmetricKey along with the reply.
		String hashedInitKey = SHA1Cipher.encryptPassword(ik);
		
		File xml_file = null;
		try {
			// createTempFile treats the name as a prefix, so each call gets a distinct file in the
			// cache directory. The file is deleted once its contents have been read into values.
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

		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			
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
		}

		// Read after the stream is closed; an empty string is treated as a failed XML build.
		String values = LibEntryControl.getContents(xml_file);
		
		// The request carries the hashed init key, so its content is not logged
		LibLogging.writeLibLogError("Request Symmetric Key", "Sending request");
		
		if (!values.equals("")) {
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0://Start progressing event
						LibLogging.writeLibLogError("Symmetric Key", "Started");
						// Unlike the other requests, the start of this one is reported to mHandler
						// directly with what 19 rather than through requestStartedOrFailed.
						mHandler.obtainMessage(19, -1, -1).sendToTarget();
						break;
					case 1://Fail request event
						Exception e = (Exception)msg.obj;
						LibLogging.writeLibLogError("Symmetric Key", "Failed - " + e);
						String mess1 = "";
						// arg1 values 3 and 4 are reported as a timeout; any other failure as a
						// connection error.
						if(msg.arg1 == 3 || msg.arg1 == 4) {
							mess1 = "Connection Timeout";
						} else {
							mess1 = "Connection error";
						}
						// Network failures and empty replies for this request use code -4; a
						// failed XML build uses -8.
						serverResponse.requestDeviceIdFailed(mess1, -4);
						break;
					case 2://Complete request event
						String response1 = (String)msg.obj;
						if (response1 != null && !response1.equals("")) {
							// The response carries the symmetric key, so its content is not logged
							LibLogging.writeLibLogError("Symmetric Key", "Finished");
							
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
			serverResponse.requestStartedOrFailed(requestCmd, false, "Creation error", -8);
		}
		
		// The request body is already held as a String, so the file is no longer needed.
		xml_file.delete();
	}
	
	/**
	 * Sends only the device id. Network failures and empty replies use code -5, and a failed XML
	 * build uses -9. Unlike the symmetric key request, both the request and the response are
	 * written to the log.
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
		}

		String values = LibEntryControl.getContents(xml_file);
		
		LibLogging.writeLibLogError("Request Public Key", values);
		
		if (!values.equals("")) {
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0://Start progressing event
						LibLogging.writeLibLogError("Public Key", "Started");
						// Reported as the start of requestCmd, since this request runs in place of
						// the queued frame.
						serverResponse.requestStartedOrFailed(requestCmd, true, "", 0);
						break;
					case 1://Fail request event
						Exception e = (Exception)msg.obj;
						LibLogging.writeLibLogError("Public Key", "Failed - " + e);
						String mess1 = "";
						if(msg.arg1 == 3 || msg.arg1 == 4) {
							mess1 = "Connection Timeout";
						} else {
							mess1 = "Connection error";
						}
						serverResponse.requestStartedOrFailed(requestCmd, false, mess1, -5);
						break;
					case 2://Complete request event
						String response1 = (String)msg.obj;
						if (response1 != null && !response1.equals("")) {
							LibLogging.writeLibLogError("Public Key", "Finished: " + response1);
							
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
			serverResponse.requestStartedOrFailed(requestCmd, false, "Creation error", -9);
		}
		
		xml_file.delete();
	}
	
	/**
	 * Sends one queued request as an encrypted frame, or answers it locally in demo mode.
	 */
	private void startFrameExhange(String requestToServer) {
		currentRequestToServer = requestToServer;
		
		// Set before any encryption or I/O so that a sendRequestToServer call arriving in the
		// meantime does not start a second frame.
		exchanging_data = true;
		
		String tempSymKeyEncodedByPublicKey = "";
		String valuesEncodedByTempSymKey = "";
		// Outside demo mode every frame gets a fresh temporary key. The stored public key is kept
		// AES-encrypted under the symmetric key and decrypted only here. The temporary key is
		// RSA-encrypted with it, and the request body is AES-encrypted with the temporary key.
		if(!DemoModeManager.isUsingAsDemo(mContext)) {
			// Generate temporary symmetric key
			KeyManager.updateTempSymmetricKey(mContext);
			String tempSymKey = KeyManager.getTempSymmetricKey(mContext);
			// Encrypt temporary symmetric key with public key
			String publicKeyEnc = KeyManager.getPublicKeyEnc(mContext);
			String symKey = KeyManager.getSymmetricKey(mContext);
			String publicKey = HttpConnection.decryptAESMessage(publicKeyEnc, symKey);
			tempSymKeyEncodedByPublicKey = HttpConnection.encryptRSAMessage(tempSymKey, publicKey);
			// Encrypt values by temporary symmetric key
			valuesEncodedByTempSymKey = HttpConnection.encryptAESMessage(requestToServer, tempSymKey);
		} else {
			// In demo mode the body goes into the frame as plain text, and the wrapped-key tag
			// stays empty.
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

		// An empty result from encryption is reported as "Encrypt error" with code -7, and the
		// request is dropped from the queue.
		if(!valuesEncodedByTempSymKey.equals("")) {
			XmlSerializer serializer = Xml.newSerializer();
			try {
				serializer.setOutput(fileos, "UTF-8");
				serializer.startDocument(null, null);
				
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
			}

			String valuesFrame = LibEntryControl.getContents(xml_file);
			
			LibLogging.writeLibLogError("Request Frame Exchange", valuesFrame);
			
			if (!valuesFrame.equals("")) {
				// Demo mode still builds and logs the frame but never posts it. A canned response
				// is chosen by requestCmd instead. Commands with no demo response leave values
				// empty and still go through the delayed reply.
				if(!DemoModeManager.isUsingAsDemo(mContext)) {
					Handler handler = new Handler() {
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case 0://Start progressing event
								LibLogging.writeLibLogError("Frame Exchange", "Started");
								serverResponse.requestStartedOrFailed(requestCmd, true, "", 0);
								break;
							case 1://Fail request event
								Exception e = (Exception)msg.obj;
								LibLogging.writeLibLogError("Frame Exchange", "Failed - " + e);
								String mess1 = "";
								if(msg.arg1 == 3 || msg.arg1 == 4) {
									mess1 = "Connection Timeout";
								} else {
									mess1 = "Connection error";
								}
								serverResponse.requestStartedOrFailed(requestCmd, false, mess1, -3);
								
								exchanging_data = false;
								removeRequestToServer();
								break;
							case 2://Complete request event
								String response2 = (String)msg.obj;
								if (response2 != null && !response2.equals("")) {
									serverResponse.translateFrameExchanged(requestCmd, response2);
								} else {
									LibLogging.writeLibLogError("Frame Exchange", "Finished: No response");
									serverResponse.requestStartedOrFailed(requestCmd, false, "No response", -3);
								}
								
								exchanging_data = false;
								removeRequestToServer();
								break;
							}
						}
					};

					HttpConnection httpConnection = new HttpConnection(handler);
					httpConnection.post(mContext, SERVER_URL_DEFAULT,
							3, valuesFrame, 
							LibManager.getParameterLabel(132), SERVER_TIMEOUT);
				} else {
					String values = "";
					
					// Start the request
					serverResponse.requestStartedOrFailed(requestCmd, true, "", 0);
					
					if(requestCmd.equals(LibManager.getKeysLabel(22))) {
						// no demo response
					} else if(requestCmd.equals(LibManager.getKeysLabel(23))) {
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
						values = DemoModeManager.getDemoResponseCardReaderActivation(mContext, requestCmd, 
								0);
					} else if(requestCmd.equals(LibManager.getKeysLabel(61))) {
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
					
					startDelayForReply(requestCmd, values);
				}
			} else {
				serverResponse.requestStartedOrFailed(requestCmd, false, "Creation error", -7);
				exchanging_data = false;
				removeRequestToServer();
			}
		} else {
			serverResponse.requestStartedOrFailed(requestCmd, false, "Encrypt error", -7);
			
			exchanging_data = false;
			removeRequestToServer();
		}
		
		xml_file.delete();
	}
	
	/**
	 * Simulates server latency in demo mode. The canned reply is delivered 3000 ms later on the
	 * calling thread's Looper, and only then is the exchange flag cleared and the request
	 * dequeued, so queued requests stay blocked for those 3 seconds.
	 */
	private void startDelayForReply(final String cmd, final String values) {
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one; the same holds for the request handlers above.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				exchanging_data = false;
				// requestCmd is read when the runnable runs, while cmd is the value captured when
				// it was scheduled.
				serverResponse.translateFrameExchanged(true, requestCmd, cmd, values);
				
				removeRequestToServer();
			}
		}, 3000L);
	}
}
