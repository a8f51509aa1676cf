package com.milerio.android.license;

import com.milerio.android.TApplication;
import com.milerio.android.vending.billing.BillingEnvironment;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.LicenseValidator;
import com.milerio.license2.AppConfig;

/**
 * The license manager of a {@link TApplication}: starts the validations of its {@link LicenseInfo},
 * takes over their results and hands them on to the listener.
 * <p>
 * An expiration tells the license state: below 0 missing, 0 validating, not before now valid,
 * before now expired. Values from 1 to 4999 are no time but mark a demo license.
 */
public class License implements LicenseValidator.ValidationCallback {

    protected static Logger2 logger = LoggerFactory.getLogger("TEC-IT License");

    /** The license states, given by the expiration */
    public enum LicenseState {
        /** No license, or the license is invalid */
        MISSING,
        /** The validation is running */
        VALIDATING,
        /** The license is valid */
        VALID,
        /** The license has expired */
        EXPIRED
    }

    /** Expirations below this are markers, not times */
    private static final long DEMO_LIMIT = 5000L;

    /** A valid license is expiring within the last 15 days of its grace period */
    private static final long EXPIRING_PERIOD = 1296000000L;

    /** A valid license is nearly expired within its last 30 days */
    private static final long NEARLY_EXPIRED_PERIOD = 2592000000L;

    /** Licenses that end in 2100 or later have no limit (2100-01-01 00:00 UTC) */
    private static final long UNLIMITED = 4102444800000L;

    private final TApplication application;
    private LicenseInfo licenseInfo;
    private LicenseManager listener;

    private int licenseType = -1;
    private long expiration = -1L;

    public License(TApplication application) {
        this.application = application;
    }

    public TApplication getApplication() {
        return application;
    }

    /**
     * Sets the license info to validate with; this license receives the results of its validations.
     */
    public void setLicenseInfo(LicenseInfo licenseInfo) {
        this.licenseInfo = licenseInfo;
        licenseInfo.setValidationCallback(this);
    }

    /**
     * Validates the license again from its sources, for example after a license file was imported or
     * the managed configuration changed. With billing, the billing environment's license check reads
     * the managed configuration, the license file and the activation again.
     */
    public void reload() {
        startValidation();
        BillingEnvironment billing = application.getBillingHelper();
        if (billing != null) {
            billing.updateLicense();
        }
    }

    /**
     * Starts a validation of the license.
     *
     * @return true if the validation was started
     */
    public boolean startValidation() {
        if (licenseInfo == null) {
            logger.warn("License validation requested before the license info was set");
            return false;
        }
        // A screen may have taken the results of its own validation; they come back here.
        licenseInfo.setValidationCallback(this);
        return licenseInfo.startValidation();
    }

    /**
     * Starts a validation of the license; the listener receives its result, or the current state
     * when there is nothing to validate (no license data).
     *
     * @return true if the validation was started
     */
    public boolean validate() {
        boolean started = startValidation();
        LicenseManager current = listener;
        if (!started && current != null) {
            current.onValidationResult(getLicenseType(), getResultCode(getExpiryDate(), null),
                    getValidationDetail(), null);
        }
        return started;
    }

    public void setListener(LicenseManager listener) {
        this.listener = listener;
    }

    /**
     * @return true if the license cannot be validated now: no license info yet, or no device
     *         identifier to validate against
     */
    public boolean isValidationUnavailable() {
        return licenseInfo == null || !application.hasDeviceIdentifier();
    }

    /**
     * @return the message of the last validation that ended without a license, or an empty string
     */
    public String getValidationDetail() {
        return licenseInfo == null ? "" : licenseInfo.getErrorMessage();
    }

    /**
     * @return the kind of the current license, a letter code such as 'F' (70), or -1 if unknown
     */
    public int getLicenseType() {
        return licenseInfo == null ? -1 : licenseInfo.getStatus();
    }

    /**
     * @return the expiration of the current license; starts a validation if none was done yet
     */
    public long getExpiryDate() {
        return licenseInfo == null ? -1L : licenseInfo.getExpiration();
    }

    public long getExpiry() {
        return getExpiryDate();
    }

    /**
     * @return the billing configuration, the app's key for in-app billing, or null if the app sells
     *         nothing through billing
     */
    public String getBillingConfig() {
        return null;
    }

    /**
     * Takes over the result of a validation.
     *
     * @param value the validated license
     * @return true if the license kind or expiration changed
     */
    protected boolean updateLicense(LicenseValidator<?> value) {
        boolean changed = value.getKind() != licenseType || value.getExpiration() != expiration;
        licenseType = value.getKind();
        expiration = value.getExpiration();
        return changed;
    }

    /**
     * Receives the end of every validation of the license info.
     */
    @Override
    public void onValidation(LicenseValidator<?> source, String message, Throwable error) {
        updateLicense(source);

        if (source.getKind() == 67) {
            // A license from the managed configuration reports its state back to the EMM.
            AppConfig appConfig = AppConfig.getInstance(application);
            appConfig.storeLicenseState(getState(source.getExpiration()), source.getExpiration());
            appConfig.sendFeedback();
        }

        LicenseManager current = listener;
        if (current != null) {
            current.onValidationResult(source.getKind(), getResultCode(source.getExpiration(), error),
                    message, error);
        }
    }

    //---------------------------- static helpers ------------------------------------------------

    /**
     * @return the result code of a validation: 0 valid, 1 invalid, 2 expired, 3 error
     */
    public static int getResultCode(long expiration, Throwable error) {
        if (error != null) {
            return 3;
        }
        switch (getState(expiration)) {
            case VALID:
                return 0;
            case EXPIRED:
                return 2;
            default:
                return 1;
        }
    }

    public static LicenseState getState(long expiration) {
        return LicenseState.valueOf(LicenseInfo.getLicenseState(expiration).name());
    }

    public static boolean isValid(long expiration) {
        return getState(expiration) == LicenseState.VALID;
    }

    /**
     * @return true for a license that was found, valid or expired
     */
    public static boolean isActive(long expiration) {
        return expiration > 0;
    }

    public static boolean isDemo(Long expiration) {
        return expiration != null && expiration > 0 && expiration < DEMO_LIMIT;
    }

    public static boolean isExpiring(long expiration) {
        return isValid(expiration) && expiration - System.currentTimeMillis() < EXPIRING_PERIOD;
    }

    public static boolean isNearlyExpired(long expiration) {
        return isValid(expiration) && expiration - System.currentTimeMillis() < NEARLY_EXPIRED_PERIOD;
    }

    public static boolean isUnlimited(long expiration) {
        return expiration >= UNLIMITED;
    }
}
