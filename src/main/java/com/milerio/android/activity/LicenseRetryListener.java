package com.milerio.android.activity;

import android.app.Activity;
import android.content.DialogInterface;

import com.milerio.android.TApplication;

/**
 * Dialog button that checks the license again. On the settings screen the check shows its progress
 * and result; elsewhere the license is validated in the background.
 */
public class LicenseRetryListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    public LicenseRetryListener(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (activity instanceof CommonPreferences) {
            ((CommonPreferences) activity).checkLicense(true);
        } else {
            ((TApplication) activity.getApplication()).getLicenseManager().validate();
        }
    }
}
