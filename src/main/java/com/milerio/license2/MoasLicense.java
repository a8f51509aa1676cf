/*
 * Licence backend that takes a licence key from user input, a licence file, the app configuration
 * or an online activation, and validates it through a lazily created MoasLicenseValidator. Every
 * way of setting a key goes through setLicenseKey, which resets expiration, so validate checks
 * again after any change. A positive expiration from the validator is kept, and later validate
 * calls accept it without checking. release closes the activation client if one was created.
 */
package com.milerio.license2;

import com.milerio.android.TApplication;
import com.milerio.commons.app.AppCallbacks;
import com.milerio.commons.logger.Logger2;
import com.milerio.license.LicenseValidator;

import java.util.Locale;

public class MoasLicense implements ActivationBackend {

    /**
     * The application context.
     */
    private final TApplication context;
    private final Logger2 logger;
    /**
     * Records the key's source: 77 by default and for setValue, 70 from a file, 67 from config
     * licences, 84 for a config activation; setKind can overwrite it.
     */
    private int kind;

    private String systemId;

    private String licensee;

    private String licenseKey;
    private MoasLicenseValidator checker;
    private ActivationClient client;

    /**
     * -2 while no key is set or after a validation error, -1 for a key not yet validated, -3 when
     * validate found no key, otherwise the validator's result; only values above 0 are reused
     * without checking.
     */
    private long expiration;
    private String statusMessage;

    /**
     * Sets a license key given by the user, a manual license.
     */
    @Override
    public void setValue(Object licenseKey) {
        // Overrides the interface default so that a key typed by the user also resets kind to 77.
        kind = 77;
        setLicenseKey((String)licenseKey);
    }

    @Override
    public Object getValue() {
        return getLicenseKey();
    }

    public MoasLicense(TApplication context, Logger2 logger) {
        super();

        logDebug("LIC: MOASLicense");

        this.context = context;
        this.logger = logger;
        this.expiration = -2L;
        this.statusMessage = null;
        this.licenseKey = null;
        this.systemId = null;
        this.licensee = null;
        this.client = null;
        this.checker = null;
        this.kind = 77;
    }

    @Override
    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        // A new key clears any cached positive expiration, forcing the next validate to run the
        // checker.
        this.expiration = (licenseKey == null ? -2L : -1L);

        logFormat("LIC: MOASLicense.set: licenseKey='%s'", licenseKey);
        logFormat("LIC: MOASLicense.set: expirationDate='%d'", this.expiration);

    }

    public String getLicenseKey() {
        return licenseKey;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getLicensee() {
        return licensee;
    }

    @Override
    public void setLicensee(String inLicensee) {
        this.licensee = inLicensee;
    }

    @Override
    public AppCallbacks getContext() {
        return context;
    }

    /**
     * Verify the validity of the license key. A positive cached expiration is accepted without checking again.
     *
     * @return false if no license key is set, true otherwise.
     */
    @Override
    public boolean validate(LicenseValidator.ValidationCallback callback) {

        // Example: after the checker returned 5000, later calls report "Cached license" until
        // setLicenseKey changes the key; an expiration of exactly 0 is checked again every time.
        if(expiration > 0L) {
            callback.onValidation(this, "Cached license", null);
            return true;
        }

        if(licenseKey == null) {
            expiration = -3L;
            logDebug("LIC: MOASLicense.validate: licenseKey='null'");
            logFormat("LIC: MOASLicense.validate: expirationDate='%d'", expiration);
            callback.onValidation(this, "No license key", null);
            return false;
        }

        try {
            // The third argument is true when licensee is null or empty; prepareChecker applies it
            // together with the system id and licensee on every call.
            prepareChecker(systemId, licensee, licensee == null || licensee.length() == 0);
            expiration = checker.validate(licenseKey);

            logFormat("LIC: MOASLicense.validate: licenseKey='%s'", licenseKey);
            logFormat("LIC: MOASLicense.validate: expirationDate='%d'", expiration);
            logFormat("LIC: MOASLicense.validate: m_sLicensee='%s'", licensee);

            String msg;
            // Negative results count as invalid; 0 and above count as valid, with statusMessage
            // from an earlier activation shown when there is one.
            if(expiration < 0L) {
                msg = "Invalid MOAS license key";
            } else {
                msg = statusMessage != null ? statusMessage : "Valid MOAS license key";
            }

            callback.onValidation(this, msg, null);

        } catch(Throwable e) {
            expiration = -2L;
            logFormat("LIC: MOASLicense.validate(Throwable): expirationDate='%d'", expiration);
            callback.onValidation(this, "Error while validating the license key", e);
        }
        // True means the check ran, not that the key is valid: invalid keys and errors also return
        // true, and only a missing key returns false.
        return true;
    }

    @Override
    public String activate(String activationUrl, String licensee, String productName, String customer, String email,
            String device, String password) throws ActivationException {

        // The client is created on first use and kept for later activations until release closes
        // it.
        if(client == null) {
            client = new ActivationClient(context);
        }

        ActivationRequestBuilder.QueryParams query = client.getRequestBuilder().buildActivationRequest(licensee,
                productName, customer, email, device, password);

        ActivationClient.Response response = client.fetch(activationUrl, query);
        // A rejection carries the server's error text into ActivationException; any other response
        // is treated as an accept.
        if(response instanceof ActivationClient.RejectResponse) {
            throw new ActivationException("Request rejected by server",
                    ((ActivationClient.RejectResponse)response).getError());
        }

        ActivationClient.AcceptResponse accept = (ActivationClient.AcceptResponse)response;
        // The accept response's activation key becomes the status message, and its licensee value
        // becomes the licence key, which also resets expiration to -1.
        statusMessage = accept.getActivationKey();
        systemId = accept.getSystemId();
        setLicenseKey(accept.getLicensee());
        return getLicenseKey();
    }

    /**
     * Loads license file (synchronous)
     *
     * @param moasFile Moas license operative file
     * @return the license key read from the file
     */
    @Override
    public String loadFromFile(MoasLicenseFile moasFile) {

        kind = 70;
        String licenseKey = moasFile.getLicense();

        logFormat("LIC: MOASLicense.loadLicenseKeyFromFile: license key ='%s'", licenseKey);
        if(licenseKey == null) {
            logFormat("LIC: MOASLicense.loadLicenseKeyFromFile: Error='%s'", moasFile.getErrorMessage());
        }

        // Read systemId and Licensee (as defined during the activation procedure)
        systemId = moasFile.getDeviceId();
        licensee = moasFile.getLicensee();
        // Configures the checker with the file's usable flag; a later validate call configures it
        // again with its own flag derived from the licensee.
        prepareChecker(systemId, licensee, moasFile.isUsable());
        setLicenseKey(licenseKey);
        return getLicenseKey();
    }

    @Override
    public String loadFromConfig(AppConfig appConfig) {

        String licenseKey = null;

        // Branches are tried in order, so an all-devices licence wins over a single-device one,
        // which wins over an activation entry.
        if(appConfig.hasLicenseAllDevices()) {

            // License for all devices

            licenseKey = appConfig.getLicenseKey();
            licensee = appConfig.getLicensee();

            kind = 67;
            appConfig.setFeedbackType(AppConfig.AppConfigState.License_AllDevices);

            logFormat(
                    "LIC: MOASLicense.readLicenseKeyFromAppConfig: - License for all devices read: licenseKey=%s, sLicensee=%s.",
                    licenseKey, licensee);

        } else if(appConfig.hasLicenseSingleDevice()) {

            // License for a single device

            licenseKey = appConfig.getSingleDeviceLicenseKey();
            systemId = appConfig.getSingleDeviceId();

            kind = 67;
            appConfig.setFeedbackType(AppConfig.AppConfigState.License_SingleDevice);

            logFormat(
                    "LIC: MOASLicense.readLicenseKeyFromAppConfig: - License for single device read: licenseKey=%s, sSystemId=%s.",
                    licenseKey, systemId);

        } else if(appConfig.hasActivation()) {

            // Config contains an activation code

            kind = 84;
            appConfig.setFeedbackType(AppConfig.AppConfigState.Activation);

            logDebug("LIC: MOASLicense.readLicenseKeyFromAppConfig: - Activation read.");
        }

        // Runs in every case: when no branch matches, or only an activation is present, the key
        // becomes null, clearing any earlier key and setting expiration to -2.
        setLicenseKey(licenseKey);
        return getLicenseKey();
    }

    /**
     * Creates the checker once and applies system id, licensee and usable flag again on every
     * call, so the latest values are the ones used.
     */
    private void prepareChecker(String systemId, String licensee, boolean usable) {
        if(checker == null) {
            checker = new MoasLicenseValidator(context, logger);
        }
        checker.setKey(systemId);
        checker.setLicensee(licensee);
        checker.setUsingIdType(usable);
    }

    //---------------------------- public implementation ------------------------------------------

    @Override
    public int getKind() {
        return kind;
    }

    @Override
    public void setKind(int nKind) {
        kind = nKind;
    }

    @Override
    public long getExpiration() {
        return expiration;
    }

    @Override
    public void release() {
        if(client != null) {
            client.close();
            client = null;
        }
    }

    @Override
    public String toString() {
        return expiration > 0L && licenseKey != null
                ? String.format(Locale.US, "MOAS{%d%s}", expiration, licenseKey)
                : String.format(Locale.US, "MOAS{invalid, %s}", licenseKey);
    }

    /**
     * Both log helpers write at error level and do nothing when no logger was given.
     */
    public void logDebug(String mask) {
        if(logger != null) {
            logger.error(mask);
        }
    }

    public void logFormat(String mask, Object... parameters) {
        if(logger != null) {
            logger.error(mask, parameters);
        }
    }
}
