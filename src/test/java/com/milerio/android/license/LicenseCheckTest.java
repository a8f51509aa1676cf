/*
 * Checks both outcomes of clicking the license item on the default app's settings screen. With its
 * networks connected, the click starts IabListActivity. Once every network reports DISCONNECTED,
 * the same click shows a no-connection toast and starts nothing.
 */
package com.milerio.android.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.preference.PreferenceKeys;
import com.milerio.android.vending.billing.activity.IabListActivity;
import com.milerio.inventory.android.activity.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The license item of the settings screen: the app sells its license through billing, so it opens the purchase list. */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {

    @Test
    public void licenseItemOpensThePurchaseListWhenOnline() {
        // Done before the screen is built and clicked, so the first click already sees named
        // networks.
        LicenseTestSupport.nameNetworks();
        CommonPreferences settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        settings.onPreferenceClick(settings.findPreference(PreferenceKeys.LICENSE));
        assertEquals(IabListActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Each network returned by getAllNetworkInfo is set to DISCONNECTED, so none is left
        // connected for the second click.
        ConnectivityManager connectivity = settings.getSystemService(ConnectivityManager.class);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        settings.onPreferenceClick(settings.findPreference(PreferenceKeys.LICENSE));
        assertEquals("No connection to the license server.", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes each start it returns, so the earlier IabListActivity
        // start is gone and null means the offline click started nothing.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
