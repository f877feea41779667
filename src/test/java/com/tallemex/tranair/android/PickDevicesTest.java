package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.tallemex.hal.bluetooth.client.Client;
import com.tallemex.hal.bluetooth.common.ConnectorState;
import com.tallemex.hal.drivers.P2030R;
import com.tallemex.hal.drivers.P25;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.device.hal.DeviceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PickDevicesTest extends DeviceTestBase {

    @Test
    public void discoverPickAndSaveBuildsTheDevices() {
        startToHome();
        launch(BluetoothConfigActivity2.class, new Intent(app, BluetoothConfigActivity2.class));

        click(R.id.discoverButton);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        found(METER_ADDR, "Pulsar");
        found(PRINTER_ADDR, "P25");
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals("Discovered 2 device(s)", ShadowToast.getTextOfLatestToast());

        pick(R.id.meterPickButton, R.id.meterDriverSpinner, METER_ADDR + " (Pulsar)", "Pulsar P2030R");
        pick(R.id.printerPickButton, R.id.printerDriverSpinner, PRINTER_ADDR + " (P25)", "Blue Bamboo P25");
        pick(R.id.swipePickButton, R.id.swipeDriverSpinner, PRINTER_ADDR + " (P25)", "Blue Bamboo P25");
        click(R.id.saveButton);
        settle();

        assertEquals("Pulsar P2030R&" + METER_ADDR, TranAirSettings.getMeterConfig());
        assertEquals("Blue Bamboo P25&" + PRINTER_ADDR, TranAirSettings.getSwipeConfig());
        assertEquals(PRINTER_ADDR + " (P25)", TranAirSettings.getPrinterDescription());
        DeviceManager devices = DeviceManager.getInstance(app);
        assertTrue(devices.getMeter() instanceof P2030R);
        assertTrue(devices.getPrinter() instanceof P25);
        assertSame(devices.getPrinter(), devices.getSwipe());
        waitUntil("a connection to each address", () -> {
            List<String> connected = new ArrayList<String>();
            for (Client c : devices.getClients()) {
                if (c.getRemoteState() == ConnectorState.CONNECTED) {
                    connected.add(c.getAddress());
                }
            }
            return connected.size() == 2 && connected.contains(METER_ADDR) && connected.contains(PRINTER_ADDR);
        });
    }

    private void found(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** The pick button's list of devices, the device, then the driver in the slot's spinner. */
    private void pick(int button, int spinner, String device, String driver) {
        click(button);
        AlertDialog list = (AlertDialog) dialog();
        ListAdapter items = list.getListView().getAdapter();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            shown.add(items.getItem(i).toString());
        }
        assertTrue(shown.toString(), shown.contains(device));
        shadowOf(list).clickOnItem(shown.indexOf(device));
        idle();
        Spinner drivers = (Spinner) top().findViewById(spinner);
        for (int i = 0; i < drivers.getCount(); i++) {
            if (drivers.getItemAtPosition(i).equals(driver)) {
                drivers.setSelection(i);
            }
        }
        assertEquals(driver, drivers.getSelectedItem());
    }
}
