package com.milerio.android.vending.billing.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.android.activity.utils.AbstractListLoader;
import com.milerio.android.vending.billing.TIabBroadcastReceiver;
import com.milerio.android.vending.billing.Purchase;
import com.milerio.android.vending.billing.PurchaseItem;
import com.milerio.android.vending.billing.TIabException;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Generic Activity to show in-app purchase details and options; extending this activity
 * makes a list display available
 */
public abstract class IabListActivity_Base extends Activity 
	implements //
		LoaderManager.LoaderCallbacks, //
		AdapterView.OnItemClickListener, //
		TIabBroadcastReceiver.Listener {

	protected static Logger2 log = LoggerFactory.getLogger("ExampleSoft IabListActivity"); //$NON-NLS-1$

	////////////////////////////////////////////////////////////////////////////////////
	// PACKAGE 
	
	// Views
	RelativeLayout contentLayout;
	RelativeLayout purchasedLayout;

	TextView hintText;
	TextView linkText;
	TextView emptyText;
	TextView errorText;
	TextView infoText;

	TextView summaryText;

	ListView listView;

	// Secondary buttons
	Button primaryButton;
	Button secondaryButton;
	
	boolean busy; 

	////////////////////////////////////////////////////////////////////////////////////
	// OVERRIDE

	public IabListActivity_Base() {
		super();
		this.refreshTask = () -> this.refreshList();

		busy = false;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		this.deliverItems(loader, (List<PurchaseItem>) data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// allocate the controller for this activity and bind it
		this.controller = new BillingController();
		this.controller.attach(this);

		// recover our state into the controller
		this.restoreState(savedInstanceState);

		this.init();
	}


	/** 
	 * {@inheritDoc}
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// prepare the broadcast receiver for the IAB Service
		log.info("-- onStart: m_receiver = new TIabBroadcastReceiver"); //$NON-NLS-1$
		this.receiver = new TIabBroadcastReceiver(this, this);
		log.info("-- onStart: m_receiver.register()"); //$NON-NLS-1$
		this.receiver.register();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// unregister ourselves from the IAB Service
		this.receiver.unregister();
		log.info("-- onStop: m_receiver.unregister()"); //$NON-NLS-1$
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// force an update of the internal state
		this.refresh(true);
		
		// no longer busy
		this.busy = false;
	}

	/** 
	 * {@inheritDoc}
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Refresh the controller state; errors are reported via onError()
	 * 
	 * @param fForce Force the refresh
	 */
	protected void refresh(boolean fForce) {
		try {
			this.controller.refresh(fForce);
		} catch (TIabException e) {
			this.onError(e.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		this.saveState(outState);

	}

	/**
	 * Initialize this activity; simply call the local setup/bind/update views
	 */
	protected void init() {

		// setup the local views
		this.setupViews();

		// bind the local elements
		this.bindViews();

		// update the list view
		this.updateViews(true);

	}

	/**
	 * Hook for subclasses to set up views before bindViews() is executed;
	 * default implementation does nothing
	 */
	protected void setupViews() {
		;
	}

	/** 
	 * Update the list related views
	 * 
	 * @param fRefresh Restart the loader
	 */
	protected void updateList(boolean fRefresh) {

		boolean fEmpty = this.controller.getItems().isEmpty();
		String sErrorMsg = this.controller.getErrorMessage();

		log.info("-- updateListView: sErrorMsg=%s", sErrorMsg); //$NON-NLS-1$

		// Empty text view
		emptyText.setVisibility(fEmpty ? View.VISIBLE : View.GONE);

		// Error view
		errorText.setText(sErrorMsg);
		errorText.setVisibility(sErrorMsg.isEmpty()? View.GONE : View.VISIBLE);

		// Info text view
		infoText.setText(sErrorMsg);
		infoText.setVisibility(sErrorMsg.isEmpty()? View.GONE : View.VISIBLE);

		// Update the list only if we really need to
		if( fRefresh ) {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	public List<PurchaseItem> getSortedItems() {
		List<PurchaseItem> items = this.controller.getItems();
		if (items != null) {
			Collections.sort(items, new PurchaseItem.PurchaseItemComparator());
		}
		return items;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAction(TIabBroadcastReceiver.BroadcastAction eAction) {
		switch( eAction) {
		case DETAILS_LOADED: {
			hideError();
			this.controller.setBusy(false);
			updateViews(true);
			break;
		}
		case OWNED_ITEMS_LOADED:
		case MOAS_ACTIVATION_CODE_READ:
		case MOAS_LICENSE_READ: {
			hideError();
			refresh(false);
			updateViews(true);
			break;
		}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onError(String sErrorMsg) {
		log.info("-- onError: sErrorMsg=%s", sErrorMsg); //$NON-NLS-1$
		
		// on error -1012 restart the billing helper
		if( !TextUtils.isEmpty(sErrorMsg) && sErrorMsg.contains( "-1012:Google Play Service not started") ) {
			log.debug( "IabListActivity - error -1012:Google Play Service not started");
			log.debug( "try killing Iab and restarting it");
			TApplication eApplication = (TApplication) this.getApplication();
			if( eApplication.getBillingHelper() != null ) {
				eApplication.getBillingHelper().shutdown();
				eApplication.getBillingHelper().startup();
			} else {
				eApplication.initBilling();
			}
		}

		// not busy in this mode
		this.controller.setBusy(false);

		// show the message
		this.showError(sErrorMsg);
	}

	/**
	 * Keep the message for future refreshes, and
	 * display it
	 * 
	 * @param sMessage Error message to display
	 */
	protected void showError(String sMessage) {

		log.info("-- showError: sErrorMsg=%s", sMessage); //$NON-NLS-1$
		this.controller.setErrorMessage(sMessage);        

		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				refreshOnUiThread();
			}
		}, 50);

	}

	/**
	 * Refresh the list on the UI thread
	 */
	private void refreshOnUiThread() {
		runOnUiThread(this.refreshTask);
	}

	/**
	 * Need to refresh the list since we have modified the underlying model
	 */
	private void refreshList() {
		this.updateViews(false);
	}

	/**
	 * Allows hiding the error 
	 */
	protected void hideError() {
		this.controller.setErrorMessage(""); //$NON-NLS-1$
		log.info("-- hideError: sErrorMsg=%s", "--"); //$NON-NLS-1$ //$NON-NLS-2$
	}    

	////////////////////////////////////////////////////////////////////////////////////
	// Attributes

	// Loader related

	/**
	 * Loader to retrieve details
	 * 
	 */
	protected static class ItemListLoader extends AbstractListLoader<PurchaseItem> {

		WeakReference<IabListActivity_Base> ownerRef;

		ItemListLoader(IabListActivity_Base listActivity) {
			super(listActivity);
			this.ownerRef = new WeakReference<IabListActivity_Base>(listActivity);
		}

		@Override
		protected List<PurchaseItem> loadItems() {
			IabListActivity_Base owner = this.ownerRef.get();
			return (owner == null) ? new ArrayList<PurchaseItem>() : owner.getSortedItems();
		}
	}

	// Controller encapsulates business model and application state related to it

	private BillingController controller;
	private ItemListAdapter listAdapter;

	private TIabBroadcastReceiver receiver;

	private final Runnable refreshTask;

	protected void restoreState(Bundle savedInstanceState) {

		if( savedInstanceState != null ) {
			this.controller.restoreState( savedInstanceState); 
		}

	}

	protected void saveState(Bundle outState) {
		this.controller.saveState( outState);	
	}

	/**
	 * Deliver data to adapter
	 * 
	 * @param loader Loader that delivered the data
	 * @param details Items to set
	 */
	public void deliverItems(Loader<List<PurchaseItem>> loader, List<PurchaseItem> details) {

		// check if the adapter is initialized
		if( this.listAdapter != null ) {
			// set the new status
			this.updateViews( false);

			// clear prior information
			this.listAdapter.clear();

			// append the details
			if( details != null ) {
				this.listAdapter.addAll( details);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {

		// clear the list view
		if( this.listAdapter != null) {
			this.listAdapter.clear();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		PurchaseItem item = (PurchaseItem) listView.getItemAtPosition(position);

		// issue purchase request for SKU items only
		switch (item.getType()) {
		case SKU: {

			// get Sku item
			Purchase skuItem = item.getSkuItem();
			if (skuItem != null) {
				this.controller.purchase(skuItem);
			}
			break;
		}
		default:
			break;
		}

	}

	////////////////////////////////////////////////////////////////////////////////////
	// PROTECTED

	protected void setListAdapter( ItemListAdapter adapter) {
		this.listAdapter = adapter;
	}

	protected BillingController getBillingController() {
		return this.controller;
	}

	/**
	 * Subclasses MUST implement this method: custom subclass view is set before 'super.onCreate()' is called: bind the local
	 * elements defined in the custom view
	 */
	protected abstract void bindViews();

	/**
	 * Subclasses MUST implement this method: update the views affected by IAB service events
	 * 
	 * @param fRefresh Force a refresh of the details data
	 */
	protected abstract void updateViews(boolean fRefresh);

}
