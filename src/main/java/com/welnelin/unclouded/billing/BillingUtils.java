package com.welnelin.unclouded.billing;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The skus on sale and the bundles between them: premium includes the three basic features,
 * ultimate includes premium and so the three basic features too.
 */
public final class BillingUtils {

    public static final String SKU_SECURITY = "basic_security";
    public static final String SKU_DARK_THEME = "basic_dark_theme";
    public static final String SKU_UNLIMITED_ACCOUNTS = "basic_unlimited_accounts";
    public static final String SKU_PREMIUM = "premium";
    public static final String SKU_ULTIMATE = "ultimate";

    /** Every sku on sale, in the order of the purchase screen. */
    public static final Collection<String> allSkus = Collections.unmodifiableList(Arrays.asList(
            SKU_SECURITY, SKU_DARK_THEME, SKU_UNLIMITED_ACCOUNTS, SKU_PREMIUM, SKU_ULTIMATE));

    private BillingUtils() {
    }

    /** Whether the sku is owned, either itself or through a bundle that includes it. */
    public static boolean isPurchased(String sku, PurchaseChecker checker) {
        // A null checker counts as owning nothing.
        if (sku == null || checker == null) {
            return false;
        }
        // Direct ownership first; the bundle checks below only widen it.
        if (checker.isPurchased(sku)) {
            return true;
        }
        // Bundles reach one step each: a basic sku through premium or ultimate, premium through
        // ultimate.
        if (SKU_SECURITY.equals(sku) || SKU_DARK_THEME.equals(sku) || SKU_UNLIMITED_ACCOUNTS.equals(sku)) {
            return checker.isPurchased(SKU_PREMIUM) || checker.isPurchased(SKU_ULTIMATE);
        }
        if (SKU_PREMIUM.equals(sku)) {
            return checker.isPurchased(SKU_ULTIMATE);
        }
        // ultimate and unknown skus are owned only directly.
        return false;
    }

    /**
     * The sku still to buy for a feature: "" when it is owned already (itself or through a bundle)
     * or is not a sku on sale, else the sku itself.
     */
    public static String resolveSku(String featureId, PurchaseChecker checker) {
        // A null checker owns nothing, so every sku on sale is returned as is.
        if (featureId == null || !allSkus.contains(featureId) || isPurchased(featureId, checker)) {
            return "";
        }
        return featureId;
    }
}
