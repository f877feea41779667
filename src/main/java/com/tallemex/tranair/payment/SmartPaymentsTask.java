/*
 * Runs one card charge off the UI thread for a job and reports the outcome on PaymentActivity. The
 * constructor reads credentials and the processor from TranAirSettings and shows a progress
 * dialog; doInBackground sends a gift-card redeem or credit sale and stores a PaymentResult on the
 * job; onPostExecute reads it back to hand off, offer a forced retry, or show the error.
 */
package com.tallemex.tranair.payment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.tallemex.tranair.Job;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.android.Log;
import com.tallemex.tranair.android.PaymentActivity;

import java.io.IOException;

public class SmartPaymentsTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "SmartPaymentsTask";

	private final PaymentActivity activity;
	private final Job job;
	private final String card;
	private final String exp;
	private final String track2;
	private final String user;
	private final String pass;
	private final String url;

	private final ProgressDialog dialog;

	/**
	 * When true, ExtData carries the Force element; only the duplicate-transaction retry sets it.
	 */
	private final boolean force;

	public SmartPaymentsTask(PaymentActivity activity, Job job, String card, String exp, String track2, boolean force) {

		this.activity = activity;
		this.job = job;
		this.card = card;
		this.exp = exp;
		this.track2 = track2;
		this.force = force;

		user = TranAirSettings.getPaymentUser();
		pass = TranAirSettings.getPaymentPassword();

		// Checked before the dialog exists, so this and the processor check throw to the caller
		// without leaving a progress dialog open.
		if (user.isEmpty() || pass.isEmpty()) {
			throw new IllegalStateException("Missing payment credentials.");
		}

		String processor = TranAirSettings.getPaymentProcessor();
		// The processor name is matched case-insensitively, and getEndpoint receives that
		// processor's built-in address.
		if ("RedFin".equalsIgnoreCase(processor)) {
			url = TranAirSettings.getEndpoint("https://secure.redfinnet.com/smartpayments/transact.asmx");
		} else if ("SureGate".equalsIgnoreCase(processor)) {
			url = TranAirSettings.getEndpoint("https://secure.suregate.net/ws/transact.asmx");
		} else {
			throw new IllegalArgumentException("Unknown payment processor.");
		}

		dialog = new ProgressDialog(activity);
		dialog.setIndeterminate(true);
		// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
		dialog.setCancelable(false);
		dialog.setTitle("Please Wait");
		dialog.setMessage("Processing card transaction...");
		dialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {

		SmartPayments sp = new SmartPayments(url);

		String type;
		String amt = job.getCreditAmount().toString();
		String inv;
		if (TranAirSettings.getDriverName() != null && !TranAirSettings.getDriverName().isEmpty()) {
			// The invoice number is the driver name up to its first hyphen, e.g. "D12-North" gives
			// "D12"; with no driver name the job number is used.
			inv = TranAirSettings.getDriverName().split("-")[0];
		} else {
			inv = job.getJobNo();
		}
		String ext;
		if (force) {
			ext = "<Force>T</Force>";
		} else {
			ext = "";
		}

		PaymentResult result = new PaymentResult();

		// Attached before the network call so onPostExecute finds a result even when the call
		// fails.
		job.setPaymentResult(result);

		Response response;
		try {
			// cards starting with 8928 are redeemed as loyalty gift cards
			if (card.startsWith("8928")) {
				result.setPaymentMethod(PaymentMethod.LOYALTY);
				type = "Redeem";
				response = sp.processGiftCard(user, pass, type, card, exp, track2, amt, inv, "", ext);
			} else {
				result.setPaymentMethod(PaymentMethod.CREDIT);
				type = "Sale";
				response = sp.processCreditCard(user, pass, type, card, exp, track2, "", amt, inv, "", "", "", "", ext);
			}
		} catch (IOException | NumberFormatException e) {
			// Only the message is set here, so completion and error code keep PaymentResult's
			// defaults.
			Log.e(TAG, "error processing card", e);
			result.setErrorMessage("Unable to reach the payment processor. Please try again.");
			return null;
		}

		result.setErrorCode(response.getResult());
		// Zero means approved; any other code records the RespMSG text as the error.
		if (result.getErrorCode() == 0) {
			result.setOrderNo(response.getInvNum());
			result.setCardNo(card);
			result.setReferenceNo(response.getPNRef());
			result.setAuthorizationNo(response.getAuthCode());
			result.setComplete(true);
		} else {
			result.setErrorMessage(response.getRespMSG());
			result.setComplete(false);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		dialog.dismiss();

		if (job.getPaymentResult().isComplete()) {
			// hand off to PaymentActivity
			activity.showAuthCodeDialog();
		} else if (job.getPaymentResult().getErrorCode() == 110) {
			// Code 110 is treated as a duplicate: OK starts a fresh task with force set, which
			// shows its own dialog and replaces the job's PaymentResult, while Cancel keeps the
			// failed result.
			new AlertDialog.Builder(activity)
				.setTitle("Duplicate Transaction")
				.setMessage("Force duplicate transaction?")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						new SmartPaymentsTask(activity, job, card, exp, track2, true).execute();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
		} else {
			new AlertDialog.Builder(activity)
				.setTitle("Payment NOT completed")
				.setMessage(job.getPaymentResult().getErrorMessage())
				.setCancelable(false)
				.setNeutralButton("OK", null)
				.show();
		}
	}
}
