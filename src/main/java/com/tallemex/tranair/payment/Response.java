/*
 * Holds one payment-processor reply: the constructor pulls each known element out of the raw XML
 * text through Util.retriveFromXMLTag and keeps the raw text for toString. Result is parsed to an
 * int, and every other element stays a string read through getters. Only five fields have setters,
 * so most values are fixed once parsed.
 */
package com.tallemex.tranair.payment;

public class Response {

	/**
	 * Starts at -1 so an instance made by the no-argument constructor never reads as the zero
	 * result that SmartPaymentsTask treats as approval.
	 */
	private int result = -1;
	/**
	 * Raw reply text, used only by toString; stays null when the no-argument constructor is used.
	 */
	private String theResponseXmlStr;
	private String respMSG;
	private String message;
	private String message1;
	private String message2;
	private String authCode;
	private String PNRef;
	private String hostCode;
	private String hostURL;
	private String receiptURL;
	private String getAVSResult;
	private String getAVSResultTXT;
	private String getStreetMatchTXT;
	private String getZipMatchTXT;
	private String getCVResult;
	private String getCVResultTXT;
	private String getGetOrigResult;
	private String getCommercialCard;
	private String workingKey;
	private String keyPointer;
	private String invNum;
	private String cardType;
	private String extData;

	/**
	 * Leaves every string field null and result at -1; values arrive only through the setters.
	 */
	public Response() {

	}

	public Response(String responseXmlStr) {
		theResponseXmlStr = responseXmlStr;

		String resultStr = Util.retriveFromXMLTag(responseXmlStr, "Result");
		// Result is parsed before any other field; if its text is not a plain decimal integer,
		// parseInt throws NumberFormatException and no Response is built, which SmartPaymentsTask
		// catches alongside IOException.
		result = Integer.parseInt(resultStr);

		respMSG = Util.retriveFromXMLTag(responseXmlStr, "RespMSG");
		message = Util.retriveFromXMLTag(responseXmlStr, "Message");
		message1 = Util.retriveFromXMLTag(responseXmlStr, "Message1");
		message2 = Util.retriveFromXMLTag(responseXmlStr, "Message2");
		authCode = Util.retriveFromXMLTag(responseXmlStr, "AuthCode");
		PNRef = Util.retriveFromXMLTag(responseXmlStr, "PNRef");
		hostCode = Util.retriveFromXMLTag(responseXmlStr, "HostCode");
		hostURL = Util.retriveFromXMLTag(responseXmlStr, "HostURL");
		receiptURL = Util.retriveFromXMLTag(responseXmlStr, "ReceiptURL");
		getAVSResult = Util.retriveFromXMLTag(responseXmlStr, "GetAVSResult");
		getAVSResultTXT = Util.retriveFromXMLTag(responseXmlStr, "GetAVSResultTXT");
		getStreetMatchTXT = Util.retriveFromXMLTag(responseXmlStr, "GetStreetMatchTXT");
		getZipMatchTXT = Util.retriveFromXMLTag(responseXmlStr, "GetZipMatchTXT");
		getCVResult = Util.retriveFromXMLTag(responseXmlStr, "GetCVResult");
		getCVResultTXT = Util.retriveFromXMLTag(responseXmlStr, "GetCVResultTXT");
		getGetOrigResult = Util.retriveFromXMLTag(responseXmlStr, "GetGetOrigResult");
		getCommercialCard = Util.retriveFromXMLTag(responseXmlStr, "GetCommercialCard");
		workingKey = Util.retriveFromXMLTag(responseXmlStr, "WorkingKey");
		keyPointer = Util.retriveFromXMLTag(responseXmlStr, "KeyPointer");
		invNum = Util.retriveFromXMLTag(responseXmlStr, "InvNum");
		cardType = Util.retriveFromXMLTag(responseXmlStr, "CardType");
		extData = Util.retriveFromXMLTag(responseXmlStr, "ExtData");
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getRespMSG() {
		return respMSG;
	}

	public void setRespMSG(String respMSG) {
		this.respMSG = respMSG;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage1() {
		return message1;
	}

	public String getMessage2() {
		return message2;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getPNRef() {
		return PNRef;
	}

	/**
	 * The parameter name differs from the field only in letter case, so the assignment needs no
	 * this qualifier.
	 */
	public void setPNRef(String PNREf) {
		PNRef = PNREf;
	}

	public String getHostCode() {
		return hostCode;
	}

	public String getHostURL() {
		return hostURL;
	}

	public String getReceiptURL() {
		return receiptURL;
	}

	public String getGetAVSResult() {
		return getAVSResult;
	}

	public String getGetAVSResultTXT() {
		return getAVSResultTXT;
	}

	public String getGetStreetMatchTXT() {
		return getStreetMatchTXT;
	}

	public String getGetZipMatchTXT() {
		return getZipMatchTXT;
	}

	public String getGetCVResult() {
		return getCVResult;
	}

	public String getGetCVResultTXT() {
		return getCVResultTXT;
	}

	public String getGetGetOrigResult() {
		return getGetOrigResult;
	}

	public String getGetCommercialCard() {
		return getCommercialCard;
	}

	public String getWorkingKey() {
		return workingKey;
	}

	public String getKeyPointer() {
		return keyPointer;
	}

	public String getExtData() {
		return extData;
	}

	public String getInvNum() {
		return invNum;
	}

	public String getCardType() {
		return cardType;
	}

	@Override
	public String toString() {
		// Returns the reply exactly as received, not a formatted summary; null for an instance
		// built without XML.
		return theResponseXmlStr;
	}
}
