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

@RunWith(RobolectricTestRunner.class)
public class BluetoothTransportTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice device;

    @Before
    public void setUp() {
        StdioInit.init(new AndroidPlatform(RuntimeEnvironment.getApplication()));
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    private static BluetoothTransport transport(String address) {
        return new BluetoothTransport(new BluetoothSettings(address, BluetoothSettings.SERIAL_PORT_UUID));
    }

    private android.bluetooth.BluetoothSocket platformSocket() throws Exception {
        return device.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothSettings.SERIAL_PORT_UUID));
    }

    @Test
    public void pairedScannerIsReadyAndWhatItSendsIsRead() throws Exception {
        BluetoothTransport transport = transport(ADDRESS);
        assertEquals(AdapterState.READY, transport.getStatus());

        transport.open(1000);
        shadowOf(platformSocket()).getInputStreamFeeder().write("4006381333931\n".getBytes());
        byte[] buffer = new byte[64];
        assertEquals("4006381333931\n", new String(buffer, 0, transport.read(buffer)));

        transport.close();
        assertThrows(NotConnectedException.class, () -> transport.read(buffer));
    }

    @Test
    public void statusTellsWhatKeepsTheScannerAway() {
        assertEquals(AdapterState.BT_DEVICE_NOT_FOUND, transport("scanner").getStatus());
        assertEquals(AdapterState.BT_DEVICE_NOT_PAIRED, transport("66:77:88:99:AA:BB").getStatus());

        shadowOf(adapter).setEnabled(false);
        assertEquals(AdapterState.DISABLED, transport(ADDRESS).getStatus());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        StdioInit.init(new AndroidPlatform(RuntimeEnvironment.getApplication()));
        assertEquals(AdapterState.NOT_AVAILABLE, transport(ADDRESS).getStatus());
    }

    @Test
    public void failedConnectLeavesTheTransportClosed() throws Exception {
        platformSocket().close();
        BluetoothTransport transport = transport(ADDRESS);

        assertThrows(DatasourceException.class, () -> transport.open(1000));
        assertThrows(NotConnectedException.class, () -> transport.read(new byte[8]));
    }
}
