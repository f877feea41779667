package com.allavik.player.android.roampayapi;

/** this class can be used to access the results from roamPayApi.initiateSession
 * 
 */
public class InitiateSessionResults {
	
	//variables
	private String RoamPayUserName = "";
	private String userEmail= "";
	private String error = "";
	private boolean success = false;
	private boolean isBoarded = false;
	private boolean forceChangePassword = false;
	private boolean getAcceptedTermsAndConditions = false;
	private boolean confirmPaymentInfo = false;

	
	/**
	 * Keeps the defaults: empty strings and all flags false.
	 */
	public InitiateSessionResults() {}
	
	/**
	 * The flags arrive as text. Only the exact string "true" becomes true, while null, "TRUE" or
	 * "1" become false. User name, email and error are stored as given and may replace the empty
	 * defaults with null.
	 */
	public InitiateSessionResults(String RoamPayUserName,
			 String userEmail,
			 String success,
			 String isBoarded,
			 String forceChangePassword,
			 String getAcceptedTermsAndConditions,
			 String confirmPaymentInfo,
			 String error) {
		
		this.userEmail = userEmail ;
		this.RoamPayUserName = RoamPayUserName;
		this.error = error;
		this.success = parseStringToBool(success);
		this.isBoarded = parseStringToBool(isBoarded);
		this.forceChangePassword = parseStringToBool(forceChangePassword);
		this.getAcceptedTermsAndConditions = parseStringToBool(getAcceptedTermsAndConditions);
		this.confirmPaymentInfo = parseStringToBool(confirmPaymentInfo);
	}

	/**
	 * The comparison is case-sensitive, and null yields false instead of throwing.
	 */
	private boolean parseStringToBool(String str) {
		boolean result = false;
		if (str != null && str.equals("true")) {
			result = true;
		}
		return result;
	}


	
	/**
	 * @return the roamPayUserName
	 */
	public String getRoamPayUserName() {
		return RoamPayUserName;
	}

	/**  package level
	 * @param roamPayUserName the roamPayUserName to set
	 */
	protected void setRoamPayUserName(String roamPayUserName) {
		RoamPayUserName = roamPayUserName;
	}

	/**
	 * @return the userEmail
	 */
	public String getUserEmail() {
		return userEmail;
	}

	/** package level
	 * @param userEmail the userEmail to set
	 */
	protected void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	/**
	 * @return the error
	 */
	public String getError() {
		return error;
	}

	/** package level
	 * @param error the error to set
	 */
	protected void setError(String error) {
		this.error = error;
	}

	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}

	/** package level
	 * @param success the success to set
	 */
	protected void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * @return the isBoarded
	 */
	public boolean isBoarded() {
		return isBoarded;
	}

	/** package level
	 * @param isBoarded the isBoarded to set
	 */
	protected void setBoarded(boolean isBoarded) {
		this.isBoarded = isBoarded;
	}

	/**
	 * @return the forceChangePassword
	 */
	public boolean isForceChangePassword() {
		return forceChangePassword;
	}

	/** package level
	 * @param forceChangePassword the forceChangePassword to set
	 */
	protected void setForceChangePassword(boolean forceChangePassword) {
		this.forceChangePassword = forceChangePassword;
	}

	/**
	 * @return the getAcceptedTermsAndConiditions
	 */
	public boolean isGetAcceptedTermsAndConiditions() {
		return getAcceptedTermsAndConditions;
	}

	/** package level
	 * @param getAcceptedTermsAndConiditions the getAcceptedTermsAndConiditions to set
	 */
	protected void setGetAcceptedTermsAndConiditions(boolean getAcceptedTermsAndConiditions) {
		this.getAcceptedTermsAndConditions = getAcceptedTermsAndConiditions;
	}

	/**
	 * @return the confirmPaymentInfo
	 */
	public boolean isConfirmPaymentInfo() {
		return confirmPaymentInfo;
	}

	/** package level
	 * @param confirmPaymentInfo the confirmPaymentInfo to set
	 */
	protected void setConfirmPaymentInfo(boolean confirmPaymentInfo) {
		this.confirmPaymentInfo = confirmPaymentInfo;
	}


}
