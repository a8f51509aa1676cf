package com.milerio.android.vending.billing;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.android.billingclient.api.Purchase;
import com.milerio.commons.logger.Logger2;

/**
 * PurchaseStore is used to manage local purchase data.
 */
@SuppressWarnings({"SynchronizeOnNonFinalField", "ControlFlowStatementWithoutBraces"})
public class PurchaseStore {

    protected static Logger2 log;

    static {
        log = BillingEnvironment.logger;
    }

    /** Holds all purchases mapped by SKU */
    private final Map<String, Purchase> purchasesBySku = new HashMap<>();

    /** Product ids */
    private List<String> productIds = new ArrayList<>();

    /** Subscription ids */
    private List<String> subscriptionIds = new ArrayList<>();

    /** Fallback ids */
    private List<String> fallbackIds = new ArrayList<>();

    /**
     * Creates a new {@link PurchaseStore} used to manage local purchase data.
     */
    protected PurchaseStore() {
    }

    /**
     * Validates and updates {@link LicenseValidation}.
     * This base implementation always returns false.
     *
     * @param validation Valid {@link LicenseValidation}
     */
    public synchronized boolean validateLicense(LicenseValidation validation) {
        // The base class never validates; subclasses decide.
        return false;
    }

    /**
     * Compares Skus against validation data and updates LicenseValidation.
     *
     * @param validation Valid {@link LicenseValidation}
     * @param validSkus List of valid purchases to be considered
     * @return True on match; false otherwise
     */
    protected boolean validateAgainst(LicenseValidation validation, List<String> validSkus) {

        // validSkus order is the priority order. The first key with a non-null purchase wins, and
        // keys mapped to null are skipped. Without a match the license is cleared to null and -1,
        // so validation is updated either way.
        boolean result = false;
        for (String key : validSkus) {

            // only check for first valid sku
            Map<String, Purchase> purchaseMap = getPurchaseMap();
            if (!purchaseMap.containsKey(key)) continue;

            Purchase purchase  = purchaseMap.get(key);
            if (purchase != null) {
                // b() is used as a millisecond timestamp and pushed 30 years out.
                validation.setLicense(purchase.a(), extendByYears(purchase.b()), null);
                log.debug("-- %s: Validate succeeded (%s)", getClass().getSimpleName(), key);
                result = true;
                break;
            }
        }
        if (!result) {
            //----------------------------------------------------------------------------------------------
            // cannot validate
            //----------------------------------------------------------------------------------------------
            validation.setLicense(null, -1L, "No license available");
            log.info("-- %s: Validate failed", getClass().getSimpleName());
        }
        return result;
    }

    // Adds 30 calendar years in the default time zone. A February 29 stamp lands on February 28
    // when the target year is not a leap year.
    protected long extendByYears(long stamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(stamp);
        cal.add(Calendar.YEAR, 30);
        return cal.getTimeInMillis();
    }

    @Override
    public String toString() {
        return "Purchases: " + this.purchasesBySku + "\n";
    }

    public synchronized void clear() {
            this.purchasesBySku.clear();
    }

    public synchronized void addPurchase(Purchase purchase) {
        // Keyed by a(), so a repeated key replaces the earlier purchase.
        this.purchasesBySku.put(purchase.a(), purchase);
    }

    public synchronized Set<String> getSkuSet() {
            // Returns a copy, so callers cannot change the store through it.
            return new HashSet<>(this.purchasesBySku.keySet());
    }

    public synchronized Set<Purchase> getPurchases() {
        return new HashSet<>(purchasesBySku.values());
    }

    // Returns the live map, not a copy. The lock is held only during this call, not while the
    // caller uses the map.
    protected synchronized Map<String, Purchase> getPurchaseMap() {
        return this.purchasesBySku;
    }

    // Stores the caller's list itself, so later changes to that list show through here.
    public synchronized void setProductIds(List<String> productIds) {
        this.productIds = productIds;
    }

    public synchronized List<String> getProductIds() {
        return this.productIds;
    }

    public synchronized void setSubscriptionIds(List<String> subscriptionIds) {
        this.subscriptionIds = subscriptionIds;
    }

    public synchronized void setFallbackIds(List<String> fallbackIds) {
        this.fallbackIds = fallbackIds;
    }
}
