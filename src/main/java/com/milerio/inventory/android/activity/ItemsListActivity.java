/*
 * Main screen that creates a BluetoothManager in onCreate and registers itself as the manager's
 * listener and as the BluetoothManagerProvider of its fragments. Each state change goes both to a
 * text view and to the status fragment, and data from the scanner is appended to a second text
 * view. The manager is resumed whenever the screen returns and after the settings change, so the
 * stored device settings are applied again. It is unbound when the activity is destroyed.
 */
package com.milerio.inventory.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.milerio.inventory.android.InventoryApplication;
import com.milerio.inventory.android.fragment.BluetoothFragment;
import com.milerio.inventory.android.fragment.BluetoothStatusFragment;
import com.milerio.inventory.android.res.R;
import com.milerio.stdio.android.preference.DeviceSettingsCodec;
import com.milerio.stdio.device.DeviceState;
import com.milerio.stdio.exception.InvalidSettingsFormatException;
import com.milerio.stdio.transport.BluetoothSettings;
import com.milerio.stdio.transport.TransportSettings;

/**
 * The launcher: runs the Bluetooth scanner through the BluetoothManager and shows its state and the
 * data it sends.
 */
public class ItemsListActivity extends FragmentActivity
        implements BluetoothFragment.BluetoothManagerProvider, BluetoothManager.BluetoothManagerListener {

    private BluetoothManager bluetoothManager;
    private BluetoothStatusFragment bluetoothFragment;
    private TextView stateText;
    private TextView dataText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemslist);
        stateText = (TextView) findViewById(R.id.itemslist_device_state);
        dataText = (TextView) findViewById(R.id.itemslist_data);

        bluetoothManager = new BluetoothManager((InventoryApplication) getApplication());
        bluetoothManager.setListener(this);

        bluetoothFragment = new BluetoothStatusFragment();
        // One status fragment is added per onCreate, and stateChanged pushes its updates to this
        // same instance.
        getSupportFragmentManager().beginTransaction().add(R.id.itemslist_bluetooth_fragment, bluetoothFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming on every return also picks up settings changed while the screen was hidden.
        bluetoothManager.resume();
    }

    @Override
    protected void onDestroy() {
        // The unbind comes before super.onDestroy, which pairs the manager created in onCreate
        // with its end here.
        bluetoothManager.unbind();
        super.onDestroy();
    }

    /**
     * Called when the user returns from the settings: the stored device settings are applied again.
     */
    public void onPreferencesChanged() {
        bluetoothManager.resume();
    }

    @Override
    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    @Override
    public void stateChanged(DeviceState state) {
        stateText.setText(getString(R.string.itemslist_device_state, state.name()));
        bluetoothFragment.updateStatus(getDeviceName(), state);
    }

    /**
     * The address of the configured scanner, by which the scanner's messages name it.
     */
    private String getDeviceName() {
        try {
            // The settings are read from the preferences on each state change, so a scanner chosen
            // in the settings appears in the status at once.
            TransportSettings settings = new DeviceSettingsCodec(this).load().getSettings();
            if (settings instanceof BluetoothSettings) {
                return ((BluetoothSettings) settings).getDeviceAddress();
            }
        } catch (InvalidSettingsFormatException e) {
            // No device stored
        }
        // The empty name is also returned when the stored device uses another transport, or when
        // no device type is stored, because load then throws.
        return "";
    }

    @Override
    public void dataReceived(String data) {
        // Appending keeps earlier data visible, so the text grows for as long as the screen lives.
        dataText.append(data);
    }
}
