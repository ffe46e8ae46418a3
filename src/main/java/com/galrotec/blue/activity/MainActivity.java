/*
 * Runs the app's single screen and its link to the bed. onCreate restores the remembered device
 * and link type from preferences into App, shows the remote, registers for BluetoothLeService's
 * broadcasts and binds the service. autoConnectedBluetooth then starts the link once both the
 * binding and the permissions are in place, or opens the device search, whose result is saved and
 * connected. Over BLE the broadcasts set mConnected and init, and over classic Bluetooth a reader
 * thread sets btConnect; both paths hand each 6-byte status frame to updateStatus on the main
 * thread. The fragments send commands through sendSingleMessage, sendPulse, setContinueKeyCode and
 * buttonUp, all of which end in send, which writes over the link that isBle selects.
 */
package com.galrotec.blue.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.galrotec.blue.R;
import com.galrotec.blue.fragment.AngleFragment;
import com.galrotec.blue.fragment.RemoteM2Fragment;
import com.galrotec.blue.service.BluetoothLeService;
import com.galrotec.blue.util.App;
import com.galrotec.blue.util.Constants;
import com.galrotec.blue.util.PermissionUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * The starting screen: one container that shows the remote (0) or the angle screen (7), and the
 * link to the bed, over BLE through BluetoothLeService or over a classic RFCOMM socket.
 */
public class MainActivity extends FragmentActivity {
    private static final int REQUEST_CODE = 1;
    /**
     * The UUID that the RFCOMM socket in connect is created for.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private App globalVariables;
    private final PermissionUtil permissionUtil = new PermissionUtil();
    /**
     * Created on the main thread, so both the key repeat and the frames posted by the reader
     * thread run there.
     */
    private final Handler handler = new Handler();

    // BLE link
    private BluetoothLeService mBluetoothLeService;
    /**
     * Follows the GATT connection only; send checks init instead, which is true only once the
     * service has found both characteristics.
     */
    private boolean mConnected;
    private boolean init;

    // classic link
    private BluetoothSocket btSocket;
    /**
     * Written by the reader thread in connect and read on the main thread, hence volatile.
     */
    private volatile boolean btConnect;

    // Sends the held button's key code again every 100 ms until buttonUp
    private long continueKeyCode;
    private final Runnable continueRunnable = new Runnable() {
        public void run() {
            sendSingleMessage(continueKeyCode);
            // The repeat ends only through removeCallbacks, in setContinueKeyCode, buttonUp and
            // onDestroy.
            handler.postDelayed(this, 100);
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // One of the two triggers for autoConnectedBluetooth; the other is the permission
            // result, and whichever comes last finds both conditions met.
            autoConnectedBluetooth();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                mConnected = true;
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                mConnected = false;
                // Clearing init along with mConnected stops send from writing until a new
                // connection is ready.
                init = false;
            } else if (BluetoothLeService.ACTION_GATT_READY.equals(action)) {
                init = true;
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // The state actions carry a null EXTRA_DATA; only DATA_AVAILABLE carries the
                // notified bytes.
                updateStatus(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        globalVariables = (App) getApplication();
        globalVariables.setMainActivity(this);

        SharedPreferences preferences = getSharedPreferences(Constants.CONFIG_FILE_NAME, MODE_PRIVATE);
        // Defaults when nothing is saved are no address, a classic link, and auto-connect and
        // feedback on. With no address, autoConnectedBluetooth opens the search.
        globalVariables.setConnectedAddress(preferences.getString(Constants.LAST_CONNECTED_ADDRESS, null));
        globalVariables.setBle(preferences.getBoolean(Constants.IS_BLE, false));
        globalVariables.setAutoConnect(preferences.getBoolean(Constants.IS_AUTO_CONNECT, true));
        globalVariables.setFeedBack(preferences.getBoolean(Constants.IS_FEED_BACK, true));

        goToFragment(0);

        IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_READY);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        // The service sends its broadcasts with the package set, so this unexported receiver still
        // gets them; it runs on the main thread.
        registerReceiver(gattReceiver, filter, RECEIVER_NOT_EXPORTED);
        // The link starts once the service is bound (onServiceConnected) and the permissions are granted.
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);

        // Only the missing permissions are requested; if none are missing, the link starts from
        // onServiceConnected alone.
        String[] missing = permissionUtil.checkSelfPermissions(this, Constants.PERMISSIONS_BLUETOOTH).toArray(new String[0]);
        if (missing.length > 0) {
            permissionUtil.requestPermissions(this, missing, REQUEST_CODE);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the repeat so that no key frame is posted after the activity is gone.
        handler.removeCallbacks(continueRunnable);
        unregisterReceiver(gattReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionUtil.onRequestPermissionsResult(this, permissions, grantResults, requestCode);
        // Runs whatever the user chose; autoConnectedBluetooth checks the permissions again and
        // returns if any is still missing.
        autoConnectedBluetooth();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as leaving the search with back, keeps the remembered device
        // unchanged.
        if (resultCode == Constants.RESULT_CONNECT_BLE || resultCode == Constants.RESULT_CONNECT_DEVICE) {
            String address = data.getStringExtra(Constants.EXTRAS_DEVICE_ADDRESS);
            globalVariables.setConnectedAddress(address);
            // The search reports the link type through the result code; it is stored so that later
            // starts reconnect the same way.
            globalVariables.setBle(resultCode == Constants.RESULT_CONNECT_BLE);
            getSharedPreferences(Constants.CONFIG_FILE_NAME, MODE_PRIVATE).edit()
                    .putString(Constants.LAST_CONNECTED_ADDRESS, address)
                    .putString(Constants.LAST_CONNECTED_NAME, data.getStringExtra(Constants.EXTRAS_DEVICE_NAME))
                    .putBoolean(Constants.IS_BLE, globalVariables.isBle())
                    .apply();
            // Connects at once, without autoConnectedBluetooth's check of whether a link is
            // already up.
            connect();
        }
    }

    /**
     * 0 shows the remote, 7 the angle screen.
     */
    public void goToFragment(int index) {
        // Any index other than 7 gives the remote. The tag is the class's simple name, and
        // updateStatus finds the fragments by their TAG constants, so those constants must equal
        // these names.
        Fragment fragment = index == 7 ? new AngleFragment() : new RemoteM2Fragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, fragment.getClass().getSimpleName()).commit();
    }

    /**
     * Reconnects to the remembered device over its link when that link is down, or opens the
     * device search when no device is remembered. Nothing happens before the service is bound and
     * the Bluetooth permissions are granted.
     */
    public void autoConnectedBluetooth() {
        if (mBluetoothLeService == null
                || !permissionUtil.checkSelfPermissions(this, Constants.PERMISSIONS_BLUETOOTH).isEmpty()) {
            return;
        }
        if (globalVariables.getConnectedAddress() == null) {
            // The search's answer arrives in onActivityResult.
            startActivityForResult(new Intent().setClassName(this, Constants.SEARCH_ACTIVITY), REQUEST_CODE);
        } else if (globalVariables.isBle() ? !mConnected : !btConnect) {
            connect();
        }
    }

    private void connect() {
        final String address = globalVariables.getConnectedAddress();
        if (globalVariables.isBle()) {
            // BLE progress arrives later through the service's broadcasts; this call returns at
            // once.
            mBluetoothLeService.connect(address);
            return;
        }
        // The socket connects and then reads the bed's status frames off the main thread
        new Thread(new Runnable() {
            public void run() {
                try {
                    btSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                            .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    btSocket.connect();
                    // Set only after connect succeeds, so send never writes to a socket that is
                    // still connecting.
                    btConnect = true;
                    DataInputStream input = new DataInputStream(btSocket.getInputStream());
                    while (true) {
                        // A fresh array each time, because the posted Runnable still reads it
                        // after the loop has moved on to the next frame.
                        final byte[] data = new byte[6];
                        // Blocks until exactly 6 bytes arrive, so frames stay aligned as long as
                        // the bed sends whole frames.
                        input.readFully(data);
                        handler.post(new Runnable() {
                            public void run() {
                                updateStatus(data);
                            }
                        });
                    }
                } catch (IOException e) {
                    // Any failure, whether on connecting, on reading or when the socket closes,
                    // ends the thread and marks the classic link down; no retry is made here.
                    btConnect = false;
                }
            }
        }).start();
    }

    /**
     * A status frame: head pulse and foot pulse (2 bytes each, most significant first), a flags
     * byte whose lowest bit is temFlag and the next alarmFlag, and the timer byte. Each part goes
     * only to a screen whose view exists.
     */
    private void updateStatus(byte[] data) {
        // Frames of any other length are dropped whole.
        if (data.length != 6) {
            return;
        }
        AngleFragment angleFragment = (AngleFragment) getSupportFragmentManager().findFragmentByTag(AngleFragment.TAG);
        // getView is null while the fragment has no views, so a screen that is not shown gets no
        // update.
        if (angleFragment != null && angleFragment.getView() != null) {
            byte[] flags = Constants.getBooleanArray(data[4]);
            // For example, bytes 0x0D and 0x4A give the pulse 0x0D4A, which is 3402, before
            // headAngleAccordingToPulse converts it to an angle.
            angleFragment.updateAngleStatus(
                    Constants.headAngleAccordingToPulse(Constants.getInt(Arrays.copyOfRange(data, 0, 2), false)),
                    Constants.footAngleAccordingToPulse(Constants.getInt(Arrays.copyOfRange(data, 2, 4), false)),
                    flags[7], flags[6]);
        }
        RemoteM2Fragment remoteFragment = (RemoteM2Fragment) getSupportFragmentManager().findFragmentByTag(RemoteM2Fragment.TAG);
        if (remoteFragment != null && remoteFragment.getView() != null) {
            // The timer byte is passed raw; RemoteM2Fragment decides what it shows.
            remoteFragment.updateTimerStatus(data[5]);
        }
    }

    /**
     * Sends a frame over the current link; nothing is sent while that link is down.
     */
    private void send(byte[] frame) {
        // The link is chosen by the remembered type, not by whichever link happens to be up.
        if (globalVariables.isBle()) {
            if (init) {
                mBluetoothLeService.write(frame);
            }
        } else if (btConnect) {
            try {
                // Written on the calling thread. A failed write marks the link down, so later
                // sends are skipped.
                btSocket.getOutputStream().write(frame);
            } catch (IOException e) {
                btConnect = false;
            }
        }
    }

    /**
     * A key frame: 0x01, then the code's 4 bytes, most significant first.
     */
    public void sendSingleMessage(long code) {
        // Only the low 32 bits of code are sent. For example, code 1 gives {0x01, 0, 0, 0, 1}, and
        // code 0, which buttonUp sends, gives {0x01, 0, 0, 0, 0}.
        send(ByteBuffer.allocate(5).put((byte) 0x01).putInt((int) code).array());
    }

    /**
     * A pulse frame: 0x02, then head and foot as 2 bytes each, most significant first.
     */
    public void sendPulse(long head, long foot) {
        // The casts keep the low 16 bits of each value. For example, head 3402 and foot 0x8000
        // give {0x02, 0x0D, 0x4A, 0x80, 0x00}.
        send(ByteBuffer.allocate(5).put((byte) 0x02).putShort((short) head).putShort((short) foot).array());
    }

    public void setContinueKeyCode(long code) {
        continueKeyCode = code;
        // Cancels any pending repeat first, so a second press does not run two chains at once.
        handler.removeCallbacks(continueRunnable);
        // Sends at once, and each run reposts itself, so a 250 ms hold sends frames at 0, 100 and
        // 200 ms.
        continueRunnable.run();
    }

    public void buttonUp() {
        handler.removeCallbacks(continueRunnable);
        // The code-0 frame follows each release once the repeat is cancelled, so no held code goes
        // out after it.
        sendSingleMessage(0);
    }

    public void vibrate() {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50);
    }

    public void showRemoteMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public BluetoothLeService getmBluetoothLeService() {
        return mBluetoothLeService;
    }

    public boolean ismConnected() {
        return mConnected;
    }

    public boolean isInit() {
        return init;
    }

    public boolean getBtConnect() {
        return btConnect;
    }
}
