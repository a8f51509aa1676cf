// Stand-in for a remote device of the Android 1.x Bluetooth library (b.a.a.a.f) behind
// GerdavaxBluetoothAdapter. There is no Android 1.x Bluetooth stack here: the device is not paired and
// connecting to it fails.
package b.a.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Remote Bluetooth device (Android 1.x). */
public class f {

	private final String address;

	public f(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public boolean isPaired() {
		return false;
	}

	public void connect() throws IOException {
		throw new IOException("No Bluetooth stack");
	}

	public InputStream getInputStream() throws IOException {
		throw new IOException("Not connected");
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("Not connected");
	}

	public void close() throws IOException {
	}
}
