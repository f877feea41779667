/*
 * Asks the reader for its type. After an initial 2 second wait it sends the command built from
 * "784601" and the power-up setting up to three times, waiting 0.5 seconds between tries. The
 * first parsed reply that carries a reader type is stored in the manager, and its state-list value
 * is reported under code 502. If all three tries pass without a type, code 502 is reported with a
 * single zero byte. A cancel or failed read returns null, so nothing is reported.
 */
package com.zallatia.unipaysdk.tasks;

import com.zallatia.unipay.Common;
import com.zallatia.unipaysdk.UniMagManager;
import com.zallatia.unipaysdk.io.IOManager;

public class GetReaderTypeTask extends Task {

	public GetReaderTypeTask(UniMagManager umMan) {
		super(umMan);
	}

	@Override
	public UniMagManager.TaskType getType() {
		return UniMagManager.TaskType.Command;
	}

	@Override
	protected java.lang.Runnable taskMain() {
		boolean isCanceled = safeWait(2.0);
		if (isCanceled)
			return null;

		Common.PUSType fpus = null;
		for (int i = 1; i <= 3; i++) {
			IOManager.RPDResult result = recordPlayDecode(
					Common.makeCommand("784601",
							_config.getPowerupLastBeforeCMD()), 2.6);
			// A canceled or failed exchange ends every retry at once, while an unparsed reply or
			// one without a type only moves on to the next try.
			if (result.isCanceledOrFailed())
				return null;
			if (result.isParsed()) {
				Common.PUSType pus = Common.PUSType.parse(result.data);
				if (pus.readerType != null) {
					fpus = pus;
					break;
				}
			}

			// no reader type after the last trial
			if (i == 3)
				return new Runnable() {
					@Override
					public void run() {
						_umrMsg.onReceiveMsgCommandResult(
								502, new byte[1]);
					}
				};

			// This pause is skipped after the third try, because that try has already returned.
			isCanceled = safeWait(0.5);
			if (isCanceled)
				return null;
		}

		// The loop reaches this line only through the break, so fpus is non-null here; the final
		// copy lets the anonymous Runnable capture it.
		final Common.PUSType fpusFinal = fpus;
		return new Runnable() {

			@Override
			public void run() {
				// The reader type is stored on the main thread, just before the listener is told,
				// so the listener sees the new type.
				_uniMagManager.readerType_set(fpusFinal.readerType);
				_umrMsg.onReceiveMsgCommandResult(502,
						new byte[] { (byte) fpusFinal.stateListVal });
			}
		};

	}
}
