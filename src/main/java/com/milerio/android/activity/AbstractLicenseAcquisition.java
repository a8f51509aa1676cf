package com.milerio.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.milerio.android.TApplication;
import com.milerio.android.license.License;
import com.milerio.android.license.LicenseInfo;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.LicenseValidator;

/**
 * Base of the screens on which the user acquires a license: one view holds the form, another one the
 * progress shown while the license is validated. The result is shown in a dialog; a valid license
 * ends the screen with {@link Activity#RESULT_OK} and the validation detail as extra "licenseDetail".
 */
public abstract class AbstractLicenseAcquisition extends Activity
{
    protected static Logger2 logger = LoggerFactory.getLogger("TEC-IT LicenseAcquisition");

    private View formView;
    private View progressView;
    private boolean acquiring;

    /**
     * Receives the end of the validation started by {@link #validateLicense(String)}. The license manager
     * takes the results of later validations again, and this one too.
     */
    protected final LicenseValidator.ValidationCallback licenseCallback = new LicenseValidator.ValidationCallback()
    {
        @Override
        public void onValidation(final LicenseValidator<?> source, final String message, final Throwable error)
        {
            final TApplication app = (TApplication) getApplication();
            final License license = app.getLicenseManager();
            app.getLicenseInfo().setValidationCallback(license);
            license.onValidation(source, message, error);

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showResult(source.getKind(), License.getResultCode(source.getExpiration(), error), message, error);
                }
            });
        }
    };


    /**
     * Takes the views of the screen; their visibility stays as it is.
     * 
     * @param savedInstanceState
     *          the saved state of the screen (not used: a validation does not outlive its screen)
     * @param formView
     *          the view shown while no validation is running
     * @param progressView
     *          the view shown while the license is validated
     */
    protected void initialize(Bundle savedInstanceState, View formView, View progressView)
    {
        this.formView = formView;
        this.progressView = progressView;
    }


    /**
     * Validates the given license; the result is shown when the validation ends.
     * 
     * @param license
     *          the license text, such as a license key
     */
    protected void validateLicense(String license)
    {
        final TApplication app = (TApplication) getApplication();

        acquiring = true;
        showProgress(true);

        final LicenseInfo licenseInfo = app.getLicenseInfo();
        // A validation that did not start and did not report ends here with the state of the license.
        if (!startAcquisition(licenseInfo, license, licenseCallback) && acquiring)
        {
            licenseInfo.setValidationCallback(app.getLicenseManager());
            showResult(licenseInfo.getStatus(), License.getResultCode(licenseInfo.getExpiration(), null),
                    licenseInfo.getErrorMessage(), null);
        }
    }


    /**
     * Starts the validation of the given license.
     * 
     * @return <code>TRUE</code> if the validation was started
     */
    protected boolean startAcquisition(LicenseInfo licenseInfo, String item, LicenseValidator.ValidationCallback callback)
    {
        licenseInfo.setValidationCallback(callback);
        return licenseInfo.validateData(item);
    }


    /**
     * @return <code>TRUE</code> while a validation is running
     */
    protected boolean isAcquiring()
    {
        return acquiring;
    }


    /**
     * Shows the progress view instead of the form, or the other way round.
     */
    protected void showProgress(boolean show)
    {
        if (formView != null)
        {
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (progressView != null)
        {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Ends the validation and shows its result. Confirming a valid result ends the screen.
     * 
     * @param licenseType
     *          the kind of the license
     * @param rc
     *          0 valid, 1 invalid, 2 expired, 3 error
     * @param detail
     *          the validation detail
     * @param error
     *          the error that ended the validation, or <code>NULL</code>
     */
    protected void showResult(int licenseType, final int rc, final String detail, Throwable error)
    {
        acquiring = false;
        showProgress(false);

        new AlertDialog.Builder(this)
                .setMessage(getResultMessage(licenseType, rc, detail, error))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (rc == 0)
                        {
                            setResult(RESULT_OK, new Intent().putExtra("licenseDetail", detail));
                            finish();
                        }
                    }
                })
                .show();
    }


    /**
     * Returns the text that tells the user the result of the validation.
     * 
     * @param licenseType
     *          the kind of the license
     * @param rc
     *          0 valid, 1 invalid, 2 expired, 3 error
     * @param detail
     *          the validation detail
     * @param e
     *          the error that ended the validation, or <code>NULL</code>
     * @return the text to show
     */
    protected abstract String getResultMessage(int licenseType, int rc, String detail, Throwable e);
}
