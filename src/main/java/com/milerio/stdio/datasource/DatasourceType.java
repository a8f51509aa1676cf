package com.milerio.stdio.datasource;

/**
 * StdIO supports several types of data sources.
 * 
 */

public enum DatasourceType {
	  BLUETOOTH_CLIENT		// Bluetooth client
	, BLUETOOTH_SERVER		// Bluetooth server
	, HTTP_CLIENT			// Http Client (POST or GET)
	, TCP_CLIENT			// TCP client
	, TCP_SERVER			// TCP server
	, UDP_CLIENT			// UDP client
	, UDP_SERVER			// UDP server
	, WEBSOCKET_CLIENT		// WebSocket Client
	, WEBSOCKET_SERVER;		// WebSocket Server

	/********************************
	 * Returns true, if datasource type is a server type
	 * 
	 */
	public boolean isServer() {
		// Every server constant must be listed here, because isReconnectAvailable depends on this
		// check.
		switch ( this ) {
			case BLUETOOTH_SERVER:
			case TCP_SERVER:
			case UDP_SERVER:
			case WEBSOCKET_SERVER:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Returns true, if for this datasource type a reconnect is supported, otherwise false
	 * 
	 * @return	Returns true, if for this datasource type a reconnect is supported, otherwise false
	 */
	public boolean isReconnectAvailable() {
		// Reconnect applies only to client types; servers and the HTTP client are excluded.
		return !isServer() && this != DatasourceType.HTTP_CLIENT;
	}
}
