/*
 * Checks that the bed's status frames reach the screens over both links. Frames are built from
 * angles and a timer byte with Constants' angle-to-pulse mappings. They are fed in through the
 * GATT callback or the classic socket's input, and the resulting texts, drawables and visibility
 * are read back from the views.
 */
package com.galrotec.blue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrotec.blue.activity.MainActivity;
import com.galrotec.blue.util.Constants;

import org.junit.Test;

import java.io.OutputStream;

/**
 * The bed's status frames shown on the angle screen and the remote.
 */
public class BedReportTest extends AppTestBase {

    private static byte[] frame(int headAngle, int footAngle, int timer) {
        int head = Constants.headPulseAccordingToAngle(headAngle);
        int foot = Constants.footPulseAccordingToAngle(footAngle);
        // The pulses go most significant byte first and the flags byte stays 0, matching the
        // layout that updateStatus reads.
        return new byte[]{(byte) (head >> 8), (byte) head, (byte) (foot >> 8), (byte) foot, 0, (byte) timer};
    }

    private void notifyOverBle(byte[] frame) {
        BluetoothGatt bluetoothGatt = gatts().get(gatts().size() - 1);
        // Set first because the service's handler reads the value off the characteristic, not the
        // passed array.
        readCharacteristic.setValue(frame);
        gatt.getGattCallback().onCharacteristicChanged(bluetoothGatt, readCharacteristic, frame);
        // Delivers the DATA_AVAILABLE broadcast to MainActivity.
        idle();
    }

    private static int imageOf(MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aFrameOverBleShowsTheAnglesBedImagesAndTimer() {
        MainActivity activity = startConnectedOverBle();
        activity.goToFragment(7);
        idle();
        notifyOverBle(frame(23, 12, 0x02));
        assertEquals("23°", ((TextView) activity.findViewById(R.id.textHeadAngle)).getText().toString());
        assertEquals("12°", ((TextView) activity.findViewById(R.id.textFootAngle)).getText().toString());
        assertEquals(R.drawable.iv_bed_head4, imageOf(activity, R.id.ivBedHead));
        assertEquals(R.drawable.iv_bed_foot2, imageOf(activity, R.id.ivBedFoot));

        // The frame is sent again on the remote screen because updateStatus updates only fragments
        // whose views exist.
        activity.goToFragment(0);
        idle();
        View timer = activity.findViewById(R.id.ivTimer);
        notifyOverBle(frame(23, 12, 0x02));
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(R.drawable.ic_timer_20min, imageOf(activity, R.id.ivTimer));
        notifyOverBle(frame(23, 12, 0xFF));
        assertEquals(View.GONE, timer.getVisibility());
    }

    @Test
    public void aFrameOverTheClassicSocketShowsTheTimer() throws Exception {
        MainActivity activity = startWithBed(false);
        BluetoothLinkTest.waitForClassicLink(activity);
        OutputStream bed = shadowOf(BluetoothLinkTest.socket()).getInputStreamFeeder();
        bed.write(frame(0, 0, 0x03));
        bed.flush();
        View timer = activity.findViewById(R.id.ivTimer);
        // The reader thread posts the frame to the main looper, so the test alternates sleeping
        // and idling, for up to about 5 s, until the timer shows.
        for (int i = 0; i < 500 && timer.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(R.drawable.ic_timer_30min, imageOf(activity, R.id.ivTimer));
    }
}
