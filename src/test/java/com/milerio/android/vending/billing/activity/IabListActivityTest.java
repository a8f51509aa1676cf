/*
 * Exercises the purchase list screen. Its adapter holds PurchaseItem rows of type SKU or MOAS,
 * which skus and license read back. One test waits for three product rows, clicks the personal
 * one, and expects it selected, not purchased, with content shown and the notice hidden. The other
 * test covers several actions: an error message shown then hidden by the secondary button, the
 * primary button opening Play's subscriptions page, the purchase menu's request code, and an
 * activation code typed into a dialog showing up as an invalid license row. await runs the main
 * looper for up to 5 seconds.
 */
package com.milerio.android.vending.billing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.milerio.android.license.LicenseTestSupport;
import com.milerio.android.res.R;
import com.milerio.android.vending.billing.LicenseResult;
import com.milerio.android.vending.billing.LicenseStatusHelper;
import com.milerio.android.vending.billing.PurchaseItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The purchase list against the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IabListActivityTest {

	private IabListActivity activity;

	@Before
	public void open() {
		LicenseTestSupport.nameNetworks();
		shadowOf(Looper.getMainLooper()).idle();
		// The looper is idled first so queued start-up work has run before the screen is built.
		activity = Robolectric.buildActivity(IabListActivity.class).setup().get();
	}

	@Test
	public void listsTheSkusAndABuyEndsUnpaid() {
		ListView list = activity.findViewById(R.id.p_list);
		// The rows fill in asynchronously, so the test waits for all three before reading them.
		await(() -> skus(list).size() == 3);
		assertTrue(skus(list).containsAll(Arrays.asList("com.milerio.inventory.android.personal", "com.milerio.inventory.android.business", "com.milerio.inventory.android.pro")));

		// An index in skus equals the list position only while every SKU row comes before any
		// other row.
		shadowOf(list).performItemClick(skus(list).indexOf("com.milerio.inventory.android.personal"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("com.milerio.inventory.android.personal", activity.getBillingController().getSelectedPurchase().getBaseSku());
		assertFalse(activity.getBillingController().isPurchased());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.p_content).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.p_notice).getVisibility());
	}

	@Test
	public void refreshAndMenusDoWhatTheySay() {
		TextView error = activity.findViewById(R.id.p_list_error_text);
		activity.onError("Google Play is busy");
		// The error view is updated off the main thread, so this polls rather than asserting at
		// once.
		await(() -> error.getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.p_secondary_btn).performClick();
		await(() -> error.getVisibility() == View.GONE);

		activity.findViewById(R.id.p_primary_btn).performClick();
		assertEquals("https://play.google.com/store/account/subscriptions",
			shadowOf(activity).getNextStartedActivity().getDataString());

		shadowOf(activity).clickMenuItem(R.id.menu_purchase);
		// The purchase menu is expected to start a screen for result with request code 110.
		assertEquals(110, shadowOf(activity).getNextStartedActivityForResult().requestCode);

		// an activation code typed in the menu's dialog is checked: the refused code shows as the license row
		shadowOf(activity).clickMenuItem(R.id.menu_activate_add);
		activity.getFragmentManager().executePendingTransactions();
		AlertDialog dialog = (AlertDialog) ActivationKeyDialog.findIn(activity).getDialog();
		((EditText) dialog.findViewById(100)).setText("ABCD-1234-EFGH"); // the dialog's key field
		// Submitting the key starts its check. The result arrives later as a MOAS row in the list.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView list = activity.findViewById(R.id.p_list);
		await(() -> license(list) != null);
		assertEquals(LicenseStatusHelper.LicenseStatus.Invalid, license(list).getStatus());
		assertFalse(activity.getBillingController().isPurchased());
	}

	/** The license row of the list, or null. */
	private static LicenseResult license(ListView list) {
		// Returns the first MOAS row's license result, or null if the list has none yet.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			PurchaseItem item = (PurchaseItem) list.getAdapter().getItem(i);
			if (item.getType() == PurchaseItem.PurchaseItemType.MOAS) {
				return item.getMoasItem();
			}
		}
		return null;
	}

	/** The SKU names of the list rows, in their order (SKU rows come first). */
	private static List<String> skus(ListView list) {
		List<String> names = new ArrayList<>();
		// Skips every row that is not of type SKU, keeping the SKU rows in adapter order.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			PurchaseItem item = (PurchaseItem) list.getAdapter().getItem(i);
			if (item.getType() == PurchaseItem.PurchaseItemType.SKU) {
				names.add(item.getSkuItem().getBaseSku());
			}
		}
		return names;
	}

	/** Runs the main looper until the condition holds (the error view is refreshed from a timer thread). */
	private static void await(BooleanSupplier condition) {
		// Polls for at most 5000 ms, sleeping 5 ms between looper runs.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// Once the flag is set again, each later sleep throws at once, so the loop keeps
				// idling without pausing until the condition holds or time runs out.
				Thread.currentThread().interrupt();
			}
		}
		// Fails the test if the deadline passed without the condition holding.
		assertTrue(condition.getAsBoolean());
	}
}
