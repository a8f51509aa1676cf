/*
 * Records each session identifier in a private preferences file named "sessions", with the time in
 * milliseconds when it was last registered.
 */
package com.milerio.inventory.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records the sessions of the app, each identifier with the time it was registered.
 */
public class SessionStore {

	private static final String PREFERENCES_NAME = "sessions";

	private static SessionStore instance;

	private final SharedPreferences preferences;

	private SessionStore(Context context) {
		this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SessionStore getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the single shared store does not hold on to the
			// activity that first asked for it.
			instance = new SessionStore(context.getApplicationContext());
		}
		return instance;
	}

	public void register(String identifier) {
		// Registering the same identifier again overwrites its time, and apply writes to disk in
		// the background.
		preferences.edit().putLong(identifier, System.currentTimeMillis()).apply();
	}
}
