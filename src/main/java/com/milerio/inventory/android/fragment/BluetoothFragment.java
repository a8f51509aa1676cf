/*
 * Shows a Bluetooth status icon button and an error text for the device run by the host activity's
 * BluetoothManager, and turns taps on them into a retry or a settings screen. Subclasses call
 * bindViews with their views, then updateStatus on each state change. showStatus picks the icon
 * and message from the manager's enabled flag and last error, and records what a tap on the text
 * should do. onActivityCreated requires the activity to provide the manager, so managerProvider is
 * null before then.
 */
package com.milerio.inventory.android.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.InventoryApplication;
import com.milerio.inventory.android.res.R;
import com.milerio.inventory.android.activity.BluetoothManager;
import com.milerio.inventory.android.activity.ItemsListActivity;
import com.milerio.inventory.android.activity.PreferencesActivity;
import com.milerio.inventory.android.view.ToolboxButton;
import com.milerio.stdio.android.DeviceError;
import com.milerio.stdio.device.DeviceState;

/** By default, the button is hidden */
public abstract class BluetoothFragment extends Fragment implements View.OnClickListener {

    /**
     * What a tap on the status text does; showStatus sets it from the last error.
     */
    private enum Action {
        NONE, START_DEVICE, OPEN_APP_SETTINGS, OPEN_BT_SETTINGS,
    }

    public interface BluetoothManagerProvider {
        public BluetoothManager getBluetoothManager();
    }

    protected BluetoothManagerProvider managerProvider;

    private Action action;
    private ToolboxButton button;
    private TextView statusText;
    private Resources resources;

    /**
     * Must run before updateStatus, because showStatus uses the button, the text view and
     * resources.
     */
    protected void bindViews(ToolboxButton button, TextView statusText) {
        this.resources = super.getResources();

        // Init button
        this.button = button;
        this.button.setOnClickListener(this);

        this.statusText = statusText;
        this.statusText.setOnClickListener(this);

        this.action = Action.START_DEVICE;

        // By default, hide the views
        this.statusText.setVisibility(View.GONE);
        this.button.setVisibility(View.GONE);
    }

    /**
     * STARTED passes no icon, which hides the button; STOPPED, ERROR, UNKNOWN and DISABLED also
     * ask for the last error to be shown.
     */
    public void updateStatus(String deviceName, DeviceState state) {
        TApplication.logDebug("BluetoothFragment.onStateChanged " + state);

        switch (state) {
        case STARTING:
        case RECONNECTING:
            showStatus(deviceName, R.drawable.bluetooth_connecting, false);
            break;
        case STARTED:
            showStatus(deviceName, null, false);
            break;
        case STOPPED:
        case ERROR:
            showStatus(deviceName, R.drawable.bluetooth_disconnected, true);
            break;
        case UNKNOWN:
        case DISABLED:
            showStatus(deviceName, R.drawable.bluetooth_suspended, true);
            break;
        }
    }

    /**
     * When Bluetooth is disabled both the icon and the error are dropped, so both views are
     * hidden; otherwise the error is fetched only when requested.
     */
    private boolean showStatus(String name, Integer iconId, boolean showErrorText) {
        DeviceError lastDeviceError = null;

        BluetoothManager manager = managerProvider.getBluetoothManager();

        // Show the error only when the Bluetooth is enabled; check the last error
        if (!manager.isEnabled()) {
            iconId = null;
        } else if (showErrorText) {
            lastDeviceError = manager.getLastError();
        }

        // Update the button
        if (iconId == null) {
            this.button.setVisibility(View.GONE);
        } else {
            // Apply the new icon
            Drawable iconDrawable = resources.getDrawable(iconId);
            // Bounds are set to the drawable's own size before it is handed to the button.
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
            this.button.setImageDrawable(iconDrawable);
            this.button.setVisibility(View.VISIBLE);
        }

        // Update the status text
        if (lastDeviceError == null) {
            // No error
            this.statusText.setVisibility(View.GONE);
            this.action = Action.NONE;
        } else {
            // Show the error
            int resourceId = R.string.bluetoothdevice_msg_generic_error;

            // Reset first, so an error type without a case below shows the generic message and a
            // tap does nothing.
            this.action = Action.NONE;

            // Example: an ADAPTER_ERROR of BT_DEVICE_NOT_FOUND shows the unaccessible message, and
            // a tap calls startDevice again.
            switch (lastDeviceError.getErrorType()) {
            case API_ERROR:
                switch (lastDeviceError.getApiError()) {
                // Other API errors are not managed
                case DEVICE_NOT_CONFIGURED:
                    resourceId = R.string.bluetoothdevice_msg_not_configured;
                    this.action = Action.OPEN_APP_SETTINGS;
                    break;
                }
                break;
            case ADAPTER_ERROR:
                switch (lastDeviceError.getAdapterError()) {
                // Other ADAPTER errors are not managed
                case DISABLED:
                    resourceId = R.string.bluetoothdevice_msg_adapter_disabled;
                    this.action = Action.OPEN_BT_SETTINGS;
                    break;
                case BT_DEVICE_NOT_PAIRED:
                    resourceId = R.string.bluetoothdevice_msg_device_unpaired;
                    this.action = Action.OPEN_BT_SETTINGS;
                    break;
                case BT_DEVICE_NOT_FOUND:
                    resourceId = R.string.bluetoothdevice_msg_device_unaccessible;
                    this.action = Action.START_DEVICE;
                    break;
                }
                break;
            case DATASOURCE_ERROR:
                switch (lastDeviceError.getDatasourceError()) {
                // DATASOURCE errors are not distinguished
                }
                resourceId = R.string.bluetoothdevice_msg_no_connection;
                this.action = Action.START_DEVICE;
                break;
            }

            // The format receives the error code, the error message and the device name, in that
            // order.
            this.statusText.setText(String.format(getString(resourceId), lastDeviceError.getCode(), lastDeviceError.getMessage(), name));
            this.statusText.setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Text taps run the recorded action; a tap on the view with the filter button's id always
        // retries startDevice.
        if (view == this.statusText) {
            switch (this.action) {
            case START_DEVICE:
                managerProvider.getBluetoothManager().startDevice();
                break;
            case OPEN_APP_SETTINGS:
                Intent i = new Intent(getActivity(), PreferencesActivity.class);
                // Request code 1 matches onActivityResult, which tells an ItemsListActivity host
                // that preferences may have changed, whatever the result code.
                startActivityForResult(i, 1);
                break;
            case OPEN_BT_SETTINGS:
                FragmentActivity activity = super.getActivity();
                InventoryApplication application = (InventoryApplication) activity.getApplication();
                i = application.createSettingsIntent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                super.startActivity(i);
                break;
            }
        } else if (viewId == R.id.fragment_itemslist_filter_bluetooth) {
            managerProvider.getBluetoothManager().startDevice();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 1:
            // Returning from the preferences
            FragmentActivity activity = getActivity();
            if (activity instanceof ItemsListActivity) {
                ((ItemsListActivity) activity).onPreferencesChanged();
            }
            break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fails at once if the host activity cannot supply the manager, since every status update
        // and tap needs it.
        if (!(super.getActivity() instanceof BluetoothManagerProvider)) {
            throw new RuntimeException("Activity doesn't implement BluetoothManagerProvider");
        }
        this.managerProvider = (BluetoothManagerProvider) super.getActivity();
    }
}
