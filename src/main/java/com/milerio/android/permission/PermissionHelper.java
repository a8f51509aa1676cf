/*
 * Static checks used by the permission flow. They tell whether a list of Android permissions is
 * granted, which of them are missing, whether every result of a permission request is a grant, and
 * whether Bluetooth or GPS is enabled. The grant checks branch on the API level:
 * checkSelfPermission from Android M on, checkCallingOrSelfPermission before it.
 */
package com.milerio.android.permission;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.milerio.android.util.RadioSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionHelper {
	public static boolean hasPermissions(Context context, List<String> permissions) {
		// Both branches stop at the first permission that is not granted; an empty list gives
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return checkSelfPermissions(context, permissions);
		} else {
			return checkCallingPermissions(context, permissions);
		}
	}

	public static boolean hasPermissions(Context context, String[] permissionArray) {
		final List<String> permissionList = new ArrayList<>();
		Collections.addAll(permissionList, permissionArray);
		return hasPermissions(context, permissionList);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static boolean checkSelfPermissions(Context context, List<String> permissions) {
		boolean currentOK = true;

		for (String permName : permissions) {
			if (context.checkSelfPermission(permName) != PackageManager.PERMISSION_GRANTED) {
				currentOK = false;
				break;
			}
		}

		return currentOK;
	}

	private static boolean checkCallingPermissions(Context context, List<String> permissions) {
		boolean currentOK = true;

		for (String permName : permissions) {
			if (context.checkCallingOrSelfPermission(permName) != PackageManager.PERMISSION_GRANTED) {
				currentOK = false;
				break;
			}
		}

		return currentOK;
	}

	public static List<String> getMissingPermissions(Context context, List<String> permissions) {
		List<String> missingPermissions = new ArrayList<>();

		// Below Android M the list stays empty, so no permission is reported missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : permissions) {
				if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					missingPermissions.add(permission);
				}
			}
		}
		return missingPermissions;
	}

	public static boolean allGranted(int[] grantResults) {
		boolean result = false;

		// Returns false at the first entry that is not a grant; an empty array yields true.
		for (int grantResult : grantResults) {
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				return result;
			}
		}
		result = true;

		return result;
	}

	public static boolean isDeviceOk() {
		return RadioSettings.isBluetoothEnabled();
	}

	/**
	 * True only when the caller requires Bluetooth and it is off; with absoluteBtOK false no check
	 * is needed.
	 */
	public static boolean isCheckRequired(boolean absoluteBtOK) {
		return (absoluteBtOK && !isDeviceOk());
	}

	public static boolean isDeviceOk(Context context) {
		return RadioSettings.isGpsEnabled(context);
	}

	public static boolean isCheckRequired(Context context, boolean absoluteGpsOK) {
		return (absoluteGpsOK && !isDeviceOk(context));
	}
}
