package com.milerio.bluetooth.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.content.Intent;

import com.milerio.bluetooth.BluetoothServer;
import com.milerio.bluetooth.BluetoothSocket;
import com.milerio.bluetooth.TBluetoothException;
import com.milerio.bluetooth.android.sdk2x.OfficialBluetoothAdapterV10;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OfficialBluetoothAdapterTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Context context = RuntimeEnvironment.getApplication();
	private final android.bluetooth.BluetoothAdapter platform = android.bluetooth.BluetoothAdapter.getDefaultAdapter();

	private AndroidBluetoothAdapter createAdapter() throws TBluetoothException {
		return AndroidBluetoothProvider.getInstance(context).createAdapter();
	}

	@Test
	public void providerPicksTheV10AdapterWhichFollowsThePlatformState() throws Exception {
		AndroidBluetoothAdapter adapter = createAdapter();
		assertTrue(adapter instanceof OfficialBluetoothAdapterV10);

		shadowOf(platform).setEnabled(false);
		assertFalse(adapter.isEnabled());
		shadowOf(platform).setEnabled(true);
		assertTrue(adapter.isEnabled());

		// its state and discovery receivers are registered
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.hasReceiverForIntent(new Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
	}

	@Test
	public void remoteDeviceIsPairedConnectsAndReadsWhatItSends() throws Exception {
		BluetoothSocket socket = createAdapter().createRemoteDevice(ADDRESS, true);
		BluetoothDevice device = platform.getRemoteDevice(ADDRESS);
		assertFalse(socket.isPaired());
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		assertTrue(socket.isPaired());

		assertThrows(TBluetoothException.class, socket::getInputStream);
		socket.connect();
		shadowOf(device.createRfcommSocketToServiceRecord(SPP)).getInputStreamFeeder().write("4711".getBytes());
		byte[] buffer = new byte[16];
		assertEquals("4711", new String(buffer, 0, socket.getInputStream().read(buffer)));
		socket.close();
		assertThrows(TBluetoothException.class, socket::getOutputStream);

		assertThrows(IllegalArgumentException.class, () -> createAdapter().createRemoteDevice("scanner", true));
	}

	@Test
	public void serverAcceptsAConnectionUntilClosed() throws Exception {
		BluetoothServer server = createAdapter().createServer("Scanner");
		BluetoothServerSocket serverSocket = ReflectionHelpers.getField(server, "serverSocket");
		shadowOf(serverSocket).deviceConnected(platform.getRemoteDevice(ADDRESS));

		BluetoothSocket accepted = server.accept();
		accepted.getOutputStream().write(1);
		accepted.close();

		server.close();
		assertThrows(TBluetoothException.class, server::accept);
	}
}
