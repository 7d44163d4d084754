/*
 * Turns the store's purchases-changed broadcast into a call on a listener, so the owner can query
 * its items again. Broadcasts with any other action are ignored.
 */
package com.telrazo.timemachine.zone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the store's PURCHASES_UPDATED broadcast, sent when purchases change outside the app, on
 * to its listener.
 */
public class BillingReceiver extends BroadcastReceiver {

    /**
     * Called to query the owned items again.
     */
    public interface BillingReceiverListener {
        void queryPurchases();
    }

    private final BillingReceiverListener listener;

    public BillingReceiver(BillingReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Comparing with the constant first also copes with an intent that has no action.
        if ("com.android.vending.billing.PURCHASES_UPDATED".equals(intent.getAction())) {
            listener.queryPurchases();
        }
    }
}
