// Stand-in for the Google Play Billing Library (not served on Maven Central): it answers unpaid.
// No purchase can be made through it; only a test may make queryPurchases report owned skus.
package com.android.billingclient.api;

/**
 * Reports the end of a connection attempt and a later loss of the connection.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    /**
     * This stub never calls it.
     */
    void onBillingServiceDisconnected();
}
