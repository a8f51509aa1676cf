/*
 * Maps each supported Android runtime permission to the string resources for its title and
 * description, and finds a value from its platform permission name. Some values share one title,
 * such as READ_CONTACTS and GET_ACCOUNTS, or READ_PHONE_STATE and CALL_PHONE. The title therefore
 * names a group, while each permission has its own description.
 */
package com.milerio.android.permission;

import android.Manifest;

import com.milerio.android.res.AppResources;

public enum Permission {
	CAMERA(Manifest.permission.CAMERA, AppResources.StringIds.permission_camera_title,
			AppResources.StringIds.permission_camera_description),

	READ_CONTACTS(Manifest.permission.READ_CONTACTS, AppResources.StringIds.permission_contacts_title,
			AppResources.StringIds.permission_read_contacts_description),
	GET_ACCOUNTS(Manifest.permission.GET_ACCOUNTS, AppResources.StringIds.permission_contacts_title,
			AppResources.StringIds.permission_get_accounts_description),

	ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, AppResources.StringIds.permission_location_title,
			AppResources.StringIds.permission_location_description),

	READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE, AppResources.StringIds.permission_phone_title,
			AppResources.StringIds.permission_read_phone_state_description),
	CALL_PHONE(Manifest.permission.CALL_PHONE, AppResources.StringIds.permission_phone_title,
			AppResources.StringIds.permission_call_phone_description),

	SEND_SMS(Manifest.permission.SEND_SMS, AppResources.StringIds.permission_sms_title,
			AppResources.StringIds.permission_send_sms_description),

	WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE, AppResources.StringIds.permission_storage_title,
			AppResources.StringIds.permission_write_storage_description);

	private final String permissionName;
	private final int titleResId;
	private final int descriptionResId;

	Permission(String permissionName, int titleResId, int descriptionResId) {
		this.permissionName = permissionName;
		this.titleResId = titleResId;
		this.descriptionResId = descriptionResId;
	}

	public String getPermissionName() {
		return permissionName;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public int getDescriptionResId() {
		return descriptionResId;
	}

	/**
	 * Scans all values for an exact, case-sensitive match; a null or unknown name gives null. The
	 * loop does not stop at a match, but each constant has a distinct platform name, so at most
	 * one matches.
	 */
	static public Permission fromPermissionName(String permissionName) {
		Permission permission = null;

		if (permissionName != null) {
			for (Permission perm : values()) {
				if (perm.getPermissionName().equals(permissionName)) {
					permission = perm;
				}
			}
		}

		return permission;
	}
}
