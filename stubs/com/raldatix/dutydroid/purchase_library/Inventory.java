// Stand-in for Inventory of the in-app billing v3 helper (outside code that no registry serves). The
// stand-in IabHelper never queries one, so it holds no purchase.
package com.raldatix.dutydroid.purchase_library;

/**
 * The purchases owned by the user, by SKU, as a query of the billing service returns them.
 */
public class Inventory {

    public boolean hasPurchase(String sku) {
        return false;
    }

    /** Returns null when the SKU is not owned. */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
