package com.milerio.android.vending.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that forwards every received broadcast to a {@link Callback}.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

	private final Callback callback;

	public IabBroadcastReceiver(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (this.callback != null) {
			this.callback.onBroadcast();
		}
	}

	/** Callback invoked whenever the receiver gets a broadcast */
	public interface Callback {
		public void onBroadcast();
	}
}
