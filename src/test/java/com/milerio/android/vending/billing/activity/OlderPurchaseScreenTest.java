/*
 * Opens GooglePlayBillingLicense and polls the main looper for up to 5 seconds until a dialog
 * appears. It checks that the dialog carries the unsupported-Play-service message and that its
 * positive button finishes the screen.
 */
package com.milerio.android.vending.billing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.milerio.android.activity.GooglePlayBillingLicense;
import com.milerio.android.res.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.milerio.inventory.android.InventoryApplication;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The older purchase screen, which works through a legacy license that this version never creates. */
@RunWith(RobolectricTestRunner.class)
@Config(application = InventoryApplication.class)
public class OlderPurchaseScreenTest {

	@Test
	public void olderScreenWithoutLegacyLicenseSaysBillingIsUnavailable() throws InterruptedException {
		GooglePlayBillingLicense screen = Robolectric.buildActivity(GooglePlayBillingLicense.class).setup().get();
		// The dialog appears after background work, so the test waits for it with a deadline and
		// does not assume it already exists.
		long end = System.currentTimeMillis() + 5000;
		while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.commons_billing_license_msg_unsupported_google_play_service),
			shadowOf(dialog).getMessage().toString());

		// The screen is expected to finish only after the dialog is confirmed and the looper has
		// run.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}
}
