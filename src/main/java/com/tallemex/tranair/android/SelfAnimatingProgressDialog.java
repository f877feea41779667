/*
 * A progress dialog that can advance itself. The spinner constructor makes an indeterminate
 * dialog, while the horizontal constructors set a maximum. reset() posts an Updater that steps the
 * bar every 300 ms while the dialog is showing, then dismisses it and, unless disabled, shows a
 * timed-out alert.
 */
package com.tallemex.tranair.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class SelfAnimatingProgressDialog extends ProgressDialog {

	public SelfAnimatingProgressDialog(String title, String message, Context context) {
		super(context);
		setCommonFeatures(title, message);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setIndeterminate(true);
	}

	/**
	 * Created with the dialog, so it is bound to the constructing thread's looper, and Updater
	 * runs there.
	 */
	private final Handler handler = new Handler();

	private class Updater implements Runnable {
		int count = 0;
		/**
		 * Captured when reset creates the Updater.
		 */
		final int limit = getMax();

		@Override
		public void run() {
			// Once the dialog is dismissed elsewhere, the next run does nothing and the chain
			// stops.
			if (isShowing())
			{
				// Steps 0 through max are each shown, so for max 60 the dialog closes on the 62nd
				// run, 61 × 300 ms = 18.3 s after reset.
				if (count <= limit) {
					setProgress(count++);
					handler.postDelayed(this, 300);
				} else	if( timeoutDialog ) {
					dismiss();
					new AlertDialog.Builder(getContext()).setTitle("Timed out!").setMessage("Please send the request again.")
							.setPositiveButton("OK", null).show();
				} else {
					dismiss();
				}
			}
		}
	}
	
    /**
     * True by default; only the five-argument constructor can turn the alert off.
     */
    private boolean timeoutDialog = true;

	public SelfAnimatingProgressDialog(String title, String message, int max, Context context) {
		super(context);
		setCommonFeatures(title, message);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setMax(max);
	}

	/**
	 * Creates a horizontal ProgressDialog that advances one step every 300 ms up to max,
	 * then dismisses itself.
	 * @param timeoutDialog Determines whether to show a "Timed out!" alert after dismissing
	 */
    public SelfAnimatingProgressDialog(String title, String message, int max, Context context, boolean timeoutDialog) {
        this(title, message, max, context);
        this.timeoutDialog = timeoutDialog;
    }

	private void setCommonFeatures(String title, String message) {
		setTitle(title);
		setMessage(message);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Only horizontal dialogs animate; each call starts a fresh Updater from zero, so two calls
	 * run two chains at once.
	 */
	public void reset() {
		if (!isIndeterminate())
			handler.post(new Updater());
	}

}
