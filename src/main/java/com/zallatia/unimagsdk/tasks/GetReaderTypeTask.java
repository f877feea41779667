/*
 * Asks the reader for its type, after a two-second wait, by sending one command through
 * recordPlayDecode up to three times with half-second pauses. On success it returns a Runnable
 * that stores the parsed reader type and reports its state value under result code 502. After
 * three failed tries it reports 502 with one zero byte instead. Cancellation, failure or a true
 * safeWait result returns null.
 */
package com.zallatia.unimagsdk.tasks;

import com.zallatia.unimagsdk.UniMagManager;
import com.zallatia.unimagsdk.io.IOManager;
import com.zallatia.unipay.Common;

public class GetReaderTypeTask extends Task
{
    public GetReaderTypeTask(UniMagManager umMan) {super(umMan);}

    @Override
    public UniMagManager.TaskType getType() {return UniMagManager.TaskType.Command;}

    @Override

    protected Runnable taskMain() {
        Runnable ret=null;
        if (!safeWait(2)) {

            Common.PUSType pus=null;
            for (int trialIdx=1;trialIdx<=3;++trialIdx) {
                IOManager.RPDResult r = recordPlayDecode(Common.makeCommand("784601"), 2.6);
                if (r.isCanceledOrFailed())
                    return ret;
                if (r.isParsed()) {
                    pus = Common.PUSType.parse(r.data);
                    // A parse without a reader type counts as a failed try.
                    if (pus.readerType != null)
                        break;
                }
                if (trialIdx==3) {
                    return new Runnable() {
                        public void run() {
                            _umrMsg.onReceiveMsgCommandResult(502, new byte[1]);
                        }
                    };
                }
                if (safeWait(0.5))
                    return ret;
            }
            final Common.PUSType fpus=pus;
            ret=new Runnable() {
                public void run() {
                    _uniMagManager.readerType_set(fpus.readerType);
                    _umrMsg.onReceiveMsgCommandResult(502, new byte[]{(byte) fpus.stateListVal});
                }
            };
        }
        return ret;
    }
}
