/*
 * Talks to the store's billing service through a bound AIDL interface. startSetup binds it and
 * sets setupDone when in-app billing is supported. queryInventoryAsync and launchPurchaseFlow then
 * require setup and take the single operation slot, which the caller frees with endAsyncOperation
 * once a result has arrived. A purchase finishes through handleActivityResult, so the hosting
 * activity must forward its results there. Purchase data from either path is checked against the
 * public key before it becomes a Purchase, and dispose unbinds and drops results still on their
 * way.
 */
package com.telrazo.timemachine.zone;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Runs in-app purchases through the store's billing service (in-app billing API v3). Purchase data
 * counts only when its signature verifies with the app's public key. Results reach the listeners
 * on the main thread.
 */
public class BillingHelper {
    private static final int API_VERSION = 3;
    /**
     * Item type for one-time products, passed with each call.
     */
    private static final String ITEM_TYPE = "inapp";
    // store response codes
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int USER_CANCELED = 1;
    private static final int ERROR = 6;

    private final Context context;
    private final String publicKey;
    /**
     * Lets the worker thread of queryInventoryAsync hand its result to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only between a successful bindService and dispose, so dispose unbinds only what was
     * bound.
     */
    private ServiceConnection connection = null;
    private IInAppBillingService service = null;
    /**
     * True only after the service said billing is supported. dispose clears it, which also drops
     * pending inventory results.
     */
    private boolean setupDone = false;
    /**
     * Set by startAsyncOperation and cleared only by endAsyncOperation.
     */
    private boolean asyncInProgress = false;
    /**
     * Together with purchaseListener, this marks the one purchase that handleActivityResult waits
     * for.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener = null;

    /**
     * Thrown when a request is made before setup or while another operation has not been ended.
     */
    public static class BillingException extends Exception {
        BillingException(String message) {
            super(message);
        }
    }

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    /**
     * @param context the context that binds the store's service
     * @param base64PublicKey the app's Base64 X.509 RSA key that signs purchase data
     */
    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.publicKey = base64PublicKey;
    }

    /**
     * Binds the store's billing service and reports whether it supports in-app items.
     */
    public void startSetup(final SetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Runs on the main thread once the store connects. The setup result is reported
                // from here, not from startSetup.
                service = IInAppBillingService.Stub.asInterface(binder);
                // Stays unavailable if the binder gives no interface.
                int response = BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
                    }
                } catch (RemoteException e) {
                    response = ERROR;
                }
                // Any non-zero code, including ERROR after a remote failure, leaves setup undone,
                // and every request then throws.
                setupDone = response == 0;
                listener.onSetupFinished(new BillingResult(response,
                        setupDone ? "Billing set up" : "In-app billing not supported"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // setupDone stays true here; startAsyncOperation's check on service stops requests
                // until a new connection.
                service = null;
            }
        };

        // Action and package must both match the store's service; Host registers the test binder
        // under the same pair.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When binding fails, the listener is told at once and onServiceConnected never runs.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Ends the current operation so that the next request may start.
     */
    public void endAsyncOperation() {
        // Neither the query nor the purchase path calls this. The caller must call it after each
        // result, or the next request throws BillingException.
        asyncInProgress = false;
    }

    /**
     * Asks the store for the owned in-app items on a worker thread.
     */
    public void queryInventoryAsync(final QueryInventoryListener listener) throws BillingException {
        startAsyncOperation();
        // Service and package name are read on the calling thread, so the worker is not affected
        // when dispose clears service.
        final IInAppBillingService store = service;
        final String packageName = context.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                BillingResult result;
                try {
                    Bundle owned = store.getPurchases(API_VERSION, packageName, ITEM_TYPE, null);
                    int response = responseCode(owned);
                    if (response == 0) {
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The data and signature lists are parallel: entry i of one belongs to
                        // entry i of the other.
                        for (int i = 0; i < data.size(); i++) {
                            // an item whose signature does not verify is not owned
                            if (verify(data.get(i), signatures.get(i))) {
                                inventory.addPurchase(new Purchase(data.get(i)));
                            }
                        }
                        // Reported as success even when some items were dropped for bad
                        // signatures.
                        result = new BillingResult(0, "Inventory refreshed");
                    } else {
                        result = new BillingResult(response, "Unable to query the owned items");
                    }
                } catch (RemoteException | JSONException e) {
                    // A JSONException from one item ends the whole query, but the listener still
                    // gets the inventory built so far.
                    result = new BillingResult(ERROR, "Unable to query the owned items: " + e);
                }

                final BillingResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // a result arriving after dispose is dropped
                        if (setupDone) {
                            listener.onQueryInventoryFinished(finalResult, inventory);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Starts the store's buy screen for the SKU; its answer comes back through
     * handleActivityResult with the same request code. A refusal is reported at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String payload) throws BillingException {
        // A refusal below still holds the operation slot until endAsyncOperation is called.
        startAsyncOperation();
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, payload);
            int response = responseCode(buy);
            if (response != 0) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }

            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Stored only after the store has agreed, so an early refusal leaves no pending
            // purchase.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The request code comes back through the activity's onActivityResult, which must pass
            // it to handleActivityResult.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(ERROR, "Unable to start the purchase: " + e), null);
        }
    }

    /**
     * Takes the store's answer to the purchase flow started with requestCode.
     *
     * @return false when the result is not one this helper waits for
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Foreign request codes, and results after dispose (which clears the listener), are left
        // to the caller.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before any callback, so the same result delivered twice is handled only once.
        purchaseListener = null;

        // A missing intent counts as ERROR; a missing RESPONSE_CODE counts as OK.
        int response = data == null ? ERROR : responseCode(data.getExtras());
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (resultCode != Activity.RESULT_OK || response != 0) {
            // A cancel with response 0 is reported as USER_CANCELED; a store error code is passed
            // through unchanged.
            listener.onPurchaseFinished(new BillingResult(response != 0 ? response : USER_CANCELED,
                    "Purchase not completed"), null);
        } else if (!verify(purchaseData, signature)) {
            listener.onPurchaseFinished(new BillingResult(ERROR, "Purchase signature verification failed"), null);
        } else {
            try {
                listener.onPurchaseFinished(new BillingResult(0, "Purchase successful"), new Purchase(purchaseData));
            } catch (JSONException e) {
                listener.onPurchaseFinished(new BillingResult(ERROR, "Bad purchase data: " + e), null);
            }
        }
        return true;
    }

    /**
     * Unbinds the store's service; the helper is not used afterwards.
     */
    public void dispose() {
        if (connection != null) {
            // Unbinds only a connection that bound, so a second dispose does nothing here.
            context.unbindService(connection);
            connection = null;
        }
        service = null;
        setupDone = false;
        // Drops a pending purchase, so handleActivityResult afterwards returns false.
        purchaseListener = null;
    }

    private void startAsyncOperation() throws BillingException {
        if (!setupDone || service == null) {
            throw new BillingException("Billing is not set up");
        }
        if (asyncInProgress) {
            throw new BillingException("Another billing operation has not been ended");
        }
        asyncInProgress = true;
    }

    /**
     * The store sends RESPONSE_CODE as an int or a long; a missing one means OK.
     */
    private static int responseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // intValue covers both the Integer and the Long form.
        return code == null ? 0 : ((Number) code).intValue();
    }

    /**
     * @return whether signature is the key's SHA1withRSA signature of data; false for any key,
     * data or signature that can't be read
     */
    private boolean verify(String data, String signature) {
        try {
            // The key is decoded again on each call. A key that can't be read makes every check
            // false, so no purchase is accepted.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // Null data or a null signature throws NullPointerException, which is caught below as
            // false.
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
