package com.milerio.android.license;

import android.support.annotation.NonNull;

import com.android.billingclient.api.BillingResult;
import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.android.vending.billing.LicenseValidation;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.LicenseValidator;
import com.milerio.license.NoLicense;
import com.milerio.license2.AppConfig;
import com.milerio.license2.MoasLicense;
import com.milerio.license2.MoasLicenseFile;

import java.io.IOException;

/**
 * Class that holds information about the license status.
 */
public class LicenseInfo
{

    // PRIVATE STATIC FIELDS
    protected static Logger2 logger = LoggerFactory.getLogger("TEC-IT LicenseInfo");

    /** Enum of States for State specific Error handling */
    public enum LicenseState
    {
        /** A license SubClass could NOT be created or NO license data was found */
        MISSING,
        /** A license has been created and its check just started */
        VALIDATING,
        /** For the current license, the validation ended successfully */
        VALID,
        /** For the current license, the validation ended with the EXPIRED state */
        EXPIRED
    }


    /**
     * Creates the license
     * 
     * @param app
     *          the TEC-IT application
     */
    public LicenseInfo(TApplication app)
    {
        this.app = app;
        this.licenseFile = this.app.getString(R.string.commons_MOAS_licenseFile);
        logger.verbose("LIC: LicenseInfo: m_sLicenseFile set to '%s'", licenseFile);

        // expiration stays null until the first getExpiration call starts a validation. status
        // stays -1 until a license reports its result code.
        this.expiration = null;
        this.errorMessage = null;
        this.validationCallback = null;

        this.moasLicense = null;
        this.billingLicense = null;

        // Zero lets the first hourly recheck of an expired license run at once.
        this.lastCheckTime = 0;
        status = -1;
    }


    /**
     * Creates the license info of the application that the given license manager belongs to.
     * 
     * @param hasBilling
     *          <code>TRUE</code> if the license is purchased through Google Play Billing
     * @param license
     *          the license manager
     * @param billingResult
     *          the result of the billing setup, or <code>NULL</code> if there is none
     * @return the license info
     */
    public static LicenseInfo create(boolean hasBilling, License license, BillingResult billingResult)
    {
        if (hasBilling && billingResult != null && billingResult.getResponseCode() != 0)
        {
            logger.warn("LIC: billing setup failed: %s", billingResult.getDebugMessage());
        }
        return new LicenseInfo(license.getApplication());
    }


    /**
     * Returns a timestamp measured in milliseconds from January 1, 1970, 00:00:00.000 GMT, that tells how long the
     * license is still valid. Starts a validation if none was done yet, and restarts it at most once per hour for an
     * expired license.
     * <p>
     * The following table exposes the meaning of the special values
     * 
     * <pre>
     *  0     the validation was triggered, no result was yet returned
     * -1     the validation has not been started
     * -3     an error occurred while setting the license data
     * </pre>
     * 
     * @return The timestamp when the license expires
     */
    public long getExpiration()
    {
        // Calling this can start a validation. Callers such as isLicensed and getCurrentState
        // inherit that side effect.
        if (expiration == null)
        {
            startValidation();
        } else if (expiration > 5000L)
        {
            if (this.expiration < System.currentTimeMillis())
            {
                long now = System.currentTimeMillis();
                // check validity every hour
                long checkInterval = now - lastCheckTime;
                // For example, a call 30 minutes after the last start does nothing. The first call
                // more than 3,600,000 ms after it starts a new validation.
                if (checkInterval > 3600 * 1000L)
                {
                    lastCheckTime = now;
                    logger.debug("Starting license acquisition procedure...");
                    startValidation();
                }
            }
        }
        return expiration;
    }
    private String licenseFile;
    private Long expiration; // Expiration date.
    private int status;
    private String errorMessage;
    private TApplication app;

    private LicenseValidator.ValidationCallback validationCallback;
    private LegacyLicense moasLicense;
    private LicenseValidation billingLicense;
    private long lastCheckTime;


    /**
     * Passes the given data to a newly created license and validates it.
     * 
     * @param data
     *          the license data, or <code>NULL</code> to validate without setting data
     * @return <code>TRUE</code> if the validation was started, or <code>FALSE</code> otherwise
     */
    public boolean validateData(String data)
    {
        LicenseValidator<String> license = createLicense();
        if (data != null)
        {
            try
            {
                // -3 is what the validation callback below sees. handleLicenseResult then
                // overwrites expiration with the license's own time.
                expiration = -1L;
                license.setValue(data);
            } catch (Exception exception)
            {
                expiration = -3L;
                logger.info("License validation error while setting data", exception);
                if (validationCallback != null)
                {
                    validationCallback.onValidation(license, "Error while setting data", exception);
                }
            }
        }
        // Validation is attempted even when setData failed.
        return handleLicenseResult(license);
    }


    /**
     * Checks the license now, whatever state it has.
     * 
     * @return <code>TRUE</code> if the validation was started, or <code>FALSE</code> otherwise
     */
    public boolean check()
    {
        return startValidation();
    }


    /**
     * Forgets the state of the last validation, so the next call of {@link #getExpiration()} validates again.
     */
    public void refresh()
    {
        this.expiration = null;
    }


    /**
     * Client can ask verify app's license status. A call to this method will trigger the validation process.
     * 
     * @return <code>TRUE</code> if the validation was started, or <code>FALSE</code> otherwise
     */
    public boolean startValidation()
    {
        return handleLicenseResult(createLicense());
    }


    /**
     * Takes over the state of the given license and starts its validation if it has not been validated yet.
     * 
     * @param license
     *          the license to validate
     * @return <code>TRUE</code> if the validation was started, or <code>FALSE</code> otherwise
     */
    protected boolean handleLicenseResult(@NonNull LicenseValidator<String> license)
    {
        // Remember the license instances.
        if (license instanceof LegacyLicense)
        {
            // A kept reference prevents the release below and in ValidationCallback. Legacy and
            // billing licenses are therefore never released here.
            this.moasLicense = (LegacyLicense) license;
        } else if (license instanceof LicenseValidation)
        {
            this.billingLicense = (LicenseValidation) license;
        }
        this.status = license.getKind();
        this.expiration = license.getExpiration();
        // If not validated yet, start the validation.
        boolean validating = false;
        // -1 means not yet validated. The value 0 marks VALIDATING while the check runs, and -1 is
        // restored when it cannot start.
        if (this.expiration == -1)
        {
            this.expiration = 0L;
            validating = license.validate(new ValidationCallback());

            if (!validating)
            {
                logger.debug("License validation for " + license + " not started!");
                this.expiration = -1L;
            } else if (logger.isDebugEnabled())
            {
                logger.debug("License validation started");
            }
        }
        if (!validating && moasLicense != license && billingLicense != license)
        {
            // Free the resources of a license that is no longer used.
            license.release();
        }
        return validating;
    }


    /**
     * Handles the end of every validation started in handleLicenseResult. The error message is
     * kept only when the resulting state is MISSING. The result is forwarded to
     * validationCallback, and the license is released unless it is one of the kept instances.
     */
    private class ValidationCallback implements LicenseValidator.ValidationCallback
    {
        @Override
        public void onValidation(LicenseValidator<?> oSource, String message, Throwable error)
        {
            applyLicense(oSource);

            if (logger.isDebugEnabled())
            {
                logger.debug("License validation: end validation %1$d -> %2$s", expiration, message);
            }

            // This uses expiration after applyLicense, which may have ignored the new result and
            // left the previous state.
            if (getLicenseState(expiration) == LicenseState.MISSING)
            {
                logger.warn("License validation error while setting data: %s", message, error);
                errorMessage = message;
            } else
            {
                errorMessage = null;
            }
            if (validationCallback != null)
            {
                validationCallback.onValidation(oSource, message, error);
            }

            if (moasLicense != oSource && billingLicense != oSource)
            {
                oSource.release();
            }
        }
    }

    /**
     * Creates the license to validate with.
     * 
     * @return the billing license if available, otherwise a newly created license
     */
    protected LicenseValidator<String> createLicense()
    {
        // A billing license, when available, takes precedence. Otherwise every call builds a new
        // NoLicense for demo builds, or a new MoasLicense read from the managed configuration or,
        // without one there, from licenseFile.
        LicenseValidator license = getBillingLicense();
        if (license == null)
        {
            if (app.isDemo())
            {
                license = new NoLicense(68);
            } else
            {
                logger.verbose("LIC: TApplication.createDefaultLicense: Create new Android License");
                MoasLicense moasLicense = new MoasLicense(app, logger);
                AppConfig appConfig = AppConfig.getInstance(app);
                appConfig.reload();
                if (moasLicense.loadFromConfig(appConfig) == null)
                {
                    MoasLicenseFile file = MoasLicenseFile.open(app, licenseFile, logger);
                    try
                    {
                        // Takes over a license file imported into the cache directory.
                        file.synchronizeFile();
                    } catch (IOException exception)
                    {
                        logger.warn("LIC: license file %s not synchronized", exception, licenseFile);
                    }
                    moasLicense.loadFromFile(file);
                }
                license = moasLicense;
            }
        }
        return license;
    }


    /**
     * Creates an instance of a legacy license
     * 
     * @deprecated
     * @return the created license or <code>NULL</code> if a license could not be created
     */
    @Deprecated
    protected LegacyLicense createLegacyLicense()
    {
        // Always null here, so getMoasLicense returns null unless a subclass overrides this.
        return null;
    }


    /**
     * Creates an instance of a license to use from the Google Play Billing
     * 
     * @return the created license or <code>NULL</code> if a license could not be created
     */
    protected LicenseValidation createBillingLicense()
    {
        // Always null here, so createLicense falls back to its own licenses unless a subclass
        // overrides this.
        return null;
    }


    /**
     * Applies the new license to the current instance.
     * 
     * @param oLatest
     *          the license with the latest result
     * @return <code>TRUE</code> if the license was applied, or <code>FALSE</code> if it was ignored
     */
    protected boolean applyLicense(LicenseValidator<?> oLatest)
    {
        // If the current object provides the NOT_LICENSED information.
        boolean bApplied = false;
        // A MISSING result with code 66 is ignored while the current state is VALID or EXPIRED, so
        // it cannot overwrite that state.
        if (getLicenseState(oLatest.getExpiration()) == LicenseState.MISSING && isStateKnown(expiration)
                && oLatest.getKind() == 66)
        {
            // Ignore this information.
            logger.info("Ignoring the upgrade in-app billing wrong license");
        } else
        {
            this.status = oLatest.getKind();
            this.expiration = oLatest.getExpiration();
            logger.info("License expiration: %d", this.expiration);
            bApplied = true;
        }
        return bApplied;
    }

    // PUBLIC METHODS

    /**
     * Returns the {@link TApplication} this licence info validates the licensing for.
     * 
     * @return the application
     */
    public TApplication getApp()
    {
        return app;
    }


    /**
     * Returns <code>TRUE</code> if the currently dispatched license needs a purchase
     * 
     * @return <code>TRUE</code> if the currently dispatched license needs a purchase, or <code>FALSE</code> otherwise
     */
    public boolean needsPurchase()
    {
        // Only demo builds can need a purchase, and only while status is not 66.
        return this.status != 66 && app.isDemo();
    }

    /**
     * Returns the error message returned during the last license validation
     */
    public String getErrorMessage()
    {
        // Never returns null; no message gives an empty string.
        return this.errorMessage == null ? "" : this.errorMessage;
    }

    /**
     * Returns the status associated with the license
     */
    public int getStatus()
    {
        return this.status;
    }


    /**
     * Tells whether a specific expiration timestamp define a valid state.
     * 
     * @param expires
     *          The license's expiration timestamp
     * @return Will return <code>true</code> if the state specified by the expiration timestamp is considered a valid state,
     *         or <code>false</code> otherwise
     */
    public static boolean isValid(long expires)
    {
        return getLicenseState(expires) == LicenseState.VALID;
    }


    /**
     * Tells whether the license is valid or not
     * 
     * @return Will return <code>true</code> if the license of this LicenseInfo instance is valid, or <code>false</code>
     *         otherwise
     */
    public boolean isLicensed()
    {
        // While a validation is running, expiration is 0 and this returns false.
        return isValid(getExpiration());
    }


    /**
     * Tells whether the licence is invalid or not.
     * 
     * @return <code>TRUE</code> if the licence is invalid, or <code>FALSE</code> if the licence is valid
     */
    public boolean isUnlicensed()
    {
        return !isLicensed();
    }


    /**
     * Tells if a given state is considered a known state (that is, neither missing nor validating.)
     * 
     * @param expiration
     *          The state to test
     * @return Will return <code>true</code> if the state is known, or <code>false</code> if it is missing or validating
     */
    public static boolean isStateKnown(long expiration)
    {
        LicenseState state = getLicenseState(expiration);
        return state != LicenseState.MISSING && state != LicenseState.VALIDATING;
    }


    /**
     * Tells the state of the license
     * 
     * @param expiration
     *          The expiration time of the license
     * @return The license state
     */
    public static LicenseState getLicenseState(long expiration)
    {
        LicenseState ret;
        // Below 0 is MISSING, exactly 0 is VALIDATING, now or later is VALID, and earlier is
        // EXPIRED. For example, with the current time at 1000, 1000 is VALID and 999 is EXPIRED.
        if (expiration < 0)
            ret = LicenseState.MISSING;
        else if (expiration == 0)
            ret = LicenseState.VALIDATING;
        else if (expiration >= System.currentTimeMillis())
            ret = LicenseState.VALID;
        else
            ret = LicenseState.EXPIRED;
        return ret;
    }


    /**
     * Returns the license state
     * 
     * @return the state
     */
    public LicenseState getCurrentState()
    {
        return getLicenseState(getExpiration());
    }


    /**
     * Assigns a callback executed when a license validation ends.
     * 
     * @param oCallback
     *          The listener to assign.
     */
    public void setValidationCallback(LicenseValidator.ValidationCallback oCallback)
    {
        // Only one callback is held, so each call replaces the previous listener.
        this.validationCallback = oCallback;
    }


    /**
     * @return the legacy license or <code>NULL</code> if none could be created
     */
    public LegacyLicense getMoasLicense()
    {
        // A closed legacy license is replaced by a newly created one, which may be null.
        if (moasLicense == null || moasLicense.isClosed())
        {
            moasLicense = createLegacyLicense();
        }
        return moasLicense;
    }


    /**
     * @return The Google Play Billing license or <code>NULL</code> if no billing is available
     */
    public LicenseValidation getBillingLicense()
    {
        if (billingLicense == null || billingLicense.isEmpty())
        {
            billingLicense = createBillingLicense();
        }
        return billingLicense;
    }
}
