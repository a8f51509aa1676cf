/*
 * Starts PermissionActivity with intents that carry a permission list plus Bluetooth and GPS
 * flags, and plays the system's part through Robolectric shadows. The expected order is: a start
 * for result asking to enable Bluetooth, then the runtime permission request, then a "Location is
 * off" dialog while the GPS provider is disabled. That dialog goes, and the activity finishes,
 * once the provider is back on at resume. A refused Bluetooth request or a denied permission ends
 * with a toast, a finish and a start of the home screen. No GPS dialog appears while Bluetooth is
 * still being asked for, or after it is refused.
 */
package com.milerio.android.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this LocationManager is how each test turns the GPS provider on and off.
     */
    private final LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void forgetActivitiesStartedBefore() {
        // The empty loop pops every queued start, so assertLeft only walks through starts made by
        // the test.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    @Test
    public void asksForBluetoothThenPermissionsThenGpsAndFinishes() {
        // GPS is on at creation and is only turned off once the permission request is seen, yet
        // the dialog still appears, so GPS is expected to be read after permissions are answered.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class,
                request(true, true, Manifest.permission.ACCESS_FINE_LOCATION)).setup();
        PermissionActivity activity = controller.get();

        IntentForResult bluetooth = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, bluetooth.intent.getAction());
        // Bluetooth is enabled in the shadow before the OK result arrives, so the activity sees it
        // on when it moves on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(bluetooth.intent, Activity.RESULT_OK, null);

        PermissionsRequest permissions = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(permissions.requestedPermissions));
        // GPS off and the permission granted are both set before the result is delivered, which
        // leads to the dialog below.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(gps);
        assertTrue(gps.isShowing());
        assertEquals("Location is off", shadowOf(gps).getMessage().toString());
        // Location turned on in the settings: back in the activity, the dialog goes and the activity finishes
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Pausing and resuming acts out the return from the location settings; the resume finds
        // GPS on.
        controller.pause().resume();
        // Idling runs the dismissal and finish the resume posted, before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!gps.isShowing() && activity.isFinishing());
    }

    @Test
    public void leavesWithItsMessageWhenBluetoothOrAPermissionIsRefused() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Bluetooth is asked for with no permissions and no GPS step, so cancelling the Bluetooth
        // request is the only refusal.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, request(true, false)).setup().get();
        IntentForResult bluetooth = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(bluetooth.intent, Activity.RESULT_CANCELED, null);
        assertLeft(activity, "The app cannot work without these permissions.");

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is already on, so the flow goes straight to the camera request, which is then
        // denied.
        activity = Robolectric.buildActivity(PermissionActivity.class,
                request(true, false, Manifest.permission.CAMERA)).setup().get();
        PermissionsRequest permissions = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertLeft(activity, "Some permissions were denied.");
    }

    @Test
    public void showsNoGpsDialogWhileBluetoothIsAskedOrAfterItIsRefused() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, request(true, true)).setup().get();
        // GPS is off, yet no dialog appears while the Bluetooth request is still open.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        IntentForResult bluetooth = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(bluetooth.intent, Activity.RESULT_CANCELED, null);
        assertLeft(activity, "The app cannot work without these permissions.");
        // There is still no dialog after the refusal, since the flow ends before the GPS step.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * No varargs give an empty permission list, as in the Bluetooth-only request.
     */
    private Intent request(boolean bluetooth, boolean gps, String... permissions) {
        return new Intent(app, PermissionActivity.class)
                .putStringArrayListExtra(PermissionActivity.EXTRA_PERMISSIONS, new ArrayList<>(Arrays.asList(permissions)))
                .putExtra(PermissionActivity.EXTRA_BLUETOOTH, bluetooth)
                .putExtra(PermissionActivity.EXTRA_GPS, gps);
    }

    /**
     * Checks the toast and finish, then pops started activities until one has CATEGORY_HOME; if
     * none has it, getNextStartedActivity returns null and hasCategory throws, which fails the
     * test.
     */
    private void assertLeft(Activity activity, String message) {
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        Intent started;
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (!started.hasCategory(Intent.CATEGORY_HOME));
    }
}
