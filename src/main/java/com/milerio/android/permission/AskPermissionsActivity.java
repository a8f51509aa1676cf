/*
 * Shows the shared permission items as a checkbox list and lets the user request the ones that may
 * still be asked. On create it restores each item's show-again flag, and it leaves at once with a
 * finished broadcast when nothing is missing and no preferences start was requested. Each resume
 * rechecks every item's grant state, which decides whether the request button is enabled. Results
 * of the requests made here update the items and persisted status, can start license validation,
 * and repaint the list.
 */
package com.milerio.android.permission;

import android.app.ListActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.milerio.android.AppInfo;
import com.milerio.android.TApplication;
import com.milerio.android.permission.PermissionConfiguration.PermissionStatus;
import com.milerio.android.res.AppResources;
import com.milerio.android.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The purpose of {@link AskPermissionsActivity} is to present the user with a
 * custom dialog for getting consensus about the permissions used by the apps
 * features.
 */
public class AskPermissionsActivity extends ListActivity {

    /**
     * Persistent record of which permissions have been requested at least once; getInstance throws
     * if it was not initialized first.
     */
    private final PermissionConfiguration configuration = PermissionConfiguration.getInstance();
    /**
     * Supplies the successor activity that goes into the finished broadcast.
     */
    private AskPermissionManager resultHolder;
    /**
     * Read from the START_PREFERENCES intent extra; when true the screen stays open even if
     * nothing is missing, and Done sends no finished broadcast.
     */
    private boolean openPreferences;
    private Context context;

    protected ArrayAdapter<PermissionItem> adapter;

    private Button continueButton;

    @Override
    protected void onResume() {
        ((TApplication) getApplication()).getLicenseInfo().refresh();

        // Refresh the grant state of each permission item
        PermissionManager.findMissingPermissions(context);
        // The default findMissingPermissions call above checks every item, so the grant results
        // read here are fresh.
        boolean enableContinueButton = false;
        for (PermissionItem pi : PermissionManager.getItems()) {
            // Grant results are either granted or denied, so this holds only for a denied item
            // that may still be requested. For example, one denied item with showAgain false and
            // one granted item leave the button disabled.
            if ((pi.getGrantResult() != PackageManager.PERMISSION_DENIED || pi.isShowAgain())
                    && pi.getGrantResult() != PackageManager.PERMISSION_GRANTED) {
                enableContinueButton = true;
                break;
            }
        }
        this.continueButton.setEnabled(enableContinueButton);

        // Redraws the rows so their checkboxes match the refreshed grant state.
        adapter.notifyDataSetChanged();

        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title contains the app name.
        setTitle(getResources().getString(AppResources.StringIds.permissions_activity_title, AppInfo.getInstance().getName()));
        // The title is set before super.onCreate, which is when it is applied to the window.
        super.onCreate(savedInstanceState);

        this.context = getApplicationContext();
        this.resultHolder = AskPermissionManager.getInstance(context, 0);
        this.openPreferences = getIntent().getBooleanExtra("START_PREFERENCES", false);

        List<PermissionItem> permissions = PermissionManager.getItems();
        // Sorts the shared list in place, so the adapter built below shows the same alphabetical
        // order.
        PermissionItem.sortByLabel(this, permissions);
        for (PermissionItem pi : permissions) {
            Permission p = pi.getPermission();
            // Permissions requested before: restore whether the request may be shown again.
            if (configuration.getStatus(p) == PermissionStatus.SET) {
                pi.setShowAgain(ActivityCompat.shouldShowRequestPermissionRationale(this, p.getPermissionName()));
            }
        }

        // The return is needed so the layout and listeners are not set up for an activity that is
        // already finishing.
        if (!openPreferences && PermissionManager.findMissingPermissions(context).isEmpty()) {
            AskPermissionManager.sendFinishedBroadcast(resultHolder.getSuccessorActivity());
            finish();
            return;
        }

        setContentView(AppResources.layout.ask_permissions_activity);
        // The adapter holds the shared list itself, so changes to the items appear after
        // notifyDataSetChanged.
        this.adapter = new PermissionAdapter(this, AppResources.layout.ask_permissions_item, PermissionManager.getItems());

        // Buttons
        Button button = super.findViewById(AppResources.id.button_done);
        button.setOnClickListener(v -> onDoneClicked(v));

        button = super.findViewById(AppResources.id.button_cancel);
        // Cancel only sends callback code 1002 and does not finish this activity.
        button.setOnClickListener(AskPermissionsActivity::onCancelClicked);

        this.continueButton = super.findViewById(AppResources.id.button_request);
        this.continueButton.setOnClickListener(v -> onRequestClicked(v));

        // List
        setListAdapter(adapter);
    }

    private void onDoneClicked(View v) {
        if (!openPreferences) {
            AskPermissionManager.sendFinishedBroadcast(resultHolder.getSuccessorActivity());
        }
        close();
    }

    private static void onCancelClicked(View v) {
        // Static because it uses no activity state; it sends code 1002.
        AskPermissionManager.sendCallback(1002);
    }

    private void onRequestClicked(View v) {
        // Collects every item that is denied and may still be asked, the same set that enables the
        // request button.
        List<String> denied = new ArrayList<>();
        for (PermissionItem pi : PermissionManager.getItems()) {
            if (pi.getGrantResult() == PackageManager.PERMISSION_DENIED && pi.isShowAgain()) {
                denied.add(pi.getPermission().getPermissionName());
                PermissionManager.logger.debug("-- android.content.pm.PackageManager.PERMISSION_DENIED && item.getShowAgain(): " + pi.getPermission());
            }
        }
        if (!denied.isEmpty()) {
            // Request code 999900 is the one onRequestPermissionsResult handles. Nothing is sent
            // when the list is empty, which matches the button being disabled.
            ActivityCompat.requestPermissions(this, denied.toArray(new String[]{}), 999900);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Empty arrays come back when the request was interrupted, and nothing is updated then.
        if (permissions.length <= 0 || grantResults.length <= 0) {
            return;
        }
        if (requestCode == 999900) {
            for (int i = 0; i < permissions.length; i++) {
                Permission p = Permission.fromPermissionName(permissions[i]);
                // Names that do not map to a shared item are skipped through the null check below.
                PermissionItem pi = PermissionManager.findItem(p);
                if (pi != null) {
                    boolean showPermissionRequestDialog = true;

                    // Retrieve 'showAgain' info if possible.
                    if (this.configuration.getStatus(p) == PermissionStatus.SET) {
                        // After an earlier request, the rationale flag tells whether the system
                        // will show the dialog again; false usually means the user chose not to be
                        // asked.
                        showPermissionRequestDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, pi.getPermission().getPermissionName());
                    } else {
                        // The first result only marks the permission as requested and keeps
                        // showAgain true, so later results go through the rationale check.
                        this.configuration.setStatus(p, PermissionStatus.SET);
                    }
                    pi.setShowAgain(showPermissionRequestDialog);
                    // The stored result is what the adapter reads for the checked state.
                    pi.setGrantResult(grantResults[i]);

                    // Storage access allows the license file to be checked.
                    if (this.needsLicenseValidation(pi.getPermission())) {
                        // Validation starts on any result for a qualifying storage permission,
                        // including a denial, because needsLicenseValidation does not look at the
                        // grant.
                        PermissionManager.logger.info("-- Validation started due to a Storage Permission granted event (MOAS license file check!)");
                        ((TApplication) this.getApplication()).getLicenseManager().startValidation();
                    }
                }
            }

            // Repaint
            adapter.notifyDataSetChanged();
        }
    }

    private void close() {
        finish();
    }

    private boolean needsLicenseValidation(final Permission permission) {
        TApplication tApp = (TApplication) this.getApplication();
        // True only for a storage permission under legacy storage while the app is unlicensed, and
        // when the app either has no billing or has purchase or activation enabled.
        return PermissionManager.isStoragePermission(permission)
                && FileUtils.isLegacyStorage()
                && !tApp.getLicenseInfo().isLicensed()
                && (!tApp.hasBilling() || tApp.isPurchaseEnabled() || tApp.isActivationEnabled());
    }

    private class PermissionAdapter extends ArrayAdapter<PermissionItem> {

        /**
         * Shadows the outer activity's context field; it holds the activity passed in the
         * constructor.
         */
        Context context;

        private final int layoutId;
        private final LayoutInflater inflater;

        private final List<PermissionItem> items;

        /**
         * Keeps the last view bound to each position, filled with null for positions not yet
         * drawn.
         */
        ArrayList<View> rowViews;

        PermissionAdapter(Context context, int resourceId, List<PermissionItem> permissionItems) {
            super(context, resourceId, permissionItems);
            this.context = context;
            this.layoutId = resourceId;
            this.items = permissionItems;
            this.rowViews = new ArrayList<>();
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated without a parent. A recycled view is reused as-is, so every
                // field below is reset for the new position.
                convertView = inflater.inflate(this.layoutId, null);
            }

            // Pads with nulls so set() has a valid index; position 3 on an empty list adds four
            // nulls and then sets index 3.
            this.rowViews.ensureCapacity(position + 1);
            while (this.rowViews.size() < (position + 1)) {
                this.rowViews.add(null);
            }
            this.rowViews.set(position, convertView);

            TextView message = convertView.findViewById(AppResources.id.permission_description);
            message.setText(items.get(position).getPermission().getDescriptionResId());

            TextView label = convertView.findViewById(AppResources.id.permission_title);
            label.setText(items.get(position).getPermission().getTitleResId());

            CheckBox checkBox = convertView.findViewById(AppResources.id.permission_checkbox);
            // Clears the listener left by the row this view last showed, before one of the
            // branches below sets a new one.
            checkBox.setOnClickListener(null);

            // Granted rows are checked, and clicking them sends the same callback code as cancel.
            if (items.get(position).getGrantResult() == PackageManager.PERMISSION_GRANTED) {
                checkBox.setChecked(true);
                checkBox.setOnClickListener(AskPermissionsActivity.PermissionAdapter::onCancelClicked);
            } else if (!items.get(position).isShowAgain()) {
                checkBox.setChecked(false);
                // A denied item that may not be asked again cannot be requested from here, so its
                // click sends callback code 1002.
                checkBox.setOnClickListener(AskPermissionsActivity.PermissionAdapter::onOpenSettingsClicked);
            } else {
                checkBox.setChecked(false);
                // A denied item that may still be asked requests just its own permission, and the
                // result comes back through onRequestPermissionsResult.
                checkBox.setOnClickListener(v -> this.requestPermission(position, v));
            }

            // Re-layout the texts for their new content.
            message.requestLayout();
            label.requestLayout();
            return convertView;
        }

        private static void onOpenSettingsClicked(View v) {
            AskPermissionManager.sendCallback(1002);
        }

        private static void onCancelClicked(View v) {
            AskPermissionManager.sendCallback(1002);
        }

        private void requestPermission(int position, View v) {
            // Uses the same request code as the request button, so the single result is handled
            // the same way.
            ActivityCompat.requestPermissions(AskPermissionsActivity.this, new String[]{items.get(position).getPermission().getPermissionName()},
                    999900);
        }
    }
}
