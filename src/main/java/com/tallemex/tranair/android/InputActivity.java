/*
 * Numeric keypad screen that collects one number and hands it to Vehicle or to a shared job. The
 * number can be a zone, fare, toll, mileage, odometer reading, voucher code or card amount, chosen
 * by the static TranAirActionParams.inputScreenType. onCreate picks the digit limit and decimal
 * places for that type, configureLayout wires the keys and hint, and onClick builds a raw digit
 * string that is shown scaled by those decimal places. Go sends or stores the value for the
 * current screen type. Vehicle, job, booking and message callbacks close the screen, switch it to
 * another input type in place, or dismiss its wait dialogs. The screen type, and CURRENT_JOB or
 * MILEAGE_JOB where used, must be set before the activity starts.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tallemex.tranair.Job;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleMessage;
import com.tallemex.tranair.VehicleStatus;
import com.tallemex.tranair.device.hal.DeviceManager;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

@SuppressLint("NewApi")
public class InputActivity extends NotificationBarActivity implements OnVehicleStatusListener, OnBookingListener, View.OnLongClickListener {

	/**
	 * Bundle key under which the raw digit string survives recreation; onCreate reads it back.
	 */
	private static final String KEY_INPUT = "KEY_INPUT";
	private static final int REQUEST_PAYMENT = 0;

	/**
	 * Raw keyed digits with no decimal point; the shown value is this number divided by 10 to the
	 * power decimalPlaces, so "1250" with two places means 12.50.
	 */
	private final StringBuilder digits = new StringBuilder();
	/**
	 * Locale.US fixes '.' as the decimal mark; onCreate turns off grouping and pins the fraction
	 * digits, so 12.5 shows as "12.50".
	 */
	private final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
	private EditText pinText;

	/**
	 * Set once in onCreate; a switch of screen type inside this activity keeps it, which matches
	 * because bid/book and flag all use 0 and fare and toll both use 2.
	 */
	private int decimalPlaces;
	/**
	 * Limit checked before each append; with 7 digits and 2 places the largest money amount is
	 * 99999.99.
	 */
	private int maxDigits;
	/**
	 * Set when the flag drops while the odometer screen is open; Go on that screen then opens a
	 * flag trip input instead of just returning.
	 */
	private boolean flagDropped;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// Set default sizes for input based on field that is editting.
		if (!getTranAirApp().isOnline()) {
			// Without a connection the screen finishes before any layout is built, so pinText
			// stays null and the restore step below is skipped.
			Toast.makeText(this, "You have not established a connection!", Toast.LENGTH_LONG).show();
			finish();
		} else {
			// Screen types not listed leave decimalPlaces and maxDigits at 0, so no digit can be
			// keyed.
			switch (TranAirActionParams.inputScreenType) {
			case TranAirActionParams.BID_SCREEN: // bid
			case TranAirActionParams.BOOK_SCREEN: // book
			case TranAirActionParams.FLAG_SCREEN: // flag trip
			case TranAirActionParams.STC_SCREEN: // soon to clear
				decimalPlaces = 0;
				maxDigits = 7;
				break;
			case TranAirActionParams.MANUAL_FARE_SCREEN: // fare
			case TranAirActionParams.FARE_SCREEN: // meter fare
			case TranAirActionParams.TOLL_SCREEN: // toll
			case TranAirActionParams.SPLIT_CARD_AMOUNT_SCREEN: // amount on card
				decimalPlaces = 2;
				maxDigits = 7;
				break;
			case TranAirActionParams.MILEAGE_SCREEN: // mileage
			case TranAirActionParams.ODOMETER_SCREEN: // odometer
				decimalPlaces = 1;
				maxDigits = 7;
				break;
			case TranAirActionParams.VOUCHER_SCREEN: // voucher
			case TranAirActionParams.SPLIT_VOUCHER_SCREEN: // split voucher
				decimalPlaces = 0;
				maxDigits = 10;
				break;
			}

			// Equal minimum and maximum fraction digits make the display exact: digits "1234567"
			// with one place show as "123456.7", never "123,456.7".
			numberFormat.setGroupingUsed(false);
			numberFormat.setMinimumIntegerDigits(1);
			numberFormat.setMinimumFractionDigits(decimalPlaces);
			numberFormat.setMaximumFractionDigits(decimalPlaces);

			configureLayout();
		}

		// Gets the digits from a previous session.
		if (icicle != null && icicle.containsKey(KEY_INPUT) && pinText != null) {
			// Replaces any value loadValue put in during configureLayout with the saved raw
			// digits, then renders them.
			digits.setLength(0);
			digits.append(icicle.getString(KEY_INPUT));
			updateDisplay();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the raw digits, not the formatted text, so the scale is reapplied on restore.
		outState.putString(KEY_INPUT, digits.toString());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The shared firstLoad flag is set to true whenever this screen pauses or is destroyed,
		// and also when the fare screen turns into the toll screen.
		TranAirActionParams.firstLoad = true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		TranAirActionParams.firstLoad = true;
	}

	@SuppressLint("NewApi")
	private void configureLayout() {
		// Can run more than once in one activity, on a flag drop and on the fare-to-toll switch;
		// each run reloads the view and clears digits, discarding the previous entry.
		setContentView(R.layout.input);

		// setSystemUiVisibility exists only from API 11, hence the version guard.
		if ((android.os.Build.VERSION.SDK_INT >= 11)) {
			findViewById(R.id.input).setSystemUiVisibility(1);
		}

		// These status views are inherited fields and are re-bound here because setContentView
		// replaces the old views.
		this.connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
		this.airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
		this.btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
		this.gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
		this.cellStatus = (LinearLayout) findViewById(R.id.cell_status);
		this.batteryStatus = (LinearLayout) findViewById(R.id.battery_status);

		digits.setLength(0);
		Log.d("MEMLEAKHUNT","Tracking memory size of digits StringBuilder. capacity = " + digits.capacity());
		pinText = (EditText) findViewById(R.id.pinfield);
		pinText.setText("");
		// The field is display only; input comes from the keypad buttons, not the soft keyboard.
		pinText.setClickable(false);
		pinText.setFocusable(false);

		// Right-align money amounts: meter fare, fare and toll.
		if ((TranAirActionParams.inputScreenType == TranAirActionParams.FARE_SCREEN) ||
				(TranAirActionParams.inputScreenType == TranAirActionParams.MANUAL_FARE_SCREEN) ||
				(TranAirActionParams.inputScreenType == TranAirActionParams.TOLL_SCREEN)) {
			pinText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			pinText.setPadding(0, 0, 15, 0);
		}

		// All keys report to onClick through this activity; only the arrow also gets long clicks.
		View digit1_view = findViewById(R.id.digit1);
		digit1_view.setOnClickListener(this);

		View digit2_view = findViewById(R.id.digit2);
		digit2_view.setOnClickListener(this);

		View digit3_view = findViewById(R.id.digit3);
		digit3_view.setOnClickListener(this);

		View digit4_view = findViewById(R.id.digit4);
		digit4_view.setOnClickListener(this);

		View digit5_view = findViewById(R.id.digit5);
		digit5_view.setOnClickListener(this);

		View digit6_view = findViewById(R.id.digit6);
		digit6_view.setOnClickListener(this);

		View digit7_view = findViewById(R.id.digit7);
		digit7_view.setOnClickListener(this);

		View digit8_view = findViewById(R.id.digit8);
		digit8_view.setOnClickListener(this);

		View digit9_view = findViewById(R.id.digit9);
		digit9_view.setOnClickListener(this);

		View digit0_view = findViewById(R.id.digit0);
		digit0_view.setOnClickListener(this);

		View arrow_view = findViewById(R.id.arrow);
		arrow_view.setOnClickListener(this);
		arrow_view.setLongClickable(true);
		arrow_view.setOnLongClickListener(this);

		View go_view = findViewById(R.id.go);
		go_view.setOnClickListener(this);

		// Keys are enabled here, and only the meter fare branch below may lock them.
		digit0_view.setEnabled(true);
		digit1_view.setEnabled(true);
		digit2_view.setEnabled(true);
		digit3_view.setEnabled(true);
		digit4_view.setEnabled(true);
		digit5_view.setEnabled(true);
		digit6_view.setEnabled(true);
		digit7_view.setEnabled(true);
		digit8_view.setEnabled(true);
		digit9_view.setEnabled(true);
		arrow_view.setEnabled(true);

		if (TranAirActionParams.inputScreenType == TranAirActionParams.BOOK_SCREEN) {
			pinText.setHint("Enter Zone to Book Into");
		} else if (TranAirActionParams.inputScreenType == TranAirActionParams.FLAG_SCREEN) {
			pinText.setHint("Enter Destination Zone");
		} else if (TranAirActionParams.inputScreenType == TranAirActionParams.BID_SCREEN) {
			pinText.setHint("Enter Zone to Bid");
		} else if (TranAirActionParams.inputScreenType == TranAirActionParams.STC_SCREEN) {
			pinText.setHint("Enter Soon to Clear Zone");
		} else if ((TranAirActionParams.inputScreenType == TranAirActionParams.VOUCHER_SCREEN) ||
				(TranAirActionParams.inputScreenType == TranAirActionParams.SPLIT_VOUCHER_SCREEN)) {
			pinText.setHint("Enter Voucher Code");
		} else if (TranAirActionParams.inputScreenType == TranAirActionParams.FARE_SCREEN) {
			pinText.setHint("Enter Fare Amount");
			// A positive fare already on the current job is preloaded as digits; CURRENT_JOB must
			// be non-null on this screen.
			BigDecimal fare = TranAirActionParams.CURRENT_JOB.getFare();
			if ((fare != null) && (fare.compareTo(BigDecimal.ZERO) > 0)) {
				loadValue(fare);

				// If the meter is not allowed to edit, disable digit
				// buttons and arrow.
				if (!TranAirSettings.isEditPaymentEnabled()) {
					// With payment editing off, a preloaded fare is locked and only Go stays
					// usable, so the driver can confirm but not change it. A zero or missing fare
					// leaves the keys active.
					digit0_view.setEnabled(false);
					digit1_view.setEnabled(false);
					digit2_view.setEnabled(false);
					digit3_view.setEnabled(false);
					digit4_view.setEnabled(false);
					digit5_view.setEnabled(false);
					digit6_view.setEnabled(false);
					digit7_view.setEnabled(false);
					digit8_view.setEnabled(false);
					digit9_view.setEnabled(false);
					arrow_view.setEnabled(false);
				}
			}
		} else if (TranAirActionParams.inputScreenType == TranAirActionParams.MANUAL_FARE_SCREEN) {
			pinText.setHint("Enter Fare Amount");
		} else if (TranAirActionParams.inputScreenType == TranAirActionParams.TOLL_SCREEN) {
			pinText.setHint("Enter Tolls or Extra Charges");
			// A positive toll on the job is preloaded the same way, with no lock.
			BigDecimal toll = TranAirActionParams.CURRENT_JOB.getToll();
			if ((toll != null) && (toll.compareTo(BigDecimal.ZERO) > 0)) {
				loadValue(toll);
			}
		} else if (TranAirActionParams.inputScreenType == TranAirActionParams.MILEAGE_SCREEN) {
			pinText.setHint("Enter Car Mileage");
		} else if (TranAirActionParams.inputScreenType == TranAirActionParams.ODOMETER_SCREEN) {
			pinText.setHint("Enter Odometer Reading");
		} else if (TranAirActionParams.inputScreenType == TranAirActionParams.SPLIT_CARD_AMOUNT_SCREEN) {
			pinText.setHint("Enter Amount on Card");
		}
	}

	private void loadValue(BigDecimal value) {
		// Turns a decimal into raw digits by dropping the point and then leading zeros: 12.50
		// gives "1250", and 0.75 gives "075" then "75", which displays as 0.75 with two places. It
		// appends, so configureLayout's clear must come first. Zero is skipped to keep the field
		// empty.
		if (value.compareTo(BigDecimal.ZERO) != 0) {
			String string = value.toPlainString().replace(".", "");
			while (string.length() > 0 && string.charAt(0) == '0')
			{
				string = string.substring(1);
			}
			digits.append(string);
			updateDisplay();
		}
	}

	// Disables the back button and shows a hint instead.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back is swallowed, so the screen is left only through the arrow long press or a
		// completed action; the toast says so.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(this, "Use arrow button to return", Toast.LENGTH_SHORT).show();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onVehicleStatus(final Vehicle vehicle) {
		// On a flag drop the flag wait dialog goes away, bid and book screens turn into flag trip
		// entry in place (clearing any typed zone), and the odometer screen only records it for
		// Go.
		if (vehicle.getStatus() == VehicleStatus.FLAG) {
			removeDialog(DIALOG_FLAG);
			switch (TranAirActionParams.inputScreenType) {
			case TranAirActionParams.BID_SCREEN: // bid
			case TranAirActionParams.BOOK_SCREEN: // book
				// Switch to the flag trip input.
				TranAirActionParams.inputScreenType = TranAirActionParams.FLAG_SCREEN;
				configureLayout();
				break;

			case TranAirActionParams.ODOMETER_SCREEN: // odometer
				flagDropped = true;
				break;
			}
		}
	}

	@Override
	public void onJobStatus(final Vehicle vehicle, final Job job) {
		// GAC_PAYMENT confirms and returns RESULT_GAC_INAPP, LOADED returns RESULT_OK at once, and
		// PAYMENT returns RESULT_OK after a confirm dialog for GAC jobs. Both payment cases first
		// close the payment wait dialog opened from the toll screen; other states go to the
		// parent.
		switch (job.getStatus()) {
		case GAC_PAYMENT:
			removeDialog(DIALOG_FARE_GAC);
			new AlertDialog.Builder(this)
			.setTitle("Passenger has selected to pay through NexTaxi")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
					setResult(RESULT_GAC_INAPP);
					finish();
				}
			})
			.show();
			break;

		case LOADED:
			setResult(RESULT_OK);
			finish();
			break;

		case PAYMENT:
			removeDialog(DIALOG_FARE_GAC);
			if (job.isGACJob()) {
				new AlertDialog.Builder(this)
				.setTitle("Passenger has selected to pay you directly")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						setResult(RESULT_OK);
						finish();
					}
				})
				.show();
			} else {
				setResult(RESULT_OK);
				finish();
			}
			break;

		default:
			super.onJobStatus(vehicle, job);
			break;
		}
	}

	@Override
	public void onBookingChanged(final Vehicle vehicle) {
		// Only the book screen reacts: the booking wait dialog is dismissed and the screen closes.
		if (TranAirActionParams.inputScreenType == TranAirActionParams.BOOK_SCREEN) {
			removeDialog(DIALOG_BOOK);
			finish();
		}
	}

	private void updateDisplay() {
		// Empty digits give an empty field, so the hint shows instead of "0.00".
		if (digits.length() > 0) {
			pinText.setText(numberFormat.format(inputAsDouble()));
		} else {
			pinText.setText("");
		}
	}

	private double inputAsDouble() {
		// Used only for display; at most 10 digits fit a double exactly, e.g. "1250" / 10^2 =
		// 12.5.
		return Double.parseDouble(digits.toString()) / Math.pow(10, decimalPlaces);
	}

	private BigDecimal inputAsBigDecimal() {
		// Exact value for amounts stored on jobs: "1250" becomes 12.50 through movePointLeft. An
		// empty buffer would throw NumberFormatException, so callers check digits first.
		return new BigDecimal(digits.toString()).movePointLeft(decimalPlaces);
	}

	private boolean isZeroAllowed(final int inputScreenType) {
		// Zones and card amounts reject 0 as a first digit; every other screen accepts it.
		boolean isZeroAllowed = true;

		switch(inputScreenType) {
		// Zones and the card amount may not start with 0.
		case TranAirActionParams.BID_SCREEN: // bid
		case TranAirActionParams.BOOK_SCREEN: // book
		case TranAirActionParams.FLAG_SCREEN: // flag trip
		case TranAirActionParams.STC_SCREEN: // soon to clear
		case TranAirActionParams.SPLIT_CARD_AMOUNT_SCREEN: // amount on card
			isZeroAllowed = false;
		}

		return isZeroAllowed;
	}

	@Override
	public void onClick(View v) {
		// Each key press gives a short vibration.
		feedback.vibrate(100);
		switch (v.getId()) {
		case R.id.arrow:
			// Arrow deletes the last digit; on an empty buffer it does nothing.
			if (digits.length() > 0) {
				digits.setLength(digits.length() - 1);
				Log.d("MEMLEAKHUNT","Tracking memory size of digits StringBuilder. capacity = " + digits.capacity());
				updateDisplay();
			}
			break;

		case R.id.go:
			if (!getTranAirApp().isOnline()) {
				getTranAirApp().noCommunication();
			} else {
				// If digits are clear no need to send value..
				if (digits.length() > 0) {
					// Just disable the button to avoid duplicate processing.
					v.setEnabled(false);
					// BID and STC send and close at once, while BOOK and FLAG send and stay open
					// behind a wait dialog until callbacks close them.
					switch (TranAirActionParams.inputScreenType) {
					case TranAirActionParams.BID_SCREEN: // bid
						showDialog(DIALOG_BID);
						// The bid zone is sent as the raw string; book, flag and soon to clear
						// parse it as an int, which the 7-digit limit keeps in range.
						final String zone = digits.toString();
						Vehicle.getInstance().bid(zone);
						Toast.makeText(this, "Bid for zone " + zone + " sent!", Toast.LENGTH_LONG).show();
						finish();
						break;

					case TranAirActionParams.BOOK_SCREEN: // book
						showDialog(DIALOG_BOOK);
						// The dialog stays until onBookingChanged closes the screen or
						// onMessageReceived sees a rejection.
						Vehicle.getInstance().book(Integer.parseInt(digits.toString()));
						break;

					case TranAirActionParams.FLAG_SCREEN: // flag trip
						showDialog(DIALOG_FLAG);
						// The flag dialog waits for a FLAG vehicle status to remove it.
						Vehicle.getInstance().flagTrip(Integer.parseInt(digits.toString()));
						break;

					case TranAirActionParams.STC_SCREEN: // soon to clear
						showDialog(DIALOG_STC);
						final Job job = TranAirActionParams.CURRENT_JOB;
						final String zone2 = digits.toString();
						Vehicle.getInstance().soonToClear(job, Integer.parseInt(zone2));
						Toast.makeText(this, "Soon to Clear for zone " + zone2 + " sent!", Toast.LENGTH_LONG).show();
						finish();
						break;

					case TranAirActionParams.MANUAL_FARE_SCREEN: // fare
						showDialog(DIALOG_FARE);

						// Create a working job to be referred to.
						Job tempJob = Vehicle.getInstance().getJob();
						// Without an active job, a blank job carries the manual fare, and it is
						// published as CURRENT_JOB before PaymentActivity starts.
						if (tempJob == null) {
							tempJob = new Job("");
						}
						Log.d("OMGWTFBBQ","setting fare on job " + tempJob.getJobNo());
						tempJob.setFare(inputAsBigDecimal());
						TranAirActionParams.CURRENT_JOB = tempJob;

						// Start the payment activity.
						Intent intentFare = new Intent(this, PaymentActivity.class);
						startActivityForResult(intentFare, REQUEST_PAYMENT);

						finish();
						break;

						// Meter job had a Fare prompt.
					case TranAirActionParams.FARE_SCREEN:
						final Job fareJob = TranAirActionParams.CURRENT_JOB;
						Log.d("OMGWTFBBQ", "setting fare on job " + fareJob.getJobNo());
						fareJob.setFare(inputAsBigDecimal());
						// For GAC jobs the fare screen becomes the toll screen in place, keeping
						// two decimal places, and the toll step then starts the payment. Other
						// jobs return RESULT_OK.
						if (fareJob.isGACJob()) {
							TranAirActionParams.firstLoad = true;
							TranAirActionParams.inputScreenType = TranAirActionParams.TOLL_SCREEN;
							TranAirActionParams.CURRENT_JOB = fareJob;
							configureLayout();
						} else {
							showDialog(DIALOG_FARE);
							setResult(RESULT_OK);
							finish();
						}
						break;

					case TranAirActionParams.VOUCHER_SCREEN: // voucher
						showDialog(DIALOG_VOUCHER);
						final Job voucherJob = TranAirActionParams.CURRENT_JOB;
						Log.d("OMGWTFBBQ", "setting voucher on job " + voucherJob.getJobNo());
						// The voucher code is stored as the raw string; because of the
						// leading-zero rule in onClick, a code longer than one digit never starts
						// with 0.
						voucherJob.setVoucherNo(digits.toString());
						Vehicle.getInstance().voucher(voucherJob);
						setResult(RESULT_OK);
						finish();
						break;

					case TranAirActionParams.SPLIT_VOUCHER_SCREEN: // split voucher
						final Job splitVoucherJob = TranAirActionParams.CURRENT_JOB;
						splitVoucherJob.setSplitVoucherNumber(digits.toString());
						setResult(RESULT_OK);
						finish();
						break;

					case TranAirActionParams.MILEAGE_SCREEN: // mileage
						showDialog(DIALOG_MILEAGE);
						final Job currentJob = TranAirActionParams.MILEAGE_JOB;
						// Mileage is sent as the formatted field text with one decimal, so digits
						// "12345" go out as "1234.5". Only MILEAGE_END sets RESULT_OK; a start
						// entry closes with the default result.
						final String mileage = pinText.getText().toString();
						currentJob.setMileage(mileage);
						if (TranAirActionParams.mileageType == TranAirActionParams.MILEAGE_START) {
							Vehicle.getInstance().mileageStart(currentJob, mileage);
						} else if (TranAirActionParams.mileageType == TranAirActionParams.MILEAGE_END) {
							Vehicle.getInstance().mileageEnd(currentJob, mileage);
							setResult(RESULT_OK);
						}
						finish();
						break;

					case TranAirActionParams.ODOMETER_SCREEN: // odometer
						showDialog(DIALOG_MILEAGE);
						// The odometer also goes out as the formatted text, e.g. "1234.5".
						Vehicle.getInstance().odometerStart(pinText.getText().toString());
						// After a flag drop during odometer entry, the flag trip input opens as a
						// new screen and this one closes.
						if (flagDropped) {
							// The new activity reads the shared screen type in onCreate, so it
							// must be set before startActivity.
							TranAirActionParams.inputScreenType = TranAirActionParams.FLAG_SCREEN;
							Intent intentFlag = new Intent(this, InputActivity.class);
							startActivity(intentFlag);
							finish();
						} else {
							setResult(RESULT_OK);
							finish();
						}
						break;

					case TranAirActionParams.TOLL_SCREEN: // toll
						final Job tollJob = TranAirActionParams.CURRENT_JOB;
						Log.d("OMGWTFBBQ", "setting toll on job " + tollJob.getJobNo());
						tollJob.setToll(inputAsBigDecimal());
						// GAC jobs send payment with the toll and keep the screen open behind the
						// payment dialog until a job status callback or Cancel closes it.
						if (tollJob.isGACJob()) {
							Vehicle.getInstance().gacPay(tollJob);
							showDialog(DIALOG_FARE_GAC);
						} else {
							showDialog(DIALOG_TOLL);
							setResult(RESULT_OK);
							finish();
						}
						break;

					case TranAirActionParams.SPLIT_CARD_AMOUNT_SCREEN: // amount on card
						final Job jobCard = TranAirActionParams.CURRENT_JOB;
						final BigDecimal amount = inputAsBigDecimal();
						// Amounts outside the job's credit range show a toast and keep the screen
						// open for correction; with a minimum of 5 and a maximum of 50, both 4.99
						// and 50.01 are rejected.
						if (amount.compareTo(jobCard.getMinCreditAmount()) < 0) {
							Toast.makeText(this, "Minimum " + jobCard.getMinCreditAmount(), Toast.LENGTH_SHORT).show();
						} else if (amount.compareTo(jobCard.getMaxCreditAmount()) > 0) {
							Toast.makeText(this, "Maximum " + jobCard.getMaxCreditAmount(), Toast.LENGTH_SHORT).show();
						} else {
							jobCard.setCreditAmount(amount);
							setResult(RESULT_OK);
							finish();
						}
						break;
					}
					// Re-enables Go after each branch, including those that called finish.
					v.setEnabled(true);
				}
			}
			break;

		case R.id.digit0:
			// A rejected leading 0 breaks out; otherwise control falls through into the digit
			// handling.
			if (digits.length() == 0 && !isZeroAllowed(TranAirActionParams.inputScreenType)) {
				break;
			}
		case R.id.digit1:
		case R.id.digit2:
		case R.id.digit3:
		case R.id.digit4:
		case R.id.digit5:
		case R.id.digit6:
		case R.id.digit7:
		case R.id.digit8:
		case R.id.digit9:
			// A buffer starting with 0 is wiped before the new digit, so "0" then "7" gives "7"
			// and never "07".
			if (digits.length() > 0 && digits.charAt(0) == '0') {
				digits.setLength(0);
				Log.d("MEMLEAKHUNT","Tracking memory size of digits StringBuilder. capacity = " + digits.capacity());
			}
			// At the limit, further digits are ignored without notice.
			if (digits.length() < maxDigits) { // no overflow
				final Button button = (Button) v;
				// The appended character is the button's label, so each digit key's label must be
				// that single digit.
				digits.append(button.getText().toString());
				Log.d("MEMLEAKHUNT","Tracking memory size of digits StringBuilder. capacity = " + digits.capacity());
				updateDisplay();
			}
			break;
		}
	}

	@Override
	public boolean onLongClick(final View v) {
		// A long press on the arrow is the exit path that replaces Back.
		if (v.getId() == R.id.arrow) {
			if (TranAirActionParams.inputScreenType == TranAirActionParams.FLAG_SCREEN) {
				// Only clear the vehicle when no meter is attached.
				if (DeviceManager.getInstance(this).getMeter() == null) {
					v.setEnabled(false);

					showDialog(DIALOG_WAIT);
					if (getTranAirApp().isOnline()) {
						Vehicle.getInstance().clear();
					} else {
						getTranAirApp().noCommunication();
						removeDialog(DIALOG_WAIT);
					}
					v.setEnabled(true);

					finish();
				}
			} else if ((TranAirActionParams.inputScreenType == TranAirActionParams.BOOK_SCREEN) ||
					(TranAirActionParams.inputScreenType == TranAirActionParams.BID_SCREEN) ||
					(TranAirActionParams.inputScreenType == TranAirActionParams.SPLIT_CARD_AMOUNT_SCREEN) ||
					(TranAirActionParams.inputScreenType == TranAirActionParams.STC_SCREEN) ||
					(TranAirActionParams.inputScreenType == TranAirActionParams.VOUCHER_SCREEN) ||
					(TranAirActionParams.inputScreenType == TranAirActionParams.SPLIT_VOUCHER_SCREEN)) {
				// These screens close with the default result and send nothing; fare, toll,
				// mileage and odometer screens do not close on a long press.
				finish();
			}
		}

		// Always consume long clicks.
		return true;
	}

	// Dismisses the booking dialog when dispatch rejects the zone.
	@Override
	public void onMessageReceived(VehicleMessage msg) {
		// A dispatch message containing "Invalid Zone" or starting with "Already Booked" ends the
		// booking wait so the driver can try again; the parent still handles the message.
		if (msg.getText().contains("Invalid Zone") || msg.getText().startsWith("Already Booked")) {
			removeDialog(DIALOG_BOOK);
		}

		super.onMessageReceived(msg);
	}



	@Override
	protected Dialog onCreateDialog(final int type) {
		final Dialog dialog;
		final Message msg = new Message();
		final Bundle b = new Bundle();
		b.putString("cancel", "Please try again");
		msg.setData(b);
		switch (type) {
		case DIALOG_BOOK: // booking
			// Booking uses a self-animating dialog kept in the inherited progDialog field.
			progDialog = new SelfAnimatingProgressDialog("Please wait", "While you are booked in...", 60, this);
			dialog = progDialog;
			break;

		case DIALOG_FLAG: // flag trip
			// Flag, bid, soon-to-clear and fare dialogs are indeterminate spinners that cannot be
			// cancelled.
			dialog = ProgressDialog.show(this, null, "Please wait until Flag Trip starts...", true, false);
			break;

		case DIALOG_BID: // bid
			dialog = ProgressDialog.show(this, null, "Sending bid to dispatch...", true, false);
			break;

		case DIALOG_STC: // soon to clear
			dialog = ProgressDialog.show(this, null, "Sending zone to dispatch...", true, false);
			break;

		case DIALOG_FARE: // fare
			dialog = ProgressDialog.show(this, null, "Processing new fare...", true, false);
			break;

		case DIALOG_TOLL: // toll
			dialog = ProgressDialog.show(this, null, "Processing toll...", true);
			break;

		case DIALOG_VOUCHER: // voucher
			dialog = ProgressDialog.show(this, null, "Sending voucher code to dispatch...", true);
			break;

		case DIALOG_FARE_GAC: // NexTaxi payment
			// The payment wait dialog cannot be dismissed with Back; its Cancel ends the screen
			// with RESULT_OK, in line with its message about forcing a manual payment.
			progDialog = new AlertDialog.Builder(this)
			.setTitle("NexTaxi Payment")
			.setMessage("Please wait: Passenger choosing payment method.  If Passenger reports a problem, press Cancel to force a manual payment.")
			.setCancelable(false)
			.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_FARE_GAC);
					setResult(RESULT_OK);
					finish();
				}
			})
			.show();
			// Cancel only becomes available after a delay.
			progDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);

			// Cancel unlocks after 10000 ms, ten seconds, through a Handler on the UI thread; the
			// runnable reads the progDialog field, so it acts on whichever dialog that field holds
			// at that time.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					progDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
				}
			}, 10000);
			dialog = progDialog;
			break;

		case DIALOG_MILEAGE: // mileage
			dialog = ProgressDialog.show(this, null, "Sending your car's mileage to dispatch...", true);
			break;

		case DIALOG_DOWNLOAD_PROGRESS: // download progress
			// A horizontal download progress dialog that Back may cancel.
			final ProgressDialog downloadDialog = new ProgressDialog(this);
			downloadDialog.setMessage("Downloading file..");
			downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadDialog.setCancelable(true);
			downloadDialog.show();
			dialog = downloadDialog;
			break;

		default:
			// Other dialog ids, such as DIALOG_WAIT, are built by the parent.
			dialog = super.onCreateDialog(type);
		}
		return dialog;
	}
}
