/*
 * Runs the audio link to the card reader: a background thread pulls recorded sample chunks from
 * Recorder and feeds them to RWaveParser, which hands decoded packets back through the
 * RWaveParser.Client callbacks into a shared result list. recordPlayDecode plays a command through
 * Player, then blocks on mutexNotifyDataReady until the record thread signals data, the caller
 * cancels, or the time limit passes, and maps the outcome to an RPDResult. After the caller
 * handles a response, notifyTaskFinished clears the list and releases the record thread, which
 * pauses on mutexNotifyTaskDown after each signal. setConfig must run before recordPlayDecode or
 * the record thread, which both throw IllegalStateException without a config.
 */
package com.zallatia.unipaysdk.io;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.zallatia.unipay.Common;
import com.zallatia.unipay.StructConfigParameters;
import com.zallatia.unipay.UniPayReaderMsg;
import com.zallatia.unipaysdk.UMLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class IOManager implements RWaveParser.Client {

	private static final String TAG = "IOMan";

	// Audio Track
	private final TonePlayer _tonePlayer;
	private final Player _player;

	// Audio Record
	private final Recorder _recorder;

	private final Context _context;

	// RWaveParser
	private final RWaveParser _rWaveParser;

	// RWaveParser log
	private String _rWaveParserLogPrefix;

	/**
	 * processResponse is called from the recordPlayDecode wait loop with the whole result list,
	 * while processSound is reached through soundDetected on whatever thread drives the parser.
	 */
	public interface ResponseProcessor {
		/**
		 * Called when parsed response data is available.
		 * 
		 * @param wholes
		 * @return true to stop waiting for further responses
		 */
		boolean processResponse(List<byte[]> wholes);

		void processSound();
	}

	/**
	 * recordPlayDecode picks one of these in a fixed order: CANCELED over TIMEDOUT over FAILED,
	 * and PARSED only when none of those apply and the result list is non-empty.
	 */
	public enum RPDStatus {
		PARSED, TIMEDOUT, CANCELED, FAILED,
	}

	public interface ICancel {
		boolean isCanceled();
	}

	/**
	 * data is non-null only when status is PARSED, so both matches overloads throw for every other
	 * status.
	 */
	public static class RPDResult {
		public boolean packetDetected;
		public List<byte[]> data;
		public RPDStatus status;
		public byte[] lastMatch;

		/* helper functions */
		public boolean isParsed() {
			return (status == RPDStatus.PARSED);
		}

		public boolean isTimedOut() {
			return (status == RPDStatus.TIMEDOUT);
		}

		public boolean isCanceledOrFailed() {
			return (status == RPDStatus.CANCELED || status == RPDStatus.FAILED);
		}

		/**
		 * Scans data in list order and keeps the first entry accepted by Common.bytesMatch in
		 * lastMatch, so callers can read the matched packet after a true result.
		 */
		public boolean matches(String pattern) {
			if (data == null) {
				throw new RuntimeException("no parsed data");
			}
			for (byte[] ba : data) {
				if (Common.bytesMatch(ba, pattern)) {
					lastMatch = ba;
					return true;
				}
			}
			return false;
		}

		/**
		 * Same scan as the pattern form but requires exact byte equality, including length.
		 */
		public boolean matches(byte[] byteString) {
			if (data == null) {
				throw new RuntimeException("no parsed data");
			}
			for (byte[] ba : data) {
				if (Arrays.equals(ba, byteString)) {
					lastMatch = ba;
					return true;
				}
			}
			return false;
		}
	}

	protected final UniPayReaderMsg _umrMsg;

	/**
	 * Set only while recordPlayDecode is running and cleared before it returns; soundDetected
	 * reads it from the parser side, so it can be null there.
	 */
	private ResponseProcessor _rpd_responseProcessor;
	/**
	 * Created anew by the record thread at the start of each session, appended to by
	 * processParsedData, read by recordPlayDecode and cleared by notifyTaskFinished and
	 * filterICCNotification; readers lock on the list object itself.
	 */
	private List<byte[]> _rpd_responseParseResults = null;

	private StructConfigParameters _cfg_config;
	private boolean _cfg_logging;

	/**
	 * Only decides whether setConfig restarts the record thread; it does not start or stop
	 * anything by itself.
	 */
	boolean attached = false;
	
	public void setAttached(boolean attached) {
		this.attached = attached;
	}
	
	/**
	 * Constructor
	 */
	public IOManager(UniPayReaderMsg umrMsg, Context context) {

		// null checks
		if (context == null) {
			throw new NullPointerException();
		}
		_context = context;

		// Callback parameters
		_umrMsg = umrMsg;

		// Initialize players
		_tonePlayer = new TonePlayer();
		_player = new Player();

		// Initialize recorder
		_recorder = new Recorder(context);

		// Initialize decoder
		_rWaveParser = new RWaveParser(this);
		_rWaveParser.setLog(false, false); // disable parser log
		// The parent of this prefix is also the directory deleteLogs scans.
		_rWaveParserLogPrefix = Common.getDir_externalOrSandbox(context).getAbsolutePath() + "/UniPayLog_";
		// no config yet
		_cfg_config = null;
		_cfg_logging = false;
	}

	public void release() {
		_tonePlayer.release();
		_player.release();
		_recorder.release();
	}

	/**
	 * Applies a configuration; null clears it. Restarts the record thread
	 * when attached.
	 */
	public void setConfig(StructConfigParameters config) {
		if (config == null) {
			_cfg_config = null;
		} else {
			// The record thread reads _cfg_config and drives the recorder and parser, so it is
			// stopped before any of them get new settings.
			stopRecordThread();
			_cfg_config = config.clone();

			_tonePlayer.setConfig(_cfg_config);
			_player.setConfig(config);
			_recorder.setConfig(config);

			// The parser must match the input sample rate and baud of the playback path, or
			// decoding of recorded chunks fails.
			_rWaveParser.setSamplingRate(config.getFrequenceInput());
			_rWaveParser.setBaud(config.getBaudRate());
			if (Build.MODEL.equalsIgnoreCase("samsung-sgh-i337")) {
				// AT&T Galaxy S4
				_rWaveParser.setSdThresholdResolve(true, false);
			}
			// A null config takes the branch above instead and leaves any running thread alone.
			if(attached){
				startRecordThread();
			}
		}
	}

	public StructConfigParameters getConfigCopy() {
		return _cfg_config != null ? _cfg_config.clone() : null;
	}

	/**
	 * when saving log (for AGC debugging)
	 */
	public void setSaveLog(boolean enabled) {
		_cfg_logging = enabled;
		_rWaveParser.setLog(enabled, false);
	}

	public int deleteLogs() {
		int r = 0;

		// Matches two name families in that directory and returns how many files it tried to
		// delete.
		File logDir = new File(_rWaveParserLogPrefix).getParentFile();
		if (logDir != null && logDir.isDirectory()) {
			File[] loglist = logDir.listFiles();
			for (int i = 0; loglist != null && i < loglist.length; i++) {
				String name = loglist[i].getName();
				if (name.endsWith(".wav") && name.startsWith("UniPayLog_"))
				{
					loglist[i].delete();
					r++;
				}
				if (name.endsWith(".txt") && name.startsWith("IDT_UniPay_Log"))
				{
					loglist[i].delete();
					r++;
				}
			}
		}
		return r;
	}

	/**
	 * Maximize volume (mobile devices)
	 */
	public void setDeviceMediaVolumeToMax() {
		// The config's volume adjust is truncated to an int and used as a step count below the
		// maximum; with no config the maximum itself is used.
		int delta = _cfg_config != null ? (int) _cfg_config.getVolumeLevelAdjust() : 0;
		setDeviceMediaVolumeToMaxMinusArg(delta);
	}

	public void setDeviceMediaVolumeToMaxMinusArg(int minus) {
		AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Only positive values lower the target: with a stream maximum of 15 and minus 3 the
		// volume becomes 12, while 0 or a negative value leaves 15.
		if (minus > 0) {
			maxVolume = maxVolume - minus;
		}

		final int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Skipping the call when the level already matches avoids a redundant system volume
		// change.
		if (current != maxVolume) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
		}
	}

	public TonePlayer getTonePlayer() {
		return _tonePlayer;
	}

	/**
	 * cmdString - command to play, or null<br>
	 * waitLen in seconds<br>
	 * rproc - callback<br>
	 * maximizeVolumeAfterPlay - set to true to maximize device media volume<br>
	 * withPlay - set to true to play the command<br>
	 */

	public RPDResult recordPlayDecode(byte[] cmdString, double waitLen, ICancel icancel, ResponseProcessor rproc,
			boolean recordAfterPlay, boolean maximizeVolumeAfterPlay, boolean withPlay) {
		// Precondition: setConfig with a non-null config must have run, since playback timing and
		// logging depend on it.
		if (_cfg_config == null) {
			throw new IllegalStateException("not configured");
		}

		// Clears a terminate request left over from an earlier call so it cannot cancel this one.
		isForceTerminateTask = false;
		boolean fCanceled = icancel.isCanceled();
		boolean isTimedOut = false;
		boolean isLowLevelFailure = false;

		Common.strTimeCost += "\r\nrecordPlayDecode beging time = " + Common.getTimeInfoMs(Common.beginTimeEachCmd)
				+ " s. ";
		if (!fCanceled) {
			try {
				{
					// reset packet data
					_rWaveParser.logClear();
					_rWaveParser.logBegin();

					Common.strTimeCost += "\r\nrecordPlayDecode record time = "
							+ Common.getTimeInfoMs(Common.beginTimeEachCmd) + " s. ";

					// PLAY command

					if (cmdString != null) {
						// With forced headset mode the code pauses 700 ms before playing the
						// command.
						if (_cfg_config.getForceHeadsetPlug() == 1) {
							// wait before playing the command
							try {
								Thread.sleep(700);
							} catch (InterruptedException e) {
								UMLog.w(TAG, "wait before play interrupted");
							}
						}

						if (withPlay) {
							_player.startPlayingCommand2(cmdString);
						}
						if (maximizeVolumeAfterPlay) {
							setDeviceMediaVolumeToMax();
						}

					}

					// DECODE response

					// reset response variable
					_rpd_responseProcessor = rproc;

					// canceled lock
					if (icancel.isCanceled()) {
						// Only marks the result as canceled; the loop below still runs until it
						// breaks on its own conditions.
						fCanceled = true;
					}

					// wait for the response from the record thread
					long timeLimit = (long) (waitLen * 1000);
					// timeout ends the loop either when the time limit passes or when the
					// processor accepts the data, whereas isTimedOut records only the first case.
					boolean timeout = false;
					long timeBegin1 = System.currentTimeMillis();
					while (true) {
						if (mutexNotifyDataReady != null) {
							synchronized (mutexNotifyDataReady) {
								try {
									UMLog.i(TAG, "*>>>>>wait here to get resp... ");
									// Each pass waits up to the full limit rather than the
									// remaining time; the elapsed check below measures from
									// timeBegin1, so the total still stops near the limit.
									mutexNotifyDataReady.wait(timeLimit);
									UMLog.i(	TAG,
												"<<<<<<<get resp, waited " + Common.getTimeInfoMs(timeBegin1)
														+ " s. (timeLimit=" + timeLimit + ")");

									if (isForceTerminateTask) {
										isForceTerminateTask = false;
										fCanceled = true;
										break;
									}

									// canceled lock
									if (icancel.isCanceled()) {
										fCanceled = true;
										break;
									}

								} catch (InterruptedException e) {
									// woken up early; check state below
								}
							}
						} else {
							// Polls every 30 ms as a fallback when there is no data-ready monitor.
							try {
								Thread.sleep(30);
							} catch (InterruptedException e) {
								// woken up early; check state below
							}
						}

						long timeEnd = System.currentTimeMillis();
						// For waitLen 2.5 the limit is 2500 ms; a wake at 2600 ms after the start
						// marks the call timed out even if valid data is processed on the same
						// pass.
						if (timeEnd - timeBegin1 >= timeLimit) {
							// @timeout
							timeout = true;
							isTimedOut = true;
						}

						// processParsedData appends to this list on the parser side, so processing
						// happens under the same lock.
						synchronized (_rpd_responseParseResults) {
							if (!_rpd_responseParseResults.isEmpty()) {
								// A true return means the processor has what it needs and waiting
								// stops.
								boolean bValidData = rproc.processResponse(_rpd_responseParseResults);
								timeout = timeout || bValidData;
							}
						}

						if (timeout) {
							break;
						}
					}
				}

			} catch (Exception e) {
				// Any exception here, including one raised by the processor, yields FAILED unless
				// the call was already canceled or timed out.
				UMLog.e(TAG, e.toString());
				isLowLevelFailure = true;
			} finally {
				if (withPlay) {
					_player.stopCommand();
				}

				// With logging on, a wave log is saved only for timed-out calls, named with the
				// prefix plus a month, day and time stamp.
				if (_cfg_logging) {
					if (isTimedOut) {
						// log if timed out
						String fileName = _rWaveParserLogPrefix
								+ new SimpleDateFormat("MM.dd_HH-mm-ss", Locale.US).format(new Date());
						_rWaveParser.setLogFilePrefix(fileName);
						UMLog.i(TAG, "_<timeout> saving wave at: " + fileName);
						_rWaveParser.saveLoggedData();
						_rWaveParser.logClear();
					}
				}
			}
		}

		// report status
		RPDResult ret = new RPDResult();
		// packetDetected comes from the parser's own state for failed or canceled calls but is
		// forced true for PARSED.
		ret.packetDetected = _rWaveParser.isPacketDetected();
		ret.data = null;
		if (fCanceled) {
			ret.status = RPDStatus.CANCELED;
		} else {
			if (isTimedOut) {
				ret.status = RPDStatus.TIMEDOUT;
			} else {
				// Without an exception, an empty result list means nothing was decoded within the
				// wait, which is reported as FAILED.
				if (isLowLevelFailure || _rpd_responseParseResults.isEmpty()) {
					ret.status = RPDStatus.FAILED;
				} else {
					ret.status = RPDStatus.PARSED;
					ret.packetDetected = true;
					ret.data = _rpd_responseParseResults;
				}
			}
		}

		// clears _rpd_* parser related data
		_rpd_responseProcessor = null;

		return ret;
	}

	/**
	 * Wakes a waiting recordPlayDecode early so it rechecks cancellation, the time limit and the
	 * result list.
	 */
	public void notifyIoManager() {
		if (mutexNotifyDataReady != null) {
			synchronized (mutexNotifyDataReady) {
				mutexNotifyDataReady.notifyAll();
			}
		}
	}

	/**
	 * Called once the caller has handled a response: it drops the consumed packets and releases
	 * the record thread from its 300 ms pause so decoding resumes at once.
	 */
	public void notifyTaskFinished() {
		if (_rpd_responseParseResults != null)
			_rpd_responseParseResults.clear();

		// to start record thread again.
		if (mutexNotifyTaskDown != null) {
			synchronized (mutexNotifyTaskDown) {
				UMLog.i(TAG, "Task finished, to notify the record thread continue.");
				mutexNotifyTaskDown.notifyAll();
			}
		}
	}

	/**
	 * mutexNotifyDataReady carries record thread to caller signals; mutexNotifyTaskDown carries
	 * caller to record thread signals.
	 */
	private Object mutexNotifyDataReady = new Object();
	private Object mutexNotifyTaskDown = new Object();

	RecordRunnable recordRunnable = null;
	/**
	 * Cleared by stopRecordThread and polled by the record loop between chunks.
	 */
	boolean isRecording = false;

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * A running thread is stopped and joined first, so at most one RecordRunnable decodes at a
	 * time.
	 */
	public void startRecordThread() {
		if (isRecording)
			stopRecordThread();

		isRecording = true;
		recordRunnable = new RecordRunnable();
		recordRunnable.start();
	}

	public void stopRecordThread() {

		if (isRecording) {
			isRecording = false;

			try {
				// The record loop polls with a 250 ms timeout, so this pause gives it time to
				// notice the cleared flag before the join.
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			if (recordRunnable != null) {
				// The join is retried if interrupted, so this method returns only after the thread
				// has ended and released the recorder.
				while (recordRunnable.isAlive()) {
					try {
						UMLog.i(TAG, "recordRunnable.join");
						recordRunnable.join();
						UMLog.i(TAG, "recordRunnable.join ok");
					} catch (InterruptedException e) {
						UMLog.i(TAG, "recordRunnable.join failed," + e.toString());
					}
				}
				recordRunnable = null;
			}

		}

	}

	/**
	 * Owns the recorder for one session: it starts it, feeds chunks to the parser, signals
	 * recordPlayDecode when packets appear, and always stops and releases the recorder on exit.
	 */
	class RecordRunnable extends Thread {

		@Override
		public void run() {
			setName("Decode Background");

			// detect when no audio was recorded
			boolean dbgFlag_hasRecordedSomething = false;

			try {
				// Start recorder
				if (_cfg_config == null) {
					throw new IllegalStateException("not configured");
				}

				_recorder.setConfig(_cfg_config);
				_recorder.start();
				BlockingQueue<short[]> recQ = _recorder.getDataQueue();

				// reset the parser for the new session
				_rWaveParser.purge();

				Common.strTimeCost += "\r\nrecordPlayDecode purge time = "
						+ Common.getTimeInfoMs(Common.beginTimeEachCmd) + " s. ";

				// recordPlayDecode and processParsedData lock on whichever list is current, so
				// this replacement happens before any chunk is parsed.
				_rpd_responseParseResults = new ArrayList<byte[]>();// clear
																			// list

				long lastTime = 0;
				long timeBegin = System.currentTimeMillis();
				while (isRecording) {
					short[] chunk;
					try {
						// The 250 ms timeout keeps the loop checking isRecording even when no
						// audio arrives.
						chunk = recQ.poll(250, TimeUnit.MILLISECONDS);

						// log at most once every 5 seconds
						long deta = (System.currentTimeMillis() - timeBegin) / 5000;
						if (lastTime < deta) {
							lastTime = deta;
							if (chunk != null) {
								UMLog.i(TAG, "recQ.poll, len = " + chunk.length + ",isRecording=" + isRecording);
							}
						}
					} catch (InterruptedException e) {
						break;
					}

					// An empty poll while still recording just polls again.
					if (chunk == null && isRecording) {
						continue;
					}

					dbgFlag_hasRecordedSomething = true;

					if (isRecording && chunk != null) {
						// decode the recorded chunk
						_rWaveParser.parseWaveData(chunk, chunk.length);
						chunk = null;

						short[] ss = chunk;

						// check status
						if (!_rpd_responseParseResults.isEmpty()) {
							boolean needWaitNotify = false;
							if (mutexNotifyDataReady != null) {
								// The filter runs while holding this monitor, which its 0x11
								// branch needs in order to call notifyAll.
								synchronized (mutexNotifyDataReady) {
									// check the ICC notification info.
									if (!filterICCNotification(_rpd_responseParseResults)) {
										// log
										if (_cfg_logging) {
											String fileName = _rWaveParserLogPrefix
													+ new SimpleDateFormat("MM.dd_HH-mm-ss", Locale.US)
															.format(new Date());
											_rWaveParser.setLogFilePrefix(fileName);
											_rWaveParser.saveLoggedData();
											_rWaveParser.logClear();
										}

										UMLog.i(TAG, ">>>>to notify the waiting task get resp.");
										// Only responses that are not ICC notifications wake the
										// waiting caller.
										mutexNotifyDataReady.notifyAll();
										needWaitNotify = true;
									}
								}
							}

							// to wait task finished.see notifyTaskFinished
							if (needWaitNotify) {
								// The thread then pauses up to 300 ms for notifyTaskFinished and
								// resumes recording whether or not the caller has finished.
								Thread.sleep(10);

								UMLog.i(TAG, ">>>>to wait task finished.");
								long timeBegin1 = System.currentTimeMillis();

								if (mutexNotifyTaskDown != null) {
									synchronized (mutexNotifyTaskDown) {
										try {
											mutexNotifyTaskDown.wait(300);
											UMLog.i(TAG,
													"<<<<record waited " + Common.getTimeInfoMs(timeBegin1)
															+ " s. ");
										} catch (InterruptedException e) {
											// woken up early; continue recording
										}
									}
								} else {
									try {
										Thread.sleep(30);
									} catch (InterruptedException e) {
										// woken up early; continue recording
									}
								}
							}

						}
					} else {
						break;
					}
				}

			} catch (Exception ex) {
				UMLog.i(TAG, "record exception:" + ex.toString());
				ex.printStackTrace();
			} finally {
				if (!dbgFlag_hasRecordedSomething) {
					UMLog.e(TAG, "No audio was recorded");
				}

				// Runs on every exit path, so a new session must start the recorder again.
				_recorder.stop();
				_recorder.release();
			}
		}
	}

	@Override
	public boolean processParsedData(byte[] response) {
		synchronized (_rpd_responseParseResults) {
			_rpd_responseParseResults.add(response);
		}

		return true;
	}

	@Override
	public void soundDetected() {
		// The field is read once into a local because recordPlayDecode can clear it between the
		// null check and the call.
		ResponseProcessor rp = _rpd_responseProcessor;
		if (rp != null) {
			rp.processSound();
		}
	}

	/**
	 * Returns true when an ICC card notification frame is found in the list; it is then reported
	 * through _umrMsg, the list is cleared, and the record thread neither wakes the caller nor
	 * pauses.
	 */
	private boolean filterICCNotification(List<byte[]> response) {
		for (byte[] respI : response) {
			// A frame must start with 0x02 and end with 0x03 and carry more than six bytes.
			if (respI.length < 2 || 2 != respI[0] || 3 != respI[respI.length - 1]) {
				continue;
			}

			if (respI.length <= (6)) {
				continue;
			}

			short respLength = (short) (respI[2] & 0xFF);
			// Bytes 1 and 2 hold the length low byte first: bytes 0x02 0x00 give 2, so the frame
			// must be 6 + 2 = 8 bytes long.
			respLength = (short) ((respLength << 8) & 0xFF00 | (respI[1] & 0xFF));
			if (respI.length != (6 + respLength)) {
				continue;
			}

			/*
			 * ICC Card Notification: STX = 0x02, LEN (2 bytes, low byte
			 * first) = 0x0002, CMD = 0x4E ('N'), notification payload byte,
			 * ..., ETX = 0x03.
			 */
			if (respLength != 0x02 || respI[3] != 'N') {
				continue;
			}

			// Only frames with length 2 and command byte 'N' reach this point; byte 4 selects the
			// message.
			UMLog.i(TAG, "ICCNotification: " + Common.getHexStringFromBytes(respI));
			switch (respI[4]) {
			case 0x00:
				_umrMsg.onReceiveMsgICCNotifyInfo(respI, "ICC Card Not Seated.");
				break;
			case 0x01:
				_umrMsg.onReceiveMsgICCNotifyInfo(respI, "ICC Card Seated.");
				break;

			case 0x10:
				_umrMsg.onReceiveMsgICCNotifyInfo(respI, "ICC Card Not Seated and Power off ICC.");
				break;
			case 0x11:
				// Asks a waiting recordPlayDecode to stop; it wakes, clears the flag and reports
				// CANCELED.
				isForceTerminateTask = true;
				mutexNotifyDataReady.notifyAll();
				_umrMsg.onReceiveMsgICCNotifyInfo(respI, "ICC Card Seated and Disable Swipe MSR Card");
				break;
			default:
				_umrMsg.onReceiveMsgICCNotifyInfo(respI, "ICC Card Seated status changed.");
				break;
			}

			// the list being iterated has been cleared, so stop here
			_rpd_responseParseResults.clear();

			return true;
		}

		return false;
	}

	/**
	 * Set by the notification filter on the record thread and read and reset by recordPlayDecode;
	 * it is also cleared at the start of each recordPlayDecode call.
	 */
	public boolean isForceTerminateTask = false;

}
