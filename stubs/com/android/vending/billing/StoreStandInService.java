// Stand-in for the Play Store's billing service (action com.android.vending.billing.InAppBillingService.BIND).
// It takes no payment: billing is supported, nothing is owned and every purchase is declined.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Billing service that answers unpaid.
 */
public class StoreStandInService extends Service {
    private final StoreBinder binder = new StoreBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The service's binder; it can be made without starting the service.
     */
    public static class StoreBinder extends IInAppBillingService.Stub {
        private final ArrayList<String> skus = new ArrayList<>();
        private final ArrayList<String> purchaseData = new ArrayList<>();
        private final ArrayList<String> signatures = new ArrayList<>();

        public StoreBinder() {
        }

        /**
         * Gives the user an owned item. No app code calls this; only tests do.
         */
        public synchronized void addOwned(String sku, String purchaseJson, String signature) {
            skus.add(sku);
            purchaseData.add(purchaseJson);
            signatures.add(signature);
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 3 is BILLING_UNAVAILABLE
            return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                                String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // All owned items come in one page whatever the type or continuation token, and no
            // INAPP_CONTINUATION_TOKEN is returned; the store pages long lists with that token.
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(skus));
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            // 1 is USER_CANCELED: nobody pays, so no buy intent is given
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 1);
            return bundle;
        }
    }
}
