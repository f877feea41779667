/*
 * Plays a 2000 Hz tone for up to 90 seconds as a firmware-update task, then returns a callback
 * that reports result code 402 to the tools message listener.
 */
package com.zallatia.unipaysdk.tasks;

import com.zallatia.unipaysdk.UniMagManager;
import com.zallatia.unipaysdk.io.ToneType;
import com.zallatia.unipaysdk.tools.uniMagReaderToolsMsg;

public class FwSendPowerTask extends Task {
	
	public FwSendPowerTask(UniMagManager umMan, uniMagReaderToolsMsg umtMsg){
		super(umMan);
		_umtMsg = umtMsg;
	}
	
	@Override
	public UniMagManager.TaskType getType() {
		return UniMagManager.TaskType.FwUpdate;
	}
	
	private final uniMagReaderToolsMsg _umtMsg;

	@Override
	protected Runnable taskMain() {

		_tonePlayer.setPlayingTone(ToneType.T_2000Hz);
		
		boolean isCanceled = safeWait(90.0);
		
		// A cancel during the wait returns null, so Task.run posts no callback and no 402 is
		// reported.
		if(isCanceled)
			return null;
		else
			return new Runnable() {
				@Override
				public void run() {
					_umtMsg.onReceiveMsgUpdateFirmwareResult(402); 
				}
			};
	}
}
