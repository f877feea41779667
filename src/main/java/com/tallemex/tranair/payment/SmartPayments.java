/*
 * Sends card transactions to a processor web service as form-encoded POST bodies and wraps each
 * reply in a Response. Both methods build the body the same way, post it to the base url plus an
 * operation name, and parse the returned text; url, timeout and verbose come from Base, with url
 * set by the constructor.
 */
package com.tallemex.tranair.payment;

import java.io.IOException;

class SmartPayments extends Base {

	public SmartPayments(String url) {
		this.url = url;
	}

	/**
	 * Synchronized on the instance, so overlapping calls through one object run one after another;
	 * all fourteen fields are sent in this order, even when a value is empty.
	 */
	public synchronized Response processCreditCard	(
															String UserName, String Password, String TransType, String CardNum, String ExpDate, String MagData, String NameOnCard, 
															String Amount, String InvNum, String PNRef, String Zip, String Street, String CVNum, String ExtData
													)	
																			throws IOException 		{
		StringBuffer sb = new StringBuffer();
		sb.append("UserName=" + urlEncode(UserName));
		sb.append("&Password=" + urlEncode(Password));
		sb.append("&TransType=" + urlEncode(TransType));
		sb.append("&CardNum=" + urlEncode(CardNum));
		sb.append("&ExpDate=" + urlEncode(ExpDate));
		sb.append("&MagData=" + urlEncode(MagData));
		sb.append("&NameOnCard=" + urlEncode(NameOnCard));
		sb.append("&Amount=" + urlEncode(Amount));
		sb.append("&InvNum=" + urlEncode(InvNum));
		sb.append("&PNRef=" + urlEncode(PNRef));
		sb.append("&Zip=" + urlEncode(Zip));
		sb.append("&Street=" + urlEncode(Street));
		sb.append("&CVNum=" + urlEncode(CVNum));
		sb.append("&ExtData=" + urlEncode(ExtData));

		String postData = sb.toString();
		// The operation name is appended to the base address, so a base ending in transact.asmx
		// posts to transact.asmx/ProcessCreditCard.
		String responseData = Util.sendHttpPost(url + "/ProcessCreditCard", postData, timeout, verbose);

		return new Response(responseData);
	}


	public  synchronized Response processGiftCard	(
															String UserName, String Password, String TransType, String CardNum, String ExpDate, String MagData, String Amount, 
															String InvNum, String PNRef, String ExtData 
													)					
																			throws IOException 		{
		// Same layout as processCreditCard without the name, address and CV fields, ten fields in
		// all.
		StringBuffer sb = new StringBuffer();
		sb.append("UserName=" + urlEncode(UserName));
		sb.append("&Password=" + urlEncode(Password));
		sb.append("&TransType=" + urlEncode(TransType));
		sb.append("&CardNum=" + urlEncode(CardNum));
		sb.append("&ExpDate=" + urlEncode(ExpDate));
		sb.append("&MagData=" + urlEncode(MagData));
		sb.append("&Amount=" + urlEncode(Amount));
		sb.append("&InvNum=" + urlEncode(InvNum));
		sb.append("&PNRef=" + urlEncode(PNRef));
		sb.append("&ExtData=" + urlEncode(ExtData));

		String postData = sb.toString();
		String responseData = Util.sendHttpPost(url + "/ProcessGiftCard", postData, timeout, verbose);

		return new Response(responseData);
	}

}
