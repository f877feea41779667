package com.zallatia.unipay;

/**
 * What a UniPayReader tells its owner. Command results carry the task ID of the command (201 for
 * enable-swipe) and the reader's response frame.
 */
public interface UniPayReaderMsg {

	public void onReceiveMsgAutoConfigProgress(int progress);

	public void onReceiveMsgAutoConfigProgress(int selectedVol, double threshold, String elapsedTime);

	public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);

	public void onReceiveMsgToConnect();

	public void onReceiveMsgConnected();

	public void onReceiveMsgDisconnected();

	public void onReceiveMsgTimeout(String message);

	public void onReceiveMsgToSwipeCard();

	public void onReceiveMsgProcessingCardData();

	/**
	 * @param flagOfEncryption 0 for plain card data
	 */
	public void onReceiveMsgCardData(byte flagOfEncryption, byte[] value);

	public void onReceiveMsgCommandResult(int cmd, byte[] value);

	public void onReceiveMsgFailureInfo(int infoID, String info);

	public void onReceiveMsgICCNotifyInfo(byte[] Info, String InfoMsg);

	@Deprecated
	public void onReceiveMsgSDCardDFailed(String sdTypeResult);

	public boolean getUserGrant(int type, String tip);
}
