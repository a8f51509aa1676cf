package com.milerio.android.license;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.milerio.android.TApplication;
import com.milerio.android.preference.SettingsTestSupport;
import com.milerio.inventory.android.InventoryApplication;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Lets the start of this test's application finish, then starts the settings and the license again, as
 * its start does (the settings singletons outlive Robolectric's application of one test). The app holds the internet
 * permission, as an installed app does.
 */
public final class LicenseTestSupport {

    private LicenseTestSupport() {
    }

    public static TApplication start() throws Exception {
        TApplication app = (TApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        SettingsTestSupport.startSettings(app);
        app.getLicenseManager().reload();
        return app;
    }

    /** The business edition validates license data; the app's own package is the demo edition. */
    public static void businessEdition(TApplication app) {
        ((InventoryApplication) app).applyEdition("com.milerio.inventory.android.business", false);
    }

    /** Runs the main looper until the condition holds (background tasks post their ends to it). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("Timed out");
    }
}
