package com.elvero.lib.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Xml;
import com.elvero.lib.v2.data.Agent;
import com.elvero.lib.v2.data.Merchant;
import com.elvero.lib.v2.util.LibLogging;
import com.elvero.lib.v2.util.SHA1Cipher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

@SuppressLint("HandlerLeak")
public class ServerCommunication {

	private Context mContext;
	private Handler mHandler;
	private String requestCmd = "";
	
	ServerResponse serverResponse = null;
	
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
	
	protected void requestMerchantCreateEdit(String agentId, Merchant merchant, String password, boolean onlyPassword)
	{
		if(merchant != null && merchant.getReceipt() != null && mContext != null && mHandler != null)
		{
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
						serializer = LibManager.addTag(serializer, 192, merchant.getEmailAddress().toLowerCase(Locale.getDefault()));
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
						
						// contract data is only sent when creating a new merchant
						if(merchant.getMerchantId().equals(""))
						{
							serializer = LibManager.addTag(serializer, 532, merchant.getSignaturePersonalGuarantee64());
							serializer = LibManager.addTag(serializer, 533, merchant.getSignatureAuthorization64());
							serializer = LibManager.addTagDate(serializer, 534, merchant.getContractDate());
							serializer = LibManager.addTag(serializer, 535, merchant.getContractAdvisor());
						}
						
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
					}
					
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				} catch (Exception e) {
					LibLogging.writeLibLogException(d, "Exception - error occurred while creating xml file ", e);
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
					
					String cipherPassword = SHA1Cipher.encryptPassword(password);

					serializer = LibManager.addTag(serializer, 193, cipherPassword);
					serializer = LibManager.addTag(serializer, 186, merchant.getDBA());
					serializer = LibManager.addTag(serializer, 500, merchant.getTaxId());
					serializer = LibManager.addTag(serializer, 189, merchant.getFirstName());
					serializer = LibManager.addTag(serializer, 190, merchant.getLastName());
					serializer = LibManager.addTag(serializer, 501, merchant.getSSN());
					serializer = LibManager.addTag(serializer, 191, merchant.getPhoneNumber());
					serializer = LibManager.addTag(serializer, 192, merchant.getEmailAddress().toLowerCase(Locale.getDefault()));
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
					
					if (merchant.getDeactivationLevel()!= 0)
						serializer = LibManager.addTag(serializer, 539, merchant.getDeactivationLevel());
					
					
					serializer.endTag(null, requestCmd);
					serializer.endDocument();
					serializer.flush();
					fileos.close();
				} catch (Exception e) {
					LibLogging.writeLibLogException(d, "Exception - error occurred while creating xml file ", e);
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
}
