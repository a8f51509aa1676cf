/*
 * Fills the layout of the Bluetooth status and passes its toolbox button and its status text to
 * the BluetoothFragment base, which shows the scanner's state there.
 */
package com.milerio.inventory.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerio.inventory.android.res.R;
import com.milerio.inventory.android.view.ToolboxButton;

/**
 * The scanner's status on the launcher: the state icon and, after an error, its message.
 */
public class BluetoothStatusFragment extends BluetoothFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot set to false because the fragment manager
        // attaches it to the container itself.
        View view = inflater.inflate(R.layout.fragment_bluetooth, container, false);
        // Both views are handed to the base class before the view is returned, so they are bound
        // before any status update can reach them.
        bindViews((ToolboxButton) view.findViewById(R.id.fragment_itemslist_filter_bluetooth),
                (TextView) view.findViewById(R.id.fragment_bluetooth_status));
        return view;
    }
}
