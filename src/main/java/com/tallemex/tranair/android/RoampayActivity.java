/*
 * Runs a card payment for the current job through the RoamPay API and a card reader, then records
 * the outcome on the job and closes with a result code. onCreate reads the job and builds the
 * screen, then a background thread logs in with credentials from the settings, and the login
 * response, posted back through handler, opens the swipe prompt. A decoded swipe, or keyed entry
 * when manualCC is set, fills the card fields that processCreditCard sends as a credit sale. The
 * sale response either stores the auth code and asks about a receipt, or shows TRY AGAIN, whose
 * click restarts the login or resends the keyed card. The session and sale callbacks touch views
 * only through handler.post, while the swipe handler's callbacks set status directly.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.swiper.SwiperController;
import com.allavik.player.android.roampayapi.ActivateSessionHandler;
import com.allavik.player.android.roampayapi.ApiSwipeHandler;
import com.allavik.player.android.roampayapi.InitiateSessionResults;
import com.allavik.player.android.roampayapi.RoamApiResults;
import com.allavik.player.android.roampayapi.RoamPayApi;
import com.allavik.player.android.roampayapi.RoamPayApiResultsHandler;
import com.tallemex.tranair.Job;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.payment.PaymentMethod;
import com.tallemex.tranair.payment.PaymentResult;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Listens to the card reader's state changes and to the e-mail receipt checkbox itself; button
 * clicks arrive through onClick, which it overrides from the base activity.
 */
public class RoampayActivity extends NotificationBarActivity implements SwiperController.SwiperStateChangedListener,
		CompoundButton.OnCheckedChangeListener {

	private static final String TAG = "TranAir#RoamPayActivity";

	@SuppressWarnings("unused")
	private static final boolean qaSettings = false;

	/**
	 * Result code for a successful sale where a receipt recipient was entered; -11111 differs from
	 * RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell the cases apart and then read
	 * TranAirActionParams.RECEIPT_ADDRESS.
	 */
	public static final int RESULT_OK_SEND_RECEIPT = -11111;

	/**
	 * Per activity instance. configureLayout and onCreate assign them.
	 */
	private TextView status;
	private RoamPayApi roamPayApi;
	private SwiperController swiperController;

	private Job job;
	/**
	 * Payment user name from the last login response; null or empty means the login failed.
	 */
	private String sessionResults;
	private EditText ccName;
	private EditText ccNumber;
	private EditText ccExpiration;
	private EditText ccCVN;
	private CheckBox emailReceipt;
	private LinearLayout manualCCLayout;
	private Button tryAgainButton;
	/**
	 * Counts successful login responses since the last reset to 0; only the first one opens the
	 * swipe prompt.
	 */
	private int counter;
	/**
	 * Sale amount, read from the job in configureLayout and sent as its plain string, so 12.50
	 * goes out as "12.50".
	 */
	private BigDecimal grandTotalFare;

	/**
	 * Dialog id that onCreateDialog turns into a cancelable, indeterminate progress dialog.
	 */
	private static final int PROGRESS_DIALOG_1 = 30;

	/**
	 * Created with the activity on the main thread, so runnables posted to it from API callback
	 * threads run on the UI thread and may touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * True when the card is keyed in; processCreditCard then skips the swipe check and sends empty
	 * swipe fields.
	 */
	private boolean manualCC;
	/**
	 * Card data for the next sale. A swipe clears the two nonswiped fields, and the keyed path
	 * also writes swipedCardHolderName and swipedExpDate.
	 */
	private String nonswipedCreditNumber = "";
	private String nonswipedCVNumber = "";
	private String swipedEncTrack = "";
	private String swipedKsn = "";
	private String swipedCardHolderName = "";
	private String swipedRedactedNum = "";
	private String swipedExpDate = "";
	private String emailAddress = "";
	/**
	 * Sent to creditSale as a string, "true" or "false"; the e-mail checkbox sets it together with
	 * emailAddress.
	 */
	private String receiptNeeded = "false";
	private String unitId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The job must be read before configureLayout, which calls job.getTotal().
		job = TranAirActionParams.CURRENT_JOB;
		unitId = TranAirSettings.getUnitId();
		setContentView(R.layout.roampay);
		counter = 0;
		configureLayout();
		roamPayApi = new RoamPayApi(this);
		roamPayApi.setTimeout(2000);
		// Registers this activity for the reader's state changes; onDestroy releases the reader
		// with deleteSwiper.
		swiperController = new SwiperController(this, this);

		swiperController.setDetectDeviceChange(true);
		// Login runs off the UI thread; its results come back through handler.
		Thread threadInitiateSession = new Thread(InitiateSession);
		threadInitiateSession.start();
		// Replaces the welcome text that configureLayout set.
		status.setText("Please wait for authentication...");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		swiperController.deleteSwiper();
	}

	@SuppressLint("NewApi")
	private void configureLayout() {
		setContentView(R.layout.roampay);

		// Low-profile system UI needs API 11 or later, so older devices keep the normal bars.
		if (Build.VERSION.SDK_INT >= 11)
			findViewById(R.id.roampay).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		status = (TextView) findViewById(R.id.status);
		status.setText("Welcome to ROAMpay");

		// grandTotalFare is set only here, so processCreditCard relies on configureLayout having
		// run.
		grandTotalFare = job.getTotal();
		TextView grandTotalFareView = (TextView) findViewById(R.id.grandtotalfare);
		grandTotalFareView.setText(fareFormat.format(grandTotalFare));

		tryAgainButton = (Button) findViewById(R.id.tryagain);
		tryAgainButton.setVisibility(View.INVISIBLE);

		Button backButton = (Button) findViewById(R.id.back);
		// Clicks on back go to onClick, which cancels the payment.
		backButton.setOnClickListener(this);

		emailReceipt = (CheckBox) findViewById(R.id.email_receipt);
		// The listener is registered before setChecked(false); if the box were checked, the
		// uncheck would run onCheckedChanged and reset receiptNeeded to "false".
		emailReceipt.setOnCheckedChangeListener(this);
		emailReceipt.setChecked(false);

		CheckBox creditSaleManual = (CheckBox) findViewById(R.id.credit_keyed);
		creditSaleManual.setVisibility(View.INVISIBLE);
		// The keyed-entry form starts hidden; the credit_keyed branch of onCheckedChanged shows it
		// and hides it again.
		manualCCLayout = (LinearLayout) findViewById(R.id.manual_credit);
		manualCCLayout.setVisibility(View.GONE);
		ccName = (EditText) findViewById(R.id.cc_name);
		ccNumber = (EditText) findViewById(R.id.cc_number);
		ccExpiration = (EditText) findViewById(R.id.cc_expiry);
		ccCVN = (EditText) findViewById(R.id.cc_cvn);

		// These status rows are fields of the base activity, which this class fills from its own
		// layout.
		connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
		airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
		btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
		gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
		cellStatus = (LinearLayout) findViewById(R.id.cell_status);
		batteryStatus = (LinearLayout) findViewById(R.id.battery_status);

	}

	/**
	 * Shared by onCreate and the TRY AGAIN click, each of which starts it on a new thread.
	 */
	private final Runnable InitiateSession = new Runnable() {
		public void run() {
			initiateSession(roamPayApi);
		}
	};

	private void initiateSession(RoamPayApi roamPayApi) {
		try {
			Log.v("initiateSession", "before initiateSession");

			ActivateSessionHandler activateHandler = new MyActivateSessionHandler();

			String user = TranAirSettings.getPaymentUser();
			String pass = TranAirSettings.getPaymentPassword();
			String apiToken = TranAirSettings.getPaymentApiToken();
			// A null setting makes isEmpty throw, and the catch below turns that into the retry
			// message; blank values only show the text, with no TRY AGAIN button.
			if (user.isEmpty() || pass.isEmpty() || apiToken.isEmpty()) {
				postUIUpdates("Invalid Input: activation code/username/password should not be blank.");
			} else {
				roamPayApi.initiateSession(apiToken, "provision", user, pass, false, activateHandler);
			}

			Log.v("initiateSession", "after initiateSession");
		} catch (Exception e) {
			Log.v("initiateSession", "initiateSession threw exception");
			postRetry("Unable to log in, please try again");
		}
	}

	/** Shows the text and the retry button, on the thread that owns handler. */
	void postRetry(final String text) {
		handler.post(new Runnable() {
			public void run() {
				status.setText(text);
				reswipe();
			}
		});
	}

	/**
	 * Shows the text prefixed with "results=" on the UI thread, and only logs for null; unlike
	 * postRetry it doesn't reveal the retry button.
	 */
	void postUIUpdates(final String results) {
		Runnable r = new Runnable() {
			public void run() {
				if (results != null) {
					Log.d("CreateActivity", "postUIUpdates: results=" + results);
					status.setText("results=" + results);
				} else {
					Log.d("CreateActivity", "postUIUpdates: results is null");
				}

			}
		};
		handler.post(r); // Post the UI updating code to our Handler
	}

	/**
	 * Handles the login response on the API's thread and hands all UI work to handler.
	 */
	private class MyActivateSessionHandler extends ActivateSessionHandler {
		@Override
		public void onResponse(final InitiateSessionResults results) {
			// Logging only; a null result is skipped here and in the posted runnable.
			if (results != null) {
				Log.d(TAG, "InitiateSessionResults.isBoarded(): " + results.isBoarded());
				Log.d(TAG, "InitiateSessionResults.isConfirmPaymentInfo(): " + results.isConfirmPaymentInfo());
				Log.d(TAG, "InitiateSessionResults.isForceChangePassword(): " + results.isForceChangePassword());
				Log.d(TAG, "InitiateSessionResults.isGetAcceptedTermsAndConditions(): "
						+ results.isGetAcceptedTermsAndConiditions());
				Log.d(TAG, "InitiateSessionResults.isSuccess(): " + results.isSuccess());
			}

			// A null result gives no UI change. A null or empty user name means the login failed.
			Runnable r = new Runnable() {
				public void run() {
					if (results != null) {
						sessionResults = results.getRoamPayUserName();
						String sr = sessionResults;
						if (sr == null || sr.isEmpty()) {
							// This branch shows no TRY AGAIN button.
							status.setText("Unable to log in, please try again");
						} else {
							// The second setText replaces the first at once, so only
							// "Authenticated" stays on screen.
							status.setText("Logged in as: " + sessionResults);
							status.setText("Authenticated");

							// The swipe prompt opens on the first successful login response since
							// counter was last set to 0. onCreate and the non-manual TRY AGAIN path
							// both reset it to 0.
							if (counter == 0) {
								initiateSwipe();
							}
							counter++;
						}
					}
				}
			};
			handler.post(r);
		}

		@Override
		public void onError(RoamPayApi.RoamPayApiErrors errorType) {
			postRetry("Unable to log in, please try again");
		}
	}

	/**
	 * Builds and sends one credit sale from the card fields; the response comes to a new
	 * MyRoamPayApiResultsHandler.
	 */
	void processCreditCard() {
		// The swipe sale needs a swiped track, KSN and masked number. If any is null or empty,
		// this shows the retry button and returns without a call.
		if (!manualCC && (swipedEncTrack == null || swipedEncTrack.isEmpty() || swipedKsn == null
				|| swipedKsn.isEmpty() || swipedRedactedNum == null || swipedRedactedNum.isEmpty())) {
			status.setText("Swipe Error\nPlease press 'TRY AGAIN'");
			reswipe();
			return;
		}

		String transactionId = "";

		String orderNumber = generateOrderId();

		String notes = "";
		String useFor2 = receiptNeeded;
		String useFor1 = emailAddress;
		// The name is trimmed for the billing name but sent untrimmed as cardHolderName on the
		// swipe path.
		String name = swipedCardHolderName == null ? "" : swipedCardHolderName.trim();
		// On the swipe path onDecodeCompleted has cleared cvn and cardNumber, so the card goes
		// only as the encrypted track, KSN and masked number.
		String cvn = nonswipedCVNumber;
		String cardNumber = nonswipedCreditNumber;
		String cardExpires = swipedExpDate;
		String phone = "";
		String appPackageId = "0";
		String cardSwipe1 = swipedEncTrack;
		String cardSwipe2 = "";
		String redactedAccountNumber = swipedRedactedNum;
		String ksn = swipedKsn;
		String cardHolderName = swipedCardHolderName == null ? "" : swipedCardHolderName;
		boolean forceOffline = false;

		String forceOfflinePreviouslyCancelled = "false";

		String city = "";

		String state = "";

		String country = "";

		String addr1 = "";

		String addr2 = "";

		String postalCode = "";

		// The keyed call passes six empty strings in place of the app package id, both tracks,
		// masked number, KSN and holder name.
		if (manualCC) {
			roamPayApi.creditSale(transactionId, orderNumber, notes, useFor1, useFor2, postalCode, name, addr1, addr2,
					city, state, country, forceOfflinePreviouslyCancelled, cvn, grandTotalFare.toString(), cardNumber,
					cardExpires, phone, "", "", "", "", "", "", forceOffline,
					new MyRoamPayApiResultsHandler());
		} else {
			roamPayApi.creditSale(transactionId, orderNumber, notes, useFor1, useFor2, postalCode, name, addr1, addr2,
					city, state, country, forceOfflinePreviouslyCancelled, cvn, grandTotalFare.toString(), cardNumber,
					cardExpires, phone, appPackageId, cardSwipe1, cardSwipe2, redactedAccountNumber, ksn, cardHolderName,
					forceOffline, new MyRoamPayApiResultsHandler());
		}
	}

	/**
	 * Joins the unit id and the local time to the second, e.g. unit "7" gives "7-" plus 14 digits;
	 * two sales from one unit in the same second get the same id, and a null unit id gives the
	 * prefix "null-".
	 */
	private String generateOrderId() {
		DateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		String timestamp = timestampFormat.format(new Date());
		String orderNumber = unitId + "-" + timestamp;
		return orderNumber;
	}

	/**
	 * Handles the sale response; results must be non-null, since the logging calls its getters
	 * before anything is posted.
	 */
	private class MyRoamPayApiResultsHandler extends RoamPayApiResultsHandler {
		@Override
		public void onResponse(final RoamApiResults results) {
			Log.d(TAG, "RoamApiResults session validity flag: " + results.isSessionValid());
			Log.d(TAG, "RoamApiResults come back...results is=" + results.getResults());
			Log.d(TAG, "RoamApiResults error field: " + results.getError());
			Log.d(TAG, "RoamApi clerkDisplay: " + results.getClerkDisplay());
			Runnable r = new Runnable() {
				public void run() {
					// A successful call is then split on the error text: "Declined", "Error", "No
					// error", or anything else, whose text is shown with TRY AGAIN.
					if (results.getSuccess()) {
						if (results.getError().equals("Declined")) {
							new AlertDialog.Builder(RoampayActivity.this).setMessage("Credit Card was Declined")
									.setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											reswipe();
											status.setText("Please press 'TRY AGAIN'");
										}
									}).show();
						} else if (results.getError().equals("Error")) {
							new AlertDialog.Builder(RoampayActivity.this)
									.setMessage("There was an error processing the payment.").setCancelable(false)
									.setNeutralButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											reswipe();
											status.setText("Please press 'TRY AGAIN'");
										}
									}).show();
						} else if (results.getError().equals("No error")) {
							new AlertDialog.Builder(RoampayActivity.this)
									.setMessage("Transaction was Successful\nAuth-code: " + results.getAuthCode())
									.setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// RESULT_OK is set before the receipt questions, so
											// every path below that finishes returns at least
											// RESULT_OK.
											setResult(RESULT_OK);
											// Creates the payment result if the job has none, then
											// marks it complete with the auth code and the masked
											// number from the last swipe.
											if (job.getPaymentResult() == null) {
												job.setPaymentResult(new PaymentResult());
											}
											job.getPaymentResult().setAuthorizationNo(results.getAuthCode());
											job.getPaymentResult().setComplete(true);
											job.getPaymentResult().setCardNo(swipedRedactedNum);
											Log.d("RoamPay", "auth code: " + job.getPaymentResult().getAuthorizationNo());
											Log.d("RoamPay", "card num: " + job.getPaymentResult().getCardNo());

											// Built once, before either dialog, and placed in the
											// recipient dialog as its input view.
											final EditText receiptText = new EditText(RoampayActivity.this);
											receiptText.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
											job.setPaymentMethod(PaymentMethod.ROAMPAY);
											new android.app.AlertDialog.Builder(RoampayActivity.this)
													.setCancelable(false)
													.setTitle("Receipt?")
													.setMessage("Would the customer like an email/sms receipt?")
													.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															// Unlike the other dialogs this one is cancelable;
															// dismissing it with back leaves the activity open
															// with RESULT_OK already set.
															new AlertDialog.Builder(RoampayActivity.this)
																	.setTitle("Recipient Information")
																	.setMessage(
																			"Please enter the customer's email address or mobile phone number.")
																	.setView(receiptText)
																	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(DialogInterface dialog,
																				int which) {
																			// An empty entry clears RECEIPT_ADDRESS and keeps
																			// RESULT_OK; any text, even spaces, returns
																			// RESULT_OK_SEND_RECEIPT with the text as the
																			// address.
																			if (!receiptText.getText().toString()
																					.equals("")) {
																				setResult(RESULT_OK_SEND_RECEIPT);
																				TranAirActionParams.RECEIPT_ADDRESS = receiptText
																						.getText().toString();
																			} else {
																				TranAirActionParams.RECEIPT_ADDRESS = "";
																			}
																			finish();
																		}
																	}).show();
														}
													}).setNegativeButton("No", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															finish();
														}
													}).show();
										}
									}).show();
						} else {
							status.setText(results.getError() + "\nPlease press 'TRY AGAIN'");
							reswipe();
						}
					} else {
						// A failed call logs the error text and offers TRY AGAIN.
						Log.d(TAG, results.getError());
						status.setText("Swipe Error\nPlease press 'TRY AGAIN'");
						reswipe();
					}
				}
			};
			handler.post(r); // Post the UI updating code to our Handler
		}

		@Override
		public void onError(RoamPayApi.RoamPayApiErrors err) {
			postRetry("Swipe Error\nPlease press 'TRY AGAIN'");
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking the e-mail box asks for the address; OK stores it and sets receiptNeeded to
		// "true" even when empty, while Cancel or back unchecks the box, which reruns this method
		// and sets "false".
		if (buttonView.getId() == R.id.email_receipt) {
			if (buttonView.isChecked()) {
				final EditText emailAddressInput = new EditText(this);

				new AlertDialog.Builder(this).setTitle("Please Enter your e-Mail address").setView(emailAddressInput)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								emailAddress = emailAddressInput.getText().toString();
								receiptNeeded = "true";
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								emailReceipt.setChecked(false);
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								emailReceipt.setChecked(false);
							}
						}).show();
			} else {
				receiptNeeded = "false";
			}
		} else if (buttonView.getId() == R.id.credit_keyed) {
			// Checking the keyed box shows the form and sets manualCC; unchecking clears number,
			// expiry and CVN, but not the name, and hides the form.
			if (buttonView.isChecked()) {
				manualCCLayout.setVisibility(View.VISIBLE);
				manualCC = true;
				tryAgainButton.setVisibility(View.VISIBLE);
				tryAgainButton.setText("Process");
			} else {
				tryAgainButton.setText(R.string.process_creditcard);
				manualCC = false;
				ccNumber.setText("");
				ccExpiration.setText("");
				ccCVN.setText("");
				manualCCLayout.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * True only when all four fields hold text; only length counts, so a single space passes.
	 */
	private boolean isValidManualEntry() {
		return ccName.getText().toString() != null && !ccName.getText().toString().equals("")
				&& ccNumber.getText().toString() != null && !ccNumber.getText().toString().equals("")
				&& ccExpiration.getText().toString() != null && ccExpiration.getText().toString().length() != 0
				&& ccCVN.getText().toString() != null && !ccCVN.getText().toString().equals("");
	}

	/**
	 * Runs on the UI thread once per login sequence; the non-cancelable dialog holds the swipe
	 * until OK, and each attempt gets a fresh swipe handler.
	 */
	void initiateSwipe() {
		new AlertDialog.Builder(this).setMessage("Authentication Complete\nPress OK and then swipe the card.")
				.setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ApiSwipeHandler swipeHandler = new MyApiSwipeHandler();
						String text = "initiateSwipe results: waiting";
						status.setText(text);

						roamPayApi.initiateSwipe(5, swipeHandler);
					}
				}).show();
	}

	/**
	 * Receives the swipe outcome and writes status directly; the error, interruption and timeout
	 * callbacks each call reswipe, and the empty ones do nothing.
	 */
	private class MyApiSwipeHandler extends ApiSwipeHandler {
		@Override
		public void onDecodingStart() {
		}

		@Override
		public void onDecodeCompleted(String encTrack, String ksn, String formatID, String maskedPAN,
				String cardHolderName, String expDate, String partialTrack) {
			status.setText("Successful swipe\r\n" + "Please wait while processing...");
			// Stores the decoded card and clears the keyed number and CVN, so processCreditCard
			// sends the swipe fields only.
			swipedEncTrack = encTrack;
			swipedKsn = ksn;
			swipedCardHolderName = cardHolderName;
			swipedRedactedNum = maskedPAN;
			Log.d(TAG, "swipedRedatedNum = " + swipedRedactedNum);
			swipedExpDate = expDate;
			nonswipedCreditNumber = "";
			nonswipedCVNumber = "";
			processCreditCard();
		}

		@Override
		public void onDecodeError(String msg) {
			status.setText("Swipe Error \nPlease press 'TRY AGAIN'");
			reswipe();
		}

		@Override
		public void onError(String message) {
			status.setText(message + "\nPlease press 'TRY AGAIN'");
			reswipe();
		}

		@Override
		public void onInterrupted() {
			status.setText("Interrupted\nPlease press 'TRY AGAIN'");
			reswipe();
		}

		@Override
		public void onNoDeviceDetected() {
		}

		@Override
		public void onTimeout() {
			status.setText("Timed out\nPlease press 'TRY AGAIN'");
			reswipe();
		}

		@Override
		public void onWaitingForCardSwipe() {
			status.setText("Waiting for Card Swipe");
		}

		@Override
		public void onWaitingForDevice() {
			status.setText("Waiting for ROAMpay dongle to be reinsterted");
		}

		@Override
		public void onDeviceReady(String message) {
			status.setText(message);
		}

		@Override
		public void onDecodeError(SwiperController.DecodeResult decodeResult) {
		}

		@Override
		public void onDevicePlugged() {
		}

		@Override
		public void onDeviceUnplugged() {
		}
	}

	/**
	 * Shows the button as TRY AGAIN; this is the only place in this class that attaches its click
	 * listener, which onClick handles under R.id.tryagain.
	 */
	void reswipe() {
		tryAgainButton.setVisibility(View.VISIBLE);
		tryAgainButton.setText("TRY AGAIN");
		tryAgainButton.setOnClickListener(this);
	}

	/**
	 * The reader's own state callbacks on the activity; the swipe itself reports through
	 * MyApiSwipeHandler, so most of these are empty.
	 */
	@Override
	public void onDecodeCompleted(String encTrack, String ksn, String formatID, String maskedPAN,
			String cardHolderName, String expDate, String partialTrack) {
	}

	@Override
	public void onDecodeError(SwiperController.DecodeResult decodeResult) {
	}

	@Override
	public void onDecodingStart() {
	}

	@Override
	public void onDevicePlugged() {
		// Uses the application context for the toast.
		Toast.makeText(getApplication(), "ROAMpay dongle plugged in", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDeviceUnplugged() {
		status.setText("ROAMpay dongle unplugged!");
	}

	@Override
	public void onError(String message) {
	}

	@Override
	public void onInterrupted() {
	}

	@Override
	public void onNoDeviceDetected() {
	}

	@Override
	public void onTimeout() {
	}

	@Override
	public void onWaitingForCardSwipe() {
	}

	@Override
	public void onWaitingForDevice() {
		status.setText("Waiting for ROAMpay dongle to be reinsterted");
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS_DIALOG_1:
			return ProgressDialog.show(this, null,
					"Please wait for ROAMpay to initialize", true, true);
		}

		return super.onCreateDialog(id);
	}

	@Override
	public void onClick(View v) {
		feedback.vibrate(100);
		switch (v.getId()) {
		// Back clears the job's tip and returns RESULT_CANCELED.
		case R.id.back:
			v.setEnabled(false);
			status.setText("Cancelling");
			job.setTip(null);
			setResult(RESULT_CANCELED);
			finish();
			v.setEnabled(true);
			break;
		case R.id.credit_keyed:
			v.setEnabled(false);
			roamPayApi.creditSale("", "order111", "notes111", "receipt@test.example", "true", "00000", "Jane Sample",
					"100 Sample Street", "", "Boston", "MA", "US", "false", "111", grandTotalFare.toString(),
					"5555111111111111", "1112", "5550100000", "", "", "", "", "", "", false,
					new MyRoamPayApiResultsHandler());
			v.setEnabled(true);
			break;
		case R.id.tryagain:
			v.setEnabled(false);
			// Keyed entry copies the form into the fields processCreditCard reads, including the
			// swipe-named name and expiry; an incomplete form only shows a toast.
			if (manualCC) {
				if (isValidManualEntry()) {
					status.setText("Please wait while processing...");

					nonswipedCVNumber = ccCVN.getText().toString();
					swipedCardHolderName = ccName.getText().toString();
					nonswipedCreditNumber = ccNumber.getText().toString();
					swipedExpDate = ccExpiration.getText().toString();
					processCreditCard();
				} else {
					Toast.makeText(this, "Please enter in all credit card information", Toast.LENGTH_SHORT).show();
				}
			} else {
				// Without keyed entry, TRY AGAIN logs in again from scratch; resetting counter
				// lets the new login response open the swipe prompt.
				status.setText("Please wait for authentication...");
				counter = 0;
				new Thread(InitiateSession).start();
			}
			v.setEnabled(true);
			break;
		}
	}
}
