// Stand-in for the Google Play Billing Library (not served on Maven Central): it answers unpaid.
// No purchase can be made through it; only a test may make queryPurchases report owned skus.
package com.android.billingclient.api;

/**
 * The sku and its type to buy through launchBillingFlow.
 */
public class BillingFlowParams {

    private String sku;
    /**
     * Stored and never read here, unlike the library's flow.
     */
    private String skuType;

    private BillingFlowParams() {
    }

    String getSku() {
        return sku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds the parameters. */
    public static class Builder {

        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
