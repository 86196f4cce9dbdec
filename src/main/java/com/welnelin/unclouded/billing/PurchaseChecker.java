package com.welnelin.unclouded.billing;

/**
 * Tells whether a sku is owned directly; bundles are resolved by {@link BillingUtils}.
 */
public interface PurchaseChecker {

    /**
     * Answers for the exact sku only; BillingUtils never passes null.
     */
    boolean isPurchased(String sku);
}
