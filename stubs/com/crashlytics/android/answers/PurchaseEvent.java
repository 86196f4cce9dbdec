// Stand-in for Answers (Fabric; not served on Maven Central): analytics only, so this plain
// replacement keeps the calls and sends nothing.
package com.crashlytics.android.answers;

/**
 * A purchase: item name and id, whether it succeeded, plus custom attributes. Nothing is kept.
 */
public class PurchaseEvent {

    /** Records the name of the bought item. */
    public PurchaseEvent putItemName(String itemName) {
        return this;
    }

    /** Records the id of the bought item. */
    public PurchaseEvent putItemId(String itemId) {
        return this;
    }

    /** Records whether the purchase succeeded. */
    public PurchaseEvent putSuccess(boolean success) {
        return this;
    }

    /** Adds a custom attribute. */
    public PurchaseEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
