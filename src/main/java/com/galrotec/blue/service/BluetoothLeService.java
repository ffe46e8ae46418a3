/*
 * Owns one GATT connection at a time and reports its life to the app by package-scoped broadcasts.
 * A connection triggers service discovery, and discovery looks for the send and read
 * characteristics by the UUIDs in Constants. Only when both are found and notifications on the
 * read one are switched on does READY go out and write become usable. Notifications on the read
 * characteristic go out as DATA_AVAILABLE with the value bytes. MainActivity and
 * BluetoothSearchActivity reach the service through LocalBinder; the search uses only startScan
 * and stopScan, which also keep isDiscoverying up to date.
 */
package com.galrotec.blue.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.galrotec.blue.util.Constants;

import java.util.UUID;

/**
 * Bound service that holds the GATT link to the bed: it connects, finds the send and read
 * characteristics, writes frames and hands on the notifications, telling MainActivity by
 * broadcasts. It also runs the LE scan of the device search.
 */
public class BluetoothLeService extends Service {
    public static final String ACTION_GATT_CONNECTED = "com.galrotec.blue.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.galrotec.blue.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_READY = "com.galrotec.blue.ACTION_GATT_READY";
    public static final String ACTION_DATA_AVAILABLE = "com.galrotec.blue.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.galrotec.blue.EXTRA_DATA";
    /**
     * The standard descriptor through which a client turns on a characteristic's notifications at
     * the device.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * True while the LE scan of the device search runs.
     */
    public boolean isDiscoverying;

    private final IBinder binder = new LocalBinder();
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set only after discovery has found both characteristics; write depends on it.
     */
    private BluetoothGattCharacteristic sendCharacteristic;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED, null);
                // CONNECTED goes out before discovery, so MainActivity can have mConnected true
                // while init is still false.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only these two final states are reported; the states in between pass silently.
                broadcast(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // If several characteristics share a UUID, the last one found is kept.
            BluetoothGattCharacteristic send = null;
            BluetoothGattCharacteristic read = null;
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    String uuid = characteristic.getUuid().toString();
                    if (Constants.UUID_SEND_CHARACTERISTIC.equals(uuid)) {
                        send = characteristic;
                    } else if (Constants.UUID_READ_CHARACTERISTIC.equals(uuid)) {
                        read = characteristic;
                    }
                }
            }
            // setCharacteristicNotification enables delivery on the phone's side only; the
            // descriptor write below asks the device itself to notify.
            if (send != null && read != null && gatt.setCharacteristicNotification(read, true)) {
                BluetoothGattDescriptor descriptor = read.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                // Without the descriptor no write is made, yet READY is still sent.
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
                sendCharacteristic = send;
                broadcast(ACTION_GATT_READY, null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read off the characteristic object, so MainActivity gets whatever was
            // last set on it.
            broadcast(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }
    };

    private void broadcast(String action, byte[] data) {
        // setPackage keeps the broadcast inside this app, which MainActivity's receiver,
        // registered as not exported, needs.
        sendBroadcast(new Intent(action).setPackage(getPackageName()).putExtra(EXTRA_DATA, data));
    }

    public void connect(String address) {
        if (mBluetoothGatt != null) {
            // Closing the previous client first leaves at most one GATT connection.
            mBluetoothGatt.close();
        }
        mBluetoothGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .connectGatt(this, false, gattCallback);
    }

    public void write(byte[] value) {
        sendCharacteristic.setValue(value);
        // writeCharacteristic queues the write and returns at once.
        mBluetoothGatt.writeCharacteristic(sendCharacteristic);
    }

    public void startScan(ScanCallback callback) {
        isDiscoverying = true;
        // The caller's callback receives the results directly; this service keeps none of them.
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(callback);
    }

    public void stopScan(ScanCallback callback) {
        isDiscoverying = false;
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(callback);
    }
}
