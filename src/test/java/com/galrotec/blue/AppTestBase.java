/*
 * Robolectric base for the app's tests. Before each test, BluetoothLeService's binder is
 * registered and the adapter is turned on. The helpers then set the state that
 * MainActivity.onCreate reads, the permissions and a remembered device, so they must run before
 * start. connectGatt plays the bed's side of the GATT link and leaves sendCharacteristic,
 * readCharacteristic and gatt for the tests to inspect. The touch, swipe and idle helpers drive
 * the views and the main looper.
 */
package com.galrotec.blue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.galrotec.blue.activity.MainActivity;
import com.galrotec.blue.service.BluetoothLeService;
import com.galrotec.blue.util.Constants;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

/**
 * What the tests share: Android's binding of BluetoothLeService, a phone with Bluetooth on, the
 * permissions, a remembered bed, touches, and the bed's side of the GATT link.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String ADDRESS = "00:11:22:33:44:55";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected BluetoothGattCharacteristic sendCharacteristic;
    protected BluetoothGattCharacteristic readCharacteristic;
    /**
     * Shadow of the GATT client that connectGatt answered last; tests read the app's written
     * frames from it.
     */
    protected ShadowBluetoothGatt gatt;

    @Before
    public void bindLeService() {
        bindLeService(app);
    }

    /**
     * Android binds the service itself; Robolectric is told which binder answers.
     */
    static void bindLeService(Application app) {
        // Robolectric hands this binder to the ServiceConnection of every bind to that component;
        // setupService creates a new service for each test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    protected void grant() {
        shadowOf(app).grantPermissions(Constants.PERMISSIONS_BLUETOOTH);
    }

    protected void remember(boolean ble) {
        app.getSharedPreferences(Constants.CONFIG_FILE_NAME, 0).edit()
                .putString(Constants.LAST_CONNECTED_ADDRESS, ADDRESS).putBoolean(Constants.IS_BLE, ble).commit();
    }

    protected MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks that setup left on the main looper, such as the service connection, so
        // autoConnectedBluetooth has run by the time start returns.
        idle();
        return activity;
    }

    /**
     * A start with the permissions granted and a bed remembered over BLE or classic Bluetooth.
     */
    protected MainActivity startWithBed(boolean ble) {
        grant();
        remember(ble);
        return start();
    }

    protected MainActivity startConnectedOverBle() {
        MainActivity activity = startWithBed(true);
        connectGatt();
        return activity;
    }

    protected static List<BluetoothGatt> gatts() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
    }

    /**
     * The bed answers the app's last connectGatt: it connects and offers its two characteristics.
     */
    protected void connectGatt() {
        // Takes the newest client, since each BLE connect in the app makes a new one.
        BluetoothGatt bluetoothGatt = gatts().get(gatts().size() - 1);
        sendCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(Constants.UUID_SEND_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        readCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(Constants.UUID_READ_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // Matches the descriptor that the service looks up on the read characteristic.
        readCharacteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(sendCharacteristic);
        service.addCharacteristic(readCharacteristic);
        gatt = shadowOf(bluetoothGatt);
        gatt.addDiscoverableService(service);
        // Lets setCharacteristicNotification on the read characteristic succeed; without it, the
        // service never sends READY.
        gatt.allowCharacteristicNotification(readCharacteristic);
        // Starts the chain of connection, discovery and READY through the service's callback; idle
        // then delivers the broadcasts, so MainActivity's mConnected and init are true.
        gatt.notifyConnection(ADDRESS);
        idle();
    }

    protected static void touch(View view, int action) {
        // A single event at (1, 1), inside any view, with zero times; the action decides whether
        // it is a press or a release.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /**
     * A swipe to the right across the bottom of the view, below its buttons.
     */
    protected static void swipe(View view) {
        // Two pixels above the bottom edge.
        float y = view.getHeight() - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 150, y, 0));
        // The finger moves from x 10 to x 300 over 100 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 300, y, 0));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Advances the looper's clock and runs each post that falls due, such as the key repeats
        // every 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
