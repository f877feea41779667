/*
 * Single-screen Android test harness for RoamPayApi. onCreate builds the whole view tree in code,
 * creates one RoamPayApi with a 15-second timeout, and wires each button to one API call. Session
 * activation runs on a worker thread that reads the credential boxes, and its outcome comes back
 * through MyActivateSessionHandler. A swipe fills the swiped* fields through MyApiSwipeHandler,
 * and the swipe credit sale does not run until those fields hold a decoded card. Status text goes
 * to the single TextView tx, mostly through runnables posted to handler.
 */
package com.allavik.player.android.roampayapi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bbpos.swiper.SwiperController;

public class CreateActivity extends Activity {

	// ACTIVATION and CREDENTIALS FOR RoamPay GATEWAY
	public static final String PROVISION_FILE_NAME = "provision";
	
	/**
	 * The tag is the fully qualified class name; initiateSession and postUIUpdates log under their
	 * own literal tags instead.
	 */
	public static final String LOG_TAG = CreateActivity.class.getName();

	/**
	 * Set only inside the runnable posted by MyActivateSessionHandler.onResponse, so it changes on
	 * the UI thread; when it is null the screen shows the not-found text.
	 */
	String sessionResults = null;
	TextView tx = null;
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper; the
	 * session and API result callbacks post runnables here before they touch tx.
	 */
	Handler handler =  new Handler();
	EditText amtEditBox = null;
	EditText activationCodeBox = null;
	EditText usernameBox = null;
	EditText pwdBox = null;
	EditText  qaBox = null; 
	
	/**
	 * Both credit sale buttons send this amount whenever amtEditBox is empty; the cash sale always
	 * sends its own fixed amount.
	 */
	private static final String DEFAULT_AMT = "1.11";
	
	/**
	 * Receives the outcome of roamPayApi.initiateSession; both callbacks only log and hand a
	 * runnable to handler, so they can be invoked from any thread.
	 */
	public class MyActivateSessionHandler extends ActivateSessionHandler {
		
		
		public void onResponse(final InitiateSessionResults results) {
			Log.d( LOG_TAG, "Activate Results come back...sessionUserName is="); 
			Runnable r = new Runnable() {
			    
				public void run() {
				        // A null results object leaves the screen unchanged.
				        if (results != null) {
							// post back to main thread to update UI 
							sessionResults = results.getRoamPayUserName();
					    	tx.setText("sessionUserName=" + 
					    		(sessionResults == null ?  "cant find session" : sessionResults));
				        }
				    }
			};
			handler.post(r);
		} //end onResponse

		/**
		 * A null message still goes to Log.e, but the posted runnable then shows nothing.
		 */
		public void onError(final String activateError) {
			Log.e( LOG_TAG, activateError);
			//posting to Main thread in case this is called on a different thread
			Runnable r = new Runnable() {
			    
				public void run() {
				        if (activateError != null) {
							tx.setText("sessionUserName has error, error=" + activateError);
				        }
				    }
			};
			handler.post(r);
		}
	}

	/**
	 * These start empty rather than null and are only filled by onDecodeCompleted. Until a swipe
	 * decodes, the swipe sale is not sent.
	 */
	String swipedEncTrack = "";
	String swipedKsn = "";
	String swipedCardHolderName = "";
	String swipedRedactedNum = "";
	
	/**
	 * Receives swiper events from roamPayApi.initiateSwipe. Unlike the other handlers, it calls
	 * tx.setText directly rather than posting through handler, and its device-state callbacks have
	 * empty bodies that leave the screen as it was.
	 */
	public class MyApiSwipeHandler extends ApiSwipeHandler {

		public void onInterrupted() { tx.setText("Interrupted"); }
		public void onDecodeError(SwiperController.DecodeResult decodeResult) {}
		public void onDeviceReady(String val) {
			tx.setText(val);
		}
		public void onWaitingForCardSwipe() {}
		public void onDecodingStart() {}
		public void onTimeout() {}
		public void onWaitingForDevice() {}
		public void onDevicePlugged() {}
		public void onDeviceUnplugged() {}
		public void onNoDeviceDetected() {}

		
		public void onError(final String input) {
			tx.setText("Error: message=" + input);
		}
		
		
		/**
		 * Stores the encrypted track, key serial number, cardholder name and masked PAN for the
		 * next swipe credit sale, overwriting any earlier swipe; formatID, expDate and
		 * partialTrack are not kept. A null argument is stored as null, and the sale guard treats
		 * that the same as no swipe.
		 */
		public void onDecodeCompleted(String encTrack,
				String ksn, String formatID, String maskedPAN,
				String cardHolderName, String expDate, String partialTrack) {
			
					tx.setText("Decode Completed: encTrack="+ encTrack + ";cardHolderName=" + cardHolderName);

					swipedEncTrack = encTrack;
					swipedKsn = ksn;
					swipedCardHolderName = cardHolderName;
					swipedRedactedNum = maskedPAN;
			}

		public void onDecodeError(String msg) {
			tx.setText("DecodeError=" + msg);
		}

	}
	
	
	
	/**
	 * One callback type shared by creditSale, cashSale, refund and voidSale, with a fresh instance
	 * created per click; responses and errors both reach tx through handler, and null values are
	 * skipped.
	 */
	public class MyRoamPayApiResultsHandler extends RoamPayApiResultsHandler {
		
		
		public void onResponse(final RoamApiResults results) {
			Log.d( LOG_TAG, "RoamApiResults come back...results is="); 
			Runnable r = new Runnable() {
			    
				public void run() {
				        if (results != null) {
							// post back to main thread to update UI 
					    	tx.setText("Results from API call:" + results.getResults());
				        }
				    }
			};
			handler.post(r);
		} //end onResponse

		public void onError(final String error) {
			Log.e( LOG_TAG, error);
			//posting to Main thread in case this is called on a different thread
			Runnable r = new Runnable() {
			    
				public void run() {
				        if (error != null) {
							tx.setText("api call has error, error=" + error);
				        }
				    }
			};
			handler.post(r);
		}


	}
	
	
	/**
	 * Runs on a worker thread started by the InitiateSession button. Blank credential fields are
	 * replaced by placeholder values. Any exception is logged as an error and its message is
	 * shown on screen.
	 */
	private void initiateSession(final RoamPayApi roamPayApi) {
		// The call returns before activation finishes; its result arrives later through
		// MyActivateSessionHandler, not from this method.
		try  {
			Log.v("initiateSession", "before initiateSession");
			String activationCode = ""; 
			String username = "";
			String pwd = "";
			String qa = ""; 

			// The four boxes are read only as a group: if any box or its text is null, all four
			// values stay empty, the placeholders below take over, and qa stays empty, so the QA
			// flag is false.
			if (activationCodeBox != null && activationCodeBox.getText() != null 
				&& usernameBox != null && usernameBox.getText() != null
				&& pwdBox != null && pwdBox.getText() != null
				&& qaBox != null && qaBox.getText() != null) {
				activationCode = activationCodeBox.getText().toString();
				username = usernameBox.getText().toString();
				pwd = pwdBox.getText().toString();
				qa = qaBox.getText().toString() ;
			}

			MyActivateSessionHandler activateHandler = new MyActivateSessionHandler();
			// fall back to default credentials when fields are left blank
			if (activationCode == null || activationCode.equals("") ) {
				activationCode = "YOUR_ACTIVATION_CODE";
			}
			if (username == null || username.equals("") ) {
				username = "YOUR_USERNAME";
			}
			if (pwd == null || pwd.equals("") ) {
				pwd = "YOUR_PASSWORD";
			}
			
			if (activationCode != null && !activationCode.equals("") &&
				username != null && !username.equals("") &&
				pwd != null && !pwd.equals("")) {
					boolean qaSettings = false;
					// Only the exact lowercase string true selects QA settings; for example, True
					// or yes give false.
					if (qa.equals("true")) {
						qaSettings = true;
					}
					roamPayApi.initiateSession(activationCode, PROVISION_FILE_NAME, username, pwd, qaSettings, activateHandler);
					} 
			else {
				postUIUpdates("Invalid Input: activation code/username/password should not be blank.");
			}
			Log.v("initiateSession", "after initiateSession");
		}
		catch (Exception e) {
			Log.e("initiateSession", "initiateSession threw exception", e);
			postUIUpdates("initiateSession failed: " + e.getMessage());
			}
		}
	
	
	/**
	 * Callable from the worker thread because it only posts a runnable. A message m is shown as
	 * results=m, and a null message is only logged.
	 */
	public void postUIUpdates( final String results) {
		Runnable r = new Runnable() {
		    
			public void run() {
			        if (results != null) {
			        	Log.d( "CreateActivity", "postUIUpdates: results=" + results);
			        	tx.setText("results=" + results);
			        } else {
			        	Log.d( "CreateActivity", "postUIUpdates: results is null");
			        }
			    }
		};
		handler.post(r);
	}
	
	
	/**
	 * Every listener closes over the single roamPayApi created here, so the timeout set on it
	 * applies to each call made through these buttons.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		tx = new TextView(this);
		tx.setSingleLine(false);
		tx.setText("Test app for RoamPayApi");
		
		amtEditBox = new EditText(this);
		amtEditBox.setHint("Enter amount, default " + DEFAULT_AMT);

		activationCodeBox = new EditText(this);
		activationCodeBox .setHint("Enter activation code:");
		
		usernameBox= new EditText(this);
		usernameBox.setHint("Enter username:");

		pwdBox= new EditText(this);
		pwdBox.setHint("Enter pwd:");

		qaBox= new EditText(this);
		qaBox.setHint("Enter true for qa:");
		
		Button voidBtn = new Button(this);
		voidBtn.setText("Void");
		Button refundBtn = new Button(this);
		refundBtn.setText("Refund");
		Button creditSaleBtn = new Button(this);
		creditSaleBtn.setText("CreditSaleWithSwiper");
		Button creditSaleManualBtn = new Button(this);
		creditSaleManualBtn.setText("CreditSaleKeyedIn");
		Button cashBtn = new Button(this);
		cashBtn.setText("CashSale");
		Button offlineCashBtn = new Button(this);
		offlineCashBtn.setText("OfflineCashSale");
		Button offlineCreditSaleBtn = new Button(this);
		offlineCreditSaleBtn.setText("OfflineCreditSale");
		Button uploadBtn = new Button(this);
		uploadBtn.setText("UploadTransactions");
		Button initiateSessBtn = new Button(this);
		initiateSessBtn.setText("InitiateSession");
		Button swipeBtn = new Button(this);
		swipeBtn.setText("Swipe");
		Button invalidRefundBtn = new Button(this);
		invalidRefundBtn.setText("InvalidRefund");
		
		final RoamPayApi roamPayApi = new RoamPayApi(this);
		// Set once, before any listener can run.
		roamPayApi.setTimeout(15000); //15 seconds

		View.OnClickListener initiateSessionClickListener = 
				new View.OnClickListener() {
			
			public void onClick(View v) {
				//do it in new Thread
				Thread runActivation = new Thread (new Runnable () {
					public void run() {
						initiateSession(roamPayApi);	
						}
				});
				runActivation.start();
			}
		};
		initiateSessBtn.setOnClickListener(initiateSessionClickListener);
		
		
		View.OnClickListener creditSaleSwipeClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The encrypted track, KSN and masked PAN must all be non-empty, which holds only
				// after onDecodeCompleted has stored non-empty values; the cardholder name may be
				// empty. Otherwise a message is posted and no sale is sent.
				if (swipedEncTrack != null && !swipedEncTrack.equals("") 
						&& swipedKsn != null && !swipedKsn.equals("")
						&& swipedRedactedNum != null && !swipedRedactedNum.equals("")  ) {
					
					String cardHolderName = swipedCardHolderName;
					String ksn = swipedKsn;
					String encTrack = swipedEncTrack;  
					String redactedCard = swipedRedactedNum;
				} else {
					postUIUpdates("No swiped card: swipe a card before the swipe credit sale.");
					return;
				}
				String amt = DEFAULT_AMT;
				// Any non-empty text is sent exactly as typed, without parsing; with nothing
				// typed, 1.11 is sent.
				if (amtEditBox != null && amtEditBox.getText() != null
						 && !amtEditBox.getText().toString().equals("")) {
					amt = amtEditBox.getText().toString();
						}
				// Uses the last swiped values, which the check above found non-empty.
				roamPayApi.creditSale( "" /*invoice*/, "order111" /*order*/, "notes111", 
						"tester@mail.example" /*email*/, "true", "00000" /*zipcode*/, 
						"Sam Sample", "1 Example Road", "" /*street2*/, "Sampleville",
						"MA", "US", "false", "111", amt, 
						"5555111111111111", "1112", "5550100001"
						, "0" /*tax*/,
						swipedEncTrack, "" /*MICR*/, swipedRedactedNum, swipedKsn, swipedCardHolderName,
						false /*offline*/,  new MyRoamPayApiResultsHandler());
			}
		};

		
		View.OnClickListener creditSaleManualClickListener = new View.OnClickListener() {
			public void onClick(View v) {
					
				String amt = DEFAULT_AMT;
				if (amtEditBox != null && amtEditBox.getText() != null
						 && !amtEditBox.getText().toString().equals("")) {
					amt = amtEditBox.getText().toString();
						}
				// Same fixed customer and card arguments as the swipe sale, but the tax and every
				// swipe-related argument are empty strings, so no decoded card data is sent.
				roamPayApi.creditSale( "" /*invoice*/, "order111" /*order*/, "notes111", 
						"tester@mail.example" /*email*/, "true", "00000" /*zipcode*/, 
						"Sam Sample", "1 Example Road", "" /*street2*/, "Sampleville",
						"MA", "US", "false", "111", amt, 
						"5555111111111111", "1112", "5550100001"
						, 
						//misc fields for not-manually keyed-in approach
						"" /*tax*/, "" /*encTrack*/, "" /*MICR*/, "" /*maskedCard*/, "" /*ksn*/, "",
						false /*offline*/, new MyRoamPayApiResultsHandler());
			}
		};

		View.OnClickListener offlineCashSaleClickListener = new View.OnClickListener() {
			public void onClick(View v) {
			}
		};
		
		View.OnClickListener offlineCreditClickListener = new View.OnClickListener() {
			public void onClick(View v) {
			}
		};

		View.OnClickListener cashSaleClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Sends the fixed amount 12.23; the amount box is not read.
				roamPayApi.cashSale( "" /*invoice*/, "order111" /*order*/, "offline cashsale -5", 
						"tester@mail.example" /*email*/, "true", "00000" /*zipcode*/, 
						"Sam Sample", "1 Example Road", "" /*street2*/, "Sampleville",
						"MA", "US", "false", "12.23",
						 "5550100002",
						 false /*isOffline*/, new MyRoamPayApiResultsHandler());
			}
		};

		View.OnClickListener refundClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// This status stays on screen until the results handler posts the outcome.
				tx.setText("calling refund");
				roamPayApi.refund("16364", "refund for qa3 16366", "1", 
						false /*passInvoiceForward*/, new MyRoamPayApiResultsHandler());
			}
		};

		View.OnClickListener refundInvalidClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				roamPayApi.refund("999999", "refund for qa3 16366", "100000", 
						false /*passInvoiceForward*/, new MyRoamPayApiResultsHandler());
			}
		};
		
		View.OnClickListener voidClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				roamPayApi.voidSale("16444", 
						false /*passInvoiceForward*/, new MyRoamPayApiResultsHandler());
			}
		};
		
		View.OnClickListener swipeClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The button is disabled only while initiateSwipe is being called and is
				// re-enabled as soon as that call returns; decoded card data arrives later through
				// swipeHandler.
				v.setEnabled(false);
				 MyApiSwipeHandler swipeHandler = new MyApiSwipeHandler();
				 String initResults = "initiateSwipe results: waiting"; 
				 tx.setText(initResults);
				 roamPayApi.initiateSwipe(3, swipeHandler);
					v.setEnabled(true);
			}
		};
		
		
		// registers listeners for all the buttons above   
		initiateSessBtn.setOnClickListener(initiateSessionClickListener);
		offlineCashBtn.setOnClickListener(offlineCashSaleClickListener);
		offlineCreditSaleBtn.setOnClickListener(offlineCreditClickListener);
		swipeBtn.setOnClickListener(swipeClickListener);
		creditSaleBtn.setOnClickListener(creditSaleSwipeClickListener);
		creditSaleManualBtn.setOnClickListener(creditSaleManualClickListener);
		refundBtn.setOnClickListener(refundClickListener);
		voidBtn.setOnClickListener(voidClickListener);
		cashBtn.setOnClickListener(cashSaleClickListener);
		invalidRefundBtn.setOnClickListener(refundInvalidClickListener);

		ScrollView sView = new ScrollView(this);
		sView.setHorizontalScrollBarEnabled(false);
		sView.setVerticalScrollBarEnabled(true);
		
		// The LinearLayout stacks views in the order they are added, so this sequence is the
		// on-screen order; the ScrollView lets the column scroll when it is taller than the
		// screen.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation( LinearLayout.VERTICAL );
		layout.setVerticalScrollBarEnabled(true);
		layout.setScrollContainer(true);
		layout.addView(tx);
		layout.addView(amtEditBox);
		layout.addView(activationCodeBox);
		layout.addView(usernameBox);
		layout.addView(pwdBox);
		layout.addView(qaBox);
		layout.addView(initiateSessBtn);
		layout.addView(voidBtn);
		layout.addView(refundBtn);
		layout.addView(invalidRefundBtn);
		layout.addView(cashBtn);
		layout.addView(creditSaleBtn);
		layout.addView(creditSaleManualBtn);
		layout.addView(offlineCreditSaleBtn);
		layout.addView(offlineCashBtn);
		layout.addView(uploadBtn);
		layout.addView(swipeBtn);
		
		sView.addView(layout);
		setContentView(sView);
	}

}
