/*
 * Drives a repeated check loop: it turns on Bluetooth if needed, then asks for missing runtime
 * permissions, then shows a GPS dialog, and finishes once nothing is left. The requested items
 * come from the intent on first start and from the saved state after recreation. Each answer from
 * the Bluetooth settings or the permission dialog either restarts the loop or, on refusal, shows a
 * toast and returns to the home screen. A pending flag stops onResume from starting a second
 * request while one is open.
 */
package com.milerio.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.res.AppResources;
import com.milerio.android.util.RadioSettings;
import com.milerio.android.util.UriUtils;

import java.util.List;

/**
 * Activity that requests the permissions and settings (Bluetooth, GPS) given by its intent.
 */
public class PermissionActivity extends Activity {

    public final static String EXTRA_PERMISSIONS = UriUtils.qualifiedName(
            PermissionActivity.class, "PERMISSIONS"
    );

    public final static String EXTRA_BLUETOOTH = UriUtils.qualifiedName(PermissionActivity.class,
            "BLUETOOTH");

    public final static String EXTRA_GPS = UriUtils.qualifiedName(PermissionActivity.class,
            "GPS");


    TextView statusView;

    /**
     * Holds the permissions and the Bluetooth and GPS flags being requested, and survives
     * recreation through onSaveInstanceState.
     */
    private final PermissionState request = new PermissionState();
    /**
     * Set before each Bluetooth or permission request and cleared when its result arrives, so a
     * resume caused by the system dialog does not send the request again.
     */
    private boolean requestPending = false;
    /**
     * The open GPS dialog, kept so it can be dismissed once the device state is fine.
     */
    AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.permission_activity);

        // The saved state wins over the intent, so a recreated activity keeps its original
        // request.
        loadRequest(savedInstanceState);
        bindViews(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the check loop so a GPS dialog that is no longer needed closes after the
        // user comes back from settings.
        dismissDialogIfGranted();
        if (!requestPending) {
            requestMissingPermissions();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveRequest(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the one passed to RadioSettings.enableBluetooth.
        if (requestCode == 1) {
            onSettingsResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Empty arrays count as failure. Only code 2, the one used for the permission request,
        // also needs every result to be granted; for other codes any non-empty result counts as
        // success.
        boolean success = permissions.length > 0 && grantResults.length > 0;
        if (success && requestCode == 2) {
            success = PermissionHelper.allGranted(grantResults);
        }

        // Cleared before the next step because requestMissingPermissions may start a new request
        // and set it again.
        requestPending = false;
        if (success) {
            requestMissingPermissions();
        } else {
            Toast.makeText(this, this.getString(AppResources.StringIds.permissions_denied_message), Toast.LENGTH_LONG).show();
            returnToHome();
        }
    }

    private void loadRequest(Bundle bundle) {
        if (bundle != null) {
            this.request.restoreState(bundle);
        } else {
            this.request.readIntent(getIntent());
        }
    }

    private void saveRequest(Bundle bundle) {
        request.saveState(bundle);
    }

    private void bindViews(Activity activity) {
        this.statusView = activity.findViewById(AppResources.id.status_text);
    }

    /**
     * Any result other than RESULT_OK ends the flow with a toast and a return home.
     */
    private void onSettingsResult(int resultCode, Intent data) {
        requestPending = false;
        if (resultCode != RESULT_OK) {
            Toast.makeText(this, this.getString(AppResources.StringIds.settings_declined_message), Toast.LENGTH_LONG)
                    .show();
            returnToHome();
        } else {
            requestMissingPermissions();
        }
    }

    private void dismissDialogIfGranted() {
        if (dialog != null && PermissionHelper.isDeviceOk(this)) {
            // Dismissal is posted to the status view's UI queue and runs after the current resume
            // has finished.
            statusView.post(() -> dismissDialog());
        }
    }

    private void dismissDialog() {
        dialog.dismiss();
        dialog = null;
    }

    private void returnToHome() {
        // This activity is finished before the home screen is started, so it does not stay in the
        // back stack.
        finish();
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
    }

    private void requestMissingPermissions() {
        // Asks PermissionHelper whether the Bluetooth check applies to this request.
        boolean needsBluetooth = PermissionHelper.isCheckRequired(this.request.isBluetooth());

        List<String> missingPermissions;
        int missingCount = 0;
        boolean finished = false;
        if (needsBluetooth) {
            // Set before enableBluetooth so the resume caused by its settings screen does not ask
            // again.
            this.requestPending = true;
            if (!RadioSettings.enableBluetooth(this, 1)) {
                // A false return is handled like a cancelled settings result, which ends the flow.
                onSettingsResult(Activity.RESULT_CANCELED, null);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            missingPermissions = PermissionHelper.getMissingPermissions(this,
                    request.getPermissions());
            missingCount = missingPermissions.size();
            if (missingCount > 0) {
                this.requestPending = true;
                // Result code 2 is checked in onRequestPermissionsResult, where all results must
                // be granted.
                requestPermissions(missingPermissions.toArray(new String[missingCount]), 2);
            } else {
                finished = true;
            }
        } else {
            finished = true;
        }

        // The GPS dialog is shown only while no Bluetooth or permission request is open.
        if (!needsBluetooth && missingCount == 0 && PermissionHelper.isCheckRequired(this, request.isGps())) {
            // The activity stays open while the dialog is up, and onResume dismisses it once
            // PermissionHelper reports the device is fine.
            dialog = RadioSettings.showGpsDialog(this,
                    true,
                    this.getString(AppResources.StringIds.gps_dialog_title),
                    true,
                    this.getString(AppResources.StringIds.gps_dialog_message));
        } else if (finished) {
            // Reached only when Bluetooth needed no action, no permission was missing and GPS
            // needed no check.
            finish();
        }
    }

}
