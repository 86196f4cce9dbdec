// Stand-in for the Google Play Billing Library (not served on Maven Central): it answers unpaid.
// No purchase can be made through it; only a test may make queryPurchases report owned skus.
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the outcome of a purchase flow; purchases is null unless the response is OK.
 */
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
