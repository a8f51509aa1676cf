/*
 * Shows a screen where a license text is typed and submitted for validation by the
 * AbstractLicenseAcquisition base class. updateUi runs on create, on resume and after every edit,
 * enabling the submit button only while the input has text and refreshing the device identifier
 * line. On submit, a special debug text changes the log level instead. A missing device identifier
 * leads to a phone-state permission request, and otherwise the text goes to validateLicense.
 * getResultMessage turns the returned code into the text shown to the user.
 */
package com.milerio.android.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources;
import com.milerio.android.permission.AskPermissionManager;
import com.milerio.android.permission.Permission;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.util.EnumSet;

/**
 * Activity to enter and validate a license manually.
 */
public class ManualLicense extends AbstractLicenseAcquisition
implements View.OnClickListener, TextWatcher {
    /**
     * The logger is static, so the debug text changes the level for every instance.
     */
    private static Logger2  log = LoggerFactory.getLogger("ManualLicense"); //$NON-NLS-1$

    /** @category Data Members */
    protected EditText licenseInput;

    /** @category Data Members */
    private Button submitButton;

    private TextView  statusText;

/**##############################################################################
 * android.app.Activity Implementation
 */

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        super.setContentView(AppResources.layout.activity_manual_license);

        // Validation dialog
        final View validationDialog = this.findViewById(AppResources.id.validation_view);
        final View licenseValidationDialog = this.findViewById(AppResources.id.license_validation_view);

        // License input UI elements
        this.licenseInput = (EditText) this.findViewById(AppResources.id.license_input);
        // All three views must be looked up before updateUi runs, because it reads the input, the
        // button and the text view.
        this.licenseInput.addTextChangedListener(this);

        this.submitButton = (Button) this.findViewById(AppResources.id.submit_button);
        this.submitButton.setOnClickListener(this);

        // Device ID
        this.statusText = (TextView) this.findViewById(AppResources.id.device_id_text);

        // Initialize UI state.
        this.updateUi();

        // Base-class initializations
        this.initialize(icicle, validationDialog, licenseValidationDialog);
    }

    @Override
    protected void onResume() {
        // The device identifier is checked again on resume, so one that became available while the
        // screen was away, for example after a permission grant, is shown.
        super.onResume();

        // Initialize UI state.
        this.updateUi();
    }

/**##############################################################################
 * View.OnClickListener Implementation
 */

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View) */
    @Override
    public void onClick(final View v) {
        if (v==this.submitButton) {
            final String licenseText = this.licenseInput.getText().toString();

            // Ignore empty strings.
            if (licenseText.length()==0) {
                return;
            }

            // Change log-level
            if (licenseText.equals("#DEBUG#")) { //$NON-NLS-1$
                // The debug text only sets the logger level, confirms with a toast and clears the
                // input. It is never validated.
                log.setLevel((short) 0);
                Toast.makeText(this, "Log level changed", Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
                this.licenseInput.setText(""); //$NON-NLS-1$
                return;
            }

            // The device ID is required to validate the license
            final String deviceId = ((TApplication)this.getApplication()).getDeviceIdentifier();

            // Without a device identifier no validation is attempted. The user is asked for
            // READ_PHONE_STATE and must submit again afterwards.
            if (TextUtils.isEmpty(deviceId)) {
                // Ask for the phone permission via the permission manager
                AskPermissionManager.getInstance(this, 0)
                .checkPermissionsAndShowDialog(EnumSet.of(Permission.READ_PHONE_STATE));

            } else {
                // Validate the entered license
                super.validateLicense(licenseText);
            }
        }
    }

/**##############################################################################
 * AbstractLicenseAcquisition Implementation
 */

    @Override
    protected String getResultMessage(final int  licenseType,
                                      final int  rc,
                                      String  detail,
                                      final Throwable e)
    {
        final int msgId;

        // License type 79 selects the development variants of the messages.
        final boolean isDevelopment =
            (licenseType==79);

        // rc 0 gives valid, 1 invalid, 2 expired (invalid for development) and 3 error. Any other
        // code uses the invalid text with detail replaced; for example, rc 7 gives "Unsupported
        // result 7".
        switch (rc) {
            case 0: {
                msgId = isDevelopment
                        ? AppResources.StringIds.manual_license_development_valid
                        : AppResources.StringIds.manual_license_valid;
                break;
            }

            case 1: {
                msgId = isDevelopment
                        ? AppResources.StringIds.manual_license_development_invalid
                        : AppResources.StringIds.manual_license_invalid;
                break;
            }

            case 2: {
                msgId = isDevelopment
                        ? AppResources.StringIds.manual_license_development_invalid
                        : AppResources.StringIds.manual_license_expired;
                break;
            }

            case 3: {
                msgId = AppResources.StringIds.manual_license_error;
                break;
            }

            default: {
                msgId = AppResources.StringIds.manual_license_invalid;
                detail = "Unsupported result "+rc; //$NON-NLS-1$
                break;
            }
        }

        // detail is passed as a format argument. A text without a placeholder ignores it.
        return this.getString(msgId, detail);
    }

/**##############################################################################
 * Helper Functions
 */

    /** @category Helper Functions */
    private void updateUi() {
        // Update the button
        final boolean hasText = (!TextUtils.isEmpty(this.licenseInput.getText()));
        // The button is enabled only when the input holds at least one character. Null or empty
        // input disables it.
        this.submitButton.setEnabled(hasText);

        // Update the device ID
        final String deviceId = ((TApplication)this.getApplication()).getDeviceIdentifier();
        // A null or empty identifier shows device_id_unavailable inside the
        // manual_license_device_id text.
        final String idText =
            TextUtils.isEmpty(deviceId)
            ? this.getString(AppResources.StringIds.device_id_unavailable)
                            : deviceId;

        this.statusText.setText(this.getString(AppResources.StringIds.manual_license_device_id, idText));
    }

/**##############################################################################
 * TextWatcher Implementation
 */

    /* (non-Javadoc)
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable) */
    @Override
    public void afterTextChanged(final Editable s) {
        // This runs after every edit, keeping the button state in step with the input.
        this.updateUi();
    }

    /* (non-Javadoc)
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int) */
    @Override
    public void beforeTextChanged(final CharSequence s,
                                  final int start,
                                  final int count,
                                  final int after)
    {
    }

    /* (non-Javadoc)
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int) */
    @Override
    public void onTextChanged(final CharSequence s,
                              final int start,
                              final int before,
                              final int count)
    {
    }
}
