// Stand-in for the Google Play Billing Library (not served on Maven Central): it answers unpaid.
// No purchase can be made through it; only a test may make queryPurchases report owned skus.
package com.android.billingclient.api;

import java.util.List;

/**
 * One owned item: its sku.
 */
public class Purchase {

    private final String sku;

    /**
     * Holds only the sku: no token, order or signature.
     */
    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /** The answer of queryPurchases: a response code and, when OK, the owned items. */
    public static class PurchasesResult {

        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
