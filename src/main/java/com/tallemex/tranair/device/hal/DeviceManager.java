/*
 * Keeps one application-wide set of up to three peripheral drivers (meter, printer and swipe)
 * built from configuration strings. instantiateDevices reads each config as a driver name, "&",
 * then an address optionally followed by a space and more text. It then tears down the previous
 * drivers and creates new ones through SupportedDevices. Slots with the same driver and address
 * share one driver object, and Bluetooth drivers at the same address share one started Client. The
 * getters return what the last instantiateDevices call set, or null for a slot that is
 * unconfigured or failed.
 */
package com.tallemex.tranair.device.hal;

import android.content.Context;

import com.tallemex.hal.bluetooth.client.Client;
import com.tallemex.hal.bluetooth.service.ConnectorService;
import com.tallemex.hal.devices.Meter;
import com.tallemex.hal.devices.MeterListener;
import com.tallemex.hal.devices.Printer;
import com.tallemex.hal.devices.Swipe;
import com.tallemex.hal.drivers.BluetoothDriver;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.android.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DeviceManager {
    public static final String DEVICE_SETTINGS_DELIMITER = "&";

    private static DeviceManager instance;
    private static final String TAG = DeviceManager.class.getSimpleName();

    /**
     * Indexes into devices, clients and keys; the config array in instantiateDevices uses the same
     * order.
     */
    private static final int METER = 0;
    private static final int PRINTER = 1;
    private static final int SWIPE = 2;

    private static final String[] keys = {"meter", "printer", "swipe"};

    private final Context context;
    /**
     * Stored as Object because the three slots hold different device types; the getters cast by
     * index.
     */
    private final Object[] devices = new Object[3];
    private final Client[] clients = new Client[3];
    /**
     * Distinct clients from the most recent instantiateDevices call.
     */
    private final Set<Client> uniqueClients = new HashSet<Client>();

    private DeviceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DeviceManager getInstance(Context context) {
        if (instance == null) {
            // Only the first call's context is kept; contexts passed to later calls are ignored.
            instance = new DeviceManager(context.getApplicationContext());
        }
        return instance;
    }

    public void instantiateDevices(MeterListener listener) {
        String[] driverNames = new String[3];
        String[] addresses = new String[3];
        String[] config = {
                TranAirSettings.getMeterConfig(),
                TranAirSettings.getPrinterConfig(),
                TranAirSettings.getSwipeConfig()
        };

        for (int i = 0; i < 3; i++) {
            Log.d(TAG, "configured " + keys[i] + ": " + config[i]);
            // For example, "drv&addr extra" splits into "drv" and "addr extra", and the next split
            // gives the address "addr". A config with no "&" leaves the slot's driver name null,
            // so the slot is not built.
            String[] pair = config[i].split(DEVICE_SETTINGS_DELIMITER, 2);
            if (pair.length == 2) {
                String[] server = pair[1].split(" ", 2);
                // An address part that starts with a space yields an empty address, and that slot
                // is skipped below.
                if (server.length > 0) {
                    driverNames[i] = pair[0];
                    addresses[i] = server[0];
                    Log.d(TAG, "parsed driver = \"" + driverNames[i]
                        + "\", address=\"" + addresses[i] + "\"");
                }
            }
        }

        // Remove previous listeners
        if (getMeter() != null) getMeter().removeMeterListeners();
        // Listeners are removed before the old drivers are dropped, so those drivers do not keep
        // reporting to earlier listeners.
        if (getPrinter() != null) getPrinter().removePrinterListeners();
        if (getSwipe() != null) getSwipe().removeSwipeListeners();

        // Destroy previous devices
        for (int i = 0; i < 3; i++) {
            if (devices[i] != null) {
                // Bluetooth drivers are detached and their clients destroyed; other drivers are
                // simply dropped.
                if (devices[i] instanceof BluetoothDriver) {
                    ((BluetoothDriver) devices[i]).detach();
                    clients[i].destroy();
                    clients[i] = null;
                }
                devices[i] = null;
            }
        }

        Map<String, Object> instantiated = new HashMap<String, Object>();
        Map<String, Client> clientMap = new HashMap<String, Client>();
        for (int i = 0; i < 3; i++) {
            // A slot is built only when it has both a driver name and a non-empty address.
            if (driverNames[i] != null && !addresses[i].isEmpty()) {
                // Keying on driver name plus address makes two slots configured as, for example,
                // "drv&addr" share one driver instance and its client.
                String key = driverNames[i] + addresses[i];
                if (instantiated.containsKey(key)) {
                    devices[i] = instantiated.get(key);
                    if (devices[i] instanceof BluetoothDriver) {
                        clients[i] = ((BluetoothDriver) devices[i]).getClient();
                    } else {
                        clients[i] = null;
                    }
                } else {
                    Class<?> clazz = SupportedDevices.getDriverClass(driverNames[i]);
                    if (clazz != null) {
                        Log.d("DeviceManager", "creating instance of " + clazz.getSimpleName());
                        try {
                            // Needs a public no-argument constructor. On any failure the slot
                            // stays null, and continue skips the Swipe context step and the slot's
                            // logging.
                            devices[i] = clazz.newInstance();
                            instantiated.put(key, devices[i]);
                        } catch (Exception e) {
                            Log.d(TAG, "error instantiating " + driverNames[i], e);
                            continue;
                        }

                        if (devices[i] instanceof BluetoothDriver) {
                            BluetoothDriver<?> driver = (BluetoothDriver<?>) devices[i];
                            // Clients are keyed by address alone, so different drivers on the same
                            // address share one connection, created with the first driver's
                            // service UUID.
                            if (clientMap.containsKey(addresses[i])) {
                                clients[i] = clientMap.get(addresses[i]);
                            } else {
                                UUID uuid = driver.getServiceUuid();
                                clients[i] = new Client(addresses[i], uuid, context, ConnectorService.class);
                                clientMap.put(addresses[i], clients[i]);
                                clients[i].start();
                            }
                            driver.attach(clients[i]);
                        } else {
                            clients[i] = null;
                        }
                    }
                }

                if (devices[i] instanceof Swipe && ((Swipe) devices[i]).needsContext()) {
                    ((Swipe) devices[i]).setContext(context);
                }
            }

            Log.d(TAG, keys[i] + " device: " + devices[i]);
            Log.d(TAG, keys[i] + " client: " + clients[i]);
        }

        // Replaced only after every slot is built, so getClients reflects just the current
        // configuration.
        uniqueClients.clear();
        uniqueClients.addAll(clientMap.values());

        // Always re-add meter listener
        if (devices[METER] != null)
            ((Meter) devices[METER]).addMeterListener(listener);
    }

    public Meter getMeter() {
        return (Meter) devices[METER];
    }

    public Printer getPrinter() {
        return (Printer) devices[PRINTER];
    }

    public Swipe getSwipe() {
        return (Swipe) devices[SWIPE];
    }

    public Collection<Client> getClients() {
        // Returns a copy, so callers cannot change the internal set.
        return new HashSet<Client>(uniqueClients);
    }
}
