// Stand-in for the Play Store's in-app billing AIDL interface (in-app billing API v3), written by hand
// with only the calls BillingHelper makes. The Stub serves a binder in the same process only.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The store's billing service as the app's billing helper sees it.
 */
public interface IInAppBillingService extends IInterface {

    /**
     * @return 0 when the store supports the API version for the item type
     */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * @return RESPONSE_CODE and the owned items' INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST
     * and INAPP_DATA_SIGNATURE_LIST
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * @return RESPONSE_CODE and, on 0, the BUY_INTENT PendingIntent
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /**
     * Base of a service's binder; asInterface finds it through queryLocalInterface.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the interface behind the binder, or null for none or a binder of another process
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from another process gives null here, whereas generated AIDL code would
            // wrap it in a proxy that calls across processes.
            return (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
