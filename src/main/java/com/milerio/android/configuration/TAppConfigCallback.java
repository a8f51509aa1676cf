/*
 * Forwards each application-restrictions-changed broadcast to its Callback while registered.
 * register and unregister are synchronized and guarded by the registered flag, so repeated calls
 * do nothing.
 */
package com.milerio.android.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its callback when the managed configuration (application restrictions) changes.
 */
public class TAppConfigCallback extends BroadcastReceiver {

  public interface Callback {
    void onAppConfigChanged();
  }

  private final Context context;
  private final Callback callback;
  private boolean registered;

  public TAppConfigCallback(Context context, Callback callback) {
    this.context = context;
    this.callback = callback;
    registered = false;
  }

  /**
   * Starts listening for the application-restrictions-changed broadcast; a second call does nothing.
   */
  public synchronized void register() {
    if (!registered) {
      context.registerReceiver(this, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
      registered = true;
    }
  }

  public synchronized void unregister() {
    if (registered) {
      // The flag keeps unregisterReceiver from being called on a receiver that is not registered,
      // which would throw IllegalArgumentException.
      context.unregisterReceiver(this);
      registered = false;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Runs on the main thread, since the receiver is registered without a handler.
    callback.onAppConfigChanged();
  }
}
