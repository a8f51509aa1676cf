package com.milerio.stdio.android.service;

/**
 * Connection state of the StdIO service.
 * 
 */

public enum ServiceState {
	  DISCONNECTED		// StdIOService is disconnected from StdIOAndroid
	, CONNECTING		// StdIOService is trying to connect to StdIOAndroid
	, CONNECTED;		// SrtdIOService is connected to StdIOAndroid

	/******************************************
	 * Returns true, if StdIO service is connecting or connected
	 * 
	 */
	public boolean isStarted() {
		// Relies on declaration order: CONNECTING and CONNECTED come after DISCONNECTED.
		return this.ordinal() >= ServiceState.CONNECTING.ordinal();
	}
}
