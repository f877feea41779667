/*
 * Runs the end-of-trip payment screen for one job. It shows fare, toll, meter extras, tip and
 * total, and lets the driver settle by cash, account, comp, credit or a card-plus-remainder split.
 * Each button either records the method and reports it through Vehicle, or starts InputActivity or
 * TipsActivity and carries on in onActivityResult, keyed on the request code. Credit follows the
 * configured processor: a ROAMpay dongle activity, ElveRo (audio-jack reader or HAL swipe plus
 * broadcast receivers), or the HAL swipe with MJM or SmartPayments tasks. State passes to the
 * other screens through the static TranAirActionParams fields.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.swiper.SwiperController;
import com.elvero.ElveRoInit;
import com.elvero.ElveRoReader;
import com.elvero.Index;
import com.elvero.lib.v2.ElveRoConstant;
import com.elvero.lib.v2.ElveRoProvider;
import com.elvero.lib.v2.data.CardInfo;
import com.elvero.lib.v2.data.Cart;
import com.elvero.lib.v2.data.Item;
import com.elvero.lib.v2.data.Transaction;
import com.tallemex.hal.devices.Printer;
import com.tallemex.hal.devices.Swipe;
import com.tallemex.hal.devices.SwipeListener;
import com.tallemex.hal.support.Track2Matcher;
import com.tallemex.tranair.Job;
import com.tallemex.tranair.JobStatus;
import com.tallemex.tranair.ReceiptInfo;
import com.tallemex.tranair.ReceiptType;
import com.tallemex.tranair.Receipts;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.android.utils.DateConversions;
import com.tallemex.tranair.device.hal.DeviceManager;
import com.tallemex.tranair.device.hal.ReceiptFormatterFactory;
import com.tallemex.tranair.payment.MJM;
import com.tallemex.tranair.payment.MJMTask;
import com.tallemex.tranair.payment.PaymentMethod;
import com.tallemex.tranair.payment.PaymentResult;
import com.tallemex.tranair.payment.SmartPaymentsTask;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lint is suppressed for the anonymous Handler in initElveRoStuff(), which holds a reference to
 * this activity.
 */
@SuppressLint("HandlerLeak")
public class PaymentActivity extends NotificationBarActivity implements OnVehicleStatusListener, SwiperController.SwiperStateChangedListener {

    /**
     * Log tag for most messages in this class. Some calls pass their own tags, such as "ELVERO",
     * "ElveRo" or "TranAir".
     */
    private static final String tag = "PaymentActivity";

    /**
     * Method codes sent to the vehicle. They go as the second argument of Vehicle.sendTransaction,
     * or as the only argument of sendManualTransaction. TranAirActionParams.fareScreenType decides
     * which call is made.
     */
    private static final String METHOD_CASH = "1";
    private static final String METHOD_ACCOUNT = "2";
    private static final String METHOD_CREDIT = "3";
    private static final String METHOD_COMP = "5";

    /**
     * The job being paid. onCreate resolves it from TranAirActionParams.CURRENT_JOB or the
     * vehicle, and the ROAMpay success branch replaces it from CURRENT_JOB. Most methods use it
     * without a null check, so onCreate finishes the activity before layout whenever no job can be
     * found.
     */
    private Job job;
    /**
     * Amount views found in configureLayout. setupTotalDisplay rewrites them after every fare,
     * toll or tip change.
     */
    private TextView totalFareView;
    private TextView tollView;
    private TextView tipText;
    private TextView meterExtras;
    private TextView grandTotalFareView;

    /**
     * Records whether registerElveroReceivers has run without a matching unregister. Both methods
     * test it, so repeated register or unregister calls, such as from onPause, add or remove each
     * receiver only once.
     */
    private boolean elveroReceiversRegistered = false;

    /**
     * Processor name read once in onCreate. It is compared without case to "ROAMpay" and "elvero".
     * Any other value sends credit through the HAL swipe and the MJM or SmartPayments tasks.
     */
    private String processor;
    /**
     * HAL swipe snapshot taken at onCreate. Under ElveRo, null selects the audio-jack reader and
     * the encrypted request in startElveroProcessing, while non-null selects the non-encrypted
     * request. getHalSwipe does its own fresh lookup rather than using this field.
     */
    private Swipe halSwipe;
    /**
     * One-item ElveRo cart, rebuilt for each swipe. Transaction index 0 is the only one read back,
     * by the processing receiver and processingSucceed. It is replaced with an empty Cart after a
     * decline or failure is acknowledged.
     */
    private Cart mCart;

    private Resources resources;

    /**
     * Audio-jack card reader. It is created only under ElveRo when halSwipe is null, so
     * startAudioDevice and stopAudioDevice must tolerate null.
     */
    private ElveRoReader elveroSwipe;
    /**
     * Created only in initElveRoStuff, so startElveroProcessing can run only on ElveRo paths.
     */
    private ElveRoProvider elveroProvider;
    /**
     * Created only in initElveRoStuff(), so it is non-null only when the processor is
     * "elvero".
     */
    private ProgressDialog pDialog;

    /**
     * Both receivers are built in initElveRoStuff and attached only by registerElveroReceivers.
     * processingReceiver hears ElveRo server results; headsetReceiver starts and stops the audio
     * reader.
     */
    private BroadcastReceiver processingReceiver;
    private BroadcastReceiver headsetReceiver;

    /**
     * Exists only when the processor is ROAMpay. The ROAMPAY branch of onActivityResult relies on
     * this, because preauth sets PaymentMethod.ROAMPAY under the same processor test.
     */
    private SwiperController swiperController;

    /**
     * Resolves the job, reads the processor, prepares the processor-specific reader objects, then
     * builds the layout. Each early return calls finish() before any view or reader is set up, so
     * nothing needs cleanup on those paths.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // The job handed over by the calling screen comes first. The vehicle's own job is the
        // fallback when none was handed over.
        job = TranAirActionParams.CURRENT_JOB;
        if (job == null) {
            Vehicle vehicle = Vehicle.getInstance();
            if (vehicle == null) {
                Toast.makeText(this, "Job and Vehicle are null! Payment impossible!", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            
            job = vehicle.getJob();
            if (job == null) {
                Toast.makeText(this, "Job was null, and the vehicle has no jobs! Payment impossible!", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        resources = getResources();
        processor = TranAirSettings.getPaymentProcessor();
        Log.e("PaymentActivity", "Using payment processor: "+processor);
        
        // The swipe must be looked up before initElveRoStuff() runs, because that method checks
        // halSwipe to decide whether to create the audio-jack ElveRoReader.
        halSwipe = DeviceManager.getInstance(getApplicationContext()).getSwipe();
        
        // Exactly one processor-specific setup runs. With any other processor, swiperController,
        // pDialog, elveroProvider and the receivers all stay null.
        if ( "ROAMpay".equalsIgnoreCase(processor) ) {
            // initialize swiper Controller
            swiperController = new SwiperController(this, this);
            swiperController.setDetectDeviceChange(true);
        }
        else if ( "elvero".equalsIgnoreCase(processor) ) {
            initElveRoStuff();
        }
        
        // Must come after the job is resolved, since configureLayout and setupTotalDisplay read
        // job amounts.
        configureLayout();
    }

    /**
     * Removes the managed transaction dialog, then releases whichever reader this processor
     * created. The null checks cover processors that never built a SwiperController or
     * ElveRoReader.
     */
    @Override
    public void onDestroy() {
        removeDialog(DIALOG_TRANSACTION);
        
        if ( swiperController != null )
        {
            swiperController.deleteSwiper();
        }
        
        if ( elveroSwipe != null )
        {
            elveroSwipe.closeDevice();
        }
        
        super.onDestroy();
    }

    /**
     * Inflates the payment layout, wires every button to onClick, and fills the amount and status
     * views. The NewApi suppression covers the setSystemUiVisibility call, which the SDK check
     * guards.
     */
    @SuppressLint("NewApi")
    private void configureLayout() {
        setContentView(R.layout.payment);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            findViewById(R.id.payment).setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
        }
        
        Button editButton = (Button)findViewById(R.id.edit);
        // With payment editing off, the edit button only turns grey and gets no listener, so
        // tapping it does nothing.
        if (TranAirSettings.isEditPaymentEnabled()) {
        	editButton.setOnClickListener(this);
        } else {
        	resources = getResources();
        	Drawable drawable = resources.getDrawable(R.drawable.button_300x75_grey);
        	editButton.setBackgroundDrawable(drawable);
        }

        Button cashButton = (Button)findViewById(R.id.cash);
        cashButton.setOnClickListener(this);

        Button compButton = (Button)findViewById(R.id.comp);
        compButton.setOnClickListener(this);

        Button accountButton = (Button)findViewById(R.id.account);
        accountButton.setOnClickListener(this);

        Button tollsButton = (Button)findViewById(R.id.tolls);
        tollsButton.setOnClickListener(this);

        Button creditButton = (Button)findViewById(R.id.credit);
        
        // With credit processing off, the credit button turns grey but keeps its listener. onClick
        // then shows a toast instead of starting a payment.
        if (!TranAirActionParams.creditCardProcessing) {
            resources = getResources();
            Drawable drawable = resources.getDrawable(R.drawable.button_300x162_grey);
            creditButton.setBackgroundDrawable(drawable);
        }
        creditButton.setOnClickListener(this);
        
        // The split button row is shown only when the setting is on and the job is not
        // payment-only. Otherwise the split case in onClick is never reached.
        if ( TranAirSettings.isSplitPaymentHackEnabled() && !job.isPaymentOnly() ) {
            findViewById(R.id.split_button_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.split).setOnClickListener(this);
        }
        
        TextView msgdate_view = (TextView)findViewById(R.id.msgdate);
        msgdate_view.setText(DateConversions.getStringForTime());

        totalFareView = (TextView)findViewById(R.id.totalfare);
        // The fare and toll are formatted here without a null check. setupTotalDisplay, called
        // just below, rewrites them with a "$0.00" fallback.
        totalFareView.setText(fareFormat.format(job.getFare()));

        tollView = (TextView)findViewById(R.id.toll);
        tollView.setText(fareFormat.format(job.getToll()));

        grandTotalFareView = (TextView)findViewById(R.id.grandtotalfare);
        meterExtras = (TextView)findViewById(R.id.meter_extras);
        tipText = (TextView)findViewById(R.id.tip_text);

        setupTotalDisplay();

        // These status layouts are fields inherited from NotificationBarActivity. Assigning them
        // here lets the base class update the connection, GPS, cell, Bluetooth and battery
        // indicators on this layout.
        connectionStatus = (LinearLayout)findViewById(R.id.connection_status);
        airplanemodeStatus = (LinearLayout)findViewById(R.id.airplane_mode);
        btStatus = (LinearLayout)findViewById(R.id.bluetooth_status);
        gpsStatus = (LinearLayout)findViewById(R.id.gps_status);
        cellStatus = (LinearLayout)findViewById(R.id.cell_status);
        batteryStatus = (LinearLayout)findViewById(R.id.battery_status);

        View ptt_view = findViewById(R.id.ptt);
        super.setupPttButton(ptt_view);
    }

    /**
     * Returning true consumes BACK and HOME, so the driver stays on this screen until the payment
     * ends. All other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean onKeyDown;
        
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) 
        {
            Toast.makeText(getBaseContext(), "You must complete the transaction!", Toast.LENGTH_SHORT).show();
            onKeyDown = true;
        } 
        else 
        {
            onKeyDown = super.onKeyDown(keyCode, event);
        }
        
        return onKeyDown;
    }

    /**
     * VEHICLE STATUS HANDLING
     */
    @Override
    public void onVehicleStatus(Vehicle vehicle) 
    {
    	// ASSIGNED and LOADED set RESULT_REMAINING_TRIP; CLEAR sets RESULT_COMPLETE. Either way
    	// the swipe and transaction dialogs are dropped. The activity does not finish here; that
    	// happens in onJobStatus on COMPLETE. Other statuses are logged with an exception only to
    	// record a stack trace.
    	switch (vehicle.getStatus())
    	{
    	case ASSIGNED:
    	case LOADED:
    		Log.i(tag, "Vehicle is in ASSIGNED / LOADED status");  
    		removeDialog(DIALOG_SWIPE);
    		removeDialog(DIALOG_TRANSACTION);
    		setResult(RESULT_REMAINING_TRIP);
    		break;
    	case CLEAR:
    		Log.i(tag, "Vehicle is in CLEAR status");
    		removeDialog(DIALOG_SWIPE);
    		removeDialog(DIALOG_TRANSACTION);
    		setResult(RESULT_COMPLETE);
    		break;
    	default: 
            Log.e("TranAir", "Ignoring VehicleStatus change in PaymentActivity!", new IllegalStateException("Status=" + vehicle.getStatus()));
            break;
    	}
    }

    @Override
    public void onJobStatus(Vehicle vehicle, Job job) {
    	// The switch uses the job parameter, which shadows the field. On COMPLETE it marks that
    	// job complete, sends any pending email or SMS receipt, sends a fleet receipt when it
    	// applies, and finishes. The address is reset after sending, so the next job does not
    	// reuse it.
    	switch (job.getStatus())
    	{
    	case COMPLETE:
    		removeDialog(DIALOG_TRANSACTION);
            job.setStatus(JobStatus.COMPLETE);
            if (!TranAirActionParams.RECEIPT_ADDRESS.isEmpty()) {
                Vehicle.sendReceipt(job, TranAirActionParams.RECEIPT_ADDRESS);
                TranAirActionParams.RECEIPT_ADDRESS = "";
            }
            
            // send to fleet if necessary!
            if ( !job.hasSplit() && TranAirSettings.getPaymentProcessor().equalsIgnoreCase("elvero") ) {
                // Fleet receipts go out only for ElveRo jobs without a split, and only when a
                // fleet address is configured.
                String address = TranAirSettings.getFleetReceiptAddress();
                if ( !address.isEmpty() ) {
                    Log.d("TranAir", "Sending receipt to fleet...");
                    Vehicle.sendFleetReceipt(job, address);
                }
            }
            
            finish();
            break;
        case GAC_PAYMENT:
            // ignored
            break;
    	case OFFERED:
    		// Ignore offers while on the payment screen.
    		Log.w("OMGWTFBBQ", "ignoring job offer in payment activity");
    		break;
    	default:
    		Log.w("OMGWTFBBQ", "unexpected job status in payment activity: "+job.getStatus().name());
    		break;
    	}
    }

    /**
     * Shows the transaction dialog and asks the vehicle to complete the job with its fare and
     * total. When online, the dialog stays up until onJobStatus or onVehicleStatus removes it.
     * Offline, the app reports no communication and the dialog goes at once, leaving the driver on
     * this screen.
     */
    private void completeJob() {
    	Log.i(tag, "completeJob()");
        showDialog(DIALOG_TRANSACTION);
        if (getTranAirApp().isOnline()) {
            TranAirActionParams.CURRENT_JOB = job;
            Vehicle.getInstance().complete(job, job.getFare(), job.getTotal());
        }
        else {
        	getTranAirApp().noCommunication();
        	removeDialog(DIALOG_TRANSACTION);
        }
    }

    /**
     * Formats one receipt of the given type at the printer's line width and prints it. Without a
     * printer nothing happens. Pre-auth receipts are printed but not stored in Receipts; merchant
     * and customer receipts are stored.
     */
    private void printReceipt(ReceiptType receiptType) {
        Printer printer = DeviceManager.getInstance(getApplicationContext()).getPrinter();
        
        if (printer != null) {
            boolean duplicate = false;
            
            ReceiptInfo receiptInfo = new ReceiptInfo(job);
            String name = TranAirSettings.getReceiptFormatter();
            String receiptText = ReceiptFormatterFactory.getReceiptFormatter(name).formatReceipt(receiptType, receiptInfo, printer.getLineWidth(), duplicate);
            printer.print(receiptText, null);
            
            if ( receiptType != ReceiptType.PRE_AUTH ) {
                Receipts.put(receiptInfo);
            }
        }
    }

    /**
     * Continues the flows started by onClick, preauth and the dialogs, keyed on the request code.
     * Results that are not RESULT_OK end in no branch, except the ROAMpay cancel and the
     * split-account return.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // when account voucher is signed and returned
        if (requestCode == REQUEST_VOUCHER && resultCode == RESULT_OK) {
            job.setPaymentMethod(PaymentMethod.ACCOUNT);
            printReceipts();
        }
        // when tips amount and signature are returned
        else if (requestCode == REQUEST_TIP && resultCode == RESULT_OK) {
            
            // After the tip screen, a split job goes on to the split voucher screen, and its
            // result lands in the REQUEST_INPUT_SPLIT_ACCOUNT branch. Otherwise the payment method
            // chosen earlier decides the next step.
            if ( job.hasSplit() ) {
                TranAirActionParams.inputScreenType = TranAirActionParams.SPLIT_VOUCHER_SCREEN;
                Intent inputSplitAccount = new Intent(this, InputActivity.class);
                startActivityForResult(inputSplitAccount, REQUEST_INPUT_SPLIT_ACCOUNT);
            } else if (job.getPaymentMethod() == PaymentMethod.CREDIT) {
                
                if (TranAirActionParams.inputScreenType == TranAirActionParams.FARE_SCREEN || TranAirActionParams.fareScreenType == TranAirActionParams.METER_FARE) {
                	Vehicle.getInstance().sendTransaction(job, METHOD_CREDIT);
                } 
                else if (TranAirActionParams.fareScreenType == TranAirActionParams.MANUAL_FARE_SCREEN) {
                	Vehicle.getInstance().sendManualTransaction(METHOD_CREDIT);
                }
                // ElveRo without a HAL swipe uses the audio-jack reader, which is started only
                // after ElveRo init succeeds. Every other setup reads the card through the HAL
                // swipe.
                if (processor.equalsIgnoreCase("elvero") && halSwipe == null) {
                    getElveroSwipe();
                } else {
                    getHalSwipe();
                }
            } else if (job.getPaymentMethod() == PaymentMethod.ACCOUNT) {
                // prompt for signature on tablet
                TranAirActionParams.inputScreenType = TranAirActionParams.VOUCHER_SCREEN;
                TranAirActionParams.CURRENT_JOB = job;
                Intent intentVoucher = new Intent(this, InputActivity.class);
                startActivityForResult(intentVoucher, REQUEST_VOUCHER);
                
                if (TranAirActionParams.fareScreenType == TranAirActionParams.FARE_SCREEN || TranAirActionParams.fareScreenType == TranAirActionParams.METER_FARE) {
                	Vehicle.getInstance().sendTransaction(job, METHOD_ACCOUNT);
                } 
                else if (TranAirActionParams.fareScreenType == TranAirActionParams.MANUAL_FARE_SCREEN) {
                	Vehicle.getInstance().sendManualTransaction(METHOD_ACCOUNT);
                }
            } else if (job.getPaymentMethod() == PaymentMethod.ROAMPAY) {
                // make sure roampay is on
            	if ( swiperController.isDevicePresent() ) {
            		Intent intentRoampay = new Intent(this, RoampayActivity.class);
            		startActivityForResult(intentRoampay, REQUEST_ROAMPAY);
            	}
            	else {
            		new AlertDialog.Builder(this)
                	.setMessage("Please insert ROAMpay dongle before continuing.")
                	.setCancelable(false)
                	.setNeutralButton("OK",
                	new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int id) {
                			job.setTip(null);
                		}
                	}).show();
            	}
            }
        } 
        else if ( (requestCode == REQUEST_FARE && resultCode == RESULT_OK) || (requestCode == REQUEST_TOLL && resultCode == RESULT_OK) ) { // if payment entry screen was returned
            setupTotalDisplay();
        }
        // when credit card authorization is done
        else if (requestCode == REQUEST_ROAMPAY && (resultCode == RESULT_OK || resultCode == RoampayActivity.RESULT_OK_SEND_RECEIPT)) {
            // update with new updated job
            job = TranAirActionParams.CURRENT_JOB;
            if (TranAirActionParams.inputScreenType == TranAirActionParams.FARE_SCREEN || TranAirActionParams.fareScreenType == TranAirActionParams.METER_FARE) {
            	Vehicle.getInstance().sendTransaction(job, METHOD_CREDIT);
            } else if (TranAirActionParams.fareScreenType == TranAirActionParams.MANUAL_FARE_SCREEN) {
            	Vehicle.getInstance().sendManualTransaction(METHOD_CREDIT);
            }
            // This screen finishes before its job completes, so the receipt asked for goes out here.
            if (resultCode == RoampayActivity.RESULT_OK_SEND_RECEIPT) {
                Vehicle.sendReceipt(job, TranAirActionParams.RECEIPT_ADDRESS);
                TranAirActionParams.RECEIPT_ADDRESS = "";
            }
            
            completeJob();
            if ( Vehicle.getInstance().getJobs().size() > 0) {
            	TranAirActionParams.CURRENT_JOB = Vehicle.getInstance().getActiveJob();
            	setResult(RESULT_REMAINING_TRIP);
             } else {
            	setResult(RESULT_COMPLETE); 
             }
            finish();
        } 
        else if (requestCode == REQUEST_ROAMPAY && resultCode == RESULT_CANCELED) {
            TranAirActionParams.RECEIPT_ADDRESS = "";
            
            // card auth was canceled, do not complete payment
            finish();
            
            // relaunch new payment screen in case we need to edit stuff
            TranAirActionParams.CURRENT_JOB = job;
            
            Intent intentPayment = new Intent(this, PaymentActivity.class);
            startActivity(intentPayment);
        } 
        else if ( requestCode == REQUEST_INPUT_CARD_AMOUNT && resultCode == RESULT_OK ) {
            // (split hack) user entered amount for card (primary)
            job.setPaymentMethod(PaymentMethod.CREDIT);
            
            if (processor.equalsIgnoreCase("elvero") && halSwipe == null) {
                getElveroSwipe();
            } else {
                getHalSwipe();
            }
        }
        else if ( requestCode == REQUEST_INPUT_SPLIT_ACCOUNT ) {
            if ( resultCode == RESULT_OK ) {
                printReceipts();
            }
            else {
                showDialog(DIALOG_SPLIT_PAYMENT_METHOD);
            }
        }
    }

    /**
     * Builds the managed dialogs opened by showDialog. Each removeDialog call discards the
     * instance, so messages such as the incomplete error and the split amount are rebuilt with
     * current job values on the next showDialog. Unknown ids go to the superclass.
     */
    protected Dialog onCreateDialog(int id) {
        
        Dialog progDialog;
        
        if (id == DIALOG_TRANSACTION) {
          // The transaction dialog is also kept in the inherited progDialog field. The local
          // variable of the same name holds whatever dialog this method returns.
          this.progDialog = 
          		new SelfAnimatingProgressDialog("Please wait", "Processing Transaction...", 120, this);
          progDialog = this.progDialog;
        } 
        else if (id == DIALOG_WAIT) {
            progDialog = ProgressDialog.show(this, null, "Please wait while communicating with server...", true, true);
        } 
        else if (id == DIALOG_SWIPE) {
        	final AlertDialog swipeDialog = new AlertDialog.Builder(this)
        	.setTitle("Credit Payment")
        	.setMessage("Ready for card swipe.  If using an audio jack swipe, please ensure it is securely plugged in.")
        	.setCancelable(false)
        	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        		public void onClick(final DialogInterface dialog, final int which) {
        			// halSwipe is null under ElveRo with the audio reader, hence the check.
        			if ( halSwipe != null ) {
        				halSwipe.removeSwipeListeners();
        			}
        			stopAudioDevice();
        			unregisterElveroReceivers();
        		}
        	}).show();    
        	progDialog = swipeDialog;                
        } 
        else if (id == DIALOG_PAYMENT_INCOMPLETE) {
            // The error text from the job's payment result is added when present. Without it the
            // dialog shows only the first line. OK opens a second confirmation.
            String msg = "Payment was not completed!\n";
            if (job.getPaymentResult().getErrorMessage() != null) {
                msg += job.getPaymentResult().getErrorMessage();
            }

            progDialog = new AlertDialog.Builder(this).setMessage(msg)
            .setCancelable(false).setNeutralButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    showDialog(DIALOG_PAYMENT_INCOMPLETE_CONFIRM);
                }
            }).setTitle("ERROR!!!").show();
        } 
        else if (id == DIALOG_PAYMENT_INCOMPLETE_CONFIRM) {
            progDialog = new AlertDialog.Builder(this)
            .setMessage("Payment was NOT completed.\nPlease hit OK again to confirm that you understand.")
            .setCancelable(false).setNeutralButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Do nothing
                }
            }).setTitle("Please Confirm").show();
        } 
        else if (id == DIALOG_PAYMENT_RECENT_CC) {
            // Yes only shows the transaction dialog, No only shows a toast, and the neutral button
            // reprints the last receipt and then completes the job.
            progDialog = new AlertDialog.Builder(this)
            .setMessage("This is a duplicate transaction!\r\nAre you sure you would like to proceed?")
            .setCancelable(false).setPositiveButton("Yes",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    showDialog(DIALOG_TRANSACTION);
                }
            }).setNegativeButton("No",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Toast.makeText(getApplication(), "Transaction not completed.", Toast.LENGTH_LONG).show();
                }
            }).setNeutralButton("Print Last Receipt",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // This handles "reprint" functionality.
                    reprintReceipt();
                    completeJob();
                }
            }).show();
        } 
        else if (id == DIALOG_PAYMENT_COMPLETE) {
            // The success message shows the job total and authorization number. OK sets the
            // activity result from whether the vehicle still has jobs, but does not finish.
            AlertDialog ccSuccessBuilder = new AlertDialog.Builder(this)
            .setMessage("Payment for $" + job.getTotal() + " was successfully completed!\nAuth-code: " + job.getPaymentResult().getAuthorizationNo())
            .setCancelable(false).setNeutralButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if ( Vehicle.getInstance().getJobs().size() > 0) {
                    	setResult(RESULT_REMAINING_TRIP);
                     } else {
                    	 setResult(RESULT_COMPLETE); 
                     }
                }
            }).show();
            progDialog = ccSuccessBuilder;
        } 
        else if ( id == DIALOG_SPLIT_PAYMENT_METHOD ) {
            // Asks how the split remainder is collected. Cash records it and goes to receipts.
            // Account goes through the tip screen, whose result reaches the split-voucher step in
            // onActivityResult because the job has a split.
            progDialog = new AlertDialog.Builder(this)
            .setMessage("How will the difference of $" + job.getSplitAmount() + " be collected?")
            .setNegativeButton("Cash",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    job.setSplitPaymentMethod(PaymentMethod.CASH);
                    printReceipts();
                }
            }).setPositiveButton("Account",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    job.setSplitPaymentMethod(PaymentMethod.ACCOUNT);
                    
                    // prompt for signature on tablet
                    Intent inputTip = new Intent(PaymentActivity.this, TipsActivity.class);
                    TranAirActionParams.CURRENT_JOB = job;
                    startActivityForResult(inputTip, REQUEST_TIP);
                }
            }).setCancelable(false).show();
        }
        else {
            progDialog = super.onCreateDialog(id);
        }
        
        return progDialog;
    }
    
    /**
     * Redraws the totals when this screen comes back from an input, tip or voucher screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setupTotalDisplay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing drops the ElveRo receivers and the swipe prompt. They come back only after
        // another successful ElveRo init.
        unregisterElveroReceivers();
    }

    /**
     * Writes each amount, showing "$0.00" for a null fare, toll, extras or tip. The grand total is
     * not null-checked. Its text size shrinks with the length of its plain string: 12.50 (5
     * characters) gets 75sp, 123.45 (6) gets 55sp, and 12345.67 (8) gets 35sp.
     */
    private void setupTotalDisplay() {
        BigDecimal fare = job.getFare();
        if (fare != null) {
            totalFareView.setText(fareFormat.format(fare));
        } 
        else {
            totalFareView.setText("$0.00");
        }
        
        BigDecimal toll = job.getToll();
        if (toll != null) {
            tollView.setText(fareFormat.format(toll));
        } 
        else {
            tollView.setText("$0.00");
        }
        
        BigDecimal meterExtrasAmount = job.getMeterExtras();
        if ( meterExtrasAmount != null ) {
            meterExtras.setText(fareFormat.format(meterExtrasAmount));
        }
        else {
            meterExtras.setText("$0.00");
        }
        
        BigDecimal tip = job.getTip();
        if ( tip != null ) {
            tipText.setText(fareFormat.format(tip));
        }
        else {
            tipText.setText("$0.00");
        }

        BigDecimal grandTotalFare = job.getTotal();
        String grandTotalString = grandTotalFare.toString();
        if (grandTotalString.length() > 7) {
            grandTotalFareView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
        } 
        else  if (grandTotalString.length() > 5) {
            grandTotalFareView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 55);
        } 
        else {
            grandTotalFareView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 75);
        }

        grandTotalFareView.setText(fareFormat.format(grandTotalFare));
    }

    /**
     * Handles every button on the screen. Any click first resets the surcharge to zero, so a fee
     * accepted earlier is dropped unless the credit or split Yes handler sets it again. Buttons
     * disabled at the start are enabled again in the same pass, because the started activities and
     * dialogs do not block.
     */
    public void onClick(View v) {
        feedback.vibrate(100);
        job.setSurcharge(BigDecimal.ZERO);
        
        switch (v.getId()) {
            case R.id.edit:
                Log.e(tag, "payment needs to be edited");
                v.setEnabled(false);
                
                TranAirActionParams.inputScreenType = TranAirActionParams.FARE_SCREEN;
                Intent intentFare = new Intent(this, InputActivity.class);
                startActivityForResult(intentFare, REQUEST_FARE);
                v.setEnabled(true);
                break;
            
            case R.id.cash:
                Log.e(tag, "cash payment selected");
                
                v.setEnabled(false);
                job.setPaymentMethod(PaymentMethod.CASH);
                
                // Cash needs no authorisation. The method is reported, the payment result is
                // marked complete by hand, and the flow goes straight to the receipt prompts.
                if ((TranAirActionParams.fareScreenType == TranAirActionParams.FARE_SCREEN || TranAirActionParams.fareScreenType == TranAirActionParams.METER_FARE) ) {
                    Log.e(tag, "regular fare");
                    Vehicle.getInstance().sendTransaction(job, METHOD_CASH);
                } 
                else if (TranAirActionParams.fareScreenType == TranAirActionParams.MANUAL_FARE_SCREEN) {
                    Log.e(tag, "manual entry fare");
                    Vehicle.getInstance().sendManualTransaction(METHOD_CASH);
                }
                
                job.getPaymentResult().setComplete(true);
                job.getPaymentResult().setPaymentMethod(PaymentMethod.CASH);
                
                printReceipts();
                v.setEnabled(true);
                break;
            
            case R.id.credit:
                if (TranAirActionParams.creditCardProcessing) {
                    v.setEnabled(false);
                    Log.e(tag, "credit payment selected");
                    final BigDecimal surcharge = TranAirSettings.getCreditSurcharge();
                    
                    // compareTo ignores scale, so a surcharge of 0.00 counts as zero and skips the
                    // fee prompt. equals would treat 0.00 and 0 as different.
                    if ( surcharge.compareTo(BigDecimal.ZERO) != 0 ) {
                        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                        alertbox.setMessage("Do you agree to the $"+surcharge.toString()+" credit card voucher fee?");
                        // No has a null listener, so declining the fee simply closes the prompt
                        // and no pre-auth starts.
                        alertbox.setNegativeButton("No", null);
                        alertbox.setPositiveButton("Yes", 
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,  int which) {
                                    job.setSurcharge(surcharge);
                                    preauth();
                                }
                            });
                        
                        alertbox.show();
                    }
                    else {
                        preauth();
                    }
                    
                    v.setEnabled(true);
                }
                else {
                    Toast.makeText(getBaseContext(), "Credit Card Processing is not enabled.", Toast.LENGTH_SHORT).show();
                }
                break;
            
            // Same fee prompt as credit, but it leads to startSplit, which asks for the card's
            // share of the amount before reading the card.
            case R.id.split:
                {
                    final BigDecimal surcharge = TranAirSettings.getCreditSurcharge();
                    
                    if ( surcharge.compareTo(BigDecimal.ZERO) != 0 ) {
                        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                        alertbox.setMessage("Do you agree to the $"+surcharge.toString()+" credit card voucher fee?");
                        alertbox.setNegativeButton("No", null);
                        alertbox.setPositiveButton("Yes", 
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,  int which) {
                                    job.setSurcharge(surcharge);
                                    startSplit();
                                }
                            });
                        
                        alertbox.show();
                    }
                    else {
                        startSplit();
                    }
                    break;
                }
            // Account payment opens the tip screen first. The voucher signature and the
            // transaction report then happen in the account branch of onActivityResult.
            case R.id.account:
                Log.e(tag, "account payment selected");
                
                v.setEnabled(false);
                job.setPaymentMethod(PaymentMethod.ACCOUNT);
                
                // prompt for tip on tablet
                Intent intentTip = new Intent(this, TipsActivity.class);
                TranAirActionParams.CURRENT_JOB = job;
                Log.e(tag, "prompting for tips screen on tablet");
                startActivityForResult(intentTip, REQUEST_TIP);
                
                v.setEnabled(true);
                break;
            
            // Comp is reported and receipts printed only after the confirmation's Yes. The button
            // is enabled again before the driver answers.
            case R.id.comp:
                Log.e(tag, "comp payment selected");
                v.setEnabled(false);
                
                new AlertDialog.Builder(this)
                .setTitle("Confirm Free Ride")
                .setMessage("Charge the passenger $0.00 for this ride?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        job.setPaymentMethod(PaymentMethod.COMP);
                        if ((TranAirActionParams.fareScreenType == TranAirActionParams.FARE_SCREEN || TranAirActionParams.fareScreenType == TranAirActionParams.METER_FARE)) {
                            Log.e(tag, "regular fare");
                            Vehicle.getInstance().sendTransaction(job, METHOD_COMP);
                        } 
                        else if (TranAirActionParams.fareScreenType == TranAirActionParams.MANUAL_FARE_SCREEN) {
                            Log.e(tag, "manual entry fare");
                            Vehicle.getInstance().sendManualTransaction(METHOD_COMP);
                        }
                        printReceipts(); 
                    }
                }).setNegativeButton("No", null).show();
                
                v.setEnabled(true);
                break;
            
            // The toll screen edits the job published in CURRENT_JOB. REQUEST_TOLL then only
            // redraws the totals.
            case R.id.tolls:
                Log.e(tag, "tolls needs to be entered");
                v.setEnabled(false);
                
                // which screen are we returning to?
                TranAirActionParams.inputScreenType = TranAirActionParams.TOLL_SCREEN;
                TranAirActionParams.CURRENT_JOB = job;
                
                Intent intentToll = new Intent(this, InputActivity.class);
                startActivityForResult(intentToll, REQUEST_TOLL);

                v.setEnabled(true);
                break;
            
            default:
                break;
        }
    }

    /**
     * Sets the method to credit and opens the card-amount screen. The swipe starts in the
     * REQUEST_INPUT_CARD_AMOUNT branch of onActivityResult.
     */
    private void startSplit() {
        this.job.setPaymentMethod(PaymentMethod.CREDIT);
        TranAirActionParams.inputScreenType = TranAirActionParams.SPLIT_CARD_AMOUNT_SCREEN;
        Intent inputCardAmount = new Intent(this, InputActivity.class);
        startActivityForResult(inputCardAmount, REQUEST_INPUT_CARD_AMOUNT);
    }
    
    /**
     * Picks the credit method for the processor and refuses when the HAL swipe is needed but
     * missing. Otherwise it prints a pre-auth receipt, if a printer exists, and opens the tip
     * screen. Card reading continues in the REQUEST_TIP branch once the tip is known.
     */
    private void preauth() {
        
        // need to pre-auth credit card
        if ("ROAMpay".equalsIgnoreCase(processor) ) {
            job.setPaymentMethod(PaymentMethod.ROAMPAY);
        }
        else {
            job.setPaymentMethod(PaymentMethod.CREDIT);
        }
        
        // ElveRo and ROAMpay bring their own readers. Every other processor needs the HAL swipe.
        if (DeviceManager.getInstance(getApplicationContext()).getSwipe() == null && !"elvero".equalsIgnoreCase(processor) && !"roampay".equalsIgnoreCase(processor) ) {
            Toast.makeText(getBaseContext(), "Swipe not configured in TranAir settings.", Toast.LENGTH_SHORT ).show();
        }
        else {
            printReceipt(ReceiptType.PRE_AUTH);
            
            // ask for tips so we can take it into account with preauth of credit card
            TranAirActionParams.CURRENT_JOB = job;
            Intent intentTip = new Intent(this, TipsActivity.class);
            startActivityForResult(intentTip, REQUEST_TIP);
        }
    }
    
    /**
     * Used under ElveRo without a HAL swipe. A one-shot receiver waits for ElveRoInit's outcome.
     * Success registers the processing receivers, which shows the swipe prompt, and starts the
     * audio reader. The card read then arrives at the handler built in initElveRoStuff. Failure
     * shows an error. Either outcome unregisters the receiver, so each init call is handled once.
     */
    private void getElveroSwipe()
    {
        BroadcastReceiver elveroInitReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if ( ElveRoInit.ACTION_SUCCESS.equals(intent.getAction()) ) {
                    LocalBroadcastManager.getInstance(PaymentActivity.this).unregisterReceiver(this);
                    registerElveroReceivers();
                    startAudioDevice();
                }
                else if ( ElveRoInit.ACTION_FAILURE.equals(intent.getAction()) ) {
                    LocalBroadcastManager.getInstance(PaymentActivity.this).unregisterReceiver(this);
                    new AlertDialog.Builder(PaymentActivity.this)
                    .setTitle("Error")
                    .setMessage("User auth failed.")
                    .setNeutralButton(android.R.string.ok, null)
                    .setCancelable(false).show();
                }
            }};
        // One receiver is registered under two filters so a single instance hears both outcomes of
        // ElveRoInit.init().
        LocalBroadcastManager.getInstance(this).registerReceiver(elveroInitReceiver, new IntentFilter(ElveRoInit.ACTION_SUCCESS));
        LocalBroadcastManager.getInstance(this).registerReceiver(elveroInitReceiver, new IntentFilter(ElveRoInit.ACTION_FAILURE));
        // init runs after both registrations, so an outcome broadcast sent by it cannot be missed.
        ElveRoInit.init(this);
    }
    
    /*
     * start dial processing
     */
    private void prepareEncryptedElveroTransaction(Message msg) {
        // Builds the ElveRo transaction from an audio-reader message. "card_data" must hold at
        // least five entries: name, number, expiry month, expiry year and additional data.
        // "card_data_enc" is passed on unchanged. An empty card type id means an unrecognised
        // card: a toast is shown and no transaction starts.
        String card_holder_name = "";
        String card_number = "";
        String card_expiration_month = "";
        String card_expiration_year = "";
        String additional_data = "";
        String card_type = "";

        String[] cardData = msg.getData().getStringArray("card_data");
        String[] cardEncryptedData = msg.getData().getStringArray("card_data_enc");

        card_holder_name = cardData[0];
        card_number = cardData[1];
        card_expiration_month = cardData[2];
        card_expiration_year = cardData[3];
        additional_data = cardData[4];
        card_type = CardInfo.getCardTypeId(card_number);

        Log.d("ELVERO", "cardType = " + card_type);

        if (card_type.equals("")) {
            Toast.makeText(this, "Unrecognized card type", Toast.LENGTH_LONG).show();
        } else {
            mCart = new Cart();
            // ElveRo amounts are whole cents. A total of 23.45 becomes 2345. Digits past the
            // cents are cut off, not rounded: 23.456 becomes 2345.
            int total = job.getTotal().movePointRight(2).intValue();
            
            Log.d("ELVERO", "adding item with amount " + total);
            Item item = new Item(0, "total", total, 1, 0, 0, "");
            mCart.addItemToCart(item);

            // Start payment
            mCart.startCartPayment();
            Transaction t = mCart.getTransaction(0);
            t.setTransactionType(2);
            t.getCardInfo().setCardType(card_type);
            t.getCardInfo().setCardHolderName(card_holder_name);
            t.getCardInfo().setCardNumber(card_number);
            // The expiry month and year strings must be decimal digits, or Integer.valueOf throws.
            t.getCardInfo().setCardExpirationMonth(Integer.valueOf(card_expiration_month));
            t.getCardInfo().setCardExpirationYear(Integer.valueOf(card_expiration_year));
            t.getCardInfo().setCardAdditionalData(additional_data);
            t.getCardInfo().setCardEncryptedData(cardEncryptedData);
            mCart.updateTransaction(0, t);
            
            Log.d("ELVERO", "card_type = " + card_type);

            // force false lets the server report a duplicate. Only askAgain resubmits with force
            // true.
            startElveroProcessing(false);
        }
    }

    /*
     * start dial processing
     */
    private void prepareNonEncryptedElveroTransaction(String card, String exp, String trackData) {

        // Builds the transaction from HAL swipe fields. The expiry is used only when it has
        // exactly four characters, split as the first two and last two, each parsed as an int;
        // other lengths leave it unset. Additional data comes from track 2 discretionary data only
        // when Track2Matcher finds a track in trackData.
        String paymentMethod = CardInfo.getCardTypeId(card);

        if (paymentMethod.equals("")) {
            Toast.makeText(this, "Unrecognized card type", Toast.LENGTH_LONG).show();
        } else {
            mCart = new Cart();
            int total = job.getTotal().movePointRight(2).intValue();
            
            Item item = new Item(0, "total", total, 1, 0, 0, "");
            mCart.addItemToCart(item);

            // Start payment
            mCart.startCartPayment();
            Transaction t = mCart.getTransaction(0);
            t.setTransactionType(1);
            t.getCardInfo().setCardType(paymentMethod);
            t.getCardInfo().setCardNumber(card);
            
            if ( exp.length() == 4 ) {
                t.getCardInfo().setCardExpirationMonth(Integer.valueOf(exp.substring(0,2)));
                t.getCardInfo().setCardExpirationYear(Integer.valueOf(exp.substring(2)));
            }

            Track2Matcher t2m = new Track2Matcher();

            if (t2m.find(trackData)) {
                t.getCardInfo().setCardAdditionalData(t2m.getDiscretionaryData());
            }

            mCart.updateTransaction(0, t);

            startElveroProcessing(false);
        }
    }
    
    /**
     * Start ElveRo processing
     */
    private void startElveroProcessing(boolean force)
    {
        // The swipe prompt must go before the progress dialog. pDialog exists only when the
        // processor is ElveRo.
        removeDialog(DIALOG_SWIPE);
        // pDialog is shown with an initial message. The processing receiver replaces it when the
        // server reports a start and dismisses it on approval, decline or failure. The result
        // arrives as a "DIAL_CARD_PROVIDER" local broadcast, which the receivers registered before
        // either prepare method hear.
        pDialog.setMessage("Initializing...");
        pDialog.show();

        // The audio reader gives encrypted card data, sent with the MagTek serial. A HAL swipe
        // gives clear track data, sent as a non-encrypted request.
        if (halSwipe == null) {
            Log.d("ELVERO", "starting encrypted processing");
            elveroProvider.requestSwipedEncryptedProcessingTransaction(TranAirSettings.getElveRoTerminalId(), TranAirSettings.getMagTekSerial(), mCart.getTransaction(0), force);   
        } else {
            // non-encrypted k3dial
            Log.d("ELVERO", "starting non-encrypted processing with terminal ID (K3DIAL)" + TranAirSettings.getElveRoTerminalId());
            elveroProvider.requestSwipedNonEncryptedProcessingTransaction(TranAirSettings.getElveRoTerminalId(), mCart.getTransaction(0), force);
        }
    }

    /**
     * Shows the swipe prompt, attaches a one-swipe listener to the current HAL swipe and requests
     * a swipe. The callback runs its work on the UI thread because it shows dialogs. The swiped
     * card is routed by content and processor: empty data retries, the tested prefix goes to MJM
     * checks, ElveRo runs init and builds a transaction, and anything else starts a SmartPayments
     * task.
     */
    private void getHalSwipe() 
    {
        showDialog(DIALOG_SWIPE);
        final Swipe swipe = DeviceManager.getInstance(getApplicationContext()).getSwipe();
        if (swipe == null) {
            removeDialog(DIALOG_SWIPE);
            Toast.makeText(getBaseContext(), "Swipe not configured in TranAir settings.", Toast.LENGTH_SHORT ).show();
            return;
        }
        Log.d("TranAir", "HAL swipe is " + swipe.getClass().getSimpleName());
        
        swipe.addSwipeListener(new SwipeListener() {
            @Override
            public void onSwipe(final String card, final String exp, final String trackData) {
                PaymentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_SWIPE);
                        Log.d("SWIPE", "got swipe");
                        // Listeners are removed before any handling, so a second swipe cannot
                        // start another payment for the same prompt. The retry path adds a new
                        // listener through getHalSwipe.
                        swipe.removeSwipeListeners();
                        
                        if(card.length() == 0) {
                            new AlertDialog.Builder(PaymentActivity.this)
                                    .setTitle("Swipe Error")
                                    .setMessage("Please try again.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int arg1) {
                                            getHalSwipe();
                                        }})
                                    .setNegativeButton("Cancel", null)
                                    .setCancelable(false)
                                    .show();
                        } 
                        else if (card.startsWith("6368")) {
                            // Swiper swiped an MJM card. Verify some stuff before proceeding!
                            String error = null;
                            // Each MJM check sets an error in turn, and only the first failure is
                            // shown. An empty job number marks a manual payment, which MJM
                            // refuses.
                            if (!MJM.isMjmFleet(TranAirSettings.getFleetCode())) {
                                error = "Your fleet does not accept MJM fare cards.";
                            } 
                            else if (MJM.isInvalidDriverId(TranAirSettings.getDriverNumber())) {
                                error = "Your driver number does not satisfy the requirements of the MJM gateway.";
                            } 
                            else if ("".equals(job.getJobNo())) {
                                error = "MJM fare cards cannot be used for manual payments.";
                            }
                            
                            if (error == null) {
                                // All validations passed, parse MJM Fare Card, submit payment
                                new MJMTask(job, card, exp, trackData, PaymentActivity.this).execute(new Void[0]);
                            } 
                            else {
                                new AlertDialog.Builder(PaymentActivity.this)
                                        .setTitle("MJM Card Error")
                                        .setMessage(error)
                                        .setCancelable(false)
                                        .setPositiveButton("OK", null)
                                        .show();
                            }
                        }
                        else if ( processor.equalsIgnoreCase("elvero") ) {
                            // The swiped data is held until ElveRo init finishes, then built
                            // into a non-encrypted transaction.
                            BroadcastReceiver elveroInitReceiver = new BroadcastReceiver() {
                                public void onReceive(Context context, Intent intent) {
                                    if ( ElveRoInit.ACTION_SUCCESS.equals(intent.getAction()) ) {
                                        LocalBroadcastManager.getInstance(PaymentActivity.this).unregisterReceiver(this);
                                        registerElveroReceivers();
                                        prepareNonEncryptedElveroTransaction(card, exp, trackData);
                                    }
                                    else if ( ElveRoInit.ACTION_FAILURE.equals(intent.getAction()) ) {
                                        LocalBroadcastManager.getInstance(PaymentActivity.this).unregisterReceiver(this);
                                        new AlertDialog.Builder(PaymentActivity.this)
                                        .setTitle("Error")
                                        .setMessage("User auth failed.")
                                        .setNeutralButton(android.R.string.ok, null)
                                        .setCancelable(false).show();
                                    }
                                }};
                            LocalBroadcastManager.getInstance(PaymentActivity.this).registerReceiver(elveroInitReceiver, new IntentFilter(ElveRoInit.ACTION_SUCCESS));
                            LocalBroadcastManager.getInstance(PaymentActivity.this).registerReceiver(elveroInitReceiver, new IntentFilter(ElveRoInit.ACTION_FAILURE));
                            ElveRoInit.init(PaymentActivity.this);
                        }
                        else {
                            // SmartPayments processing
                            new SmartPaymentsTask(PaymentActivity.this, job, card, exp, trackData, false).execute(new Void[0]);
                        }
                    }
                });
            }
            
            @Override
            public void onDeviceAvailable(boolean available) {
                // Ignored
            }
        });
        
        // Starts the swipe. Its result reaches the listener added above.
        swipe.requestSwipe(null);
    }
    
    /**
     * Printer and receipt related stuff
     */

    @SuppressLint("InlinedApi")
    private void printReceipts() {
        // Ends a payment with receipt prompts and then completeJob. With a printer, the merchant
        // prompt leads to printReceipts2 for customer copies. Without one, a non-split job is
        // offered an email or SMS receipt, whose address waits in RECEIPT_ADDRESS until
        // onJobStatus sends it. A split job completes with no prompt and an empty address.
        String authMsg = "";
        final String auth = job.getPaymentResult().getAuthorizationNo();
        
        // The auth line is added to the prompt only when an authorization number is present; cash
        // and account payments usually have none.
        if (!auth.equals("")) {
            authMsg = "Auth#: " + auth + "\n";
        }

        Printer printer = DeviceManager.getInstance(getApplicationContext()).getPrinter();
        
        // printer available, prompt for merchant receipt
        if (printer != null) {
            new AlertDialog.Builder(this)
            .setMessage(authMsg + "Print a merchant receipt?")
            .setCancelable(false)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    printReceipt(ReceiptType.MERCHANT);
                    printReceipts2(false);
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    printReceipts2(false);
                }
            }).show();
        } 
        // printer not available, prompt for email address
        else {
            
            if ( !job.hasSplit() ) {
                final EditText receiptText = new EditText(this);
                receiptText.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
                
                new AlertDialog.Builder(this).setCancelable(false)
                .setTitle("Receipt?")
                .setMessage(authMsg + "Would the customer like an email/sms receipt?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        new AlertDialog.Builder(PaymentActivity.this)
                        .setTitle("Recipient Information")
                        .setMessage("Please enter the customer's email address or mobile phone number.")
                        .setView(receiptText)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                // fetch receipt delivery number and send it to job
                                if (!receiptText.getText().toString().isEmpty()) {
                                    TranAirActionParams.RECEIPT_ADDRESS = receiptText.getText().toString();
                                }
                                completeJob();
                            }
                        }).show();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // "No" clicked, do nothing, but set address to empty string
                        TranAirActionParams.RECEIPT_ADDRESS = "";
                        completeJob();
                    }
                }).show();
            }
            else {
                TranAirActionParams.RECEIPT_ADDRESS = "";
                completeJob();
            }
        }
    }
    
    /**
     * Each Yes prints one customer receipt and asks again with the "another" wording, so the
     * driver can print any number of copies. No ends the loop by completing the job. Each call
     * comes from a click callback, not from the previous call, so the call stack does not grow.
     */
    private void printReceipts2(boolean repeat) {
        String msg;
        if ( repeat ) {
            msg = "Print another customer receipt?";
        }
        else {
            msg = "Print a customer receipt?";
        }
        
        // Print the customer receipt :)
        new AlertDialog.Builder(this)
        .setMessage(msg)
        .setCancelable(false)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                printReceipt(ReceiptType.CUSTOMER);
                printReceipts2(true);
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @SuppressLint("InlinedApi")
            public void onClick(final DialogInterface dialog, final int id) {
                new EditText(PaymentActivity.this).setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
                completeJob();
            }
        }).show();
    }
    
    /**
     * ROAMpay related stuff....
     */
    
    
    @Override
    public void onNoDeviceDetected()
    {
        // not used
    }
    
    @Override
    public void onWaitingForDevice()
    {
        // not used
    }

    /**
     * Only the plug and unplug events are shown to the driver. The other ROAMpay swiper callbacks
     * do nothing, because RoampayActivity drives the card reading.
     */
    @Override
    public void onDevicePlugged() 
    {
        Toast.makeText(getApplication(), "ROAMpay dongle plugged in", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDeviceUnplugged() {
        Toast.makeText(getApplication(), "ROAMpay dongle unplugged!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(String errorMessage)
    {
        // not used
    }

    @Override
    public void onInterrupted()
    {
        // not used
    }

    @Override
    public void onTimeout()
    {
        // not used
    }

    @Override
    public void onWaitingForCardSwipe()
    {
        // not used
    }

    @Override
    public void onDecodingStart()
    {
        // not used
    }
    
    @Override
    public void onDecodeCompleted(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6)
    {
        // not used
    }

    @Override
    public void onDecodeError(SwiperController.DecodeResult arg0)
    {
        // not used
    }
    
    /**
     * ElveRo related stuff....
     */
    
    private void initElveRoStuff()
    {
        // Prepares every ElveRo object up front: cart, provider, progress dialog, reader handler,
        // optional audio reader and both receivers. The receivers are only attached later, by
        // registerElveroReceivers after a successful init, so nothing listens before a credit
        // payment starts.
        mCart = new Cart();
        // The provider is bound to the configured agent and device ids and the app's version name
        // and code.
        elveroProvider = new ElveRoProvider(getApplicationContext(), TranAirSettings.getElveRoAgentId(), TranAirSettings.getElveRoDeviceId(), getTranAirApp().getVersionName(), getTranAirApp().getVersionCode());
        pDialog = new ProgressDialog(this);
        pDialog.setTitle("ElveRo");
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
        
        // The handler is created on the UI thread, so reader messages run there. The codes are: 1
        // reader event, 2 card data read, 3 parse or device open error.
        Handler elveroHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Index.READER_STATE_CHANGED:
                        // reader event
                        switch (msg.arg1) {
                            case Index.READER_STATE_CONNECTING:
                                Toast.makeText(PaymentActivity.this, "Detecting swipe", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        break;

                    case Index.CARD_SWIPED:
                        // card data read
                        prepareEncryptedElveroTransaction(msg);
                        break;
    
                    case Index.CARD_SWIPED_ERROR_PARSING:
                        Toast.makeText(PaymentActivity.this, "Error Parsing Card", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        
        // The audio-jack reader is created only when no HAL swipe is installed. Otherwise
        // elveroSwipe stays null and the audio start/stop calls do nothing.
        if (halSwipe == null) {
            // no HAL swipe installed, use the audio jack reader
            AudioManager audioMgr = (AudioManager)getSystemService(AUDIO_SERVICE);
            elveroSwipe = new ElveRoReader(this, elveroHandler, audioMgr);
        }
        
        processingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String transId, message, amount, error;
                String approval = "";
                int code;
    
                // The "dial_card_action" extra selects the server outcome. Unlisted values are
                // ignored.
                int serverResponse = intent.getExtras().getInt("dial_card_action");
    
                switch (serverResponse) {
                    // Approval reads the ids, the approval number and the messages, then treats
                    // any non-empty "duplicate" extra as a duplicate warning. A null or empty
                    // value means no duplicate.
                    case ElveRoConstant.SERVER_PROCESS_TRANSACTION_APPROVED:
                        Log.d("ElveRo", "SERVER_PROCESS_TRANSACTION_APPROVED");
    
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
    
                        transId = intent.getExtras().getString("transactionId");
                        approval = intent.getExtras().getString("approval");
                        amount = intent.getExtras().getString("amountProceed");
                        message = intent.getExtras().getString("processingMessage");
                        error = intent.getExtras().getString("message");
                        code = intent.getExtras().getInt("code");
    
                        String val = intent.getExtras().getString("duplicate");
                        boolean duplicate = val != null && !val.isEmpty();
    
                        processingSucceed(transId, approval, message, amount, code, error, duplicate);
    
                        break;
                    // Decline reads no approval, so approval stays as the empty string it started
                    // with. processingSucceed stores that on the transaction and then takes its
                    // Declined branch, unless the duplicate flag sends it to the duplicate prompt.
                    case ElveRoConstant.SERVER_PROCESS_TRANSACTION_DECLINED:
                        Log.d("ElveRo", "SERVER_PROCESS_TRANSACTION_DECLINED");
    
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
    
                        transId = intent.getExtras().getString("transactionId");
                        message = intent.getExtras().getString("processingMessage");
                        amount = intent.getExtras().getString("amountProceed");
                        error = intent.getExtras().getString("message");
                        code = intent.getExtras().getInt("code");
    
                        val = intent.getExtras().getString("duplicate");
                        duplicate = val != null && !val.isEmpty();
    
                        processingSucceed(transId, approval, message, amount, code, error, duplicate);
                        break;
                    case ElveRoConstant.SERVER_PROCESS_TRANSACTION_FAILED:
                        Log.d("ElveRo", "SERVER_PROCESS_TRANSACTION_FAILED");
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        
                        error = intent.getExtras().getString("message");
                        code = intent.getExtras().getInt("code");
                        processingFailed(error, code);
    
                        break;
                    // The progress text shows the masked card number and the cart total, converted
                    // from integer cents back to a formatted amount. mCart already holds the
                    // transaction built by a prepare method.
                    case ElveRoConstant.SERVER_PROCESS_TRANSACTION_STARTED:
                        Log.d("ElveRo", "SERVER_PROCESS_TRANSACTION_STARTED");
                        String label = "Processing Card " + mCart.getTransaction(0).getCardInfo().getCardNumberMasked() + "\n" + "for " + Index.getAmountFormatted(Index.intAmountToDouble(mCart.getTotalTransactionAmountToProcess()), true, true);
                        pDialog.setMessage(label);
                        pDialog.show();
                        break;
                }
            }
        };
    
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
    
                if (action != null) {
                    // A headset plug event with state 1 starts the audio reader; any other state
                    // stops it. Audio becoming noisy also stops it.
                    if (action.equals("android.intent.action.HEADSET_PLUG")) {
                        // for when a headset is plugged in and off
                        int state = intent.getIntExtra("state", 0);
    
                        Log.d("TranAir", "headset state: " + state);
    
                        if (state == 1) {
                            startAudioDevice();
                        } else {
                            stopAudioDevice();
                        }
                    } else if (action.equals("android.media.AUDIO_BECOMING_NOISY")) {
                        stopAudioDevice();
                    }
                }
            }
        };
    }

    // Initiate starting of audio device
    public void startAudioDevice() {
        // Does nothing unless the audio reader exists, which happens only under ElveRo without a
        // HAL swipe.
        if ( elveroSwipe != null ) {
            elveroSwipe.start();
        }
    }

    // Stop whatever is playing.
    public void stopAudioDevice() {
        // Stops the reader only while it reports its power sound playing, so repeated stops are
        // harmless.
        if (elveroSwipe != null && elveroSwipe.isPlayingPowerSound()) {
            elveroSwipe.stop();
        }
    }

    /**
     * Handles approved and declined server replies. It stores the ids on transaction 0, then
     * either asks about a duplicate, reports a decline, or records an approval as the job's
     * payment result and shows the auth code dialog. An empty approval number is the only sign of
     * a decline.
     */
    public void processingSucceed(String transId, String approval, String message, String amount, int code, String error, boolean duplicate) {
        Log.d("ElveRo", "approval code: " + approval);
        Log.d("ElveRo", "error code: " + code);
        Log.d("ElveRo", "error message: " + error);
        String messageCodeSummary;
        mCart.getTransaction(0).setTransactionId(transId);
        mCart.getTransaction(0).setApprovalNumber(approval);
        mCart.getTransaction(0).setProcessingMessage(message);

        String time = "", date = "";

        // The duplicate prompt uses "declined" or "approved" wording depending on whether an
        // approval number came back. It adds date and time only when both were filled. If the
        // parse throws, time is cleared and the shorter form is used. Yes leads to askAgain; No
        // just closes.
        if (duplicate) {

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US);
                Date d3 = sdf.parse(time);

                SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm a", Locale.US);
                time = sdf1.format(d3);

                SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                date = sdf2.format(d3);

            } catch (Exception e) {

                time = "";
            }

            if (!date.equals("") && !time.equals("")) {
                if (approval.equals("")) {
                    messageCodeSummary = "A transaction in the amount of " + Index.getAmountFormatted(mCart.getTotalTransactionAmountToProcess(), true, true) + " was already declined for this card on " + date + " at "
                            + time + ". \n" + "Transaction " + transId + "\n" + "Would you like to proceed with the current transaction anyway?";
                } else {
                    messageCodeSummary = "A transaction in the amount of " + Index.getAmountFormatted(mCart.getTotalTransactionAmountToProcess(), true, true) + " was already approved for this card on " + date + " at "
                            + time + ". \n" + "Transaction " + transId + "\n" + "Approval " + approval + "\n" + "Would you like to proceed with the current transaction anyway?";
                }
            } else {
                if (approval.equals("")) {
                    messageCodeSummary = "A transaction in the amount of " + Index.getAmountFormatted(mCart.getTotalTransactionAmountToProcess(), true, true) + " was already declined for this card. \n" + "Transaction "
                            + transId + "\n" + "Would you like to proceed with the current transaction anyway?";
                } else {
                    messageCodeSummary = "A transaction in the amount of " + Index.getAmountFormatted(mCart.getTotalTransactionAmountToProcess(), true, true) + " was already approved for this card. \n" + "Transaction "
                            + transId + "\n" + "Approval " + approval + "\n" + "Would you like to proceed with the current transaction anyway?";
                }
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("DUPLICATE REQUEST");
            alertDialogBuilder.setMessage(messageCodeSummary).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    askAgain();
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else {

            // After a decline the receivers stay registered and OK replaces the cart. The next
            // swipe then builds a fresh one-item transaction without another init.
            if (mCart.getTransaction(0).getApprovalNumber().equals("")) {
                messageCodeSummary = "Declined";
                messageCodeSummary += "\nTransaction: " + transId;

                if (!message.equals("")) {
                    messageCodeSummary += "\nMessage: " + message;
                }

                if (!error.equals("")) {
                    messageCodeSummary += "\nError: " + error + " (" + code + ")";
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Result");
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage(messageCodeSummary).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mCart = new Cart();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            } else {
            
                // turn off audio stuff
                unregisterElveroReceivers();
                
                messageCodeSummary = "Approved";
                messageCodeSummary += "\nTransaction: " + transId;
                messageCodeSummary += "\nApp: " + mCart.getTransaction(0).getApprovalNumber();

                if (!message.equals("")) {
                    messageCodeSummary += "\nMessage: " + message;
                }
 
                if (!error.equals("")) {
                    messageCodeSummary += "\nError: " + error + " (" + code + ")";
                }
                
                // setup payment result
                PaymentResult result = new PaymentResult();
                // The job's payment result is replaced with the ElveRo approval, so receipts and
                // the auth dialog show this transaction's reference and approval numbers.
                result.setPaymentMethod(PaymentMethod.CREDIT);
                result.setReferenceNo(transId);
                result.setAuthorizationNo(mCart.getTransaction(0).getApprovalNumber());
                result.setCardNo(mCart.getTransaction(0).getCardInfo().getCardNumberMasked());
                result.setComplete(true);
                job.setPaymentResult(result);
                
                showAuthCodeDialog();
            }
        }
    }

    /**
     * Second confirmation for a duplicate. Only its positive button resubmits, with force true, so
     * the server processes the transaction despite the duplicate.
     */
    public void askAgain() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("DUPLICATE REQUEST");
        alertDialogBuilder.setMessage("Are you sure you wish to proceed with a potentially duplicate transaction?").
              setCancelable(false).setPositiveButton("Yes, complete transaction", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                startElveroProcessing(true);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows the error text and code. OK replaces the cart so the next swipe starts a clean
     * transaction. The receivers stay attached.
     */
    public void processingFailed(String error, int code) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Result");
        alertDialogBuilder.setCancelable(false);
        // set dialog message
        alertDialogBuilder
        .setMessage("Processing Failed - " + error + " (Code: " + code + ")")
        .setCancelable(false)
        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                mCart = new Cart();
                dialog.cancel();
     
            }
        });
     
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
     
        // show it
        alertDialog.show();
    }
    
    /**
     * Shows the reference and authorization numbers just stored on the job. A split job prints its
     * pre-auth receipt and asks how the remainder is collected. Otherwise the normal receipt
     * prompts follow.
     */
    public void showAuthCodeDialog()
    {
        new AlertDialog.Builder(this).setTitle("Payment Successful").setMessage("Transaction: " + job.getPaymentResult().getReferenceNo() + "\n" + "Auth code: "
                + job.getPaymentResult().getAuthorizationNo()).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if ( job.hasSplit() ) {
                    printReceipt(ReceiptType.PRE_AUTH);
                    showDialog(DIALOG_SPLIT_PAYMENT_METHOD);
                }
                else {
                    // This handles "first time" printing of receipt(s).
                    printReceipts();
                }
            }
        }).show();
    }
    
    /**
     * Shows the swipe prompt and attaches the receivers once. headsetReceiver is registered with
     * the context for the system headset and noisy-audio broadcasts, and only when the audio
     * reader is in use. processingReceiver listens through LocalBroadcastManager for
     * "DIAL_CARD_PROVIDER".
     */
    private void registerElveroReceivers() {
        
        // Every successful ElveRo init shows the swipe prompt, even when the receivers are
        // already registered.
        showDialog(DIALOG_SWIPE);
        
        if (!elveroReceiversRegistered) {
            if (halSwipe == null) {
                Log.d("ELVERO", "registering headset receiver");
                registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            }
            
            Log.d("ELVERO", "registering processing receiver");
            LocalBroadcastManager.getInstance(this).registerReceiver(processingReceiver, new IntentFilter("DIAL_CARD_PROVIDER"));
            
            elveroReceiversRegistered = true;
        }
    }
    
    /**
     * Removes the swipe prompt every time, and detaches the receivers only when they are attached.
     * A single unregisterReceiver call removes headsetReceiver under both of its filters.
     */
    private void unregisterElveroReceivers() {
        
        // dismiss the swipe prompt
        removeDialog(DIALOG_SWIPE);
        
        if (elveroReceiversRegistered) {
            if (halSwipe == null) {
                Log.d("ELVERO", "unregistering headset receiver");
                unregisterReceiver(headsetReceiver);
            }
            
            Log.d("ELVERO", "unregistering processing receiver");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(processingReceiver);
            
            elveroReceiversRegistered = false;
        }
    }
}
