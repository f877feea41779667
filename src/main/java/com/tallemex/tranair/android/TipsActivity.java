/*
 * Lets the driver add a tip to the current job and shows the grand total before returning to the
 * caller. onCreate takes the job from the shared TranAirActionParams.CURRENT_JOB. configureLayout
 * then fills the fare, toll and surcharge views and wires every button to onClick, and
 * calculateTotal recomputes the total from whatever the tip view shows. The tip view's text is the
 * working value: the preset buttons and the keypad both write it, and Enter parses it again,
 * checks the limits, stores the tip and any card surcharge on the job, and finishes with
 * RESULT_OK.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallemex.tranair.Job;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.payment.PaymentMethod;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TipsActivity extends ClockActivity {
	/**
	 * A tip above this fraction of the fare needs a second Enter after a warning; with a fare of
	 * 10.00, a 3.00 tip (0.30) warns but a 2.50 tip (0.25) does not.
	 */
	private static final BigDecimal SOFT_LIMIT = new BigDecimal("0.25");
	/**
	 * Tips above this amount are refused outright, whether or not a large tip was confirmed.
	 */
	private static final BigDecimal HARD_LIMIT = new BigDecimal("1000.00");
	/**
	 * Regex for a literal dot, used to split the tip string into its whole and fractional parts.
	 */
	private static final String DIV = "\\.";

	private TextView tipView = null;
	private TextView grandTotalFareView = null;
	private BigDecimal tipAmount;
	private BigDecimal surcharge;
	private BigDecimal toll;
	/**
	 * Counts the significant digits keyed since the last clear and picks how the keypad shifts
	 * digits. Leading zeros don't count, and a preset tip sets it to 3 so further keys take the
	 * general shift path.
	 */
	private int digitCounter;
	private Job job;
	/**
	 * Set only by OK in the large-tip dialog and reset when the layout is built, so the soft-limit
	 * warning is shown once per screen.
	 */
	private boolean confirmed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before this activity starts, since every later step dereferences it.
		job = TranAirActionParams.CURRENT_JOB;
		configureLayout();
		calculateTotal();
	}

	@SuppressLint("NewApi")
	private void configureLayout() {
		setContentView(R.layout.tips);
		// The flag exists only from API 11, which is why the NewApi lint check is suppressed on
		// this method.
		if (Build.VERSION.SDK_INT >= 11)
			findViewById(R.id.tips).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		confirmed = false;
		currentTimeView = (TextView) findViewById(R.id.current_time);
		View digit1_button = findViewById(R.id.digit1);
		digit1_button.setOnClickListener(this);
		View digit2_button = findViewById(R.id.digit2);
		digit2_button.setOnClickListener(this);
		View digit3_button = findViewById(R.id.digit3);
		digit3_button.setOnClickListener(this);
		View digit4_button = findViewById(R.id.digit4);
		digit4_button.setOnClickListener(this);
		View digit5_button = findViewById(R.id.digit5);
		digit5_button.setOnClickListener(this);
		View digit6_button = findViewById(R.id.digit6);
		digit6_button.setOnClickListener(this);
		View digit7_button = findViewById(R.id.digit7);
		digit7_button.setOnClickListener(this);
		View digit8_button = findViewById(R.id.digit8);
		digit8_button.setOnClickListener(this);
		View digit9_button = findViewById(R.id.digit9);
		digit9_button.setOnClickListener(this);
		View star_button = findViewById(R.id.star);
		star_button.setOnClickListener(this);
		View digit0_button = findViewById(R.id.digit0);
		digit0_button.setOnClickListener(this);
		View hash_button = findViewById(R.id.hash);
		hash_button.setOnClickListener(this);
		View cancel_button = findViewById(R.id.tip_cancel);
		cancel_button.setOnClickListener(this);
		View clear_button = findViewById(R.id.tip_clear);
		clear_button.setOnClickListener(this);
		View enter_button = findViewById(R.id.tip_enter);
		enter_button.setOnClickListener(this);
		Button tip1_button = (Button) findViewById(R.id.tip1);
		tip1_button.setText(TIP1.multiply(PERCENT).toBigInteger().toString() + '%');
		tip1_button.setOnClickListener(this);
		Button tip2_button = (Button) findViewById(R.id.tip2);
		tip2_button.setText(TIP2.multiply(PERCENT).toBigInteger().toString() + '%');
		tip2_button.setOnClickListener(this);
		Button tip3_button = (Button) findViewById(R.id.tip3);
		tip3_button.setText(TIP3.multiply(PERCENT).toBigInteger().toString() + '%');
		tip3_button.setOnClickListener(this);
		TextView totalFareView = (TextView) findViewById(R.id.totalfare);
		totalFareView.setText(fareFormat.format(job.getFare()));
		TextView tollView = (TextView) findViewById(R.id.toll);
		toll = job.getToll();
		// A job without a toll counts as zero, so the sum in calculateTotal never meets null.
		if (toll == null)
			toll = new BigDecimal(0.00);
		tollView.setText(fareFormat.format(toll));
		TextView surchargeView = (TextView) findViewById(R.id.surcharge);
		// Only the two card methods get the configured surcharge; for other methods, or when none
		// is configured, it stays zero.
		if (job.getPaymentMethod() == PaymentMethod.CREDIT || job.getPaymentMethod() == PaymentMethod.ROAMPAY)
			surcharge = TranAirSettings.getCreditSurcharge();
		if (surcharge == null)
			surcharge = new BigDecimal(0.00);
		surchargeView.setText(fareFormat.format(surcharge));
		tipView = (TextView) findViewById(R.id.tip);
		// calculateTotal parses this text, so it has to be set before onCreate calls it.
		tipView.setText(fareFormat.format(0.00));
		grandTotalFareView = (TextView) findViewById(R.id.grandtotalfare);
		connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
		airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
		btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
		gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
		cellStatus = (LinearLayout) findViewById(R.id.cell_status);
		batteryStatus = (LinearLayout) findViewById(R.id.battery_status);
	}

	private void calculateTotal() {
		String tip = tipView.getText().toString();
		// Drops the first character of the formatted text and parses the rest, so the view is
		// where the tip value comes from.
		tipAmount = new BigDecimal(tip.subSequence(1, tip.length()).toString());
		BigDecimal totalFare = ((((job.getFare().add(tipAmount)).add(surcharge))).add(toll));
		String grandTotalString = totalFare.toString();
		// Shrinks the font as the plain total grows: 99.50 (5 chars) shows at 40sp, 1234.56 (7) at
		// 30sp and 12345.67 (8) at 25sp.
		if (grandTotalString.length() > 7) {
			grandTotalFareView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		} else if (grandTotalString.length() > 5) {
			grandTotalFareView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		} else {
			grandTotalFareView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
		}
		grandTotalFareView.setText(fareFormat.format(totalFare));
	}

	public void onClick(final View view) {
		feedback.vibrate(100);
		// Preset tips are a share of the bare fare, not of the fare plus toll or surcharge.
		BigDecimal fare_surcharge = job.getFare();
		switch (view.getId()) {
		case R.id.tip1:
			view.setEnabled(false);
			// The preset is rounded half up to cents.
			tipView.setText(fareFormat.format(fare_surcharge.multiply(TIP1).setScale(2, BigDecimal.ROUND_HALF_UP)));
			digitCounter = 3;
			calculateTotal();
			view.setEnabled(true);
			break;
		case R.id.tip2:
			view.setEnabled(false);
			tipView.setText(fareFormat.format(fare_surcharge.multiply(TIP2).setScale(2, BigDecimal.ROUND_HALF_UP)));
			digitCounter = 3;
			calculateTotal();
			view.setEnabled(true);
			break;
		case R.id.tip3:
			view.setEnabled(false);
			tipView.setText(fareFormat.format(fare_surcharge.multiply(TIP3).setScale(2, BigDecimal.ROUND_HALF_UP)));
			digitCounter = 3;
			calculateTotal();
			view.setEnabled(true);
			break;
		case R.id.tip_enter:
			view.setEnabled(false);
			String tip = tipView.getText().toString();
			// Reads the tip again from the view, because both the preset path and the keypad path
			// end by writing the view.
			tipAmount = new BigDecimal(tip.subSequence(1, tip.length()).toString());
			// The hard limit is checked first. The soft check skips a zero fare to avoid dividing
			// by zero, divides at the tip's own scale with half-up rounding, and is bypassed once
			// confirmed is true.
			if (tipAmount.compareTo(HARD_LIMIT) > 0) {
				TextView error = new TextView(this);
				error.setText("Sorry! That tip exceeds the maximum allowed tip ($" + HARD_LIMIT.toPlainString() + "), and cannot be accepted. If this tip is correct, please contact the dispatcher to process.");
				error.setTextSize(TypedValue.COMPLEX_UNIT_PX, error.getTextSize() * 2);
				new AlertDialog.Builder(this).setTitle("Tip Error!").setView(error).setPositiveButton("Ok", null).show();
				view.setEnabled(true);
			} else if (job.getFare().compareTo(BigDecimal.ZERO) > 0 && 
					tipAmount.divide(job.getFare(), RoundingMode.HALF_UP).compareTo(SOFT_LIMIT) > 0 && !confirmed) {
				TextView alert = new TextView(this);
				alert.setTextSize(TypedValue.COMPLEX_UNIT_PX, alert.getTextSize() * 2);
				alert.setText("Unusually large tip (>" + SOFT_LIMIT.movePointRight(2).toPlainString() + "%)! Please double check your tip entry, then hit Enter again!");
				// The activity stays open here; OK only sets confirmed, so the driver must press
				// Enter again to store the tip.
				new AlertDialog.Builder(this).setTitle("Confirm Large Tip!").setView(alert).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmed = true;
					}
				}).show();
			} else {
				// Card payments also get the surcharge added to the job, matching the amount shown
				// in the total.
				job.setTip(tipAmount);
				if (job.getPaymentMethod() == PaymentMethod.CREDIT || job.getPaymentMethod() == PaymentMethod.ROAMPAY)
					job.addSurcharge(surcharge);
				setResult(RESULT_OK);
				finish();
			}
			view.setEnabled(true);
			break;
		case R.id.digit1:
		case R.id.digit2:
		case R.id.digit3:
		case R.id.digit4:
		case R.id.digit5:
		case R.id.digit6:
		case R.id.digit7:
		case R.id.digit8:
		case R.id.digit9:
		case R.id.digit0:
			String editable = tipView.getText().toString();
			Button button = (Button) view;
			// A 0 pressed when nothing is entered leaves the counter at 0, so leading zeros are
			// ignored and the tip stays 0.00.
			if (digitCounter == 0 && view.getId() == R.id.digit0)
				digitCounter--;
			digitCounter++;
			String cs = editable.subSequence(1, editable.length()).toString();
			String newcs;
			// Shifts the digits left one place, like a till: keying 5, 7, 2, 3 gives 0.05, 0.57,
			// 5.72, then 57.23.
			switch (digitCounter) {
			case 0:
				newcs = "0.00";
				break;
			case 1:
				newcs = "0.0" + button.getText().toString();
				break;
			case 2:
				// From cs = 0.05 and key 7, substring(3) is 5, giving 0.57.
				newcs = "0." + cs.substring(3, cs.length()) + button.getText().toString();
				break;
			case 3:
				// From cs = 0.57 and key 2, substring(2, 3) is 5 and substring(3) is 7, giving
				// 5.72.
				newcs = cs.substring(2, cs.length() - 1) + "." + cs.substring(3, cs.length()) + button.getText().toString();
				break;
			default:
				// Splits 5.72 into 5 and 72, then moves the first decimal digit across the point,
				// so key 3 gives 57.23; this works for any number of whole digits.
				String[] decimal = cs.split(DIV);
				String data1 = "";
				String data2 = "";
				if (decimal != null && decimal.length == 2) {
					data1 = decimal[0];
					data2 = decimal[1];
				}
				newcs = data1 + data2.charAt(0) + "." + data2.charAt(1) + button.getText().toString();
				break;
			}
			tipAmount = new BigDecimal(newcs);
			tipView.setText(fareFormat.format(tipAmount));
			calculateTotal();
			break;
		case R.id.tip_clear:
			view.setEnabled(false);
			// Resetting the counter makes the next key start again at 0.0x.
			digitCounter = 0;
			tipView.setText(fareFormat.format(0.00));
			calculateTotal();
			view.setEnabled(true);
			break;
		case R.id.tip_cancel:
			view.setEnabled(false);
			// Closes without calling setResult, so the job is unchanged and the caller gets the
			// default cancelled result.
			finish();
			view.setEnabled(true);
			break;
		}
	}
}
