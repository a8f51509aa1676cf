/*
 * Couples the Play Billing client with the app's manual license and activation files. It
 * broadcasts every outcome locally, so screens can refresh. `register` installs the single
 * instance and binds the application's `LicenseValidation`. `startup` creates and connects the
 * client, and `onBillingSetupFinished` then drives `updatePurchaseInfo`. That method queries owned
 * items, hands them to `PurchaseVerifier`, and refreshes the license check once the verifier
 * reports back. The file-based license path runs through `LicenseTask` and ends in
 * `onLicenseCalculated` or `onActivationState`, which store a `LicenseResult` in the shared
 * `EnvironmentState`. Most handlers are synchronized on the instance and ignore responses that
 * arrive while the client field is null.
 */
package com.milerio.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources;
import com.milerio.android.util.UriUtils;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.LicenseValidator;
import com.milerio.license2.ActivationFile;
import com.milerio.license2.MoasLicenseFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public abstract class BillingEnvironment {

	/* STATIC PART */

	protected static Logger2 logger = LoggerFactory.getLogger("TEC-IT IabEnvironment");
	/**
	 * The process-wide instance. It is set once by `register` and never cleared, so a second
	 * `register` throws.
	 */
	protected static BillingEnvironment instance = null;

	/**
	 * Subclasses call this once. `initLicense` runs here, so `license` is non-null before any
	 * `startup` or `shutdown` dereferences it.
	 */
	protected static BillingEnvironment register(BillingEnvironment iabEnvironment) {
		if (instance != null) {
			throw new IllegalStateException("Internal Error: IabEnvironment already created");
		}
		instance = iabEnvironment;
		instance.initLicense();
		return instance;
	}

	/**
	 * Throws a `NullPointerException` with this message if `register` has not run yet.
	 */
	public static BillingEnvironment getInstance() {
		return Objects.requireNonNull(instance, "Internal Error: No instance of IabEnvironment created.");
	}

	/**
	 * @param context
	 *            the context used for the check
	 * @return returns true if {@code GoogleApiAvailabilityLight.isGooglePlayServicesAvailable()} reports
	 *         ConnectionResult.SUCCESS, otherwise false
	 */
	public static boolean isPlayServicesAvailable(Context context) {
		GoogleApiAvailabilityLight google = GoogleApiAvailabilityLight.getInstance();

		if (google.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
			return true;
		} else {
			return false;
		}
	}

	/* NON-STATIC PART */

	private class BillingCallbacks implements BillingClientStateListener, PurchasesUpdatedListener,
											  ConsumeResponseListener, AcknowledgePurchaseResponseListener,
											  LicenseTask.LicenseListener, PurchaseVerifier.ResultListener {
		/**
		 * One object serves as every listener passed to the billing client, `LicenseTask` and
		 * `PurchaseVerifier`. Each method only forwards to the matching handler of the outer
		 * instance.
		 */
		@Override
		public void onBillingSetupFinished(BillingResult result) {
			BillingEnvironment.this.onBillingSetupFinished(result);
		}

		@Override
		public void onBillingServiceDisconnected() {
			BillingEnvironment.this.onServiceDisconnected();
		}

		@Override
		public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
			BillingEnvironment.this.onPurchasesUpdated(result, purchases);
		}

		@Override
		public void onConsumeResponse(BillingResult result, String purchaseToken) {
			// The billing library delivers (result, token), but the outer handler takes (token,
			// result).
			BillingEnvironment.this.onConsumeResponse(purchaseToken, result);
		}

		@Override
		public void onAcknowledgePurchaseResponse(BillingResult result) {
			BillingEnvironment.this.onAcknowledgePurchaseResponse(result);
		}

		@Override
		public void onResult(PurchaseVerifier.Operation mode, BillingResult result) {
			BillingEnvironment.this.onPurchaseProcessorFinished(mode, result);
		}

		@Override
		public void onActivationState(LicenseResponse response) {
			BillingEnvironment.this.onActivationState(response);
		}

		@Override
		public void onLicenseResult(LicenseValidator<String> licenseData, LicenseResponse activation, BillingResult result) {
			BillingEnvironment.this.onLicenseCalculated(licenseData, activation, result);
		}
	}

	/**
	 * Built lazily by `initEnvState`. The license and activation flags decide whether the opened
	 * files are handed to `LicenseTask`; `licenseResult` holds the latest calculated result.
	 */
	private static class EnvironmentState {
		private Context context;
		private boolean licenseEnabled;
		private boolean activationEnabled;

		private MoasLicenseFile licenseFile;
		private ActivationFile activationFile;
		private LicenseResult licenseResult;
	}

	/* DATA */
	// services
	private final Context context;
	/**
	 * Taken from Play services at construction. It is also set to false when billing setup fails
	 * with an unhandled code.
	 */
	private boolean playServicesAvailable;
	// Purchase interface
	private BillingClient billingClient;
	/**
	 * Final, so every reconnect in `startup` reuses the same listener object.
	 */
	private final BillingCallbacks callbacks;
	private PurchaseStore state;
	// Main interface
	private LicenseValidation license;
	// Environment state
	private EnvironmentState envState;
	// Processing
	private BillingResult billingResult;
	/**
	 * Filled and read only through the synchronized accessors below. It is never cleared here, so
	 * entries survive `shutdown`.
	 */
	private final Map<String, com.milerio.android.vending.billing.Purchase> loadedLicenses;
	/**
	 * Keyed by purchase token. A token is added when a consume or acknowledge request is sent, not
	 * when it succeeds, which stops repeated requests for the same purchase.
	 */
	private final Map<String, Purchase> acknowledgedPurchases;

	/* INIT */

	protected BillingEnvironment(Context context) {
		// Only the application context is kept. Several methods cast it to `TApplication`, so the
		// app's Application class must be one.
		this.context = context.getApplicationContext();
		this.playServicesAvailable = isPlayServicesAvailable(context);

		this.billingClient = null;
		this.callbacks = new BillingCallbacks();
		this.state = null;

		this.license = null;
		this.envState = null;
		this.billingResult = null;
		this.loadedLicenses = new HashMap<>();
		this.acknowledgedPurchases = new HashMap<>();
	}

	/* STARTUP / SHUTDOWN */

	public synchronized void startup() {
		logger.debug("-- startup");

		// The client is built only while the field is null, so repeated `startup` calls reuse the
		// existing object.
		if (!isBillingClientReady()) {
			logger.debug("-- create IAB Client object");
			this.billingClient = BillingClient.newBuilder(context)
				.enablePendingPurchases()
				.setListener(callbacks)
				.build();
		}

		// `startConnection` is asynchronous. Its outcome arrives in `onBillingSetupFinished`,
		// which in turn triggers the first purchase query.
		if (!this.billingClient.isReady()) {
			logger.debug("-- startup IAB Client");
			this.billingClient.startConnection(callbacks);
		}

		// `createState` runs only once per startup cycle, since `shutdown` resets `state` to null.
		if (this.state == null) {
			logger.debug("-- create IAB State object");
			this.state = createState();
		}

		// Binds the validator to this environment and picks up the current `PurchaseStore`.
		this.license.attach(this);
	}

	public synchronized void shutdown() {
		logger.debug("-- shutdown");

		// The license is detached first, so it stops reading `state` before it is nulled below.
		this.license.clear();

		if (isBillingClientReady()) {
			logger.debug("-- shutdown IAB Client");
			// After this the field is null, so `isBillingClientReady` turns false and late billing
			// callbacks fall through their guards without acting.
			this.billingClient.endConnection();
			this.billingClient = null;
		}

		if (this.state != null) {
			this.state = null;
		}
	}

	/* ENVIRONMENT */

	public synchronized void initEnvState() {
		// Only the first call builds the state. Later calls keep the files and result already
		// loaded.
		if (this.envState == null) {
			TApplication application = (TApplication) context;
			//
			this.envState = new EnvironmentState();
			this.envState.context = context;
			//
			this.envState.licenseEnabled = application.isPurchaseEnabled();
			this.envState.activationEnabled = application.isActivationEnabled();

			this.envState.licenseFile = MoasLicenseFile.open(application, context.getString(AppResources.StringIds.moas_license_file), logger);
			this.envState.activationFile = ActivationFile.open(application, context.getString(AppResources.StringIds.activation_file), logger);

			this.envState.licenseResult = null;
		}
	}

	/* PUBLIC INTERFACE */

	public synchronized void updatePurchaseInfo() throws TIabException {
		logger.debug("-- updatePurchaseInfo");

		// A failed query must not skip the license update, so its exception is held and rethrown
		// afterwards.
		TIabException exception = null;

		try {
			// Query all owned items
			queryOwnedItems();
		} catch (TIabException e) {
			exception = e; // Re-throw after update of liceneses
		}

		// Validate the activation (licenses)
		updateLicense();

		// re-throw the exception if necessary.
		if (exception != null)
			throw exception;
	}

	public BaseBillingManager getBillingManager(Activity activity) {
		return createBillingManager(this, activity);
	}

	/* STARTUP */

	protected void initLicense() {
		TApplication application = (TApplication) context;

		// A null license is treated as a fatal setup error, because `startup`, `shutdown` and
		// `finishProcessing` rely on it.
		this.license = application.getLicenseInfo().getBillingLicense();

		if (this.license == null) {
			throw new IllegalStateException("Internal Error: No IabLicense available. Please see class LicenseInfo");
		}
	}

	// Returns the last billing setup result once and resets it.
	public synchronized BillingResult takeBillingResult() {
		// Read-and-clear: a second call returns null until the next setup finishes.
		BillingResult result = this.billingResult;
		this.billingResult = null;
		return result;
	}

	/* BILLING ACCESS */

	protected void queryOwnedItems() throws TIabException {
		logger.debug("-- startQueryOwnedItems");

		boolean disconnected = false;
		TIabException exception = null;

		Set<Purchase> result = new HashSet<>();

		// The field must be non-null and the client connected. Otherwise the "not ready" exception
		// is set, and the empty result still reaches `finishProcessing` below before it is thrown.
		if (isBillingClientReady() && this.billingClient.isReady()) {

			Purchase.PurchasesResult query = this.billingClient.queryPurchases(BillingClient.SkuType.INAPP);

			logger.debug("-- INAPP: result.getResponseCode()='%d'", query.getResponseCode());
			logger.debug("-- INAPP: result.getBillingResult()='%d', '%s'",
				query.getBillingResult().getResponseCode(), query.getBillingResult().getDebugMessage());
			logger.debug("-- INAPP: result.getPurchasesList()='%s'", query.getPurchasesList());

			int mainResultCode = query.getResponseCode();

			// If INAPP succeeded and subscriptions are supported, the INAPP purchases are kept now
			// and `query` is replaced by the SUBS query. The switch then judges only the SUBS
			// code. For example, INAPP OK with SUBS OK adds both lists. INAPP OK without
			// subscription support leaves the INAPP query in place, and its list is added in the
			// OK case.
			if (LicenseStatusHelper.isOkCode(mainResultCode) && supportsSubscriptions()) {
				result.addAll(LicenseStatusHelper.getPurchases(query));

				query = this.billingClient.queryPurchases(BillingClient.SkuType.SUBS);

				logger.debug("-- SUBS: result.getResponseCode()='%d'", query.getResponseCode());
				logger.debug("-- SUBS: result.getBillingResult()='%d', '%s'",
					query.getBillingResult().getResponseCode(), query.getBillingResult().getDebugMessage());
				logger.debug("-- SUBS: result.getPurchasesList()='%s'", query.getPurchasesList());

				mainResultCode = query.getResponseCode();
			}

			// Comes from whichever query ran last, matching `mainResultCode`.
			BillingResult queryResult = query.getBillingResult();

			switch (mainResultCode) {
				case BillingClient.BillingResponseCode.OK: {
					// Success
					logger.debug("-- query was successful");
					result.addAll(LicenseStatusHelper.getPurchases(query));
				}
				break;

				case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: {
					logger.debug("-- disconnected");
					disconnected = true;
				}
				break;

				case BillingClient.BillingResponseCode.USER_CANCELED: {
					logger.debug("-- user canceled");
				}
				break;

				// Treated like success: the returned purchases are added.
				case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
					logger.debug("-- query was successful");
					// already own the license
					result.addAll(LicenseStatusHelper.getPurchases(query));
				}
				break;

				// Any other code produces an exception for the caller. Purchases already gathered
				// from INAPP are still processed below.
				default: {
					logger.error("Failed to query owned items: %d, %s", queryResult.getResponseCode(), queryResult.getDebugMessage());
					exception = new TIabException(context.getString(AppResources.StringIds.error_query_owned_items));
				}
			}
		} else {
			exception = new TIabException(context.getString(AppResources.StringIds.error_billing_not_ready));
		}


		// Exactly one path runs. A disconnect restarts the client with no broadcast. Found
		// purchases go to the verifier, which later reaches `finishProcessing` via
		// `onPurchaseProcessorFinished`. An empty set finishes at once, so listeners still get
		// `OWNED_ITEMS_LOADED`.
		if (disconnected) {
			/*
			 * Billing Service disconnected, try to start up manually
			 */
			startup();
		} else if (!result.isEmpty()) {
			processPurchases(PurchaseVerifier.Operation.LOAD_PURCHASES, result);
		} else {
			finishProcessing(PurchaseVerifier.Operation.LOAD_PURCHASES);
		}

		if (exception != null)
			throw exception;
	}

	protected synchronized void consumePurchase(Purchase purchase) {
		logger.debug("-- consumePurchase: purchase=%s", purchase);

		// Does nothing when the client is null or the token is already recorded, so each token is
		// consumed at most once per process.
		if (isBillingClientReady()) {
			if (!isAcknowledged(purchase)) {
				ConsumeParams request = ConsumeParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken())
					.build();

				this.billingClient.consumeAsync(request, this.callbacks);

				// Recorded right after the async request, before `onConsumeResponse` reports the
				// outcome.
				addToAcknowledgedPurchases(purchase);
			}
		}
	}

	protected synchronized void acknowledgePurchase(Purchase purchase) {
		logger.debug("-- acknowledgePurchase: purchase=%s", purchase);

		if (isBillingClientReady()) {
			if (!isAcknowledged(purchase)) {
				AcknowledgePurchaseParams request = AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken())
					.build();

				this.billingClient.acknowledgePurchase(request, this.callbacks);

				// Same rule as consuming: the token is recorded before the server answers.
				addToAcknowledgedPurchases(purchase);
			}
		}
	}

	/** A verified purchase not yet acknowledged whose SKU is in getSkuList() is consumed. */
	void handleSkuPurchase(Purchase purchase) {
		consumePurchase(purchase);
	}

	/** Any other verified purchase not yet acknowledged (a license) is acknowledged. */
	void handleOtherPurchase(Purchase purchase) {
		acknowledgePurchase(purchase);
	}

	/**
	 * Runs only with environment state, a device identifier and a manual license. The outcome
	 * returns asynchronously through `onLicenseResult` or `onActivationState` on the callbacks.
	 */
	public void updateLicense() {
		TApplication application = (TApplication) context;

		if (hasEnvState() && application.hasDeviceIdentifier() && application.hasManualLicense()) {
			MoasLicenseFile licenseFile = this.envState.licenseEnabled ? this.envState.licenseFile : null;
			ActivationFile activationFile = this.envState.activationEnabled ? this.envState.activationFile : null;

			LicenseTask
				.create(envState.context, licenseFile, activationFile)
				.startAutoCheck(this.callbacks);
		}
	}

	/**
	 * False whenever the three preconditions fail. Otherwise it is the synchronous answer of
	 * `startActivationCheck`, with no license or activation file passed.
	 */
	public boolean isLicensedSku(String sku) {
		boolean isLicensed = false;

		TApplication application = (TApplication) context;

		if (hasEnvState() && application.hasDeviceIdentifier() && application.hasManualLicense()) {

			isLicensed = LicenseTask
				.create(envState.context, null, null)
				.startActivationCheck(sku, this.callbacks);
		}

		return isLicensed;
	}

	/* PROCESSING */

	protected void onSetupFinished() {
		logger.debug("-- updateState_SetupFinished.");

		try {
			// A query failure is reported as an error broadcast, because this runs from a billing
			// callback with no caller to throw to.
			updatePurchaseInfo();
		} catch (TIabException e) {
			sendError(e.getMessage());
		}
	}

	/**
	 * The verifier reports back through the callbacks. `onPurchaseProcessorFinished` then calls
	 * `finishProcessing` with the same mode.
	 */
	protected void processPurchases(PurchaseVerifier.Operation processMode, Set<Purchase> purchases) {
		logger.debug("-- updateState_ProcessPurchases: processMode=%s.", processMode);
		logger.debug("--                               purchases: %s", purchases);

		PurchaseVerifier
			.create(getContext())
			.start(processMode, this, purchases, this.callbacks);
	}

	protected void finishProcessing(PurchaseVerifier.Operation mode) {
		logger.debug("-- updateState_ProcessPurchasesFinished: mode=%s.", mode);

		/*
		 * Refresh the license validation
		 */
		if (this.license != null) {
			// Rebinds the validator to the current `PurchaseStore` before listeners are told to
			// refresh.
			license.refresh();
		}

		/*
		 * Broadcast
		 */
		switch (mode) {
			case LOAD_PURCHASES: {
				// Update the screen
				sendOwnedItemsLoaded();
			}
			break;

			case PURCHASES_UPDATED: {
				// Update the screen
				sendPurchasesUpdated();
			}
			break;
			// Only `LOAD_PURCHASES` and `PURCHASES_UPDATED` have broadcasts. Any other mode
			// throws.
			default: throw new IllegalStateException(
					String.format("Iternal error: Invalid process mode: %s", mode));
		}
	}

	protected void updatePurchaseConsumed(String purchaseToken, BillingResult result) {
		logger.debug("-- updateState_PurchaseConsumed: purchaseToken=%s.", purchaseToken);
		logger.debug("--                               result: %d - %s", result.getResponseCode(), result.getDebugMessage());
	}

	/**
	 * Stores a result built from the activation response alone, replacing any earlier license
	 * result.
	 */
	private void applyActivation(LicenseResponse activation) {
		// Activation state only. license see later.
		setLicenseResult(LicenseResult.create(activation));

	}

	private void handleLicenseSuccess(LicenseValidator<String> licenseData, LicenseResponse activation, BillingResult result) {
		// Stored before the status check, so `getLicenseResult` already reflects it when the toast
		// appears.
		LicenseResult calculated = LicenseResult.createFromResponse(licenseData, activation, result.getDebugMessage());
		setLicenseResult(calculated);

		// Only `NearlyExpired` shows user feedback. Every other status is just stored and logged.
		switch (calculated.getStatus()) {
			case NearlyExpired:
			{
				Toast.makeText(this.context, AppResources.StringIds.license_nearly_expired, Toast.LENGTH_LONG).show();
				break;
			}
		}
		logger.verbose("LIC: Success - License Data:\n%s", licenseData);
		logger.verbose("LIC: Success - Activation State:\n%s", activation.getActivationState());
		// The activation code itself is never logged, only whether it is present.
		logger.verbose("LIC: Success - Activation Code:\n%s", activation.getActivationCode() != null ? "<hidden>" : null);
		String message = String.format(Locale.ROOT, "Response: %d \n", result.getResponseCode())
			+ String.format("Message: '%s' \n", result.getDebugMessage());

		logger.verbose("LIC: Success - Result:\n%s", message);
	}

	private void handleLicenseFailure(LicenseValidator<String> licenseData, LicenseResponse activation, BillingResult result) {
		// A failed calculation is still stored, so readers see the failure status instead of a
		// stale result.
		LicenseResult calculated = LicenseResult.createFromResponse(licenseData, activation, result.getDebugMessage());
		setLicenseResult(calculated);

		logger.verbose("LIC: Failed - License Data:\n%s", licenseData);
		logger.verbose("LIC: Failed - Activation State:\n%s", activation.getActivationState());
		logger.verbose("LIC: Failed - Activation Code:\n%s", activation.getActivationCode() != null ? "<hidden>" : null);
		String message = String.format(Locale.ROOT, "Response: %d \n", result.getResponseCode())
			+ String.format("Message: '%s' \n", result.getDebugMessage());

		logger.verbose("LIC: Failed - Result:\n%s", message);
	}

	/* BROADCASTS */

	protected void sendOwnedItemsLoaded() {
		logger.debug("-- sendOwnedItemsLoaded");

		// All broadcasts use `LocalBroadcastManager`, so they reach only receivers in this app
		// process. Each action string comes from `UriUtils.enumKey`.
		Intent intent = new Intent(UriUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.OWNED_ITEMS_LOADED));

		LocalBroadcastManager
			.getInstance(context)
			.sendBroadcast(intent);
	}

	protected void sendPurchasesUpdated() {
		logger.debug("-- sendPurchasesUpdated");

		Intent intent = new Intent(UriUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.PURCHASES_UPDATED));

		LocalBroadcastManager
			.getInstance(context)
			.sendBroadcast(intent);
	}

	private void sendPurchaseConsumed() {
		logger.debug("-- sendPurchaseConsumed");

		Intent intent = new Intent(UriUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.PURCHASE_CONSUMED));

		LocalBroadcastManager
			.getInstance(context)
			.sendBroadcast(intent);
	}

	private void sendPurchaseAcknowledged() {
		logger.debug("-- sendPurchaseAcknowledged");

		Intent intent = new Intent(UriUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.PURCHASE_ACKNOWLEDGED));

		LocalBroadcastManager
			.getInstance(context)
			.sendBroadcast(intent);
	}

	private void sendActivationCodeRead() {
		Intent intent = new Intent(UriUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.MOAS_ACTIVATION_CODE_READ));

		LocalBroadcastManager
			.getInstance(context)
			.sendBroadcast(intent);
	}

	private void sendLicenseRead() {
		Intent intent = new Intent(UriUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.MOAS_LICENSE_READ));

		LocalBroadcastManager
			.getInstance(context)
			.sendBroadcast(intent);
	}

	protected void sendError(String sMsg) {
		logger.debug("-- sendError: sMsg=%s", sMsg);

		Intent intent = new Intent(UriUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.ERROR));
		// Receivers read the message under `errorExtraKey`.
		intent.putExtra(TIabBroadcastReceiver.errorExtraKey, sMsg);

		LocalBroadcastManager
			.getInstance(context)
			.sendBroadcast(intent);
	}

	/* EVENT HANDLERS */

	protected synchronized void onBillingSetupFinished(BillingResult result) {
		logger.debug("-- onBillingSetupFinished: result=%d - %s", result.getResponseCode(), result.getDebugMessage());

		// Stored before the null-client check, so `takeBillingResult` sees every setup outcome.
		this.billingResult = result;

		if (isBillingClientReady()) {
			switch (result.getResponseCode()) {
				case BillingClient.BillingResponseCode.OK: {
					logger.debug("-- Setup finished successfully");
					onSetupFinished();
					break;
				}

				case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: {
					logger.debug("-- disconnected");
					startup();
					break;
				}
				// A developer error is reported but, unlike the default case, does not clear the
				// Play services flag or start the local license check.
				case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {
					sendError(String.format(context.getString(AppResources.StringIds.error_billing_setup),
						result.getDebugMessage()));
					break;
				}
				default: {
					// Billing is treated as unusable from here on. Licensing continues from the
					// local files via `updateLicense`.
					playServicesAvailable = false;
					sendError(String.format(context.getString(AppResources.StringIds.error_billing_setup),
						result.getDebugMessage()));
					// Continue with the local license files
					updateLicense();
					break;
				}
			}
		}
	}

	protected void onServiceDisconnected() {
		logger.debug("-- onBillingServiceDisconnected");

		// If restarting throws, the client is torn down and rebuilt once. A second failure
		// propagates to the billing library's caller.
		try {
			startup();
		} catch (final RuntimeException e) {
			logger.error("Connection lost and failed restart connection.");
			// Create new Service and reconnect.
			shutdown();
			startup();
		}
	}

	protected synchronized void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		logger.debug("-- onPurchasesUpdated: result=%d - %s", result.getResponseCode(), result.getDebugMessage());
		logger.debug("--                     purchases=%s", purchases);

		if (this.isBillingClientReady()) {

			try {
				switch (result.getResponseCode()) {
					case BillingClient.BillingResponseCode.OK: {
						// was successful
						logger.debug("-- purchased have been updated");

						// A null list with OK processes nothing and sends no broadcast.
						if (purchases != null) {
							processPurchases(PurchaseVerifier.Operation.PURCHASES_UPDATED, new HashSet<>(purchases));
						}
						break;
					}

					case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
						// This case happens if the user tried to purchase a license which is already bought.
						logger.debug("-- already owned");
						// The owned items are reloaded instead of processing the list. A
						// TIabException from the reload becomes an error broadcast.
						updatePurchaseInfo();
						break;
					}

					case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: {
						logger.debug("-- disconnected");
						startup();
						break;
					}

					case BillingClient.BillingResponseCode.USER_CANCELED: {
						logger.debug("-- user canceled");
						break;
					}

					// Unlisted codes become an error broadcast. The string resource is formatted
					// with the debug message.
					default: {
						sendError(String.format(Locale.getDefault(),
							context.getString(AppResources.StringIds.error_purchase), result.getDebugMessage()));
					}
				}

			} catch (TIabException e) {
				sendError(e.getMessage());
			}
		}
	}

	protected synchronized void onPurchaseProcessorFinished(PurchaseVerifier.Operation mode, BillingResult result) {
		logger.debug("-- onPurchaseProcessorFinished: result=%d - %s", result.getResponseCode(), result.getDebugMessage());
		logger.debug("--                              mode=%s", mode);

		if (isBillingClientReady()) {
			// Only a successful verification refreshes the license and broadcasts. A failed one
			// sends the verifier's message as an error.
			if (LicenseStatusHelper.isResponseOk(result)) {
				logger.debug("-- purchased have been processed");

				finishProcessing(mode);

			} else {
				sendError(result.getDebugMessage());
			}
		}
	}

	protected synchronized void onConsumeResponse(String purchaseToken, BillingResult result) {
		// Listener for purchased consumed
		logger.debug("-- onConsumeResponse: result=%d - %s", result.getResponseCode(), result.getDebugMessage());
		logger.debug("--                    purchaseToken=%s", purchaseToken);

		if (isBillingClientReady()) {
			switch (result.getResponseCode()) {
				case BillingClient.BillingResponseCode.OK: {
					// was successful
					logger.debug("-- purchase consumed");

					// Logs the outcome before the consumed broadcast goes out.
					updatePurchaseConsumed(purchaseToken, result);

					sendPurchaseConsumed();
					break;
				}

				case BillingClient.BillingResponseCode.USER_CANCELED: {
					logger.debug("-- user canceled");
					break;
				}

				case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: {
					logger.debug("-- disconnected");
					startup();
					break;
				}

				default: {
					sendError(String.format(context.getString(AppResources.StringIds.error_consume),
						result.getDebugMessage()));
				}
			}
		}
	}

	protected synchronized void onAcknowledgePurchaseResponse(BillingResult result) {
		// Listener for purchased acknowledged
		logger.debug("-- onAcknowledgePurchaseResponse: result=%d - %s", result.getResponseCode(), result.getDebugMessage());

		if (isBillingClientReady()) {
			switch (result.getResponseCode()) {
				case BillingClient.BillingResponseCode.OK: {
					// was successful
					logger.debug("-- purchase acknowledged");

					sendPurchaseAcknowledged();
					break;
				}

				case BillingClient.BillingResponseCode.USER_CANCELED: {
					logger.debug("-- user canceled");
					break;
				}

				case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: {
					logger.debug("-- disconnected");
					startup();
					break;
				}

				default: {
					sendError(String.format(context.getString(AppResources.StringIds.error_acknowledge),
						result.getDebugMessage()));
				}
			}
		}
	}

	/**
	 * Activation results store a state and notify listeners. Unlike `onLicenseCalculated`, no
	 * toast is shown.
	 */
	private synchronized void onActivationState(LicenseResponse activation) {

		applyActivation(activation);

		sendActivationCodeRead();
	}

	protected synchronized void onLicenseCalculated(LicenseValidator<String> licenseData, LicenseResponse activation, BillingResult result) {
		logger.debug("-- MOAS license calculation finished!");

		// Both branches store a result. `sendLicenseRead` below fires either way.
		if (!LicenseStatusHelper.isResponseOk(result)) {
			handleLicenseFailure(licenseData, activation, result);
		} else {
			handleLicenseSuccess(licenseData, activation, result);
		}

		sendLicenseRead();
	}

	/* SERVICE */

	public synchronized boolean isPlayServicesAvailableFlag() {
		return playServicesAvailable;
	}

	/* ACCESS ENV */

	public synchronized boolean hasEnvState() {
		return envState != null;
	}

	public synchronized boolean hasLicenseMode() {
		// False until `initEnvState` has run, even if the application enables a mode.
		return hasEnvState() && (envState.licenseEnabled || envState.activationEnabled);
	}

	public synchronized LicenseValidator<String> getLicenseData() {
		// Null when there is no environment state or no calculated result yet.
		// `LicenseValidation.validate` falls back to this validator.
		return envState != null && envState.licenseResult != null
			? envState.licenseResult.getResponse() : null;
	}

	/* ACCESS MEMBERS */

	public synchronized PurchaseStore getState() {
		return state;
	}

	public synchronized LicenseResult getLicenseResult() {
		return envState == null ? null : envState.licenseResult;
	}

	private synchronized void setLicenseResult(LicenseResult result) {
		// A result arriving before `initEnvState` is dropped.
		if (envState != null) {
			envState.licenseResult = result;
		}
	}

	/* LOADED LICENSES */

	synchronized boolean hasLoadedLicenses() {
		return !loadedLicenses.isEmpty();
	}

	synchronized Map<String, com.milerio.android.vending.billing.Purchase> copyLoadedLicenses() {
		return new HashMap<>(loadedLicenses);
	}

	synchronized void putLoadedLicenses(Map<String, com.milerio.android.vending.billing.Purchase> licenses) {
		loadedLicenses.putAll(licenses);
	}

	/* ACCESS TABLE */

	synchronized boolean isAcknowledged(Purchase purchase) {
		// A token in the table counts even if the server has not yet confirmed the consume or
		// acknowledge.
		return purchase.e()
			|| acknowledgedPurchases.containsKey(purchase.getPurchaseToken());
	}

	synchronized void addToAcknowledgedPurchases(Purchase purchase) {
		// A duplicate token keeps its first stored purchase.
		if (!acknowledgedPurchases.containsKey(purchase.getPurchaseToken())) {
			logger.debug("-- addToAcknowledgedPurchases: purchase=%s", purchase);
			acknowledgedPurchases.put(purchase.getPurchaseToken(), purchase);
		}
	}

	synchronized void removeFromAcknowledgedPurchases(Purchase purchase) {
		if (acknowledgedPurchases.containsKey(purchase.getPurchaseToken())) {
			logger.debug("-- removeFromAcknowledgedPurchases: purchase=%s", purchase);
			acknowledgedPurchases.remove(purchase.getPurchaseToken());
		}
	}

	/* ACCESS */

	protected Context getContext() {
		return context;
	}

	protected synchronized BillingClient getBillingClient() {
		return billingClient;
	}

	/**
	 * Checks only that the client object exists, not that it is connected. `queryOwnedItems`
	 * additionally checks `isReady()`.
	 */
	protected synchronized boolean isBillingClientReady() {
		return getBillingClient() != null;
	}

	/**
	 * False when there is no client. Otherwise it follows the library's `SUBSCRIPTIONS` feature
	 * check.
	 */
	protected boolean supportsSubscriptions() {
		if (isBillingClientReady()) {
			BillingResult result = this.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
			return LicenseStatusHelper.isResponseOk(result);
		} else {
			return false;
		}
	}

	/* SKUs */
	public List<String> getSkuList() {
		// Empty by default, so `isSkuPurchase` is false unless a subclass overrides this.
		return new ArrayList<>();
	}

	protected boolean isSkuPurchase(Purchase purchase) {
		return getSkuList().contains(purchase.a());
	}

	/* VIRTUALS */

	protected abstract String getProductType();

	public abstract List<String> getInAppSkus();

	public abstract List<String> getSubsSkus();

	public abstract List<String> getAllSkus();

	/**
	 * Called by `startup` whenever `state` is null, that is, on the first start and after each
	 * `shutdown`.
	 */
	protected abstract PurchaseStore createState();

	/**
	 * Called on every `getBillingManager` call, so each call yields the subclass's manager for
	 * that activity.
	 */
	protected abstract BaseBillingManager createBillingManager(BillingEnvironment iabEnvironment, Activity activity);

}
