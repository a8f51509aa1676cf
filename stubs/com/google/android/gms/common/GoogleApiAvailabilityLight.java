// Stand-in for Google Play services (com.google.android.gms:play-services-basement): GoogleApiAvailabilityLight.
// Reports the services as available, since the billing stand-in (com.android.billingclient.api) serves the app.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailabilityLight {

	private static final GoogleApiAvailabilityLight INSTANCE = new GoogleApiAvailabilityLight();

	public static GoogleApiAvailabilityLight getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
