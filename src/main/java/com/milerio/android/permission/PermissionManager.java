/*
 * Keeps one static, shared list of permission items and refreshes their grant state against the
 * system. findMissingPermissions filters the items by required or optional kind and by an optional
 * set of requested permissions, stores the current grant result on each item it checks, and
 * returns the checked ones that are denied but may still be asked. The activities read the same
 * list afterwards, so a call here also changes what they display.
 */
package com.milerio.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class PermissionManager {

    protected static Logger2 logger = LoggerFactory.getLogger("Exampleware Permissions");
    /**
     * Created on first access by getItems and shared by every caller.
     */
    private static List<PermissionItem> items;

    /**
     * Returns null if no item matches. Items are compared by identity, which works because
     * Permission is an enum.
     */
    public static PermissionItem findItem(Permission p) {
        PermissionItem item = null;
        for (PermissionItem pi : getItems()) {
            // The loop does not stop at a match, so with duplicates the last matching item is
            // returned.
            if (pi.getPermission() == p) {
                item = pi;
            }
        }
        return item;
    }


    public static List<PermissionItem> getItems() {
        // Lazy creation means callers never get null, only an empty list before items are added.
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    public static EnumSet<Permission> findMissingPermissions(Context context) {
        // With a null set and these flags, every item, required or optional, is checked.
        return findMissingPermissions(context, true, true, null, false);
    }


    public static EnumSet<Permission> findMissingPermissions(Context context,
                                                             boolean checkRequired,
                                                             boolean checkOptional,
                                                             EnumSet<Permission> permissions,
                                                             boolean showRequired) {
        logger.debug("Permission List Size=" + PermissionManager.getItems().size());

        EnumSet<Permission> denied = EnumSet.noneOf(Permission.class);
        for (PermissionItem item : PermissionManager.getItems()) {
            Permission p = item.getPermission();

            // Whether the permission is among the requested ones.
            boolean enabled = permissions == null || permissions.contains(p);

            // Skip required or optional permission check according to caller requirements.
            if ((!checkRequired || !item.isRequired() || !showRequired && !enabled)
                    && (!checkOptional || item.isRequired() || !enabled)) {
                continue;
            }

            logger.debug("Permission: " + item.getPermission());
            // Overwrites the item's stored result, so skipped items keep their previous value.
            item.setGrantResult(
                    context.checkCallingOrSelfPermission(item.getPermission().getPermissionName()));

            if (item.getGrantResult() == PackageManager.PERMISSION_GRANTED) {
                logger.info("findMissingPermissions: PERMISSION_GRANTED");
            } else if (item.isShowAgain()) {
                logger.info("findMissingPermissions: PERMISSION_DENIED, showAgain=" + item.isShowAgain());
                denied.add(p);
            } else {
                logger.info("findMissingPermissions: PERMISSION_DENIED, showAgain=" + item.isShowAgain());
            }
        }

        return denied;
    }

    static boolean isStoragePermission(final Permission permission) {
        // Only these two exact permission names count as storage permissions.
        return permission.getPermissionName().equals("android.permission.WRITE_EXTERNAL_STORAGE")
                || permission.getPermissionName().equals("android.permission.READ_EXTERNAL_STORAGE");
    }

}
