// Stand-in for com.zallatia.unipaysdk.UniMagManager, the engine of the UniPay reader SDK that the
// project lacks (an audio modem with a task scheduler). It has no audio: the reader is simulated.
// It keeps the reader state and answers UniPayReader's calls at once:
// - connect: onReceiveMsgToConnect, then onReceiveMsgConnected;
// - a command: onReceiveMsgCommandResult(task ID, response frame), the frame being STX, length
//   (low byte first), ACK 0x06, the command bytes echoed, XOR of ACK and data, ETX (so byte 3 is
//   0x06 and UniPayErrorCodeInfo reads "No Error Code.");
// - a swipe: onReceiveMsgToSwipeCard, then waits for a test or a run to swipe a card with
//   simulateSwipe (onReceiveMsgProcessingCardData, onReceiveMsgCardData), or for the swipe
//   timeout (onReceiveMsgTimeout).
// Auto-configuration and the command test need audio, so they do not start.
package com.zallatia.unipaysdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zallatia.unipay.Common;
import com.zallatia.unipay.StructConfigParameters;
import com.zallatia.unipay.UniPayReader.ReaderType;
import com.zallatia.unipay.UniPayReader.SupportStatus;
import com.zallatia.unipay.UniPayReaderMsg;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class UniMagManager {

	public enum TaskType {
		Swipe, Command, AutoConfig
	}

	public enum TaskStartRet {
		SUCCESS, BUSY, NOT_CONNECTED, NOT_SUPPORTED
	}

	/**
	 * The engine's audio I/O. In the real engine a task blocks in it until the reader answers;
	 * the stand-in answers at once, so no task ever waits in it.
	 */
	public static class IOManager {
		/**
		 * Wakes a task waiting for the reader's answer (none waits in the stand-in).
		 */
		public void notifyIoManager() {
		}
	}

	private static final String TAG = "UniMagManager";
	private static final byte ACK = 0x06;

	/** Managers that have started a swipe and wait for a card. */
	private static final Set<UniMagManager> swiping = new CopyOnWriteArraySet<UniMagManager>();

	private final UniPayReaderMsg _umrMsg;
	private final IOManager _ioManager = new IOManager();
	private final Handler _handler = new Handler(Looper.getMainLooper());

	private volatile boolean _connected;
	private volatile TaskType _runningTask;
	private volatile StructConfigParameters _config;
	private volatile int _swipeTimeout;
	private volatile boolean _connectWithCommand;
	private volatile boolean _listening;
	private volatile boolean _verbose;
	private volatile boolean _saveLog;
	private volatile String _configPath;

	private final Runnable _swipeTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (swiping.remove(UniMagManager.this)) {
				_runningTask = null;
				log("swipe timed out");
				_umrMsg.onReceiveMsgTimeout("Swipe card timeout");
			}
		}
	};

	public UniMagManager(UniPayReaderMsg umrMsg, Context context) {
		_umrMsg = umrMsg;
	}

	// ---- settings --------------------------------------------------------------------------

	public void setCfg_connectReaderWithCommand(boolean enable) {
		_connectWithCommand = enable;
	}

	/**
	 * Takes the audio profile for the next connect; null is refused.
	 */
	public boolean setCfg_config(StructConfigParameters config) {
		if (config == null) {
			return false;
		}
		_config = config;
		return true;
	}

	public StructConfigParameters getCfg_config() {
		return _config;
	}

	/**
	 * Seconds a swipe waits for a card; 0 waits without end, a negative value is refused.
	 */
	public boolean setCfg_swipeTimeout(int seconds) {
		if (seconds < 0) {
			return false;
		}
		_swipeTimeout = seconds;
		return true;
	}

	public void config_setPath(String path) {
		_configPath = path;
	}

	/**
	 * The stand-in has no XML reader profiles to load: the profile comes with connectWithProfile.
	 */
	public boolean config_load(boolean updateAutomatically) {
		return false;
	}

	// ---- headset listener and life cycle ---------------------------------------------------

	public void listener_register() {
		_listening = true;
	}

	public void listener_unregister() {
		_listening = false;
	}

	/**
	 * Stops any task and drops the reader, without callbacks.
	 */
	public void release() {
		task_stop();
		_listening = false;
		_connected = false;
	}

	// ---- logging ---------------------------------------------------------------------------

	public void log_setEnableVerbose(boolean enable) {
		_verbose = enable;
	}

	public void log_setEnableSave(boolean enable) {
		_saveLog = enable;
	}

	/**
	 * Deletes the saved log files and returns how many; the stand-in saves none.
	 */
	public int log_delete() {
		return 0;
	}

	// ---- information -----------------------------------------------------------------------

	public String getInfo_SDKVersionString() {
		return "UniMagManager stand-in";
	}

	/**
	 * The version of the loaded XML configuration; null, since none is ever loaded.
	 */
	public String getInfo_loadedXmlVersion() {
		return null;
	}

	/**
	 * The simulated reader reports no manufacturer.
	 */
	public String getInfo_Manufacturer() {
		return null;
	}

	/**
	 * The simulated reader reports no model.
	 */
	public String getInfo_Model() {
		return null;
	}

	public SupportStatus getInfo_supportStatus(ReaderType readerType) {
		return readerType == ReaderType.UNIPAY ? SupportStatus.SUPPORTED : SupportStatus.UNSUPPORTED;
	}

	// ---- state -----------------------------------------------------------------------------

	public boolean getState_isConnected() {
		return _connected;
	}

	/**
	 * The running task, or null when idle.
	 */
	public TaskType getState_getRunningTask() {
		return _runningTask;
	}

	/**
	 * UNIPAY while the simulated reader is connected, else null (not known).
	 */
	public ReaderType getState_readerType() {
		return _connected ? ReaderType.UNIPAY : null;
	}

	public IOManager getIntern_IOManager() {
		return _ioManager;
	}

	// ---- tasks -----------------------------------------------------------------------------

	public TaskStartRet task_start_connect() {
		if (_runningTask != null) {
			return TaskStartRet.BUSY;
		}
		_umrMsg.onReceiveMsgToConnect();
		_connected = true;
		log("connected");
		_umrMsg.onReceiveMsgConnected();
		return TaskStartRet.SUCCESS;
	}

	/**
	 * Sends a framed command (Common.makeCommand); the reader acknowledges it with the command
	 * echoed, reported under the task ID.
	 */
	public TaskStartRet task_start_command(byte[] command, int taskID) {
		if (!_connected) {
			return TaskStartRet.NOT_CONNECTED;
		}
		if (_runningTask != null) {
			return TaskStartRet.BUSY;
		}
		int length = (command[1] & 0xFF) | ((command[2] & 0xFF) << 8);
		byte[] response = new byte[length + 6];
		response[0] = Common.STX;
		response[1] = command[1];
		response[2] = command[2];
		response[3] = ACK;
		byte lrc = ACK;
		for (int i = 0; i < length; i++) {
			response[4 + i] = command[3 + i];
			lrc ^= command[3 + i];
		}
		response[length + 4] = lrc;
		response[length + 5] = Common.ETX;
		log("command " + taskID + ": " + Common.getHexStringFromBytes(command));
		_umrMsg.onReceiveMsgCommandResult(taskID, response);
		return TaskStartRet.SUCCESS;
	}

	public TaskStartRet task_start_swipe() {
		if (!_connected) {
			return TaskStartRet.NOT_CONNECTED;
		}
		if (_runningTask != null) {
			return TaskStartRet.BUSY;
		}
		_runningTask = TaskType.Swipe;
		swiping.add(this);
		if (_swipeTimeout > 0) {
			_handler.postDelayed(_swipeTimeoutTask, _swipeTimeout * 1000L);
		}
		_umrMsg.onReceiveMsgToSwipeCard();
		return TaskStartRet.SUCCESS;
	}

	/**
	 * Stops the running task without callbacks.
	 */
	public void task_stop() {
		if (_runningTask == TaskType.Swipe) {
			swiping.remove(this);
			_handler.removeCallbacks(_swipeTimeoutTask);
		}
		_runningTask = null;
	}

	/**
	 * The type is known once connected, so there is nothing to detect.
	 */
	public TaskStartRet task_start_getReaderType() {
		return _connected ? TaskStartRet.SUCCESS : TaskStartRet.NOT_CONNECTED;
	}

	/**
	 * The command test plays and records audio, which the stand-in does not have.
	 */
	public TaskStartRet task_start_commandTest() {
		return TaskStartRet.NOT_SUPPORTED;
	}

	/**
	 * Auto-configuration tunes the audio, which the stand-in does not have.
	 */
	public TaskStartRet task_start_autoConfig(String xmlFileName) {
		return TaskStartRet.NOT_SUPPORTED;
	}

	// ---- test hooks ------------------------------------------------------------------------

	/**
	 * Test hook: swipes a card through the simulated reader. Every manager waiting for a swipe
	 * ends the swipe and calls onReceiveMsgProcessingCardData, then
	 * onReceiveMsgCardData(flagOfEncryption, cardData) (flag 0 is plain data).
	 *
	 * @return false when no reader was waiting for a swipe
	 */
	public static boolean simulateSwipe(byte flagOfEncryption, byte[] cardData) {
		boolean heard = false;
		for (UniMagManager manager : swiping) {
			if (swiping.remove(manager)) {
				heard = true;
				manager._handler.removeCallbacks(manager._swipeTimeoutTask);
				manager._runningTask = null;
				manager._umrMsg.onReceiveMsgProcessingCardData();
				manager._umrMsg.onReceiveMsgCardData(flagOfEncryption, cardData.clone());
			}
		}
		return heard;
	}

	/**
	 * Test hook: forgets every waiting swipe, without callbacks.
	 */
	public static void reset() {
		for (UniMagManager manager : swiping) {
			manager.task_stop();
		}
		swiping.clear();
	}

	private void log(String text) {
		if (_verbose) {
			Log.d(TAG, text);
		}
	}
}
