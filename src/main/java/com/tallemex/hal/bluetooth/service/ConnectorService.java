/*
 * An Android service that keeps one Connector per address and UUID pair and hands out that
 * connector's binder. onBind reads the address and UUID from the Intent extras, creates and starts
 * a connector for a new pair, and reuses the existing one otherwise. onUnbind destroys the pair's
 * connector, and onDestroy destroys all of them.
 */
package com.tallemex.hal.bluetooth.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.tallemex.hal.bluetooth.common.ConnectorState;
import com.tallemex.hal.bluetooth.common.ServiceBinding;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorService extends Service {

    private final Logger log = LoggerFactory.getLogger(getClass().getSimpleName());
    /**
     * Keyed by "<address> <uuid>" exactly as given in the extras. Entries leave the map only
     * through the pruning in onBind.
     */
    private final Map<String, Connector> connectors = new HashMap<String, Connector>();
    private BluetoothAdapter adapter;

    @Override
    public void onCreate() {
        super.onCreate();
        adapter = BluetoothAdapter.getDefaultAdapter();
        log.debug("service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Connector connector : connectors.values()) {
            connector.destroy();
        }
        log.debug("service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        BluetoothDevice device;
        UUID uuid;

        //
        // prune destroyed connectors
        //
        for (Iterator<String> it = connectors.keySet().iterator(); it.hasNext(); ) {
            String v = it.next();
            if (connectors.get(v).getState() == ConnectorState.DESTROYED) {
                it.remove();
            }
        }        
        //
        // parse input
        //
        String address = intent.getStringExtra(ServiceBinding.EXTRA_ADDRESS);
        log.debug("address = {}", intent.getStringExtra(ServiceBinding.EXTRA_ADDRESS));
        String uuidString = intent.getStringExtra(ServiceBinding.EXTRA_UUID);
        log.debug("uuidString = {}", intent.getStringExtra(ServiceBinding.EXTRA_UUID));
        try {
            // getRemoteDevice and UUID.fromString reject malformed text with
            // IllegalArgumentException, and the bind then gets no binder.
            device = adapter.getRemoteDevice(address);
            uuid = UUID.fromString(uuidString);
        } catch (IllegalArgumentException e) {
            return null;
        }
        //
        // create a new connector (or re-use an existing one)
        //
        String key = address + " " + uuidString;
        if (!connectors.containsKey(key)) {
            Connector connector = new Connector(device, uuid);
            connector.start();
            connectors.put(key, connector);
        }
        // getBinder blocks until the connector has its messenger.
        return connectors.get(key).getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	Log.d("UNBIND", "destroying connector");
        String address = intent.getStringExtra(ServiceBinding.EXTRA_ADDRESS);
        String uuidString = intent.getStringExtra(ServiceBinding.EXTRA_UUID);
        String key = address + " " + uuidString;
        // Android calls this once the last client bound with this Intent has unbound. The
        // connector is destroyed rather than kept, and a later bind creates a new one after
        // pruning.
        if (connectors.containsKey(key)) {
            connectors.get(key).destroy();
        }
        // Returning false means onRebind is not called for this Intent.
        return false;
    }
}
