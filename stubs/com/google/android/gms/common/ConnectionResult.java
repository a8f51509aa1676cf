// Stand-in for Google Play services (com.google.android.gms:play-services-basement): ConnectionResult.
// Only the constant the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
