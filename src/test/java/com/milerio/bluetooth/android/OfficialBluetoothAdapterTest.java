/*
 * Checks the Bluetooth adapter that AndroidBluetoothProvider creates against Robolectric's shadow
 * of the platform adapter. The first test expects an OfficialBluetoothAdapterV10 whose isEnabled
 * follows the shadow's flag both ways. The second gives the server a simulated incoming
 * connection, accepts it, writes a byte, and expects accept after close to throw
 * TBluetoothException.
 */
package com.milerio.bluetooth.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothServerSocket;
import android.content.Context;

import com.milerio.bluetooth.BluetoothServer;
import com.milerio.bluetooth.BluetoothSocket;
import com.milerio.bluetooth.TBluetoothException;
import com.milerio.bluetooth.android.sdk2x.OfficialBluetoothAdapterV10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OfficialBluetoothAdapterTest {

	/**
	 * getRemoteDevice needs a well-formed hardware address; no real device is behind it.
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";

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
	}

	@Test
	public void serverAcceptsAConnectionUntilClosed() throws Exception {
		BluetoothServer server = createAdapter().createServer("Scanner");
		// Read by its private field name, so renaming serverSocket breaks this test.
		BluetoothServerSocket serverSocket = ReflectionHelpers.getField(server, "serverSocket");
		// Queues a connecting device, so the accept below returns instead of blocking.
		shadowOf(serverSocket).deviceConnected(platform.getRemoteDevice(ADDRESS));

		BluetoothSocket accepted = server.accept();
		accepted.getOutputStream().write(1);
		accepted.close();

		server.close();
		// After close, accept must fail with the library's exception rather than wait.
		assertThrows(TBluetoothException.class, server::accept);
	}
}
