/*
 * Drives the permission flow through AskPermissionManager, AskPermissionsDialog and
 * AskPermissionsActivity. A check that finds a denied permission starts the dialog. The dialog's
 * close button opens the list, and its continue button starts the screen passed to getInstance.
 * The list shows each PermissionManager item with its state, requests the denied ones, opens the
 * app's settings page and finishes. A storage grant starts a license validation only when external
 * storage is legacy. Before each test the manager singleton is cleared by reflection and queued
 * activity starts are drained, so nothing from an earlier app start leaks in.
 */
package com.milerio.android.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.android.license.LicenseManager;
import com.milerio.android.res.AppResources;
import com.milerio.android.vending.billing.activity.IabListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AskPermissionsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetManagerAndActivitiesOfEarlierAppStarts() throws Exception {
        // The manager is a process-wide singleton; each test starts the app anew in the same process
        Field instance = AskPermissionManager.class.getDeclaredField("instance");
        // Nulling the static field makes the next getInstance call build a fresh manager for this
        // test's app.
        instance.setAccessible(true);
        instance.set(null, null);
        // The empty loop pops every queued start, so nextStarted only sees starts made by the test
        // itself.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    @Test
    public void deniedPermissionShowsDialogWhoseCloseOpensTheList() {
        // READ_PHONE_STATE must be a required item, and location is granted next, so only the
        // phone permission stays denied.
        assertTrue(PermissionManager.findItem(Permission.READ_PHONE_STATE).isRequired());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // true means a denied permission was found and the dialog was started.
        assertTrue(AskPermissionManager.getInstance(app, 0).checkPermissionsAndShowDialog(
                EnumSet.of(Permission.READ_PHONE_STATE, Permission.ACCESS_FINE_LOCATION)));
        Intent shown = nextStarted(AskPermissionsDialog.class);
        // The dialog is built from the very intent that was started, so the message comes from
        // that intent.
        AskPermissionsDialog dialog = Robolectric.buildActivity(AskPermissionsDialog.class, shown).setup().get();
        // Only the denied one is named
        assertEquals("This function needs these permissions: Phone",
                ((TextView) dialog.findViewById(AppResources.id.dialog_message)).getText().toString());

        dialog.findViewById(AppResources.id.dialog_close).performClick();
        // Idling runs what the close click posted, so the finish and the list start have happened
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        nextStarted(AskPermissionsActivity.class);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With every permission in the set granted, the same check now returns false.
        assertFalse(AskPermissionManager.getInstance(app, 0).checkPermissionsAndShowDialog(
                EnumSet.of(Permission.READ_PHONE_STATE)));
    }

    @Test
    public void continueGoesOnToTheNextScreen() {
        // Registers IabListActivity as the next screen; the dialog below is built without extras
        // and still reaches it through the manager.
        AskPermissionManager.getInstance(app, 0, IabListActivity.class);
        AskPermissionsDialog dialog = Robolectric.buildActivity(AskPermissionsDialog.class).setup().get();
        dialog.findViewById(AppResources.id.dialog_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        nextStarted(IabListActivity.class);
    }

    @Test
    public void listShowsStatesRequestsTheDeniedOnesAndOpensAppSettings() {
        // Replaces the shared item list with two items: a denied phone item and a location item
        // that is granted next.
        useItems(new PermissionItem(Permission.READ_PHONE_STATE, true),
                new PermissionItem(Permission.ACCESS_FINE_LOCATION, false));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AskPermissionsActivity list = Robolectric.buildActivity(AskPermissionsActivity.class).setup().get();

        // Rows are sorted by title; the granted one is checked
        ListAdapter adapter = list.getListAdapter();
        // "Location" sorts before "Phone", so row 0 is the granted location item and row 1 the
        // still denied phone item.
        assertEquals(2, adapter.getCount());
        assertRow(adapter.getView(0, null, list.getListView()), "Location", true);
        assertRow(adapter.getView(1, null, list.getListView()), "Phone", false);

        // The click asks only for READ_PHONE_STATE, leaving out the location permission that is
        // already granted.
        assertTrue(list.findViewById(AppResources.id.button_request).isEnabled());
        list.findViewById(AppResources.id.button_request).performClick();
        PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // The permission is granted in the shadow before the result is delivered, so the refreshed
        // phone row reads it as granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertRow(adapter.getView(1, null, list.getListView()), "Phone", true);

        // Cancel opens this app's page in the system settings: ACTION_APPLICATION_DETAILS_SETTINGS
        // with a package: URI built from the package name.
        list.findViewById(AppResources.id.button_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());

        list.findViewById(AppResources.id.button_done).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void storageGrantStartsLicenceValidationOnlyOnLegacyStorage() {
        // Only a storage item is listed; validated gets the product code of each validation result
        // passed to the listener.
        useItems(new PermissionItem(Permission.WRITE_EXTERNAL_STORAGE, false));
        List<Integer> validated = new ArrayList<>();
        ((TApplication) app).getLicenseManager().setListener(new LicenseManager(false) {
            @Override
            public void onValidationResult(int product, int rc, String detail, Throwable e) {
                validated.add(product);
            }
        });
        AskPermissionsActivity list = Robolectric.buildActivity(AskPermissionsActivity.class).setup().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        // The same request code and grant are sent twice; the first time, external storage is not
        // legacy, and no validation may follow.
        list.onRequestPermissionsResult(999900, storage, granted);
        assertTrue(validated.isEmpty());
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // With legacy storage, the same grant now has to start a validation; (int) 'B' is 66, the
        // product code looked for.
        list.onRequestPermissionsResult(999900, storage, granted);
        // Validated again: the billing licence (kind 'B'), unpaid here
        assertTrue(validated.contains((int) 'B'));
    }

    /**
     * Clears and refills the list that getItems returns, so every later read of PermissionManager
     * in the test sees just these items.
     */
    private static void useItems(PermissionItem... items) {
        PermissionManager.getItems().clear();
        PermissionManager.getItems().addAll(Arrays.asList(items));
    }

    /**
     * Checks a row's title and checkbox; rows come from getView with no view to reuse, so each
     * call builds a fresh row.
     */
    private static void assertRow(View row, String title, boolean checked) {
        assertEquals(title, ((TextView) row.findViewById(AppResources.id.permission_title)).getText().toString());
        assertEquals(checked, ((CheckBox) row.findViewById(AppResources.id.permission_checkbox)).isChecked());
    }

    /**
     * Pops the next queued start and checks its target class; if nothing was queued, intent is
     * null and getComponent throws, which fails the test.
     */
    private Intent nextStarted(Class<?> activity) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
