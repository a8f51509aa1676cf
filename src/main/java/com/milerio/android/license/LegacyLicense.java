package com.milerio.android.license;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.a.a_2;
import com.milerio.license.LicenseValidator;

/**
 * A license purchased through the old in-app billing service. {@link LicenseInfo#createLegacyLicense()} creates
 * none in this version.
 */
public interface LegacyLicense extends LicenseValidator<String>
{
    /**
     * @return <code>TRUE</code> if the connection to the billing service is closed
     */
    boolean isClosed();

    /**
     * Queries the details of the given items; the listener receives each of them.
     */
    void queryItemDetails(String[] skus, a_2 listener);

    /**
     * Starts the purchase of an item; the activity receives its result with the request code.
     * 
     * @return <code>TRUE</code> if the purchase was started
     */
    boolean purchase(String sku, Activity activity, int requestCode, LicenseValidator.ValidationCallback callback);

    /**
     * Hands the result of a purchase to the license; the callback receives a failure.
     */
    void handleActivityResult(int resultCode, Intent data, LicenseValidator.ValidationCallback callback);
}
