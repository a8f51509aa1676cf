/*
 * Caches license details in a private preferences file named "<package>.AVB_CLS", one per package.
 * The constructor resets every field, and load() overwrites them from storage. Setters change only
 * the in-memory values. save() rewrites the whole file in one editor flush. With a null context
 * there is no store, so load() and save() only affect memory.
 */
package com.milerio.android.vending.billing;

import android.content.Context;
import android.text.TextUtils;

import com.milerio.android.preference.DefaultedPreferenceStore;
import com.milerio.android.util.ParseUtils;
import com.milerio.commons.logger.Logger2;

public class CachedLicenseState {

    private static final Logger2 log = BillingEnvironment.logger;

    /***************************************************************************
     * fields
     **************************************************************************/

    private final DefaultedPreferenceStore store;

    private boolean initialized;
    private String systemId;
    private String licenseKey;
    private String licensee;
    private Long expirationDate;

    private String activationCode;
    private LicenseTask.LicenseSource dataSource;

    /**
     * Milliseconds since the epoch, set through setLastCheckTime().
     */
    private Long lastCheckTime;

    /**
     * Set to the current time by every save().
     */
    private Long timestamp;

    CachedLicenseState(Context context) {
        // Runs before the store is assigned, so fields start at their reset values even without a
        // context.
        reset();
        if (context == null) store = null;
        else {
            String prefName = context.getPackageName() + ".AVB_CLS";
            // Passing false turns auto-commit off. The clear and the puts in save() then build up
            // in one editor, which applyEdits() writes asynchronously.
            store = new DefaultedPreferenceStore(context, context.getSharedPreferences(prefName, Context.MODE_PRIVATE), false);
        }
    }

    /** Reset values to default. */
    private void reset() {
        this.initialized = false;
        this.systemId = null;
        this.licenseKey = null;
        this.licensee = null;
        // Reset uses 0, but load() falls back to -1 for a missing "ed" key. Because save() keeps
        // any value of 0 or more, a reset state that is saved stores 0.
        this.expirationDate = 0L;
        this.activationCode = null;
        this.dataSource = LicenseTask.LicenseSource.NoData;
        // -1 marks "not set" in memory. load() instead falls back to 0 for these keys when they
        // are missing.
        this.lastCheckTime = this.timestamp = -1L;
    }

    void load() {
        // Without a store the reset values stay in place.
        if (store == null) return;
        initialized = store.getBoolean2("init", false);
        systemId = store.getString2("si", null);
        licenseKey = store.getString2("lk", null);
        licensee = store.getString2("le", null);
        // Each key read here matches the key that save() writes.
        expirationDate = store.getLong2("ed", -1L);
        activationCode = store.getString2("ac", null);
        // NoData is passed as the fallback for parsing the stored enum name.
        dataSource = ParseUtils.parseEnum(LicenseTask.LicenseSource.class, store.getString2("ds", null), LicenseTask.LicenseSource.NoData);
        lastCheckTime = store.getLong2("tscheck", 0L);
        timestamp = store.getLong2("timestamp", 0L);
        log.debug("LIC: CachedLicenseState.read: initialized='%b'", initialized);
        log.debug("LIC: CachedLicenseState.read: system id='%s'", systemId);
        // The license key and activation code are masked as "***" in logs.
        log.debug("LIC: CachedLicenseState.read: license key='%s'", licenseKey == null ? null : "***");
        log.debug("LIC: CachedLicenseState.read: licensee='%s'", licensee);
        log.debug("LIC: CachedLicenseState.read: expiration date='%tc'", expirationDate);
        log.debug("LIC: CachedLicenseState.read: activation code='%s'", activationCode == null ? null : "***");
        log.debug("LIC: CachedLicenseState.read: license data source='%s'", dataSource.name());
        log.debug("LIC: CachedLicenseState.read: timestamp of last check='%tc'", lastCheckTime);
        log.debug("LIC: CachedLicenseState.read: timestamp='%tc'", timestamp);
    }

    public void save() {
        // initialized and timestamp change even without a store, so the in-memory state reads as
        // saved.
        initialized = true;
        timestamp = System.currentTimeMillis();
        if (store == null) return;
        // Clearing first drops the keys of fields that are now empty or negative, so stale values
        // don't survive.
        store.clear2();
        store.putBoolean2("init", initialized);
        // Empty strings are skipped as well as null, so load() reads them back as null.
        if (!TextUtils.isEmpty(systemId)) store.putString2("si", systemId);
        if (!TextUtils.isEmpty(licenseKey)) store.putString2("lk", licenseKey);
        if (!TextUtils.isEmpty(licensee)) store.putString2("le", licensee);
        // Null or negative dates are omitted. For example, clearLicenseInfo() followed by save()
        // leaves out "ed", and the next load() gives -1.
        if (expirationDate != null && expirationDate >= 0L) store.putLong2("ed", expirationDate);
        if (!TextUtils.isEmpty(activationCode)) store.putString2("ac", activationCode);
        // dataSource is written on every save, along with the two timestamps.
        store.putString2("ds", ParseUtils.enumName(dataSource));
        // Unboxing is safe here because reset(), load() and setLastCheckTime() only assign
        // non-null values.
        store.putLong2("tscheck", lastCheckTime);
        store.putLong2("timestamp", timestamp);
        // apply() writes asynchronously and reports no result.
        store.applyEdits();
        log.debug("LIC: CachedLicenseState.write: initialized='%b'", initialized);
        log.debug("LIC: CachedLicenseState.write: system id='%s'", systemId);
        log.debug("LIC: CachedLicenseState.write: license key='%s'", licenseKey == null ? null : "***");
        log.debug("LIC: CachedLicenseState.write: licensee='%s'", licensee);
        log.debug("LIC: CachedLicenseState.write: expiration date='%tc'", expirationDate);
        log.debug("LIC: CachedLicenseState.write: activation code='%s'", activationCode == null ? null : "***");
        log.debug("LIC: CachedLicenseState.write: license data source='%s'", dataSource.name());
        log.debug("LIC: CachedLicenseState.write: timestamp of last check='%tc'", lastCheckTime);
        log.debug("LIC: CachedLicenseState.write: timestamp='%tc'", timestamp);
    }

    /**
     * Set the internal license information values.
     * 
     * @param systemId
     *            the system id
     * @param licenseKey
     *            the license key
     * @param licensee
     *            the user to whom the license is licensed to.
     * @param expirationDate
     *            the date at which the license expires.
     */
    void setLicenseInfo(String systemId, String licenseKey, String licensee, Long expirationDate) {
        // Changes memory only; the values are persisted by the next save().
        this.systemId = systemId;
        this.licenseKey = licenseKey;
        this.licensee = licensee;
        this.expirationDate = expirationDate;
    }

    /** Clear license information values. */
    void clearLicenseInfo() {
        // The null date makes save() leave out the "ed" key.
        setLicenseInfo(null, null, null, null);
    }

    /**
     * Set the license activation code.
     * 
     * @param activationCode
     *            the activation code.
     */
    void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    /** Clear activation code values. */
    void clearActivationCode() {
        setActivationCode(null);
    }

    /**
     * Set the internal data source.
     * 
     * @param value
     *            the data source value.
     */
    void setDataSource(LicenseTask.LicenseSource value) {
        this.dataSource = value;
    }

    /**
     * Set the time stamp of the last check.
     * 
     * @param lastCheckTime
     *            time in milliseconds since epoch.
     */
    void setLastCheckTime(long lastCheckTime) {
        this.lastCheckTime = lastCheckTime;
    }

    /*******************************************************************************
     * accessors
     ******************************************************************************/

    /** Return the system id. */
    String getSystemId() {
        return this.systemId;
    }

    /** Return the license key. */
    String getLicenseKey() {
        return this.licenseKey;
    }

    /** Return the licensee. */
    String getLicensee() {
        return this.licensee;
    }

    /** Return the expiration date. */
    Long getExpirationDate() {
        // Can return null after clearLicenseInfo(), until the next load().
        return this.expirationDate;
    }

    /** Return the activation code. */
    String getActivationCode() {
        return this.activationCode;
    }

    /** Returns source where license data comes from. */
    LicenseTask.LicenseSource getDataSource() {
        return this.dataSource;
    }

    /** Returns the time stamp of the last check. */
    Long getLastCheckTime() {
        return this.lastCheckTime;
    }

}
