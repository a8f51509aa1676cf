package com.milerio.stdio.exception;

import com.milerio.stdio.adapter.AdapterState;

/**
 * Thrown when try to use an adapter which is not ready for use
 */
public class AdapterNotReadyException extends Exception {
	public static final long serialVersionUID = 1L;

	/** Adapter state */
	private AdapterState adapterState;

	/**
	 * Gets adapter state
	 *
	 * @return 	Adapter state
	 */
	public AdapterState getAdapterState( ) {
		return adapterState;
	}

	/**
	 * CTOR
	 *
	 * @param adapterState 	Adapter state
	 */
	public AdapterNotReadyException( AdapterState adapterState ) {
		// The message is the state description, e.g. "Adapter disabled." for DISABLED.
		super( adapterState.toString( ) );
		this.adapterState = adapterState;
	}
}
