package com.milerio.android.preference;

import com.milerio.android.TApplication;

/**
 * Runs the settings step of the app's start again for this test's application (the settings
 * singletons are made anew for each application Robolectric creates).
 */
public final class SettingsTestSupport {

    private SettingsTestSupport() {
    }

    public static void startSettings(TApplication app) {
        app.initPreferences();
    }
}
