/*
 * Base class for a reader job run as a Runnable. run() saves and silences the current tone, then
 * calls the subclass's taskMain, then tells the IO manager and the UniMagManager that the task has
 * ended. Only after that does it post the Runnable from taskMain to the main looper. cancel() sets
 * a volatile flag and wakes both the IO manager and the monitor used by safeWait, so a wait in
 * progress returns early. The recordPlayDecode helpers pass this task to IOManager as both
 * canceller and response processor, and they log the outcome with its timing.
 */
package com.zallatia.unipaysdk.tasks;

import android.os.Handler;
import android.os.Looper;

import com.zallatia.unipay.Common;
import com.zallatia.unipay.StructConfigParameters;
import com.zallatia.unipay.UniPayReaderMsg;
import com.zallatia.unipaysdk.UMLog;
import com.zallatia.unipaysdk.UniMagManager;
import com.zallatia.unipaysdk.io.IOManager;
import com.zallatia.unipaysdk.io.TonePlayer;
import com.zallatia.unipaysdk.io.ToneType;

import java.util.Arrays;
import java.util.List;

abstract public class Task implements Runnable, IOManager.ICancel, IOManager.ResponseProcessor {

	abstract public UniMagManager.TaskType getType();

	abstract protected Runnable taskMain();

	protected final UniMagManager _uniMagManager;
	protected final UniPayReaderMsg _umrMsg;
	protected final IOManager _ioManager;
	protected final TonePlayer _tonePlayer;
	protected final StructConfigParameters _config;
	/**
	 * Set by tone_saveAndStop during setup. Only tone_restore plays it back, and run() never calls
	 * tone_restore itself.
	 */
	private ToneType _originalTone;

	protected Task(UniMagManager umMan) {
		_uniMagManager = umMan;
		_umrMsg = umMan.getIntern_uniMagReaderMsg();
		_ioManager = umMan.getIntern_IOManager();
		_tonePlayer = _ioManager.getTonePlayer();
		_config = umMan.getIntern_StructConfigParameters();
		// getType() runs here before the subclass constructor body, so it must not depend on
		// subclass fields. The shown subclasses return constants.
		TAG = getType().name() + "Task";
	}

	protected final String TAG;
	private volatile boolean _isCanceled = false;
	private final Object _sleepMonitor = new Object();

	public void cancel() {
		// The flag is set before any notify, so a waiter that wakes finds it already true.
		_isCanceled = true;
		_ioManager.notifyIoManager();
		synchronized (_sleepMonitor) {
			_sleepMonitor.notify();
		}
	}

	@Override
	public boolean isCanceled() {
		return _isCanceled;
	}

	/**
	 * Cancel is judged by elapsed time: a cancel before or during the wait, or an interrupt,
	 * returns before the full span and counts as canceled. For example, 2.0 gives a 2000 ms wait.
	 */
	protected boolean safeWait(double waitLen) {
		long waitLenMillis = (long) (waitLen * 1000);
		long time_start = System.currentTimeMillis();
		try {
			synchronized (_sleepMonitor) {
				// Checking the flag while holding the monitor means a cancel that came earlier
				// skips the wait entirely. The near-zero elapsed time then counts as canceled.
				if (!_isCanceled)
					_sleepMonitor.wait(waitLenMillis);
			}
		} catch (InterruptedException ie) {
		}
		long time_end = System.currentTimeMillis();
		// Example: a 2000 ms wait woken by cancel after 300 ms gives 300 < 2000, which is
		// canceled. A wait that runs its full 2000 ms gives false.
		boolean isCanceled = (time_end - time_start) < waitLenMillis;
		return isCanceled;
	}

	protected IOManager.RPDResult recordPlayDecode(byte[] cmdString, double waitLen) {
		// Plays the command and records the reply, without recording after play or maximising the
		// volume.
		return recordPlayDecode(cmdString, waitLen, false, false, true);
	}

	protected IOManager.RPDResult recordDecode(byte[] cmdString, double waitLen) {
		// Same exchange as above but with nothing played, only recording and decoding.
		return recordPlayDecode(cmdString, waitLen, false, false, false);
	}

	protected IOManager.RPDResult recordPlayDecode(byte[] cmdString, double waitLen,
			boolean recordAfterPlay, boolean maximizeVolumeAfterPlay,
			boolean withPlay) {
		final long tStart = System.currentTimeMillis();

		// Passing this as both ICancel and ResponseProcessor lets the IO manager check isCanceled
		// and hand replies to processResponse.
		final IOManager.RPDResult r = _ioManager.recordPlayDecode(cmdString, waitLen,
				this, this, recordAfterPlay, maximizeVolumeAfterPlay, withPlay);

		final long tEnd = System.currentTimeMillis();
		String respDesc = "";
		if (r.data != null) {
			respDesc = "Read " + Common.getByteArrDesc(r.data.get(0));

			// The second reply is logged only when it differs from the first, which keeps
			// duplicate reads out of the log line.
			if ((r.data.size() > 1) && (!Arrays.equals(r.data.get(0), r.data.get(1))))
				respDesc += " " + Common.getByteArrDesc(r.data.get(1));
		}

		// Appends the time since Common.beginTimeEachCmd to the shared timing string.
		Common.strTimeCost += "\r\nTask,after "
				+ "recordPlayDecode time = "
				+ Common.getTimeInfoMs(Common.beginTimeEachCmd) + " s. ";
		UMLog.i("RPD", String.format("%s after %.3fs. %s",
				r.status.name(), (tEnd - tStart) / 1000.0, respDesc));
		return r;
	}

	@Override
	public boolean processResponse(List<byte[]> response) {
		// By default any decoded response is accepted; a subclass can override this to reject
		// replies.
		return true;
	}

	@Override
	public void processSound() {

	}

	protected void tone_saveAndStop() {
		_originalTone = _tonePlayer.getPlayingTone();
		_tonePlayer.setPlayingTone(null);
	}

	protected void tone_restore() {
		_tonePlayer.setPlayingTone(_originalTone);
	}

	protected void post(Runnable r) {
		// Runs r on the Android main thread.
		Handler h = new Handler(Looper.getMainLooper());
		h.post(r);
	}

	@Override
	public void run() {
		UMLog.i(TAG, "started");
		taskSetup();
		// taskMain runs on the calling thread. Its result is held until after cleanup and the stop
		// signal, so callbacks run after the manager has been told the task ended.
		final Runnable actionAfterTaskEnd = taskMain();
		taskCleanup();
		_uniMagManager.task_signalStoppedStatus();
		UMLog.i(TAG, "stopped");
		// A null result, as returned on cancel or failure, posts nothing.
		if (actionAfterTaskEnd != null) {
			Handler h = new Handler(Looper.getMainLooper());
			h.post(actionAfterTaskEnd);
		}
	}

	protected void taskSetup() {
		tone_saveAndStop();
	}

	protected void taskCleanup() {
		_ioManager.notifyTaskFinished();
	}

}
