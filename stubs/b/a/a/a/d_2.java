// Stand-in for the local adapter of the Android 1.x Bluetooth library (b.a.a.a.d_2) behind
// GerdavaxBluetoothAdapter. There is no Android 1.x Bluetooth stack here: the adapter is off and its
// remote devices cannot be reached.
package b.a.a.a;

import android.content.Context;

/** Local Bluetooth adapter (Android 1.x). */
public class d_2 {

	/** The adapter of the given context. */
	public static d_2 a(Context context) {
		return new d_2();
	}

	/** Whether the adapter is enabled. */
	public boolean b() {
		return false;
	}

	/** The remote device with the given address. */
	public f a(String address) {
		return new f(address);
	}
}
