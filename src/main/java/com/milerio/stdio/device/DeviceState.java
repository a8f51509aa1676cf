package com.milerio.stdio.device;

/**
 * States of a StdIO device.
 * 
 */

public enum DeviceState {
	  /**
	   * isStarted compares ordinals, so every state after STOPPED must be a running or stopping
	   * one.
	   */
	  UNKNOWN			// initial state
	, DISABLED			// device disabled
	, ERROR				// error
	, STOPPED			// device stopped
	, STARTING			// device starting
	, STARTED			// device started
	, RECONNECTING		// client is reconnecting
	, STOPPING;			// device stopping

	/********************************
	 * Returns true, if the device is started but not yet stopped again
	 * 
	 */
	public boolean isStarted() {
		return this.ordinal() > DeviceState.STOPPED.ordinal();
	}

	/********************************
	 * Returns true, if the device is stopping, or was already stopped
	 * 
	 */
	public boolean isStopping() {
		// ERROR is not counted as stopping, while isStopped counts it as stopped.
		return this == DeviceState.STOPPING || this == DeviceState.STOPPED;
	}
	
	/********************************
	 * Returns true, if the device is already stopped
	 * 
	 */
	public boolean isStopped() {
		return this == DeviceState.STOPPED || this == DeviceState.ERROR;
	}
}
