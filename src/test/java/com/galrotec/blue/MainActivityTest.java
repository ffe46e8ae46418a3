/*
 * Starts MainActivity through the AppTestBase helpers and drives it through shadows and direct
 * callback calls. It covers the permission request loop, switching between the remote and angle
 * screens by swipe in BLE and classic mode, and the hold-to-step head angle button with its
 * progress bar.
 */
package com.galrotec.blue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.galrotec.blue.activity.MainActivity;
import com.galrotec.blue.util.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, the permissions and the two screens.
 */
public class MainActivityTest extends AppTestBase {

    @Test
    public void startAsksForTheMissingPermissionsAndAgainForTheDeniedOnesUntilDeniedForGood() {
        // No grant() call comes first, so every permission is still missing at start.
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(Constants.PERMISSIONS_BLUETOOTH, request.requestedPermissions);

        // A new int array is all zeros, which is PERMISSION_GRANTED, so only the entry set next is
        // denied.
        int[] results = new int[request.requestedPermissions.length];
        results[4] = PackageManager.PERMISSION_DENIED;
        // A rationale of true means the denial is not final, so the activity must ask again for
        // that one permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN}, request.requestedPermissions);

        // With no rationale after a denial the permission counts as denied for good, and no new
        // request may be made; the last request stays the same object.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void swipesGoFromTheRemoteToTheAngleScreenAndBackInBleMode() {
        // true gives the BLE case, where swipes switch screens; false below gives classic mode.
        MainActivity activity = startWithBed(true);
        swipe(activity.findViewById(R.id.remote));
        assertNotNull(activity.findViewById(R.id.angle));
        // The angle screen replaces the remote instead of stacking on it.
        assertNull(activity.findViewById(R.id.remote));
        swipe(activity.findViewById(R.id.angle));
        assertNotNull(activity.findViewById(R.id.remote));
    }

    @Test
    public void theRemoteIgnoresSwipesInClassicMode() {
        MainActivity activity = startWithBed(false);
        swipe(activity.findViewById(R.id.remote));
        assertNotNull(activity.findViewById(R.id.remote));
        assertNull(activity.findViewById(R.id.angle));
    }

    @Test
    public void holdingAnAngleButtonStepsTheTargetShownOnItsBar() {
        MainActivity activity = startConnectedOverBle();
        activity.goToFragment(7);
        idle();
        View bar = activity.findViewById(R.id.headProgressBar);
        // The bar stays hidden until an angle button is held.
        assertEquals(View.GONE, bar.getVisibility());

        touch(activity.findViewById(R.id.btnHeadAngleUp), MotionEvent.ACTION_DOWN);
        // The press itself triggers a 50 ms vibration.
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        idleFor(900); // one step at once and one every 200 ms
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Within 900 ms the steps fall at 0, 200, 400, 600 and 800 ms, so five steps of one give 5
        // on both the bar's progress and its text.
        assertEquals(5, (int) ReflectionHelpers.getField(bar, "progress"));
        assertEquals(5, (int) ReflectionHelpers.getField(bar, "text"));

        touch(activity.findViewById(R.id.btnHeadAngleUp), MotionEvent.ACTION_UP);
        // Releasing the button hides the bar again.
        assertEquals(View.GONE, bar.getVisibility());
    }
}
