/*
 * Presses the remote's and the angle screen's buttons by touch and checks the bytes the bed gets.
 * Over BLE that is the last value written through the shadow GATT client; over classic Bluetooth
 * it is everything written to the socket's output. The cases cover holding a button, a single
 * press, the angle screen's pulse frame, a link that is down, a running scan, and the button's
 * look after release.
 */
package com.galrotec.blue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.galrotec.blue.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.UUID;

/**
 * The remote's and the angle screen's commands, sent to the bed over BLE and classic Bluetooth.
 */
public class BluetoothLinkTest extends AppTestBase {
    /**
     * sendSingleMessage(1): the marker 0x01, then code 1 in four bytes.
     */
    private static final byte[] HEAD_UP = {1, 0, 0, 0, 1};
    /**
     * The frame buttonUp sends, with code 0.
     */
    private static final byte[] RELEASED = {1, 0, 0, 0, 0};

    @Test
    public void holdingHeadUpOverBleSendsItsKeyFrameUntilReleaseThenCodeZero() {
        MainActivity activity = startConnectedOverBle();
        assertTrue(activity.ismConnected() && activity.isInit());
        View headUp = activity.findViewById(R.id.btnHeadUp);

        touch(headUp, MotionEvent.ACTION_DOWN);
        // The first frame goes out during the touch itself, before any looper time passes.
        byte[] first = gatt.getLatestWrittenBytes();
        assertArrayEquals(HEAD_UP, first);
        idleFor(100);
        // assertNotSame shows that a new write happened, since the contents are the same.
        assertNotSame(first, gatt.getLatestWrittenBytes());
        assertArrayEquals(HEAD_UP, gatt.getLatestWrittenBytes());

        touch(headUp, MotionEvent.ACTION_UP);
        byte[] last = gatt.getLatestWrittenBytes();
        assertArrayEquals(RELEASED, last);
        idleFor(300);
        // The same array after 300 ms means nothing was written after the release frame.
        assertSame(last, gatt.getLatestWrittenBytes());
    }

    @Test
    public void levelOverBleSendsOneFrameOnRelease() {
        MainActivity activity = startConnectedOverBle();
        View level = activity.findViewById(R.id.btnLevel);
        byte[] before = gatt.getLatestWrittenBytes();
        touch(level, MotionEvent.ACTION_DOWN);
        // Nothing goes out on the press; the frame below is code 256 (0x100), sent on release.
        assertSame(before, gatt.getLatestWrittenBytes());
        touch(level, MotionEvent.ACTION_UP);
        assertArrayEquals(new byte[]{1, 0, 0, 1, 0}, gatt.getLatestWrittenBytes());
    }

    @Test
    public void releasingTheAngleScreensHeadUpSendsThePulseOfTheTarget() {
        MainActivity activity = startConnectedOverBle();
        activity.goToFragment(7);
        idle();
        View headUp = activity.findViewById(R.id.btnHeadAngleUp);
        touch(headUp, MotionEvent.ACTION_DOWN);
        idleFor(1900); // ten steps: at once and one every 200 ms
        touch(headUp, MotionEvent.ACTION_UP);
        // headPulseAccordingToAngle(10) is 3402 (0x0D4A); the foot is not moved (0x8000)
        assertArrayEquals(new byte[]{2, 0x0D, 0x4A, (byte) 0x80, 0}, gatt.getLatestWrittenBytes());
    }

    @Test
    public void overBleWithTheLinkDownAPressShowsNoDeviceAndTheReleasePassesSilently() {
        // A bed is remembered but connectGatt is not run, so the GATT client exists but never
        // becomes ready.
        MainActivity activity = startWithBed(true);
        ImageButton headUp = activity.findViewById(R.id.btnHeadUp);
        touch(headUp, MotionEvent.ACTION_DOWN);
        assertEquals(activity.getString(R.string.noDevice), ShadowToast.getTextOfLatestToast());
        touch(headUp, MotionEvent.ACTION_UP);
        assertEquals(1, ShadowToast.shownToastCount());
        // The client made by the app's connect never had anything written.
        assertNull(shadowOf(gatts().get(0)).getLatestWrittenBytes());
        assertEquals(R.color.clear, shadowOf(headUp.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void classicModeWithTheLinkDownSwallowsTheReleaseToo() {
        grant();
        // No device is remembered, so autoConnectedBluetooth opens the search and the link stays
        // classic and down.
        MainActivity activity = start();
        View level = activity.findViewById(R.id.btnLevel);
        touch(level, MotionEvent.ACTION_DOWN);
        touch(level, MotionEvent.ACTION_UP);
        // Here the release shows the no-device message as well as the press.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.noDevice), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whileTheScanRunsPressesAreSwallowedButAHeldButtonsReleaseStopsTheBed() {
        MainActivity activity = startConnectedOverBle();
        View headUp = activity.findViewById(R.id.btnHeadUp);
        touch(headUp, MotionEvent.ACTION_DOWN);
        // Set by hand after the press, as the search does while its scan runs.
        activity.getmBluetoothLeService().isDiscoverying = true;
        touch(headUp, MotionEvent.ACTION_UP);
        byte[] last = gatt.getLatestWrittenBytes();
        // Even so, the release sends code 0.
        assertArrayEquals(RELEASED, last);
        touch(activity.findViewById(R.id.btnFootUp), MotionEvent.ACTION_DOWN);
        idleFor(300);
        // The later press writes nothing and shows no message.
        assertSame(last, gatt.getLatestWrittenBytes());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void holdingHeadUpOverClassicBluetoothSendsItsKeyFrameEvery100msUntilRelease() throws Exception {
        MainActivity activity = startWithBed(false);
        waitForClassicLink(activity);
        ImageButton headUp = activity.findViewById(R.id.btnHeadUp);
        touch(headUp, MotionEvent.ACTION_DOWN);
        // 250 ms covers the frames at 0, 100 and 200 ms; with the release frame that makes the 20
        // bytes below.
        idleFor(250);
        touch(headUp, MotionEvent.ACTION_UP);
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        byte[] written = new byte[sink.available()];
        sink.read(written);
        assertArrayEquals(new byte[]{1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0}, written);
    }

    @Test
    public void classicReleaseOfAMassageButtonClearsItsPressedLook() throws Exception {
        MainActivity activity = startWithBed(false);
        waitForClassicLink(activity);
        ImageButton flat = activity.findViewById(R.id.btnFlat);
        touch(flat, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.btn_off, shadowOf(flat.getDrawable()).getCreatedFromResId());
        touch(flat, MotionEvent.ACTION_UP);
        assertEquals(R.color.clear, shadowOf(flat.getDrawable()).getCreatedFromResId());
    }

    static BluetoothSocket socket() throws Exception {
        // Uses the same address and UUID as MainActivity's connect, so the test reaches the socket
        // the app opened.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    static void waitForClassicLink(MainActivity activity) throws InterruptedException {
        // The reader thread connects on its own, so this polls for up to about 5 s.
        for (int i = 0; i < 500 && !activity.getBtConnect(); i++) {
            Thread.sleep(10);
        }
        assertTrue(activity.getBtConnect());
    }
}
