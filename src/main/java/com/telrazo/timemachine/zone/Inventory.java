/*
 * Collects verified purchases keyed by SKU, so hasPurchase is a single map lookup.
 */
package com.telrazo.timemachine.zone;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned items whose signatures verified, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        // A second purchase of the same SKU replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
