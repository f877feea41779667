package com.tallemex.tranair.android;

/** Drives a driver to the payment screen: log on, a job offered, accepted, loaded and completed. */
public abstract class PaymentTestBase extends AppTestBase {

    /** Logs on, takes the job to its end and presses COMPLETE: the payment screen. */
    protected PaymentActivity toPayment(String jobNo, String text) {
        logOnToClear();
        loaded(jobNo, text);
        click(R.id.load);
        return go(PaymentActivity.class);
    }
}
