package com.allavik.player.android.roampayapi;

/**
 * Callbacks a NetworkRetriever reports to: response bytes, progress and errors. The implementation
 * also holds the timeout. notifyNetworkProgress must return CONTINUE_DOWNLOAD or CANCEL_DOWNLOAD.
 * A call to notifyNetworkError with a literal null as the third argument does not compile, because
 * both overloads match; cast the null to pick one.
 */
public interface NetworkResponseHandler {
	
	/**flag for continuing download from specific callback */
	public static final int CONTINUE_DOWNLOAD = 0;
	/**flag for cancelling download from specific callback */
	public static final int CANCEL_DOWNLOAD = 1;
	/** set timeout in milliseconds*/
	void setTimeOut(int millis);
	/** get timeout in milliseconds*/
	public int getTimeout();
	
	/** data has been recieved from SERVER
       @param requester NetworkRetriever requesting this function
       @param responseData Data received from the server
     */
	public void notifyNetworkResponse(NetworkRetriever requester, byte[] responseData);
		
	/** Data has been downloaded from SERVER
       @param requester NetworkRetriever requesting this function
       @param bytesDownloaded total bytes downloaded
       @param bytesTotal total bytes expected to be downloaded (if known)
       @return CONTINUE_DOWNLOAD or CANCEL_DOWNLOAD
    */
	public int notifyNetworkProgress(NetworkRetriever requester, int bytesDownloaded, int bytesTotal);
		
	
	/** Error has occurred. 
     * @param requester NetworkRetriever requesting this function
     * @param ex Exception
     * @param error the error
    */
	public void notifyNetworkError(
			NetworkRetriever requester, Exception ex, RoamPayApi.RoamPayApiErrors error);

	
	/** Error has occurred. 
	     * @param requester NetworkRetriever requesting this function
	     * @param ex Exception
	     * @param error an errror
	    */
		public void notifyNetworkError(
				NetworkRetriever requester, Exception ex, String error);
	
}
