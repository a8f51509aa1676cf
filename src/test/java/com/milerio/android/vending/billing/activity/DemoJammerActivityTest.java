/*
 * Drives the trial panel through its countdown by advancing the main looper's clock. Until
 * jam_seconds have passed, the close button stays disabled and back is ignored. Halfway through,
 * the progress bar is strictly between 0 and its maximum. After a further full period it is full
 * and close is enabled. Then the purchase button opens url_buy_jammer and close finishes the
 * panel.
 */
package com.milerio.android.vending.billing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;

import com.milerio.android.res.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.milerio.inventory.android.InventoryApplication;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The trial panel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = InventoryApplication.class)
public class DemoJammerActivityTest {

	@Test
	public void trialPanelCountsDownThenCloses() {
		DemoJammerActivityInAppBilling panel = Robolectric.buildActivity(DemoJammerActivityInAppBilling.class).setup().get();
		Button close = panel.findViewById(R.id.demo_jammer_close_btn);
		ProgressBar progress = panel.findViewById(R.id.demo_jammer_progress_bar);
		assertFalse(close.isEnabled());
		// Back during the countdown must leave the panel open.
		panel.onBackPressed();
		assertFalse(panel.isFinishing());

		int seconds = panel.getResources().getInteger(R.integer.jam_seconds);
		// This uses integer division, so a jam_seconds of 7 advances the clock by 3 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds / 2));
		assertTrue(progress.getProgress() > 0 && progress.getProgress() < progress.getMax());
		assertFalse(close.isEnabled());

		// Another full period puts the clock at one and a half times jam_seconds. That is past the
		// end even when the half was rounded down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		assertEquals(progress.getMax(), progress.getProgress());
		assertTrue(close.isEnabled());

		panel.findViewById(R.id.demo_jammer_purchase_btn).performClick();
		assertEquals(panel.getString(R.string.url_buy_jammer), shadowOf(panel).getNextStartedActivity().getDataString());
		close.performClick();
		assertTrue(panel.isFinishing());
	}
}
