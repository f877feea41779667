/*
 * Runs an MJM track 2 payment for a job in the background while a modal progress dialog is shown.
 * The constructor checks the credentials and shows the dialog. doInBackground stores the result on
 * the job. onPostExecute then reads the result back from the job and shows the auth code dialog, a
 * duplicate prompt or the error message.
 */
package com.tallemex.tranair.payment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.tallemex.tranair.Job;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.android.PaymentActivity;

import java.math.BigDecimal;

/**
 * Handles communication with MJM gateways.
 */
public class MJMTask extends AsyncTask<Void, Void, Void> {

    private final Job job;
    /**
     * The payment itself does not use card or exp; they are carried only so a retry can be built
     * with the same inputs.
     */
    private final String card;
    private final String exp;
    private final String trackData;
    private final PaymentActivity activity;
    private final ProgressDialog dialog;

    public MJMTask(Job job, String card, String exp, String trackData, PaymentActivity activity) {
        this.job = job;
        this.card = card;
        this.exp = exp;
        this.trackData = trackData;
        final String user = TranAirSettings.getPaymentUser();
        final String pass = TranAirSettings.getPaymentPassword();
        // Only an empty, non-null user or password is rejected; null values pass this check.
        if (user != null && user.isEmpty() || pass != null && pass.isEmpty()) {
            throw new IllegalArgumentException("Missing payment credentials.");
        }
        this.activity = activity;
        // The dialog is shown during construction, before execute is called, and onPostExecute
        // dismisses it.
        dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setTitle("Please Wait");
        dialog.setMessage("Processing card transaction...");
        dialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        final MJM paymentProcessor = new MJM();
        // Charges the job total with a zero tip; a fresh MJM per task keeps its request state
        // separate.
        PaymentResult ret = paymentProcessor.processTrack2Payment(trackData, job.getTotal(), BigDecimal.ZERO);
        if (ret == null) {
            ret = new PaymentResult();
            ret.setComplete(false);
            ret.setErrorCode(-1);
            ret.setErrorMessage("Unknown Error!");
        }
        // Stored on the job, where onPostExecute reads it back.
        job.setPaymentResult(ret);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        dialog.dismiss();
        // Error code 110 asks whether to force the duplicate; OK starts a new task with the same
        // inputs, since an AsyncTask instance runs only once.
        if (job.getPaymentResult().isComplete()) {
            activity.showAuthCodeDialog();
        } else if (job.getPaymentResult().getErrorCode() == 110) {
            // Duplicate transaction
            new AlertDialog.Builder(activity).setTitle("Duplicate Transaction")
                    .setMessage("Force duplicate transaction?")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            new MJMTask(job, card, exp, trackData, activity).execute();
                        }
                    }).setNegativeButton("Cancel", null)
                    .show();
        } else {
            new AlertDialog.Builder(activity).setTitle("Payment NOT completed")
                    .setMessage(job.getPaymentResult().getErrorMessage())
                    .setCancelable(false)
                    .setNeutralButton("OK", null)
                    .show();
        }
    }
}
