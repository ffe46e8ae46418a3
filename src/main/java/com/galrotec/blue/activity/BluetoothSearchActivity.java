/*
 * Collects the devices MainActivity can link to. onCreate lists the bonded devices, then binds
 * BluetoothLeService, and the bind's callback starts an LE scan that feeds more devices through
 * the same addDevice path. The device list and the adapter grow in step, so a tapped position
 * indexes both, and bondedCount splits the positions into classic and LE. A tap returns the
 * device's name and address with a result code that names the link to use, and onDestroy stops the
 * scan if the service was reached.
 */
package com.galrotec.blue.activity;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galrotec.blue.R;
import com.galrotec.blue.service.BluetoothLeService;
import com.galrotec.blue.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's bonded classic devices and the LE devices that BluetoothLeService's scan finds,
 * each once, and returns the one tapped to MainActivity.
 */
public class BluetoothSearchActivity extends ListActivity {
    /**
     * Parallel to the adapter's rows: entry i is the device shown on row i, which onListItemClick
     * relies on.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    // The bonded devices come first in the list, the scanned LE devices after them
    private int bondedCount;
    private ArrayAdapter<String> adapter;
    private BluetoothLeService mBluetoothLeService;

    /**
     * Each scan result goes through addDevice, so a device the scan reports many times is listed
     * once.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addDevice(result.getDevice());
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The scan starts only once the service is bound; until then only the bonded devices
            // are shown.
            mBluetoothLeService.startScan(scanCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_search);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            addDevice(device);
        }
        // Taken before the bind, so it counts the bonded devices alone and every later row came
        // from the scan.
        bondedCount = devices.size();
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // mBluetoothLeService is still null when the activity ends before the bind completes, and
        // then no scan was started.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.stopScan(scanCallback);
        }
        unbindService(serviceConnection);
        super.onDestroy();
    }

    private void addDevice(BluetoothDevice device) {
        // contains uses BluetoothDevice.equals, which compares addresses, so a bonded device that
        // the scan also finds keeps its bonded row and is returned as classic.
        if (!devices.contains(device)) {
            devices.add(device);
            adapter.add(device.getName() + "\n" + device.getAddress());
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        BluetoothDevice device = devices.get(position);
        // For example, with 2 bonded devices, rows 0 and 1 give RESULT_CONNECT_DEVICE and row 2
        // gives RESULT_CONNECT_BLE.
        setResult(position < bondedCount ? Constants.RESULT_CONNECT_DEVICE : Constants.RESULT_CONNECT_BLE,
                new Intent().putExtra(Constants.EXTRAS_DEVICE_NAME, device.getName())
                        .putExtra(Constants.EXTRAS_DEVICE_ADDRESS, device.getAddress()));
        finish();
    }
}
