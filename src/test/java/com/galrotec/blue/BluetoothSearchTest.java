/*
 * Drives MainActivity through the search screen under Robolectric: a first start opens
 * BluetoothSearchActivity for a result, and the test fills its list from LE scan callbacks or
 * bonded devices. It then taps an entry and hands the result code and intent back to MainActivity.
 * The first test follows the BLE path through connection, the saved device name and a restart that
 * reconnects without searching. The second follows a bonded device into classic mode.
 */
package com.galrotec.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.galrotec.blue.activity.BluetoothSearchActivity;
import com.galrotec.blue.activity.MainActivity;
import com.galrotec.blue.util.App;
import com.galrotec.blue.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/**
 * Finding, choosing, remembering and reconnecting a bed.
 */
public class BluetoothSearchTest extends AppTestBase {
    /**
     * Default adapter whose shadow supplies the LE scanner and the bonded devices that both tests
     * use.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void aFirstStartSearchesAndTheTappedLeBedIsConnectedRememberedAndReconnected() {
        grant();
        MainActivity activity = start();
        // The search screen is built from the intent MainActivity asked for, so the same intent
        // can be handed back with the result.
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<BluetoothSearchActivity> controller =
                Robolectric.buildActivity(BluetoothSearchActivity.class, search).setup();
        idle();
        assertTrue(activity.getmBluetoothLeService().isDiscoverying);

        BluetoothDevice bed = adapter.getRemoteDevice(ADDRESS);
        shadowOf(bed).setName("Bed");
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        // The first registered scan callback is called directly, so the test decides exactly which
        // devices appear and in what order.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // The other device is reported twice, but the list must hold only two entries; with three
        // results for two addresses, the repeat is dropped and the bed, seen second, sits at index
        // 1.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(other, null, -60, 0));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(bed, null, -50, 0));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(other, null, -60, 0));
        ListView list = controller.get().getListView();
        assertEquals(2, list.getAdapter().getCount());
        // An entry shows the name, a newline, then the address, using the name set on the shadow
        // device.
        assertEquals("Bed\n" + ADDRESS, list.getAdapter().getItem(1));

        shadowOf(list).performItemClick(1);
        ShadowActivity result = shadowOf(controller.get());
        assertEquals(Constants.RESULT_CONNECT_BLE, result.getResultCode());
        // Discovery is checked only after the search screen is destroyed, so the next assertion
        // shows that destroying it stops the scan.
        controller.destroy();
        assertFalse(activity.getmBluetoothLeService().isDiscoverying);

        // Feeds the search screen's result code and data back to MainActivity as Android would
        // after a startActivityForResult.
        shadowOf(activity).receiveResult(search, result.getResultCode(), result.getResultIntent());
        connectGatt();
        assertTrue(((App) app).isBle());
        assertTrue(activity.ismConnected());
        SharedPreferences preferences = app.getSharedPreferences(Constants.CONFIG_FILE_NAME, 0);
        // The saved name is the one set on the shadow device, which ties the preference to the
        // tapped entry.
        assertEquals("Bed", preferences.getString(Constants.LAST_CONNECTED_NAME, null));

        MainActivity restarted = start();
        // No activity is started for a result, so the remembered bed skips the search screen.
        assertNull(shadowOf(restarted).getNextStartedActivityForResult());
        // Two connections are expected: the first one and the reconnect after the restart.
        assertEquals(2, gatts().size());
    }

    @Test
    public void aTappedBondedDevicePutsTheAppInClassicMode() throws Exception {
        grant();
        // The bonded device is set before start, so it is listed at index 0 without any scan
        // result.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDRESS)));
        MainActivity activity = start();
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        BluetoothSearchActivity searchActivity = Robolectric.buildActivity(BluetoothSearchActivity.class, search).setup().get();
        shadowOf(searchActivity.getListView()).performItemClick(0);
        ShadowActivity result = shadowOf(searchActivity);
        // RESULT_CONNECT_DEVICE rather than RESULT_CONNECT_BLE is the result that sends
        // MainActivity into classic mode.
        assertEquals(Constants.RESULT_CONNECT_DEVICE, result.getResultCode());

        shadowOf(activity).receiveResult(search, result.getResultCode(), result.getResultIntent());
        assertFalse(((App) app).isBle());
        BluetoothLinkTest.waitForClassicLink(activity);
    }
}
