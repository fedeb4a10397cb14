/*
 * Holds purchases keyed by productId; IabHelper fills it while paging through owned items, and
 * callers look up one SKU at a time.
 */
package jp.tormetia.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user currently owns, keyed by SKU.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /**
     * @return the owned purchase of the SKU, or null when it is not owned.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * Package-private, so only the billing package fills it; a second purchase with the same SKU
     * replaces the first.
     */
    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
