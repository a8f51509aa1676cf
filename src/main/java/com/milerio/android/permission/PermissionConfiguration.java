/*
 * Stores, for each permission, whether it has been requested at least once, as a boolean
 * preference whose key is built from the permission name. One instance exists for the process:
 * initialize must be called exactly once before getInstance, which fails otherwise. PENDING and
 * SET map to false and true in the store, and an absent key reads as PENDING.
 */
package com.milerio.android.permission;

import android.content.Context;

import com.milerio.android.preference.TypedPreferenceStore;
import com.milerio.commons.logger.Logger2;

import java.util.Objects;

public class PermissionConfiguration {

    /**
     * Set once by initialize and never cleared.
     */
    private static PermissionConfiguration instance = null;

    protected static Logger2 logger = PermissionManager.logger;
    private final TypedPreferenceStore preferences;

    private PermissionConfiguration(Context context) {
        this.preferences = new TypedPreferenceStore(context, true);
    }

    /**
     * A second call throws IllegalStateException instead of replacing the existing instance.
     */
    public static PermissionConfiguration initialize(Context context) {
        if (instance != null) {
            throw new IllegalStateException(
                    "Internal Error: AskPermissionConfiguration instance created more than once!");
        } else {
            instance = new PermissionConfiguration(context);
        }
        return instance;
    }

    /**
     * Throws NullPointerException with this message if initialize has not run yet.
     */
    public static PermissionConfiguration getInstance() {
        return Objects.requireNonNull(instance,
                "Internal Error: AskPermissionConfiguration instance must be created before use!");
    }

    /**
     * For a permission named X the key is "has_been_set_X", so each permission name gets its own
     * entry.
     */
    private String preferenceKey(Permission p) {
        return "has_been_set_" + p.getPermissionName();
    }

    PermissionStatus getStatus(Permission p) {
        // A permission never stored reads as false and so as PENDING.
        boolean hasBeenSet = this.preferences.getBoolean2(preferenceKey(p), false);
        return hasBeenSet ? PermissionStatus.SET : PermissionStatus.PENDING;
    }

    boolean setStatus(Permission p, PermissionStatus status) {
        // Setting PENDING writes false and does not remove the key, and it reads back as PENDING
        // just the same.
        return this.preferences.putBoolean2(preferenceKey(p), status == PermissionStatus.SET);
    }

    public enum PermissionStatus {

        PENDING,
        SET
    }
}
