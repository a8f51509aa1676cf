/*
 * Checks, under Robolectric, the status that BluetoothTransport reports and how a failed open
 * leaves it. Before each test the stdio platform is built over the Robolectric application and the
 * shadow default adapter is switched on. The first test derives the status from the address and
 * from hardware support. The second bonds a remote device so the transport reports READY, then
 * shows that an open that cannot connect throws and that reads are refused afterwards.
 */
package com.milerio.stdio.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.milerio.stdio.StdioInit;
import com.milerio.stdio.adapter.AdapterState;
import com.milerio.stdio.android.AndroidPlatform;
import com.milerio.stdio.exception.DatasourceException;
import com.milerio.stdio.exception.NotConnectedException;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The states and failures of the Bluetooth transport that the device service does not show.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTransportTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    @Before
    public void setUp() {
        // The second test calls this again after turning off Bluetooth support, so a new platform
        // is built while the shadow reports no Bluetooth.
        StdioInit.init(new AndroidPlatform(RuntimeEnvironment.getApplication()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static BluetoothTransport transport(String address) {
        return new BluetoothTransport(new BluetoothSettings(address, BluetoothSettings.SERIAL_PORT_UUID));
    }

    @Test
    public void malformedAddressIsNotFoundAndMissingHardwareNotAvailable() {
        // "scanner" is not in the colon-separated hardware address form, so even with the adapter
        // enabled the status is BT_DEVICE_NOT_FOUND.
        assertEquals(AdapterState.BT_DEVICE_NOT_FOUND, transport("scanner").getStatus());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        StdioInit.init(new AndroidPlatform(RuntimeEnvironment.getApplication()));
        assertEquals(AdapterState.NOT_AVAILABLE, transport(ADDRESS).getStatus());
    }

    @Test
    public void failedConnectLeavesTheTransportClosed() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // A bonded device at a well-formed address is what gives READY below.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        device.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothSettings.SERIAL_PORT_UUID)).close();
        BluetoothTransport transport = transport(ADDRESS);
        assertEquals(AdapterState.READY, transport.getStatus());

        // The open cannot connect under Robolectric and throws; the read afterwards throws
        // NotConnectedException, so the failed open left no connection to read from.
        assertThrows(DatasourceException.class, () -> transport.open(1000));
        assertThrows(NotConnectedException.class, () -> transport.read(new byte[8]));
    }
}
