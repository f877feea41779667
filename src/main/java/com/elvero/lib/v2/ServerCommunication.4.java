package com.elvero.lib.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Xml;
import com.elvero.lib.v2.data.Agent;
import com.elvero.lib.v2.data.Merchant;
import com.elvero.lib.v2.data.MerchantUser;
import com.elvero.lib.v2.util.LibLogging;
import com.elvero.lib.v2.util.SHA1Cipher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builds XML requests for merchant, merchant user, agent and terminal operations
 * and hands them over to be sent to the server.
 */
@SuppressLint("HandlerLeak")
public class ServerCommunication {
	
	private Handler mHandler;
	private String requestCmd = "";
	private Context mContext;
	ServerResponse serverResponse = null;

	
	//*** General Information
	protected void requestMerchantInfo(Merchant merchant) {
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
					
					if (!merchantUser.getPassword().equals("")) {
						serializer = LibManager.addTag(serializer, 193, SHA1Cipher.encryptPassword(merchantUser.getPassword()));						
					}
					
					if (!changeOnlyPassword) {					
						serializer = LibManager.addTag(serializer, 184, merchantUser.isSuperUser());
						serializer = LibManager.addTag(serializer, 189, merchantUser.getFirstName());
						serializer = LibManager.addTag(serializer, 190, merchantUser.getLastName());
						serializer = LibManager.addTag(serializer, 501, merchantUser.getSSN());
						serializer = LibManager.addTag(serializer, 191, merchantUser.getPhoneNumber());
						serializer = LibManager.addTag(serializer, 192, merchantUser.getEmailAddress().toLowerCase(Locale.getDefault()));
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
					serializer = LibManager.addTag(serializer, 538, merchantUser.isActive());
					serializer = LibManager.addTag(serializer, 539, merchantUser.getDeactivationLevel());				
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				} catch (Exception e) {
					LibLogging.writeLibLogError("MerchantUser Activate", "Exception - error occurred while creating xml file " + e);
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

}
