/*
 * Checks the billing helper at start-up and when Play reports a purchase whose signature does not
 * verify. Before each test a receiver is registered whose listener appends each action's name, or
 * "ERROR " plus the message, to events. await then runs the main looper until an expected entry is
 * there. One test asks for a purchase refresh and expects owned items loaded with no purchases.
 * The other feeds one purchase straight into onPurchasesUpdated and expects the signature error,
 * no stored purchase and no load or acknowledgement event.
 */
package com.milerio.android.vending.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.milerio.android.TApplication;
import com.milerio.android.res.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.milerio.inventory.android.InventoryApplication;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Billing start-up against the unpaid stand-in, and the refusal of a purchase whose signature fails. */
@RunWith(RobolectricTestRunner.class)
@Config(application = InventoryApplication.class)
public class BillingEnvironmentTest {

	private final TApplication app = (TApplication) RuntimeEnvironment.getApplication();
	/**
	 * Filled by the listener on the main looper, and read by await and the assertions.
	 */
	private final List<String> events = new ArrayList<>();
	private TIabBroadcastReceiver receiver;

	@Before
	public void listen() {
		// Runs work queued during application start before the receiver begins to record.
		shadowOf(Looper.getMainLooper()).idle();
		receiver = new TIabBroadcastReceiver(app, new TIabBroadcastReceiver.Listener() {
			@Override
			public void onAction(TIabBroadcastReceiver.BroadcastAction action) {
				events.add(action.name());
			}

			@Override
			public void onError(String message) {
				events.add("ERROR " + message);
			}
		});
		receiver.register();
	}

	@After
	public void unpaid() {
		// Unregistered after each test so the receiver does not outlive the application it was
		// registered with.
		receiver.unregister();
	}

	@Test
	public void startupConnectsFindsNoPurchaseAndTellsTheScreens() throws Exception {
		BillingEnvironment billing = app.getBillingHelper();
		// The client is expected to be ready as soon as the application exists, before any
		// refresh.
		assertTrue(billing.getBillingClient().isReady());

		billing.updatePurchaseInfo();

		await("OWNED_ITEMS_LOADED");
		assertTrue(billing.getState().getPurchases().isEmpty());
	}

	@Test
	public void purchaseWithBadSignatureIsRefused() throws Exception {
		// Play hands the app a purchase whose signature its key does not verify
		app.getBillingHelper().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
			Collections.singletonList(new Purchase(
			"{\"productId\":\"com.milerio.inventory.android.personal\",\"purchaseState\":1,\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl")));

		// This is the exact text the listener records for an error: "ERROR " followed by the
		// signature-error string.
		await("ERROR " + app.getString(R.string.billing_error_signature));
		assertTrue(app.getBillingHelper().getState().getPurchases().isEmpty());
		assertFalse(events.contains("OWNED_ITEMS_LOADED"));
		assertFalse(events.contains("PURCHASE_ACKNOWLEDGED"));
	}

	/** Runs the main looper until the event arrives (the signature check runs in the background). */
	private void await(String event) throws InterruptedException {
		// Polls for at most 5000 ms, sleeping 5 ms between looper runs. If the entry never comes,
		// the assertion message lists every event recorded.
		long end = System.currentTimeMillis() + 5000;
		while (!events.contains(event) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(events + " lacks " + event, events.contains(event));
	}
}
