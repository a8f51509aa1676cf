/*
 * This Robolectric lifecycle plugin runs before each application is set up. It nulls a list of
 * static fields and resets a few statics in BluetoothManager and StdIOClient, so every test starts
 * with the statics a new process would have. Each INSTANCES entry is a class name and a field name
 * joined by a colon. The classes are loaded through the thread's context class loader.
 */
package com.milerio.inventory.android;

import android.os.Looper;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric creates a new application for each test in one process: before it does, the app's static
 * state is cleared, as a new process would have it.
 */
public class FreshStart implements TestEnvironmentLifecyclePlugin {

    /**
     * Every field listed here must be of a reference type, because null is assigned to it.
     */
    private static final String[] INSTANCES = {
            "androidx.localbroadcastmanager.content.LocalBroadcastManager:instance",
            "com.milerio.android.AppInfo:current",
            "com.milerio.android.HashedPreference:instance",
            "com.milerio.android.TApplication:debuggable",
            "com.milerio.android.activity.CommonPreferences:manualLicenseAllowed",
            "com.milerio.android.configuration.AppConfiguration:instance",
            "com.milerio.android.permission.AskPermissionManager:instance",
            "com.milerio.android.permission.PermissionConfiguration:instance",
            "com.milerio.android.permission.PermissionManager:items",
            "com.milerio.android.preference.PreferencesAdmin:instance",
            "com.milerio.android.preference.SettingsImporter:instance",
            "com.milerio.android.util.DownloadFiles$StorageDirectory:instance",
            "com.milerio.android.vending.billing.BillingEnvironment:instance",
            "com.milerio.bluetooth.android.AndroidBluetoothProvider:instance",
            "com.milerio.inventory.android.SessionStore:instance",
            "com.milerio.inventory.android.preference.InventoryPreferences:instance",
            "com.milerio.license2.AppConfig:instance",
            "com.milerio.stdio.android.preference.StdioPreferences:instance",
    };

    @Override
    public void onSetupApplicationState() {
        if (Looper.getMainLooper() == null) {
            return; // the first start in this sandbox: nothing has run yet
        }
        for (String entry : INSTANCES) {
            // Each entry must hold exactly one colon. A nested class is written with "$", the form
            // Class.forName expects.
            String[] classAndField = entry.split(":");
            ReflectionHelpers.setStaticField(load(classAndField[0]), classAndField[1], null);
        }
        // -1 and false are the values the Bluetooth test's own setUp also assigns for a service
        // with no device registered.
        ReflectionHelpers.setStaticField(load("com.milerio.inventory.android.activity.BluetoothManager"), "deviceId", -1);
        ReflectionHelpers.setStaticField(load("com.milerio.inventory.android.activity.BluetoothManager"), "serviceConnected", false);
        ReflectionHelpers.setStaticField(load("com.milerio.stdio.android.service.StdIOClient"), "initialized", false);
    }

    /** The class as the test's sandbox loads it */
    private static Class<?> load(String name) {
        try {
            // Passing false does not run static initializers. Using the context loader reaches the
            // classes the test's code sees, not copies from another loader.
            return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            // A misspelled class name fails the setup; it is never skipped silently.
            throw new IllegalStateException(e);
        }
    }
}
