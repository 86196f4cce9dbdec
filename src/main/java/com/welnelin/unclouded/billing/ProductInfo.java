package com.welnelin.unclouded.billing;

/**
 * Store listing of one sku as shown on the purchase screen.
 */
public class ProductInfo {

    public String id;
    public String title;
    public String description;
    /** Formatted price in the store's currency, e.g. "1,99 €". */
    public String price;

    /**
     * Leaves every field null.
     */
    public ProductInfo() {
    }

    /**
     * id holds the sku, as BillingManager fills it from SkuDetails.
     */
    public ProductInfo(String id, String title, String description, String price) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.price = price;
    }
}
