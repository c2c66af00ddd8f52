package com.raldatix.dutydroid.purchase_library;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned by the user, by SKU, as a query of the billing service returns them.
 */
public class Inventory {

    final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /** Returns null when the SKU is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
