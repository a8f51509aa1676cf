/*
 * Holds one permission with its last known grant result, whether it may still be requested, and
 * whether it is required. The grant result and show-again flag are mutable and are updated in
 * place by the permission screens and the manager. A static helper sorts item lists in place by
 * their localized titles.
 */
package com.milerio.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.List;

/**
 * An item holding information about a permission. It saves the requested permission and the result
 * (accept/denied) of the user.
 */
public class PermissionItem {

    private final Permission permission;
    /**
     * Holds PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED as last recorded.
     */
    private int grantResult;

    /**
     * False once the permission should no longer be asked through the system dialog; a denied item
     * with this false is left out of the missing set.
     */
    private boolean showAgain;

    /**
     * Fixed at construction; decides which check flags in findMissingPermissions apply to this
     * item.
     */
    private final boolean required;

    /**
     * A null list is ignored. Otherwise the list is reordered in place by titles compared without
     * case.
     */
    public static void sortByLabel(Context context, List<PermissionItem> permissionItems) {
        if (permissionItems != null) {
            Collections.sort(
                    permissionItems,
                    (p1, p2) -> compareLabels(context, p1, p2));
        }
    }

    private static int compareLabels(Context context, PermissionItem p1, PermissionItem p2) {
        String l1 = context.getString(p1.getPermission().getTitleResId());
        String l2 = context.getString(p2.getPermission().getTitleResId());
        // Ignoring case means "camera" and "Camera" compare as equal and keep their order, since
        // Collections.sort is stable.
        return l1.compareToIgnoreCase(l2);
    }

    public Permission getPermission() {
        return permission;
    }

    public int getGrantResult() {
        return grantResult;
    }

    public void setGrantResult(int grantResult) {
        this.grantResult = grantResult;
    }

    public boolean isShowAgain() {
        return showAgain;
    }

    public void setShowAgain(boolean showAgain) {
        this.showAgain = showAgain;
    }

    public boolean isRequired() {
        return required;
    }

    public PermissionItem(Permission permission, boolean required) {
        this.permission = permission;
        // An unchecked item reads as denied.
        this.grantResult = PackageManager.PERMISSION_DENIED;
        // New items start as requestable, so a denied item counts as missing until a result says
        // otherwise.
        this.showAgain = true;
        this.required = required;
    }
}
