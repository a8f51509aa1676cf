/*
 * Keeps the license data an app receives through configuration restrictions, together with the
 * license status derived from it, in a lazily created singleton. reload() snapshots the previous
 * values into licenseSnapshot, reads the restriction bundles into licenseData, and clears the
 * stored status and feedback type when no category of data matched the snapshot. The status itself
 * is filled in by callers through storeLicenseState and setFeedbackType. sendFeedback then queues
 * one message per present category on the feedback channel and sends them. Change notifications
 * arrive through onAppConfigChanged, which only flags the change and asks the license manager to
 * reload.
 */
package com.milerio.license2;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.milerio.android.TApplication;
import com.milerio.android.configuration.AppConfiguration;
import com.milerio.android.configuration.FeedbackSender;
import com.milerio.android.configuration.TAppConfigCallback;
import com.milerio.android.license.License;
import com.milerio.android.res.AppResources;
import com.milerio.android.vending.billing.LicenseStatusHelper;
import com.milerio.android.vending.billing.LicenseStatusHelper.LicenseStatus;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.LicenseValidator;

/**
 * Stores App Configuration settings<br>
 * <br>
 * Class is a Singleton (call {@link #getInstance(TApplication)} to get or create instance)
 * <p/>
 * The following configuration settings are stored:
 * <ul>
 * <li>License state: {@link #getLicenseState()}</li>
 * <li>type of configuration data that determines the license state: {@link #getFeedbackType()}</li>
 * <li>activation code: {@link #getActivationCode()}</li>
 * <li>device independent licensee and license key: {@link #getLicensee()},
 * {@link #getLicenseKey()}</li>
 * <li>device specific license: {@link #getSingleDeviceId()},
 * {@link #getSingleDeviceLicenseKey()}</li>
 * </ul>
 */
public class AppConfig implements TAppConfigCallback.Callback {


    /** Types of configuration data. */
    public enum AppConfigState {

        /** unknown type (e.g. configuration was not read) */
        None,
        /** ActivationCode configuration */
        Activation,
        /** device independent code and full configuration */
        License_AllDevices,
        /** device specific configuration */
        License_SingleDevice;
    }

    /**
     * Holds the activation code; the copy constructor and matches() let LicenseState snapshot and
     * compare it.
     */
    private static class ActivationLicense {

        private ActivationLicense() {
            activationCode = null;
        }

        private ActivationLicense(ActivationLicense caller) {
            activationCode = caller.activationCode;
        }

        /**
         * Two nulls match, and a null never matches a non-null. Otherwise the codes are compared
         * with TextUtils.equals, which also treats two null strings as equal.
         */
        private static boolean matches(ActivationLicense a, ActivationLicense b) {
            if (a == null || b == null) {
                return (a == b);
            }
            return TextUtils.equals(a.activationCode, b.activationCode);
        }

        private String activationCode;
    }


    private static class AllDevicesLicense {

        private AllDevicesLicense() {
            licensee = null;
            licenseKey = null;
        }

        private AllDevicesLicense(AllDevicesLicense caller) {
            licensee = caller.licensee;
            licenseKey = caller.licenseKey;
        }

        /**
         * Matches only when both the licensee and the key agree, with the same null rules as
         * ActivationLicense.matches.
         */
        private static boolean matches(AllDevicesLicense a, AllDevicesLicense b) {
            if (a == null || b == null) {
                return (a == b);
            }
            return TextUtils.equals(a.licensee, b.licensee)
                    && TextUtils.equals(a.licenseKey, b.licenseKey);
        }

        private String licensee;
        private String licenseKey;
    }


    private static class SingleDeviceLicense {

        private SingleDeviceLicense() {
            deviceId = null;
            licenseKey = null;
        }

        private SingleDeviceLicense(SingleDeviceLicense caller) {
            deviceId = caller.deviceId;
            licenseKey = caller.licenseKey;
        }

        /**
         * Same rule as AllDevicesLicense.matches, applied to the device id and its key.
         */
        private static boolean matches(SingleDeviceLicense a, SingleDeviceLicense b) {
            if (a == null || b == null) {
                return (a == b);
            }

            return TextUtils.equals(a.deviceId, b.deviceId)
                    && TextUtils.equals(a.licenseKey, b.licenseKey);
        }

        private String deviceId;
        private String licenseKey;
    }


    /**
     * Groups the three kinds of license data; each part stays null until reload() reads a
     * non-empty value for it.
     */
    private static class LicenseState {

        private LicenseState() {
            activation = null;
            allDevices = null;
            singleDevice = null;
        }

        /**
         * Deep copy: each part gets its own instance, so later writes to licenseData cannot alter
         * a snapshot taken from it.
         */
        private LicenseState(LicenseState caller) {
            activation = (caller.activation == null) ? null : new ActivationLicense(caller.activation);
            allDevices = (caller.allDevices == null) ? null : new AllDevicesLicense(caller.allDevices);
            singleDevice = (caller.singleDevice == null) ? null : new SingleDeviceLicense(caller.singleDevice);
        }

        /**
         * True as soon as one part matches, and a part absent on both sides counts as a match.
         * Example: activation null on both sides but a different licensee still returns true,
         * because the activation parts match.
         */
        private static boolean matchesAny(LicenseState a, LicenseState b) {
            return ActivationLicense.matches(a.activation, b.activation)
                    || AllDevicesLicense.matches(a.allDevices, b.allDevices)
                    || SingleDeviceLicense.matches(a.singleDevice, b.singleDevice);
        }

        ActivationLicense activation;
        AllDevicesLicense allDevices;
        SingleDeviceLicense singleDevice;
    }


    final static Logger2 LOG = LoggerFactory.getLogger("TEC-IT " + AppConfig.class.getSimpleName());

    private static AppConfig instance;

    /**
     * Creates the instance on the first call only; later calls return it and ignore their
     * argument.
     */
    public static AppConfig getInstance(final TApplication app) {
        if (instance == null) {
            instance = new AppConfig(app);
        }
        return instance;
    }

    private final TApplication application;

    private final FeedbackSender feedbackChannel;

    private final AppConfiguration configuration;
    private final TAppConfigCallback configCallback;

    /**
     * Set by onAppConfigChanged and stays true until clearConfigChanged is called.
     */
    private boolean configChanged;
    /**
     * Which category produced the current license status; sendFeedbackFor gives the status text
     * only to that category.
     */
    private AppConfigState feedbackType;

    private final boolean feedbackEnabled;

    /**
     * Data read by the latest reload. Parts are replaced per category, and a category missing from
     * a reload keeps its earlier value.
     */
    private LicenseState licenseData;
    /**
     * Copy of licenseData taken just before each reload reads new values; it is used only for the
     * change check.
     */
    private LicenseState licenseSnapshot;


    private AppConfig(final TApplication app) {
        // base
        application = app;

        // configuration
        configuration = AppConfiguration.getInstance(application);
        feedbackChannel = configuration.getFeedbackSender();

        // state
        licenseData = new LicenseState();
        // Snapshot of the empty state, so licenseSnapshot is never null before the first reload.
        copyLicenseData();

        resetState();

        // settings
        Resources res = application.getResources();
        // Read once here and passed to LicenseStatusHelper.getStatusText for every status message.
        feedbackEnabled = res.getBoolean(AppResources.BooleanIds.feedbackEnabled);

        // Registered last, after all fields are set, so a call into onAppConfigChanged finds the
        // object fully built.
        configCallback = configuration.createCallback(this);
        configCallback.register();
    }

    /**
     * reload updated configuration.
     */
    public void reload() {
        // reload configuration
        configCallback.unregister();
        // Loading happens with the callback unregistered; it is registered again at the end
        // whether or not restrictions were found.
        configuration.load();

        // Without valid restrictions nothing is read, and the stored status and data are kept.
        if (configuration.isValid() && configuration.hasRestrictions()) {
            // extract bundles
            Bundle config = configuration.getRestrictions();

            // These keys are the same strings tagFor returns, so feedback is filed under the key
            // the data came from.
            Bundle bActivation = config.getBundle("milerio.activation");
            Bundle bLicenseAll = config.getBundle("milerio.license_deviceIndependent");
            Parcelable[] bLicenseSingle = config.getParcelableArray("milerio.licenses_device");

            // copy current configuration
            //
            copyLicenseData();

            // read configuration
            //
            if (bActivation != null && !bActivation.isEmpty()) {
                // Each reader overwrites its part only when it finds non-empty data.
                readActivationData(bActivation);
            }

            if (bLicenseAll != null && !bLicenseAll.isEmpty()) {
                readLicenseAllDevices(bLicenseAll);
            }

            if (bLicenseSingle != null && bLicenseSingle.length > 0) {
                readLicenseSingleDevice(bLicenseSingle);
            }

            // check for change
            //
            if (!LicenseState.matchesAny(licenseData, licenseSnapshot)) {
                // No category matched the previous data, so the status derived from it is
                // discarded and must be stored again before sendFeedback.
                resetState();
            }
        }

        configCallback.register();
    }

    /**
     * Send feedback about the license state. <br>
     * <b>Note:</b> call only after {@link #getLicenseState()} is set to a state != {@link LicenseStatus#NotInit}.
     *
     * @throws IllegalStateException
     *         if {@link #getLicenseState()} was not initialized by {@link #storeLicenseState(License.LicenseState, long)}.
     */
    public void sendFeedback() {

        // NotInit is the value resetState sets. This therefore fails after construction, or after
        // a reload that changed the data, until a status is stored.
        if (getLicenseState() == LicenseStatus.NotInit) {
            throw new IllegalStateException(
                "Internal Error: Cannot send feedback about license state if license state is not set.");
        }

        // A message is queued for each category present, not only for the one that set the status.
        if (licenseData.activation != null) {
            sendFeedbackFor(AppConfigState.Activation);

        }
        if (licenseData.allDevices != null) {
            sendFeedbackFor(AppConfigState.License_AllDevices);
        }
        if (licenseData.singleDevice != null) {
            sendFeedbackFor(AppConfigState.License_SingleDevice);
        }

        // Queued messages are sent and then cleared, so a later call does not send them again.
        if (feedbackChannel.pendingCount() > 0) {
            // send pending feedback
            feedbackChannel.send();
            feedbackChannel.clear();
        }
    }


    @Override
    public void onAppConfigChanged() {
        LOG.debug("-- onAppConfigChanged: Configuration Changed");
        // Only marks the change and hands off to the license manager; the restriction data is read
        // by reload(), not here.
        configChanged = true;
        // trigger license verification
        application.getLicenseManager().reload();
    }


    private void readActivationData(Bundle activation) {

        final String activationCode = activation.getString("activationCode");

        LOG.debug("-- readActivationData: sActCode='%s'", maskSecret(activationCode));

        // An empty or missing code leaves any earlier activation in place.
        if (!TextUtils.isEmpty(activationCode)) {
            licenseData.activation = new ActivationLicense();
            licenseData.activation.activationCode = activationCode;
        }
    }

    private void readLicenseAllDevices(Bundle license) {
        String sKey = license.getString("licenseKey_deviceIndependent");
        String sLicensee = license.getString("licensee");

        LOG.debug("-- readLicenseAllDevices: sKey='%s', sLicensee='%s'", maskSecret(sKey), sLicensee);

        // Either value alone is enough; the other may be stored as null or empty.
        if (!TextUtils.isEmpty(sKey) || !TextUtils.isEmpty(sLicensee)) {
            licenseData.allDevices = new AllDevicesLicense();

            licenseData.allDevices.licenseKey = sKey;
            licenseData.allDevices.licensee = sLicensee;
        }
    }

    private void readLicenseSingleDevice(Parcelable[] bLicenses) {
        Bundle[] bundles = AppConfiguration.toBundles(bLicenses);
        // A null result from toBundles leaves the single-device license unchanged.
        if (bundles == null) {
            return;
        }

        // Takes the first entry whose deviceId the application accepts for this device. Later
        // entries are ignored, and if none matches, the earlier value is kept.
        for (Bundle deviceBundle : bundles) {
            String sDevId = deviceBundle.getString("deviceId");
            if (application.matchesDeviceId(sDevId)) {
                // assume a single device configuration
                //
                licenseData.singleDevice = new SingleDeviceLicense();

                licenseData.singleDevice.deviceId = deviceBundle
                    .getString("deviceId");
                licenseData.singleDevice.licenseKey = deviceBundle
                    .getString("licenseKey_device");

                LOG.debug("-- readLicenseSingleDevice: device license found.\n"
                    + "deviceId ='%s', licenseKey='%s'",
                    licenseData.singleDevice.deviceId, maskSecret(licenseData.singleDevice.licenseKey));
                return;
            }
        }
    }

    /** Hides a secret value in log output. */
    private static String maskSecret(String value) {
        // Keeps null and empty distinguishable in logs while hiding any content: null stays null,
        // "" stays "", and "abc" becomes "***".
        if (value == null) {
            return null;
        }
        return value.isEmpty() ? "" : "***";
    }

    private void sendFeedbackFor(AppConfigState feedbackType) {

        // determine the feedback text
        final String msg;

        // Compares the field, not the parameter of the same name: only the category that
        // determined the status gets the status text, and the others get a fixed note. Example:
        // with feedbackType License_AllDevices and both an activation and an all-devices license
        // present, the activation key receives the note.
        if (this.feedbackType == feedbackType) {
            // data determines the license state
            msg = LicenseStatusHelper.getStatusText(application, this.getLicenseState(),
                this.licenseTime, feedbackEnabled);
        } else {
            // valid data but not used for license state.
            msg = "Data available but not used.";
        }

        // determine the feedback key
        final String key = tagFor(feedbackType);

        // An empty status text queues nothing for that key.
        if (!TextUtils.isEmpty(msg)) {
            feedbackChannel.addFeedback(key, msg);
        }
    }

    private String tagFor(AppConfigState found) {
        switch (found) {
            case Activation:
                return "milerio.activation";

            case License_AllDevices:
                return "milerio.license_deviceIndependent";

            case License_SingleDevice:
                return "milerio.licenses_device";

            // None maps to an empty key; sendFeedback passes only the three data categories.
            default:
                return "";
        }
    }


    /**
     * Called from the constructor and at the start of each reload, before any reader changes
     * licenseData.
     */
    private void copyLicenseData() {
        licenseSnapshot = new LicenseState(licenseData);
    }



    /** Returns true if {@link #isConfigured()} returns true and an activation or license is configured. */
    public final boolean isLicensed() {
        // Both conditions are needed, because data from an earlier load stays in licenseData while
        // validity reflects the current configuration.
        return isConfigured() && (hasActivation() || hasLicenseAllDevices() || hasLicenseSingleDevice());
    }

    /** Returns true if configuration is valid. */
    public final boolean isConfigured() {
        return configuration.isValid();
    }

    public final boolean hasConfigChanged() {
        return configChanged;
    }

    public void clearConfigChanged() {
        configChanged = false;
    }

    public AppConfigState getFeedbackType() {
        return feedbackType;
    }

    public void setFeedbackType(AppConfigState type) {
        feedbackType = type;
    }

    /**
     * NotInit and -1 mean no status has been stored since construction or the last reset.
     */
    private LicenseStatus licenseState;
    private long          licenseTime;


    private void resetState() {
        setFeedbackType(AppConfigState.None);
        licenseState = LicenseStatus.NotInit;
        licenseTime = -1L;
    }

    /** Extracts current license state. */
    public LicenseStatus getLicenseState() {
        return licenseState;
    }

    public void storeLicenseState(final LicenseValidator<String> validator) {
        // The same validator expiration is used to derive the state and is stored with it.
        final long sysTime = validator.getExpiration();
        storeLicenseState(License.getState(sysTime), sysTime);
    }

    /**
     * Converts the state and time into a LicenseStatus; the time is also kept for the status text
     * built in sendFeedbackFor.
     */
    public void storeLicenseState(final License.LicenseState state, final long sysTime) {
        storeStatus(LicenseStatusHelper.toLicenseStatus(state, sysTime), sysTime);
    }


    private void storeStatus(final LicenseStatus status, final long sysTime) {
        licenseState = status;
        licenseTime  = sysTime;
    }




    /** Returns true if an activation code was stored. */
    public final boolean hasActivation() {
        // The has/get methods read licenseData directly. Getters return null when their category
        // is absent, and a present category may still hold a null field, such as a licensee
        // without a key.
        return licenseData.activation != null;
    }

    /** @return Current activation code or null**/
    public final String getActivationCode() {
        return (licenseData.activation == null) ? null : licenseData.activation.activationCode;
    }

    /** Returns true if device independent license was stored. */
    public boolean hasLicenseAllDevices() {
        return licenseData.allDevices != null;
    }

    /** @return Current device independent licensee or null. */
    public String getLicensee() {
        return (licenseData.allDevices == null) ? null : licenseData.allDevices.licensee;
    }

    /** @return Current device independent license key or null. */
    public String getLicenseKey() {
        return (licenseData.allDevices == null) ? null : licenseData.allDevices.licenseKey;
    }

    /** Returns true if device specific license key was stored. */
    public final boolean hasLicenseSingleDevice() {
        return licenseData.singleDevice != null;
    }

    /** @return Current license's device id or null. **/
    public final String getSingleDeviceId() {
        return (licenseData.singleDevice == null) ? null : licenseData.singleDevice.deviceId;
    }

    /** @return Current device specific license key or null. **/
    public final String getSingleDeviceLicenseKey() {
        return (licenseData.singleDevice == null) ? null : licenseData.singleDevice.licenseKey;
    }
}
