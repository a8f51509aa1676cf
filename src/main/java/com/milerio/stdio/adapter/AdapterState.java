package com.milerio.stdio.adapter;

/**
 * Adapter state
 */

public enum AdapterState {
	/**
	 * DeviceErrorException reports an adapter state by its ordinal, so new states belong at the
	 * end to keep existing codes unchanged.
	 */
	NOT_AVAILABLE,			// adapter not available
	UNKNOWN,				// adapter state is unknown
	DISABLED,				// adapter disabled
	READY,					// adapter ready
	BT_DEVICE_NOT_PAIRED,	// Bluetooth device not paired
	BT_DEVICE_NOT_FOUND;	// Bluetooth device not found

	/**
	 * Gets adapter state description
	 * 
	 * @return						description of the adapter state
	 */
	public String toString() {
		switch (this) {
			case NOT_AVAILABLE:
				return "Adapter not available.";
			case UNKNOWN:
				return "Unknown adapter state.";
			case DISABLED:
				return "Adapter disabled.";
			case READY:
				return "Adapter ready.";
			case BT_DEVICE_NOT_PAIRED:
				return "Bluetooth device not paired.";
			case BT_DEVICE_NOT_FOUND:
				return "Bluetooth device not found.";
		}
		
		// Reached only for a constant that has no case above.
		return "Unknown state";
	}
}
