/*
 * Receives the billing module's app-local broadcasts and passes them to a single Listener. ERROR
 * broadcasts carry a message in an extra and go to onError; every other known action goes to
 * onAction. register() subscribes through LocalBroadcastManager to one action string per
 * BroadcastAction, and unregister() removes the receiver.
 */
package com.milerio.android.vending.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.milerio.android.util.UriUtils;
import com.milerio.commons.logger.Logger2;

public class TIabBroadcastReceiver extends BroadcastReceiver {

    public enum BroadcastAction {
        ERROR, //
        DETAILS_LOADED, //
        OWNED_ITEMS_LOADED, //
        PURCHASES_UPDATED, //
        PURCHASE_CONSUMED, //
        PURCHASE_ACKNOWLEDGED, //
        MOAS_ACTIVATION_CODE_READ, //
        MOAS_LICENSE_READ
    }

    public interface Listener {
        void onAction(BroadcastAction action);

        void onError(String message);
    }

    /**
     * Extra that holds the error message text, qualified by this class's name.
     */
    public static final String errorExtraKey = UriUtils.qualifiedName(TIabBroadcastReceiver.class, "ERROR_MSG");
    protected static Logger2 log = BillingEnvironment.logger;

    private final Context appContext;
    private final Listener listener;

    public TIabBroadcastReceiver(Context context, Listener listener) {
        // register() and unregister() both look up the manager from this stored application
        // context.
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter();
        // Every enum constant is subscribed, so a new constant is picked up automatically.
        // UriUtils.enumKey builds the action string, and onReceive reverses it with parseEnumKey.
        for (BroadcastAction action : BroadcastAction.values()) {
            intentFilter.addAction(UriUtils.enumKey(action));
        }
        LocalBroadcastManager.getInstance(appContext).registerReceiver(this, intentFilter);
    }

    public void unregister() {
        try {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this);
        } catch (IllegalArgumentException iae) {}
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        log.debug("-- Broadcast Received: %s", action);
        BroadcastAction broadcastAction = UriUtils.parseEnumKey(BroadcastAction.class, action);
        switch (broadcastAction) {
            case ERROR:
                handleError(intent);
                break;
            case DETAILS_LOADED:
            case OWNED_ITEMS_LOADED:
            case PURCHASES_UPDATED:
            case PURCHASE_CONSUMED:
            case PURCHASE_ACKNOWLEDGED:
            case MOAS_ACTIVATION_CODE_READ:
            case MOAS_LICENSE_READ:
                // With a null listener the broadcast is dropped.
                if (listener != null) listener.onAction(broadcastAction);
                break;
        }
    }

    void handleError(Intent intent) {
        // The message is null when the intent lacks the extra; it is passed on as null.
        String msg = intent.getStringExtra(errorExtraKey);
        log.debug("-- onError: sMsg=%s", msg);
        log.debug("--          m_listener=%s", listener);
        if (listener != null) listener.onError(msg);
    }

}
