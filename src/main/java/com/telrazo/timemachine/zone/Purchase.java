/*
 * Keeps only the SKU read from the store's purchase JSON.
 */
package com.telrazo.timemachine.zone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item the store reports as bought, read from its signed purchase data.
 */
public class Purchase {
    private final String sku;

    /**
     * @param purchaseJson the store's INAPP_PURCHASE_DATA, whose productId is the SKU
     */
    Purchase(String purchaseJson) throws JSONException {
        // Throws JSONException when the JSON has no productId, so a Purchase never exists without
        // a SKU.
        sku = new JSONObject(purchaseJson).getString("productId");
    }

    public String getSku() {
        return sku;
    }
}
