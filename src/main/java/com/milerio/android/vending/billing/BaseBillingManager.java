package com.milerio.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.milerio.android.core.R;
import com.milerio.android.util.UriUtils;
import com.milerio.commons.logger.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Handle purchases of SKU details.
 */
public abstract class BaseBillingManager 
{
    protected static Logger2 log = BillingEnvironment.logger;

    private final Context context;
    private final BillingEnvironment billingStore; 
    private final BillingClient billingClient;
    private final BillingResponseListener responseListener;
    private final Activity activity;
    
    protected BaseBillingManager(BillingEnvironment billingStore, Activity activity)
    {
        this.billingStore = billingStore;
        this.context = billingStore.getContext();
        this.billingClient = billingStore.getBillingClient();
        this.activity = activity;
        // A single listener instance serves every SKU query this manager starts.
        responseListener = new BillingResponseListener();
    }
    
    //
    // Play API delegations
    //
    
    /**
     * Load sku details.<br>
     * broadcast details_loaded / error event
     * 
     * @param bFullUpdate True to request full an update.
     */
    public synchronized void loadSkuDetails(boolean bFullUpdate)
    {
        log.debug("-- loadSkuDetails: bFullUpdate=%s", bFullUpdate);
        try
        {
            // A load is forced when the store has no licenses loaded yet. Otherwise it happens
            // only when bFullUpdate is true. A store that is not ready throws here, and an error
            // is broadcast instead.
            boolean needLoad = !getReadyStore().hasLoadedLicenses() ? true : bFullUpdate;
            if (needLoad)
            {
                // The query is asynchronous. Results arrive through responseListener in
                // onSkuDetailsResponse, which sends details_loaded, so nothing is broadcast here
                // on this path.
                queryAllPurchases();
            }
            else
            {
                // No Play request is made on this path. The cached entries are re-flagged from the
                // store's purchase state and written back, and then details_loaded is sent at
                // once.
                refreshSkuState();
                broadcastDetailsLoaded();
            }
        }
        catch (TIabException e)
        {
            broadcastError(e.getMessage());
        }
                        
    }

    /**
     * Launch subscription
     * 
     * @param skuDetails     SkuDetails object to display
     */
    public synchronized void launchSubscription(SkuDetails skuDetails)
    {
        try
        {
            PurchaseStore purchaseStore = getReadyStore().getState();
            List<com.android.billingclient.api.Purchase> listUpgradeSkus = new ArrayList<com.android.billingclient.api.Purchase>(purchaseStore.getPurchases());
            
            // The first purchase in the store's list is the one passed as the purchase to replace.
            // An empty list gives null, which launches a plain new subscription.
            com.android.billingclient.api.Purchase skuOld = listUpgradeSkus.size() > 0 ? listUpgradeSkus.get(0) : null;
            launchSubscription(skuDetails, skuOld);
            
            // The warning is logged only after the flow has been launched, so any extra purchases
            // are ignored for the replacement.
            if (listUpgradeSkus.size() > 1)
                log.warn("More than 1 SKUs subscribed!!! Please examine the SKU list.");
        }
        catch (TIabException e)
        {
            broadcastError(e.getMessage());
        }
    }
    
    /**
     * Launch product.
     * 
     * @param skuDetails SkuDetails object to display
     */
    public synchronized void purchaseProduct(SkuDetails skuDetails)
    {
        try
        {
            launchProduct(skuDetails);   
        }
        catch (TIabException e)
        {
            broadcastError(e.getMessage());
        }
    }
    
    /**
     * refresh purchase details of all SKUs,<br>
     * from the purchase state held by the store.
     */
    protected void refreshSkuState() throws TIabException
    {
        // The entries are read as a copy, updated, and then written back whole through
        // storeSkuDetails.
        Map<String, Purchase> purchaseMap = getSkuDetailsMap();
        
        updatePurchaseState(purchaseMap);
        storeSkuDetails(purchaseMap);
    }   
    /**
     * log & update the map of purchase state based on the state of BillingStore.<br>
     * 
     * @throws TIabException 
     *    
     */
    protected void updatePurchaseState(Map<String, Purchase> mapSkuDetails)
        throws TIabException
    {
        log.debug("-- updatePurchaseState: mapSkuDetails=%s", mapSkuDetails);
        
        Set<String> subscribedSet = getReadyStore().getState().getSkuSet();
        Set<String> skuSet = mapSkuDetails.keySet();
    
        for (String sku : skuSet)
        {
            Purchase skuDetails = mapSkuDetails.get(sku);
            if (skuDetails != null)
            {
                // The flag is true exactly when the SKU is in the store's subscribed set. Keys
                // that map to null are skipped.
                skuDetails.setAcknowledged( subscribedSet.contains(sku) );
            }
        }
    }
        
    /**
     * Retrieve SKU details asynchronously from Google Play 
     * with the given list of 'Managed Product' SKUs, 
     * and the list of 'Subscribed' SKUs.
     * 
     * @param lstSkus_InApp List of SKUs with managed products.
     * @param lstSkus_Subs List of SKUs with subscriptions.
     */
    protected void queryPurchases(List<String> lstSkus_InApp, List<String> lstSkus_Subs)
        throws TIabException
    {
        // These are two independent async requests. Each one answers separately through
        // onSkuDetailsResponse, and each answer is applied and broadcast on its own.
        queryPurchaseDetails(BillingClient.SkuType.INAPP, lstSkus_InApp);
        queryPurchaseDetails(BillingClient.SkuType.SUBS, lstSkus_Subs);        
    }
    
    /**
     * Start query of PurchaseDetails using the given List of SKUs 
     * that will be dispatched via onSkuDetailsResponse(). 
     *    
     * @param skuType  one of type from SkuType const
     * @param lstSkus  SKU list to retrieve SkuDetails
     */
    private void queryPurchaseDetails(
        @BillingClient.SkuType String skuType,
        List<String> lstSkus)
        throws TIabException
    {
        log.debug("-- startQueryPurchaseDetails: skuType=%s", skuType);
        log.debug("--                      lstSkus=%s", lstSkus);
        
        // An empty list sends no query. It then raises no Play-services error and triggers no
        // callback, so no event follows for that type.
        if (!lstSkus.isEmpty())
        {
            // This check runs only when there is something to query.
            if (!getReadyStore().isPlayServicesAvailableFlag())
                throw new TIabException(context.getString(R.string.error_play_services_unavailable));
                            
            SkuDetailsParams query = 
                SkuDetailsParams.newBuilder().setType(skuType).setSkusList(lstSkus).build();      
            getBillingClient().querySkuDetailsAsync(query, responseListener);
        }
    }

    

    protected void queryAllPurchases()
        throws TIabException
    {
        BillingEnvironment billingStore = getReadyStore();
        
        List<String> lstSkus_InApp = billingStore.getInAppSkus();
        List<String> lstSkus_Subs = billingStore.getSubsSkus();
        queryPurchases(lstSkus_InApp, lstSkus_Subs);
    }
    
    /**
     * Launch the purchase flow for the given product.
     * 
     * @param skuDetails SkuDetails object to purchase
     */
    protected void launchProduct(SkuDetails skuDetails)
        throws TIabException
    {
        log.debug("-- launchPurchase_Product: skuDetails=%s", skuDetails);
                       
        BillingFlowParams flowParams = 
            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        getBillingClient().launchBillingFlow(activity, flowParams);
    }

    /**
     * Launch subscriptions with the upgrade purchase details kept in the SkuDetails object.
     * 
     * @param skuDetails      SkuDetails object to subscribe
     * @param purchaseCurrent The current purchase to replace/upgrade, or null if this is a new purchase.
     */
    protected void launchSubscription(SkuDetails skuDetails, com.android.billingclient.api.Purchase purchaseCurrent)
        throws TIabException
    {
        log.debug("-- launchPurchase_Subscription: skuDetails=%s", skuDetails);
        log.debug("--                              purchaseCurrent=%s", purchaseCurrent);

        // Construct the params
        BillingFlowParams.Builder builderParams = BillingFlowParams.newBuilder();
        builderParams.setSkuDetails(skuDetails);
        // Old-SKU parameters are set only when a current purchase exists and its a() is non-empty.
        // In every other case the flow is a new subscription with no replacement.
        if (purchaseCurrent != null && !TextUtils.isEmpty(purchaseCurrent.a()))
        {
            // Used for exclusive (across multiple SKUs) subscriptions
            builderParams.setOldSku(
                purchaseCurrent.a(), purchaseCurrent.getPurchaseToken())
                .setReplaceSkusProrationMode(1);
        }
        // Launch PurchaseFlow
        BillingFlowParams flowParams = builderParams.build();        
        getBillingClient().launchBillingFlow(activity, flowParams);
    }
    
    
    
    /**
     * Apply the loaded sku details to each internal purchase record.
     * 
     * @param lstSkuDetails List of loaded SkuDetails.
     */
    protected void applyLoadedSkuDetails(List<SkuDetails> lstSkuDetails)
        throws TIabException
    {
        log.debug("-- updateState_PurchaseDetailsLoaded: skuDetailsList=%s", lstSkuDetails);

        //
        // Turn the SkuDetails list into a map by product_id
        //
        
        Map<String, SkuDetails> mapDetails = new HashMap<String, SkuDetails>();
        for (SkuDetails skuDetails : lstSkuDetails) 
        {
            // Entries are keyed by b(). If the response lists the same key twice, the later entry
            // wins.
            mapDetails.put(skuDetails.b(), skuDetails);
        }
        
        log.debug("-- mapDetails=%s", mapDetails);
        
        //
        // Update the store purchase records with the purchase details loaded
        //
        
        Map<String, Purchase> mapResult = new HashMap<String, Purchase>();
        
        // One index runs across both loops: in-app SKUs first in store order, then subscriptions.
        // Only SKUs with loaded details consume a number. For example, in-app [A, B] and subs [S]
        // with details for A and S gives A=0 and S=1. The index is consumed even when wrap returns
        // null.
        int index = 0;
        
        List<String> lstInAppSkus = getReadyStore().getInAppSkus();
        for (String inAppSku : lstInAppSkus) 
        {
            // A configured SKU that has no details in this response gets no entry in the result.
            if (mapDetails.containsKey(inAppSku))
            {
                SkuDetails skuDetails = mapDetails.get(inAppSku);
                Purchase purchaseRecord = Purchase.wrap(skuDetails, index++);
                if (purchaseRecord != null)
                    mapResult.put(inAppSku, purchaseRecord);
            }
        }

        List<String> lstSubSkus = getReadyStore().getSubsSkus();
        for (String subSku : lstSubSkus) 
        {
            if (mapDetails.containsKey(subSku))
            {
                SkuDetails skuDetails = mapDetails.get(subSku);
                Purchase purchaseRecord = Purchase.wrap(skuDetails, index++);
                if (purchaseRecord != null)
                    mapResult.put(subSku, purchaseRecord);
            }
        }

        log.debug("-- mapResult=%s", mapResult);
        
        updatePurchaseState(mapResult);
        storeSkuDetails(mapResult);
    }
    
    //
    // Broadcast
    //

    protected void broadcastDetailsLoaded()
    {
        log.debug("-- sendPurchaseDetailsLoaded");     
        Intent intent = new Intent(
            UriUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.DETAILS_LOADED));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected void broadcastError(String sMsg)
    {
        log.debug("-- sendError: sMsg=%s", sMsg);     
        
        Intent intent = new Intent(UriUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.ERROR));
        // Receivers read the message under errorExtraKey, and it may be null.
        intent.putExtra(TIabBroadcastReceiver.errorExtraKey, sMsg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    //
    // Listener implementation
    //
    
    private class BillingResponseListener 
        implements com.android.billingclient.api.k, com.android.billingclient.api.n 
    {
        @Override
        public void a(BillingResult result, List<com.android.billingclient.api.Purchase> purchasesList) 
        {
            // Both callbacks forward into synchronized methods, so they are serialized with the
            // public calls on this manager.
            onPurchaseHistoryResponse(result, purchasesList);
        }

        @Override
        public void b(BillingResult result, List<SkuDetails> skuDetailsList) 
        {
            onSkuDetailsResponse(result, skuDetailsList);
        }
    }
        
    //
    // implementation
    //
    
    /**
     * Event callback of Google Play
     *   
     * @param result
     * @param skuDetailsList
     */
    protected synchronized void onSkuDetailsResponse(
        BillingResult result,
        List<SkuDetails> skuDetailsList)
    {
        log.debug("-- onSkuDetailsResponse: result=%d - %s", result.getResponseCode(), result.getDebugMessage());
        log.debug("--                       skuDetailsList=%s", skuDetailsList);
        try
        {
            switch (result.getResponseCode()) {
                // getStore is used because it does not check readiness, while getReadyStore would
                // throw while the client is disconnected.
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    // no connection to Google Play: restart service!
                    log.debug("-- disconnected");
                    getStore().startup();
                    break;
                    
                // If applying the details throws, an error is broadcast and details_loaded is not
                // sent.
                case BillingClient.BillingResponseCode.OK:
                    log.debug("-- details loaded");
                    // success 
                    applyLoadedSkuDetails(skuDetailsList);                    
                    broadcastDetailsLoaded();
                    break;
                    
                // A cancel is only logged. Listeners receive no event.
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    log.debug("-- user canceled");
                    break;
                    
                // Every other response code becomes an error event, with the debug message
                // formatted into the localized template.
                default:
                    broadcastError(String.format(
                        Locale.getDefault(),
                        context.getString(R.string.error_billing_response), 
                        result.getDebugMessage()));    
                    break;
            }
        }
        catch (TIabException e)
        {
            broadcastError(e.getMessage());
        }                
    }
    
    /**
     * Event callback of Google Play 
     *  
     * @param result          Result of the billing request.
     * @param purchasesList   rendered purchases list
     */
    protected synchronized void onPurchaseHistoryResponse(
        BillingResult result,
        List<com.android.billingclient.api.Purchase> purchasesList)
    {
        try
        {
            // The store itself interprets the response code. Only a store that is not ready leads
            // to an error broadcast here.
            getReadyStore().onPurchasesUpdated(result, purchasesList);
        }
        catch (TIabException e)
        {
            broadcastError(e.getMessage());
        }
    }
    
    //--------------------------------------------------------------------
    // Work methods
    //--------------------------------------------------------------------
    
    /**
     * List of almost copied {@link Purchase} objects.<br>
     * To be used for display only!!!
     *   
     * @return List of almost copied Purchase objects
     */
    public synchronized List<Purchase> getSkuDetailsList()
    {
        // If the store is not ready, the result is an empty list and no error is broadcast.
        List<Purchase> lst = new ArrayList<Purchase>();
        try
        {
            Map<String, Purchase> map = getReadyStore().copyLoadedLicenses();
            Purchase skuDetails;
            for (Map.Entry<String, Purchase> entry : map.entrySet())
            {
                skuDetails = entry.getValue();
                // Each entry is copied, so changes made by display code do not reach the stored
                // entries.
                lst.add(skuDetails.copy());
            }
        }
        catch (TIabException e)
        {
            // do nothing
        }
        return lst;
    }
    
    
    /**
     * List with a copy of the current license result, if any.<br> 
     * Make a copy to avoid mutation.
     * 
     * @return List holding at most one license result. 
     */
    public synchronized List<LicenseResult> getPurchases()
    {
        // If the store is not ready or holds no result, the list is empty. Otherwise it holds one
        // copy.
        List<LicenseResult> lst = new ArrayList<LicenseResult>();
        try
        {
            LicenseResult purchase = getReadyStore().getLicenseResult();
            if (purchase != null)
                lst.add( new LicenseResult(purchase) );
        }
        catch (TIabException e)
        {
            // do nothing
        }
                        
        return lst;        
    }
    
    
    //--------------------------------------------------------------------
    // Common
    //--------------------------------------------------------------------
    
    protected BillingEnvironment getReadyStore()
        throws TIabException
    {
        BillingEnvironment billingStore = getStore();
        // Every operation except getStore goes through this check, so a client that is not ready
        // surfaces as a TIabException with a localized message.
        if (!billingStore.isBillingClientReady())
            throw new TIabException(context.getString(R.string.error_billing_not_ready));
        
        return billingStore;
    }
    
    protected BillingEnvironment getStore()
    {
        return billingStore;
    }
    
    protected BillingClient getBillingClient()
        throws TIabException
    {
        // This is the same readiness test as getReadyStore, applied to the field directly.
        if (!billingStore.isBillingClientReady())
            throw new TIabException(context.getString(R.string.error_billing_not_ready));
                
        return billingClient;
    }

    protected synchronized Map<String, Purchase> getSkuDetailsMap()
    {
        return billingStore.copyLoadedLicenses();      
    }
    
    protected synchronized void storeSkuDetails(Map<String, Purchase> mapNewDetails)
    {
        billingStore.putLoadedLicenses(mapNewDetails);    
    }
}
