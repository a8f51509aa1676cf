/*
 * Checks a batch of billing purchases off the main thread and loads the verified ones into the
 * environment's PurchaseStore. start captures a request (operation, environment and a copy of the
 * purchase set) and the listener, then runs the AsyncTask. verifyPurchases does the work in the
 * background and records any TIabException message in a ResultHolder. On completion, deliverResult
 * turns that holder into a BillingResult for the listener. The holder is per-run state shared
 * between the background step and the completion step.
 */
package com.milerio.android.vending.billing;

import android.content.Context;
import android.os.AsyncTask;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.milerio.android.common.R;
import com.milerio.commons.logger.Logger2;

import java.util.HashSet;
import java.util.Set;

/**
 * Checks the signatures of purchases in the background and stores the valid ones.
 */
public class PurchaseVerifier extends AsyncTask<Void, Void, PurchaseVerifier.ValidationResult> {

    protected static Logger2 log = BillingEnvironment.logger;

    private final Context context;

    private ResultListener listener;

    private VerifyRequest request;

    private ResultHolder resultHolder;

    @Override
    protected PurchaseVerifier.ValidationResult doInBackground(Void[] voids) {
        return verifyPurchases(voids);
    }

    @Override
    protected void onPostExecute(PurchaseVerifier.ValidationResult result) {
        deliverResult(result);
    }

    /**
     * Keeps only the application context and never stores the passed context, so the task holds no
     * reference to a shorter-lived caller.
     */
    private PurchaseVerifier(Context context) {
        this.context = context.getApplicationContext();
        request = null;
        listener = null;
    }

    public static PurchaseVerifier create(Context context) {
        return new PurchaseVerifier(context);
    }

    /**
     * Call this once per instance, because an AsyncTask can be executed only once. The purchase
     * set is copied into the request, so later changes by the caller are not seen.
     */
    void start(Operation operation, BillingEnvironment store, Set<Purchase> purchases, ResultListener listener) {
        this.request = new VerifyRequest(operation, store, purchases);
        this.listener = listener;
        execute();
    }

    private void initResultHolder() {
        this.resultHolder = new ResultHolder(this.request.operation);
    }

    private boolean isSignatureValid(Purchase purchase) {
        log.debug("-- isSignatureValid", new Object[0]);
        // Checks the key from the billing_public_key string resource against the purchase's f()
        // and g() values. An empty key or value makes the check fail.
        return SignatureVerifier.verifyPurchase(context.getString(R.string.billing_public_key), purchase.f(), purchase.g());
    }

    protected ValidationResult verifyPurchases(Void... voids) {
        try {
            initResultHolder();
            BillingEnvironment store = request.store;
            Set<Purchase> purchases = request.purchases;
            log.debug("-- doInBackground", new Object[0]);
            log.debug("--                Purchases: %s", purchases.toString());
            // check purchases and error handling
            Set<Purchase> purchasesToAddToStore = new HashSet<>();
            for (Purchase purchase : purchases) {
                // Value 1 needs a valid signature before the purchase is kept, and a single bad
                // signature aborts the whole batch. Value 2 is only logged, and other values are
                // not kept.
                int purchaseState = purchase.d();
                if (purchaseState == 1) {
                    // check the signature of the purchase
                    if (!isSignatureValid(purchase)) {
                        throw new TIabException(context.getString(R.string.billing_error_signature));
                    }
                    purchasesToAddToStore.add(purchase);
                } else if (purchaseState == 2) {
                    log.debug("-- purchase %s - %s is pending.", purchase.a(), purchase.getPurchaseToken());
                }
            }

            // get the store and handle the result
            PurchaseStore purchaseStore = store.getState();
            // check for broken internal state
            if (purchaseStore == null) {
                throw new TIabException(context.getString(R.string.billing_error_internal_state));
            }
            purchaseStore.setProductIds(store.getInAppSkus());
            purchaseStore.setSubscriptionIds(store.getSubsSkus());
            purchaseStore.setFallbackIds(store.getAllSkus());
            // The store is cleared only after all signatures have passed and the store is known to
            // be non-null, so an aborted batch leaves its previous contents in place.
            purchaseStore.clear();

            // Every verified purchase ends up in the store; e() only selects which environment
            // hook runs before it is added.
            for (Purchase purchase : purchasesToAddToStore) {
                if (purchase.e()) {
                    store.removeFromAcknowledgedPurchases(purchase);
                } else if (store.isSkuPurchase(purchase)) {
                    store.handleSkuPurchase(purchase);
                } else {
                    store.handleOtherPurchase(purchase);
                }
                purchaseStore.addPurchase(purchase);
            }
        } catch (TIabException e) {
            // Only TIabException becomes an error result. The listener still receives the same
            // ValidationResult, with the message kept in resultHolder.
            log.error("-- Error: %s", e.getMessage());
            resultHolder.setErrorMessage(e.getMessage());
        }
        return resultHolder.result;
    }

    /**
     * Runs on completion. The outcome comes from resultHolder, not from result, which carries only
     * the operation. No message gives response code 0; a message gives code 6 with that message as
     * debug text.
     */
    protected void deliverResult(ValidationResult result) {
        BillingResult billingResult;
        if (resultHolder.errorMessage == null) {
            billingResult = BillingResult.newBuilder().setResponseCode(0).build();
        } else {
            billingResult = BillingResult.newBuilder()
                                         .setResponseCode(6)
                                         .setDebugMessage(resultHolder.errorMessage)
                                         .build();
        }

        listener.onResult(result.operation, billingResult);
    }

    /**
     * Carries only the operation back to the listener; success or failure travels separately in
     * ResultHolder.
     */
    static class ValidationResult {

        private final Operation operation;

        private ValidationResult(Operation operation) {
            super();
            this.operation = operation;
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    private static class ResultHolder {

        private final ValidationResult result;

        private String errorMessage;

        private ResultHolder(Operation operation) {
            super();
            this.result = new ValidationResult(operation);
            this.errorMessage = null;
        }

        private void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    private static class VerifyRequest {

        private final Operation operation;

        private final BillingEnvironment store;

        private final Set<Purchase> purchases;

        private VerifyRequest(Operation operation, BillingEnvironment store, Set<Purchase> purchases) {
            super();
            this.operation = operation;
            this.store = store;
            this.purchases = new HashSet<>(purchases);

        }
    }

    public interface ResultListener {

        void onResult(Operation operation, BillingResult result);
    }

    public enum Operation {LOAD_PURCHASES, PURCHASES_UPDATED}
}
