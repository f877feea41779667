package com.zallatia.unipay;

import android.content.Context;

import com.zallatia.unipay.UniPayReader.ReaderType;
import com.zallatia.unipay.UniPayReader.SupportStatus;
import com.zallatia.unipaysdk.UMLog;
import com.zallatia.unipaysdk.UniMagManager;
import com.zallatia.unipaysdk.UniMagManager.TaskStartRet;
import com.zallatia.unipaysdk.UniMagManager.TaskType;

/**
 * Wraps UniMagManager for the UniPay II reader. Each sendCommand method builds a hex command
 * string and starts a task tagged with a numeric task ID. A true result only means the task
 * started.
 */
public class UniPayReader { 

	/**
	 * Audio reader types the SDK tells apart.
	 */
	public enum ReaderType {
		UNKNOWN, UNIPAY
	}

	/**
	 * Whether this SDK supports a reader type.
	 */
	public enum SupportStatus {
		SUPPORTED, UNSUPPORTED
	}

	private final UniMagManager _umMan;

	public UMLog LOG;

	/**
	 * Applies only to the APDU exchange tasks 104, 105 and 113. Every other command uses a fixed 5
	 * s.
	 */
	private double exchangeAPDUTimeout = (double) 5; // unit is s

	/*********************************************************************************
	 * Initialization
	 *********************************************************************************/
	/**
	 * constructor
	 */
	public UniPayReader(UniPayReaderMsg readerCtl, Context contex) {
		_umMan = new UniMagManager(readerCtl, contex);
		// Connecting by command is on from construction. setConnectReaderWithCommand can turn it
		// off.
		_umMan.setCfg_connectReaderWithCommand(true);
	}

	/**
	 * register listen(call it before using reader)
	 */
	public void registerListen() {
		_umMan.listener_register();
	}

	/**
	 * unregister listen(call it before finish using reader)
	 */
	public void unregisterListen() {
		_umMan.listener_unregister();
	}

	/**
	 * release all(call it before finish using reader)
	 */
	public void release() {
		_umMan.release();
	}

	/**
	 * Get the SDK version.
	 * 
	 * @return Version string describing the SDK version.
	 */
	public String getSDKVersionInfo()
	{
		return _umMan.getInfo_SDKVersionString();
	}

	/**
	 * Get the XML configuration file version.
	 * 
	 * @return The current version string of the loaded XML configuration file.
	 */
	public String getXMLVersionInfo()
	{
		return _umMan.getInfo_loadedXmlVersion();
	}

	/***
	 * get reader Manufacturer information
	 * 
	 * @return manufacture name
	 */
	public String getInfoManufacture() {
		return _umMan.getInfo_Manufacturer();
	}

	/***
	 * get reader model information
	 * 
	 * @return model name
	 */
	public String getInfoModel() {
		return _umMan.getInfo_Model();
	}

	public void setVerboseLoggingEnable(boolean enable) {
		_umMan.log_setEnableVerbose(enable);
	}

	public void setSaveLogEnable(boolean enable) {
		_umMan.log_setEnableSave(enable);
	}

	public int deleteLogs() {
		return _umMan.log_delete();
	}

	public void WriteLogIntoFile(String logString) {
		UMLog.i("sdkclient", logString);
	}

	/**
	 * Set the file name of the XML configuration file.
	 * 
	 * @param path
	 */
	public void setXMLFileNameWithPath(String path) {
		_umMan.config_setPath(path);
	}

	/**
	 * Load the XML configuration file set by
	 * {@link #setXMLFileNameWithPath(String)}.
	 * 
	 * @param updateAutomatically
	 * @return Boolean value indicating if the XML loading succeeded.
	 */
	public boolean loadingConfigurationXMLFile(boolean updateAutomatically) {
		return _umMan.config_load(updateAutomatically);
	}

	/**
	 * Connect the UniPay reader with the auto configuration profile stored in a
	 * StructConfigParameters object.
	 * 
	 * @param profile
	 *            The StructConfigParameters object to be used by the
	 *            connection.
	 * @return <code>true</code> if sending connect task successfully.
	 *         <code>false</code> if sending connect task failed.
	 */
	public boolean connectWithProfile(StructConfigParameters profile) {
		boolean retVal = false;
		// The profile must be accepted before connecting. If it is rejected, no connect task
		// starts and false is returned.
		if (_umMan.setCfg_config(profile)) {
			TaskStartRet taskRet = _umMan.task_start_connect();
			if (TaskStartRet.SUCCESS == taskRet) {
				retVal = true;
			}
		}
		return retVal;
	}

	public void setConnectReaderWithCommand(
			boolean enableConnectReaderWithCommand) {
		_umMan.setCfg_connectReaderWithCommand(enableConnectReaderWithCommand);
	}

	/**
	 * Check if the UniPay reader is connected.
	 */
	public boolean isReaderConnected() {
		return _umMan.getState_isConnected();
	}

	/**
	 * start swiping a MSR card
	 * 
	 * @return true success
	 * @return false fail
	 */
	public boolean startSwipeCard() {
		TaskStartRet r = _umMan.task_start_swipe();
		return (TaskStartRet.SUCCESS == r);
	}

	/**
	 * stop swiping a MSR card
	 */
	public void stopSwipeCard() {
		// Acts only when a swipe is the running task, so this never stops another task.
		if (_umMan.getState_getRunningTask() == TaskType.Swipe) {
			_umMan.getIntern_IOManager().notifyIoManager();
			_umMan.task_stop();
		}
	}

	/**
	 * check swiping is running or not
	 * 
	 * @return true running
	 * @return false not
	 */
	public boolean isSwipeCardRunning() {
		return (_umMan.getState_getRunningTask() == TaskType.Swipe);
	}

	// -------------------------------------------------------------------------
	// Common
	// -------------------------------------------------------------------------

	/**
	 * Set timeout value for MSR swipe card.
	 * 
	 * @param timeoutValue
	 * @return
	 */
	public boolean setTimeoutOfSwipeCard(int timeoutValue) {
		return _umMan.setCfg_swipeTimeout(timeoutValue);
	}

	/**
	 * (set the time out for send command exchangeAPDU.
	 * 
	 * @param time
	 *            (s) timeout, if <5, return false
	 * @return
	 */
	public boolean setTimeoutOfExchangeAPDU(int timeoutValue) {
		boolean ret = true;

		// Values below 5 s are rejected and the previous timeout stays. A new value takes effect
		// on the next command sent, not on one already running.
		if (timeoutValue < 5) {
			ret = false;
		} else {
			exchangeAPDUTimeout = timeoutValue;
		}
		return ret;
	}

	/**
	 * start swiping MSR card for testing
	 * 
	 * @return true success
	 * @return false fail
	 */

	public boolean testSwipeCard() {
		// Identical to startSwipeCard. There is no separate test mode.
		return startSwipeCard();
	}

	/**
	 * stop the test swiping MSR card
	 */

	public void stopTestSwipeCard() {
		stopSwipeCard();
	}

	// -------------------------------------------------------------------------
	// Common Command
	// -------------------------------------------------------------------------

	/***
	 * send command go and help function
	 * 
	 * @param command
	 * @return
	 */
	private boolean sendCommnad_helper(String command, int taskID) {

		boolean resultBool = false;

		// Common holds static timing state that every send overwrites. The start time and timeout
		// therefore always describe the most recent command.
		Common.beginTimeEachCmd = Common.getCurrentTime();

		// exchange APDU commands use the configurable timeout
		if (taskID == 104
				|| taskID == 105
				|| taskID == 113) {
			Common.commandTime = exchangeAPDUTimeout;
		} else {
			Common.commandTime = (double) 5;
		}

		byte[] sendBuf;

		// check power up before command
		int powerUpValue = 200;// default value

		if (_umMan.getCfg_config() != null)
		{
			powerUpValue = _umMan.getCfg_config().getPowerupLastBeforeCMD();
		}

		sendBuf = Common.makeCommand(command, powerUpValue);

		TaskStartRet tsRet = _umMan.task_start_command(sendBuf, taskID);
		if (tsRet == TaskStartRet.SUCCESS) {
			resultBool = true;
		}

		return resultBool;
	}

	// share with MSR

	// 201 EnableSwipingMSRCard -- 73465130
	public boolean sendCommandEnableSwipingMSRCard() {
		String command = "73465130";

		return sendCommnad_helper(command, 201);
	}

	// 202 CancelSwipingMSRCardr -- 734619
	public boolean sendCommandCancelSwipingMSRCard() {
		String command = "734619";
		return sendCommnad_helper(command, 202);
	}

	// 204 ReviewMSRSettings -- 735200
	public boolean sendCommandReviewMSRSettings() {
		String command = "735200";
		return sendCommnad_helper(command, 204);
	}

	// 204 DefaultMSRSettings -- 735300
	public boolean sendCommandDefaultMSRSettings() {
		String command = "735300";
		return sendCommnad_helper(command, 204);
	}

	// 208 SetCommonSetting -- 7353xx;
	public boolean sendCommandSetCommonSetting(byte setttingItem,
			byte settingValue) {
		byte[] _setttingItem = new byte[] { setttingItem };
		byte[] _settingValue = new byte[] { settingValue };
		// Layout is 735301, then the item byte, then 01, then the value byte, all in hex. Item
		// 0x41 with value 0x30 gives 735301410130.
		String command = "735301"
				+ Common.getHexStringFromBytes(_setttingItem)
				+ "01"
				+ Common.getHexStringFromBytes(_settingValue);

		return sendCommnad_helper(command, 208);
	}

	// 209 GetCommonSetting -- 7352xx;
	public boolean sendCommandGetCommonSetting(byte setttingItem) {
		byte[] hexItem = new byte[] { setttingItem };
		// Same layout as the setter without the value part: item 0x41 gives 73520141.
		String command = "735201"
				+ Common.getHexStringFromBytes(hexItem);

		return sendCommnad_helper(command, 209);
	}

	// 301 ReviewAudioJackSettings -- 7d5200;
	public boolean sendCommandReviewAudioJackSettings() {
		String command = "7d5200";
		return sendCommnad_helper(command, 301);
	}

	// 302 Review current audio jack settings 7d520141;
	public boolean sendCommandGetAudioJackBaudRate_Level() {
		String command = "7d520141";
		return sendCommnad_helper(command, 302);
	}

	// 401 ReviewUniMagVersions -- 7831
	public boolean sendCommandGetVersion() {
		String command = "7831";
		return sendCommnad_helper(command, 401);
	}

	// 402 ReviewUniMagSN -- 784602
	public boolean sendCommandGetSerialNumber() {
		String command = "784602";
		return sendCommnad_helper(command, 402);
	}

	// 403 ModelCheck -- 784620
	public boolean sendCommandGetModelNumber() {
		String command = "784620";
		return sendCommnad_helper(command, 403);
	}

	// 404 ResetDevice -- 784649
	public boolean sendCommandReset() {
		String command = "784649";
		return sendCommnad_helper(command, 404);
	}

	// 601 Set 5V -- 72 53 01030100
	public boolean sendCommandSet5V() {
		String command = "725301030100";
		return sendCommnad_helper(command, 601);
	}

	// 602 Set 3V, if failed then set 5V -- 72 53 010301FF
	public boolean sendCommandSet3VThen5V() {
		String command = "7253010301FF";
		return sendCommnad_helper(command, 602);
	}

	// 603 Review ICC power setting -- 72520103
	public boolean sendCommandReviewICCPowerSetting() {
		String command = "72520103";
		return sendCommnad_helper(command, 603);
	}

	// -------------------------------------------------------------------------
	// ICC Command
	// -------------------------------------------------------------------------

	// 101
	public boolean sendCommandPowerOnICC() {
		String command = "72466E";
		return sendCommnad_helper(command, 101);
	}

	// 102
	public boolean sendCommandPowerOffICC() {
		String command = "72464D";
		return sendCommnad_helper(command, 102);
	}

	// 103
	public boolean sendCommandGetICCStatus() {
		String command = "724624";
		return sendCommnad_helper(command, 103);
	}

	// 112
	public boolean sendCommandGetICCKSN() {
		String command = "724662";
		return sendCommnad_helper(command, 112);
	}

	// 104
	public boolean sendCommandExchangeAPDUPlaintext(byte[] c_apdu) {
		String command;
		String CTypeCHex = "724641";
		// The C-APDU bytes are appended as hex after the prefix. An empty array sends the prefix
		// alone.
		command = CTypeCHex + Common.getHexStringFromBytes(c_apdu);
		return sendCommnad_helper(command, 104);
	}

	// 105
	public boolean sendCommandExchangeAPDUEncrytion(byte[] c_apdu) {
		String command;
		String CTypeCHex = "724661";
		command = CTypeCHex + Common.getHexStringFromBytes(c_apdu);
		return sendCommnad_helper(command, 105);
	}

	// 113
	public boolean sendCommandExchangeAPDUForceEncrytion(byte[] c_apdu) {
		String command;
		String CTypeCHex = "724663";
		command = CTypeCHex + Common.getHexStringFromBytes(c_apdu);
		return sendCommnad_helper(command, 113);
	}

	// 106 7253010101xx
	public boolean sendCommandSetICCKeyTypeOfDUKPT(byte iccKeyType) {

		byte[] _keyType = new byte[] { iccKeyType };

		// The key type byte is appended as hex to the fixed prefix.
		String command = "7253010101"
				+ Common.getHexStringFromBytes(_keyType);
		return sendCommnad_helper(command, 106);
	}

	// 107
	public boolean sendCommandGetICCKeyTypeOfDUKPT() {
		String command = "72520101";
		return sendCommnad_helper(command, 107);
	}

	// 114
	public boolean sendCommandOpenICCNotification() {
		// The final byte selects the state: 01 here and ff in the close command.
		String command = "7253011001" + "01";
		return sendCommnad_helper(command, 114);
	}

	// 115
	public boolean sendCommandCloseICCNotification() {
		String command = "7253011001" + "ff";
		return sendCommnad_helper(command, 115);
	}

	// 116
	public boolean sendCommandGetICCNotificationStatus() {
		String command = "72520110";
		return sendCommnad_helper(command, 116);
	}

	// 108
	public boolean sendCommandSetICCEncryptionModeOfDUKPT(byte mode) {
		byte[] _encryptionMode = new byte[] { mode };
		String command = "7253010201"
				+ Common.getHexStringFromBytes(_encryptionMode);
		return sendCommnad_helper(command,
				108);
	}

	// 109
	public boolean sendCommandGetICCEncryptionModeOfDUKPT() {
		String command = "72520102";
		return sendCommnad_helper(command,
				109);
	}

	// 110
	public boolean sendCommandDefaultICCGroupSetting() {
		String command = "725300";
		return sendCommnad_helper(command, 110);
	}

	// 111
	public boolean sendCommandReviewICCGroupSetting() {
		String command = "725200";
		return sendCommnad_helper(command, 111);
	}

	// -------------------------------------------------------------------------
	// DIRECT IO Command
	// -------------------------------------------------------------------------
	public boolean sendCommandDirectIO(String commandIO) {

		// The caller's hex string is sent as is, with task ID 700. It therefore uses the fixed 5 s
		// timeout, not the APDU timeout.
		return sendCommnad_helper(commandIO, 700);
	}

	public boolean testCommand() {
		TaskStartRet r = _umMan.task_start_commandTest();
		return (TaskStartRet.SUCCESS == r);
	}

	// -------------------------------------------------------------------------
	// AutoConfig
	// -------------------------------------------------------------------------
	/**
	 * call this function to let SDK auto config devices parameters so reader
	 * can work properly
	 * 
	 * @param enableOverwriteResult
	 * @return true: component is running false: if "startAutoConfig" return
	 *         false, there will be no Auto_Config_Progress and
	 *         Auto_Config_Completed callbacks
	 */
	public boolean startAutoConfig(boolean enableOverwriteResult) {
		// A null file name is passed through to the auto-config task.
		return startAutoConfig(null, enableOverwriteResult);
	}

	/**
	 * call this function to let SDK auto config devices parameters with profile
	 * so reader can work properly
	 * 
	 * @param strXMLFilename
	 * @param enableOverwriteResult
	 * @return true: component is running false: if "startAutoConfig" return
	 *         false, there will be no Auto_Config_Progress and
	 *         Auto_Config_Completed callbacks
	 */
	public boolean startAutoConfig(String strXMLFilename,
			boolean enableOverwriteResult) {
		// enableOverwriteResult is not passed on, so it has no effect here.
		TaskStartRet r = _umMan.task_start_autoConfig(strXMLFilename);
		return (TaskStartRet.SUCCESS == r);
	}

	/**
	 * Empty; calling it changes nothing.
	 */
	public void setTestModelForAutoConfig(boolean bTestMode) {

	}

	// --- End Auto Config functions.

	/**
	 * call this function to stop auto config process
	 */
	public void stopAutoConfig() {
		// Does nothing unless auto-config is the running task.
		if (_umMan.getState_getRunningTask() == TaskType.AutoConfig) {
			_umMan.task_stop();
		}

	}

	/**
	 * Get the attached audio reader type
	 * 
	 * @return The attached audio reader type
	 */
	public ReaderType getAttachedReaderType() {
		ReaderType currentType = _umMan.getState_readerType();
		// When the type is not yet known, this starts a detection task and returns UNKNOWN for
		// this call without waiting for the result.
		if (currentType == null) {
			_umMan.task_start_getReaderType();
			currentType = ReaderType.UNKNOWN;
		}

		return currentType;
	}

	/**
	 * Get the support status for a specified reader type.
	 */
	public SupportStatus getSupportStatus(ReaderType readerType) {
		return _umMan.getInfo_supportStatus(readerType);
	}

	/**
	 * Get the support status of the UniPay reader type
	 */
	public SupportStatus getSupportStatus() {
		return _umMan.getInfo_supportStatus(ReaderType.UNIPAY);
	}

	public String getErrorCode(byte[] cmdReturn) {
		return UniPayErrorCodeInfo.getErrorCode(cmdReturn);
	}
}
