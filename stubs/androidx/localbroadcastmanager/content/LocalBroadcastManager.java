// Stand-in for androidx.localbroadcastmanager (LocalBroadcastManager): a small working replacement.
// Delivers broadcasts sent in this process to the receivers registered for a matching filter, on the main thread.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BroadcastReceiver> receivers = new ArrayList<>();
	private final List<IntentFilter> filters = new ArrayList<>();

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		if (instance == null) {
			instance = new LocalBroadcastManager(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(receiver);
		filters.add(filter);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		for (int i = receivers.size() - 1; i >= 0; i--) {
			if (receivers.get(i) == receiver) {
				receivers.remove(i);
				filters.remove(i);
			}
		}
	}

	private synchronized boolean isRegistered(BroadcastReceiver receiver) {
		return receivers.contains(receiver);
	}

	/**
	 * Sends the broadcast. Returns true when at least one receiver matched; those still registered receive the
	 * intent later, on the main thread.
	 */
	public synchronized boolean sendBroadcast(final Intent intent) {
		final List<BroadcastReceiver> matched = new ArrayList<>();
		for (int i = 0; i < receivers.size(); i++) {
			if (filters.get(i).match(null, intent, false, "LocalBroadcastManager") >= 0
				&& !matched.contains(receivers.get(i))) {
				matched.add(receivers.get(i));
			}
		}
		if (matched.isEmpty()) {
			return false;
		}
		mainHandler.post(() -> {
			for (BroadcastReceiver receiver : matched) {
				if (isRegistered(receiver)) {
					receiver.onReceive(appContext, intent);
				}
			}
		});
		return true;
	}
}
