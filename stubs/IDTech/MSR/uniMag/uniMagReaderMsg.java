// Stand-in for IDTech.MSR.uniMag.uniMagReaderMsg of the ID TECH UniMag reader SDK (not served by
// any repository): what a uniMagReader tells its owner.
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {

    void onReceiveMsgAutoConfigProgress(int progress);

    void onReceiveMsgAutoConfigProgress(int selectedVol, double threshold, String elapsedTime);

    void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);

    void onReceiveMsgToConnect();

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgTimeout(String timeout);

    void onReceiveMsgToSwipeCard();

    void onReceiveMsgProcessingCardData();

    /**
     * @param flagOfEncryption 0 for plain card data
     */
    void onReceiveMsgCardData(byte flagOfEncryption, byte[] msrData);

    void onReceiveMsgCommandResult(int cmd, byte[] data);

    void onReceiveMsgFailureInfo(int operationId, String message);

    boolean getUserGrant(int type, String tip);

    @Deprecated
    void onReceiveMsgSDCardDFailed(String sdTypeResult);

    void onReceiveMsgToCalibrateReader();
}
