/*
 * Shows a timed trial panel. setupViews starts a countdown whose ticks drive the billing
 * controller and redraw the progress bar; when it ends, the controller is marked purchased and the
 * bar is filled. The close button and the back key only work once the controller reports ready. A
 * PURCHASES_UPDATED broadcast closes the activity. The base onCreate restores controller state,
 * then calls setupViews, bindViews and updateViews in that order.
 */
package com.milerio.android.vending.billing.activity;

import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milerio.android.res.R;
import com.milerio.android.vending.billing.PurchaseItem;
import com.milerio.android.vending.billing.TIabBroadcastReceiver;

import java.util.List;

/**
 * Panel to display message during trial, with a close button. Can be closed
 * once the billing controller is ready
 */
public class DemoJammerActivityInAppBilling extends IabListActivity_Base {

	//////////////////////////////////////////////////////////////////////////////////
	// PRIVATE
	//////////////////////////////////////////////////////////////////////////////////

	private Button m_closeButton;
	private ProgressBar m_progressBar;

	//////////////////////////////////////////////////////////////////////////////////
	// OVERRIDE
	//////////////////////////////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// fill view
		setContentView(R.layout.activity_demo_jammer);

		// The content view must be set before this call, because the base onCreate runs setupViews
		// and bindViews, which look up views by id.
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		// Back presses are swallowed until the controller is ready, so the panel cannot be
		// dismissed early.
		if( getBillingController().isReady() ) {
			super.onBackPressed(); // allow closing of this Activity only when the controller is ready
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected void setupViews() {

		// Close button
		m_closeButton = (Button) findViewById(R.id.demo_jammer_close_btn);
		m_closeButton.setOnClickListener(DemoJammerActivityInAppBilling.this::onCloseClicked);

		// Link to google play
		Button lnk = (Button) findViewById(R.id.demo_jammer_purchase_btn);
		lnk.setOnClickListener(DemoJammerActivityInAppBilling.this::onOpenLinkClicked);

		// get jam duration
		int i50ms = this.getApplicationContext().getResources().getInteger(R.integer.jam_delay_ms); // milliseconds
		int iWait4Seconds = this.getApplicationContext().getResources().getInteger(R.integer.jam_seconds) * 1000; // milliseconds
		// Number of timer steps in the whole wait, used as the progress maximum; for example 15
		// seconds at 50 ms per step gives 15000 / 50 = 300.
		int i50ms2 = iWait4Seconds / i50ms; // # of ms-intervals in jam-interval

		// Progress bar
		m_progressBar = (ProgressBar) findViewById(R.id.demo_jammer_progress_bar);
		m_progressBar.setMax(i50ms2);
		// Time still left: the total wait minus the steps already counted by the controller. For
		// example, 15000 - 100 * 50 = 10000 ms. Because the base restores controller state before
		// init runs, a recreated activity resumes the countdown instead of restarting it.
		int i300s = iWait4Seconds - this.getBillingController().getElapsed() * i50ms;

		int i50ms3 = i50ms; // for use in anonymous class
		// Each tick calls the controller's tick and redraws the views. updateViews takes the bar's
		// progress from getElapsed, not from the remaining milliseconds.
		new CountDownTimer(i300s, i50ms3) {
			@Override
			public void onTick(long mill /* ms */) {
				getBillingController().tick();
				updateViews(false);
			}
			@Override
			public void onFinish() {
				// Marking the item purchased makes updateViews swap contentLayout for
				// purchasedLayout. Setting elapsed to the bar maximum shows a full bar even if
				// fewer ticks fired than expected.
				getBillingController().setPurchased(true);
				getBillingController().setElapsed(m_progressBar.getMax());
				updateViews(false);
			}
		}.start();

	}

	private void onCloseClicked(View view) {
		finish();
	}

	private void onOpenLinkClicked(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(this.getApplicationContext().getString(R.string.url_buy_jammer)));
		startActivity(intent);
	}

	@Override
	protected void bindViews() {

		// Main Layouts
		contentLayout = (RelativeLayout) findViewById(R.id.demo_jammer_content);
		purchasedLayout = (RelativeLayout) findViewById(R.id.demo_jammer_notification);

		// hint message above items
		hintText = (TextView) findViewById(R.id.p_top_layout_hint);
		hintText.setVisibility(View.GONE); 

		// Link to google play
		linkText = (TextView) findViewById(R.id.demo_jammer_purchase_txt);
		linkText.setText(R.string.url_yearly_subs);

		// Text views
		emptyText = (TextView) findViewById(R.id.demo_jammer_empty_text);
		errorText = (TextView) findViewById(R.id.demo_jammer_error_text);
		infoText = (TextView) findViewById(R.id.list_info_text);

		// List view
		ItemListAdapter listAdapter = new ItemListAdapter(this);
		listView = (ListView) findViewById(R.id.demo_jammer_list_view);
		listView.setOnItemClickListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(listAdapter);
		// The adapter is also handed to the base class, because deliverItems drops loader results
		// while its adapter is null.
		this.setListAdapter(listAdapter);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateViews(boolean fRefresh) {

		boolean fBought = this.getBillingController().isPurchased();

		contentLayout.setVisibility(fBought ? View.GONE : View.VISIBLE);
		purchasedLayout.setVisibility(fBought ? View.VISIBLE : View.GONE);

		// Update progress bar
		int i300s = this.getBillingController().getElapsed();
		m_progressBar.setProgress(i300s);

		// Uses the same readiness rule as onBackPressed.
		m_closeButton.setEnabled(this.getBillingController().isReady());

		updateList(fRefresh);

	}

	@Override
	public void onAction(TIabBroadcastReceiver.BroadcastAction eAction) {

		log.debug("onIabEventReceived - eAction: " + eAction.toString());

		boolean fHandled = false;
		switch (eAction) {
		case PURCHASES_UPDATED: {
			fHandled = true;
			// Only PURCHASES_UPDATED is consumed here; every other action goes on to the base
			// handler, which reloads the views.
			finish(); // close this Activity once the purchases are updated
			break;
		}
		}

		if( !fHandled ) {
			super.onAction(eAction);
		}
	}

	@Override
	public Loader<List<PurchaseItem>> onCreateLoader(int id, Bundle args) {
		// The loader pulls the base class's sorted items from the controller through a weak
		// reference, giving an empty list if this activity is gone.
		return new ItemListLoader(this);
	}

}
