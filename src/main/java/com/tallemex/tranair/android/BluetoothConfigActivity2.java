/*
 * Lets the user choose a driver and a Bluetooth address for each of three peripherals (meter,
 * printer and card swipe) and saves the choices to TranAirSettings. onCreate builds a
 * DiscoveryHelper and fills the widgets from the saved settings. The discover button starts a scan
 * whose callbacks fill the shared nearbyDevices map and show or hide a progress dialog. Each pick
 * button merges that map with the saved addresses into a chooser that writes "ADDRESS (name)" into
 * a read-only field. Save parses those fields, stores a config string, spinner index and
 * description per device, then re-creates the devices through DeviceManager.
 */
package com.tallemex.tranair.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.tallemex.hal.bluetooth.DiscoveryHelper;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.device.hal.DeviceManager;
import com.tallemex.tranair.device.hal.SupportedDevices;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothConfigActivity2 extends NotificationBarActivity
    implements DiscoveryHelper.Callback{

    private final String tag = this.getClass().getSimpleName();

    private static final String NO_DEVICE="<no device>";
    private DiscoveryHelper discoveryHelper;
    private ProgressDialog discoveringDialog;
    /**
     * Static, so the scan results are shared by every instance of this activity and survive the
     * activity being recreated; keyed by address, so repeated reports of one device collapse into
     * one entry holding the latest name.
     */
    private static final  Map<String, String> nearbyDevices = new HashMap<String, String>();
    private EditText meterAddressText, printerAddressText, swipeAddressText;
    private Spinner meterDriverSpinner, printerDriverSpinner, swipeDriverSpinner;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.bluetooth_config_2);

        try {
            // If construction throws, discoveryHelper stays null; every later use checks for null,
            // so scanning is disabled but the pick dialogs still offer the saved addresses.
            discoveryHelper = new DiscoveryHelper(this, this);
        }
        catch (IOException ioe) {
            Toast.makeText(this, ioe.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("TranAir", ioe.getMessage());
        }

        initLayout();
    }

    private void initLayout() {

        int[] ids = new int[] { R.id.saveButton, R.id.cancelButton, R.id.discoverButton,
                R.id.meterPickButton, R.id.printerPickButton, R.id.swipePickButton };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }

        meterAddressText = (EditText) findViewById(R.id.meterAddressText);
        printerAddressText = (EditText) findViewById(R.id.printerAddressText);
        swipeAddressText = (EditText) findViewById(R.id.swipeAddressText);

        // read-only; addresses are filled in through the pick dialog
        meterAddressText.setEnabled(false);
        meterAddressText.setFocusable(false);
        printerAddressText.setEnabled(false);
        printerAddressText.setFocusable(false);
        swipeAddressText.setEnabled(false);
        swipeAddressText.setFocusable(false);

        meterAddressText.setText(TranAirSettings.getMeterDescription());
        printerAddressText.setText(TranAirSettings.getPrinterDescription());
        swipeAddressText.setText(TranAirSettings.getSwipeDescription());

        Log.d("TranAir", "swipeAddressText: " + swipeAddressText);

        meterDriverSpinner = (Spinner) findViewById(R.id.meterDriverSpinner);
        List<CharSequence> meters = SupportedDevices.getMeterNames();
        // Putting NO_DEVICE at position 0 shifts every driver by one, so a stored index of 0 means
        // no device and the first supported meter is index 1; the list returned by getMeterNames
        // must therefore accept insertion.
        meters.add(0, NO_DEVICE);
        ArrayAdapter<CharSequence> meterDriverAdapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item, meters);
        meterDriverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        meterDriverSpinner.setAdapter(meterDriverAdapter);
        // The index was stored by doSave as a spinner position, so it selects the right driver
        // only while the supported-name list keeps the same order.
        meterDriverSpinner.setSelection(TranAirSettings.getMeterIndex());

        printerDriverSpinner = (Spinner) findViewById(R.id.printerDriverSpinner);
        List<CharSequence> printers = SupportedDevices.getPrinterNames();
        printers.add(0, NO_DEVICE);
        ArrayAdapter<CharSequence> printerDriverAdapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item, printers);
        printerDriverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        printerDriverSpinner.setAdapter(printerDriverAdapter);
        printerDriverSpinner.setSelection(TranAirSettings.getPrinterIndex());

        swipeDriverSpinner = (Spinner) findViewById(R.id.swipeDriverSpinner);
        List<CharSequence> swipers = SupportedDevices.getSwipeNames();
        swipers.add(0, NO_DEVICE);

        for(CharSequence sw : swipers){
            Log.d("TranAir", "Swiper: " +sw);
        }

        ArrayAdapter<CharSequence> swipeDriverAdapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item, swipers);
        swipeDriverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        swipeDriverSpinner.setAdapter(swipeDriverAdapter);
        swipeDriverSpinner.setSelection(TranAirSettings.getSwipeIndex());

        connectionStatus = (LinearLayout)findViewById(R.id.connection_status);
        airplanemodeStatus = (LinearLayout)findViewById(R.id.airplane_mode);

        btStatus = (LinearLayout)findViewById(R.id.bluetooth_status);
        gpsStatus = (LinearLayout)findViewById(R.id.gps_status);
        cellStatus = (LinearLayout)findViewById(R.id.cell_status);
        batteryStatus = (LinearLayout)findViewById(R.id.battery_status);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so discovery callbacks arrive only
        // while the activity is visible.
        if (discoveryHelper != null) discoveryHelper.register();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (discoveryHelper != null) discoveryHelper.unregister();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        case R.id.meterPickButton:
            showPickDialog("Meter", meterAddressText);
            break;

        case R.id.printerPickButton:
            showPickDialog("Printer", printerAddressText);
            break;

        case R.id.swipePickButton:
            showPickDialog("Swipe", swipeAddressText);
            break;

        case R.id.saveButton:
            doSave();
            finish();
            break;

        case R.id.cancelButton:
            finish();
            break;

        case R.id.discoverButton:
            if (discoveryHelper != null) {
                // Cancelling first makes a press during a running scan restart it instead of
                // leaving the old scan running.
                discoveryHelper.cancelDiscovery();
                discoveryHelper.startDiscovery();
            }
            break;

        default:
            Log.w("TranAir", "reached default case in onClick(...)");
        }
    }

    /**
     * Reads the three driver spinners and address fields and writes three settings per device; the
     * device rebuild at the end relies on all of them being written first.
     */
    private void doSave() {

        String selectedMeterName = (String)meterDriverSpinner.getSelectedItem();
        String selectedPrinterName = (String)printerDriverSpinner.getSelectedItem();
        String selectedSwipeName = (String)swipeDriverSpinner.getSelectedItem();

        // Keeps only the text before the first space, so "00:11:22:33:44:55 (Printer)" gives
        // "00:11:22:33:44:55" and an empty or cleared field gives an empty string.
        String selectedMeterMAC = meterAddressText.getText().toString().split(" ", 2)[0];
        String selectedPrinterMAC = printerAddressText.getText().toString().split(" ", 2)[0];
        String selectedSwipeMAC = swipeAddressText.getText().toString().split(" ", 2)[0];

        Log.d("TranAir#doSave()", "selectedMeterName: " + selectedMeterName);
        Log.d("TranAir#doSave()", "selectedPrinterName: " + selectedPrinterName);
        Log.d("TranAir#doSave()", "selectedSwipeName: " + selectedSwipeName);

        Log.d("TranAir#doSave()", "selectedMeterMAC: " + selectedMeterMAC);
        Log.d("TranAir#doSave()", "selectedPrinterMAC: " + selectedPrinterMAC);
        Log.d("TranAir#doSave()", "selectedSwipeMAC: " + selectedSwipeMAC);

        // Stored as "driver&address", for example "<no device>&" when no driver is chosen and the
        // field is empty.
        TranAirSettings.setMeterConfig(selectedMeterName + '&' + selectedMeterMAC);
        TranAirSettings.setPrinterConfig(selectedPrinterName + '&'+ selectedPrinterMAC);
        TranAirSettings.setSwipeConfig(selectedSwipeName + '&'+  selectedSwipeMAC);

        TranAirSettings.setMeterIndex(meterDriverSpinner.getSelectedItemPosition());
        TranAirSettings.setPrinterIndex(printerDriverSpinner.getSelectedItemPosition());
        TranAirSettings.setSwipeIndex(swipeDriverSpinner.getSelectedItemPosition());

        // The full "ADDRESS (name)" text is kept so showPickDialog can parse it back and offer the
        // device again without a new scan.
        TranAirSettings.setMeterDescription(meterAddressText.getText().toString());
        TranAirSettings.setPrinterDescription(printerAddressText.getText().toString());
        TranAirSettings.setSwipeDescription(swipeAddressText.getText().toString());

        // Re-creates the devices from the settings just written, using the application's meter
        // listener.
        DeviceManager.getInstance(getApplicationContext()).instantiateDevices(getTranAirApp().getMeterListener());

        finish();
    }

    @Override
    public void discoveryStarted() {
        // Clearing at the start means the pick dialog lists only the latest scan plus the saved
        // devices.
        nearbyDevices.clear();
        showDiscoveringDialog();
    }

    @Override
    public void discoveryFinished() {
        dismissDiscoveringDialog();
    }

    @Override
    public void deviceDiscovered(BluetoothDevice device) {
        Log.d(tag, "discovered " + device.getAddress() + " (" + device.getName() + ")");
        nearbyDevices.put(device.getAddress(), device.getName());
    }

    @Override
    public void serviceDiscovered(BluetoothDevice device, UUID service) {
        Log.i("Bluetooth", "service discovered: " + device.getAddress() + " " + service.toString());
    }

    private void showDiscoveringDialog() {
        // An existing dialog is shown again rather than built twice.
        if (discoveringDialog == null) {
            discoveringDialog = new ProgressDialog(this);
            discoveringDialog.setCancelable(false);
            discoveringDialog.setIndeterminate(true);
            discoveringDialog.setTitle("Please wait...");
            discoveringDialog.setMessage("Discovering Bluetooth Devices");
            discoveringDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    discoveryHelper.cancelDiscovery();
                }
            });
        }
        discoveringDialog.show();
    }

    private void dismissDiscoveringDialog() {
        if (discoveringDialog != null) {
            discoveringDialog.dismiss();
            // Nulling the field makes the next scan build a fresh dialog, and the toast reports
            // the count of distinct addresses found.
            discoveringDialog = null;
            Toast.makeText(this, "Discovered " + nearbyDevices.size() + " device(s)", Toast.LENGTH_LONG).show();
        }
    }

    private void showPickDialog(String device, final EditText target) {
        // A copy, so the saved entries merged in below never end up in the shared discovery
        // results.
        Map<String, String> pickDevices = new HashMap<String, String>(nearbyDevices);
        // also offer the currently configured devices, parsed from "ADDRESS (name)"
        for (String name : new String[] {
                TranAirSettings.getMeterDescription(),
                TranAirSettings.getPrinterDescription(),
                TranAirSettings.getSwipeDescription()
        }) {

            if (name.length() > 0) {
                // For "00:11:22:33:44:55 (Printer)" this yields address "00:11:22:33:44:55" and,
                // once the parentheses are stripped, name "Printer".
                String[] tmp= name.split(" ", 2);
                String address, addr_name;
                if(tmp.length ==2 ) {
                    address = tmp[0];
                    if(tmp[1].length()>0 && tmp[1].charAt(0)=='(')
                        tmp[1] = tmp[1].substring(1);

                    if(tmp[1].length()>0 && tmp[1].charAt(tmp[1].length()-1)==')')
                        tmp[1] = tmp[1].substring(0, tmp[1].length()-1);

                    addr_name = tmp[1];
                }
                else{
                    // A description with no space is taken as a bare address.
                    address = name;
                    addr_name = "name unknown";
                }
                // A name found by discovery wins over the name parsed from a saved description for
                // the same address.
                if (!pickDevices.containsKey(address)) {
                    pickDevices.put(address, addr_name);
                }
            }
        }

        if (!pickDevices.isEmpty()) {
            // The array follows HashMap iteration order, so the order of items in the dialog is
            // unspecified.
            final String[] deviceArray = new String[pickDevices.size()];
            int i = 0;
            for (Map.Entry<String, String> entry : pickDevices.entrySet()) {
                deviceArray[i] = entry.getKey() + " (" + entry.getValue() + ')';
                // The index advances inside this log call, so removing the line would leave every
                // entry written to deviceArray[0].
                Log.d("TranAir", "deviceArray["+(i)+"]: " + deviceArray[i++]);
            }
            new AlertDialog.Builder(this)
                .setTitle("Select " + device)
                .setItems(deviceArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position of the tapped item, so it indexes the same array
                        // the dialog was built from.
                        target.setText(deviceArray[which]);
                    }})
                .setNeutralButton("Clear", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        target.setText("");
                        dialog.dismiss();
                    }})
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }})
                .show();
        }
        else {
            // Reached only when no scan has found anything and no saved description is non-empty.
            new AlertDialog.Builder(this)
                .setMessage("Please run discovery to detect nearby devices.")
                .setTitle("No Devices")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }})
                .show();
        }
    }
}
