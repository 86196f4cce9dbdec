// Stand-in for Answers (Fabric; not served on Maven Central): analytics only, so this plain
// replacement keeps the calls and sends nothing.
package com.crashlytics.android.answers;

/**
 * Logs predefined events. The events are accepted and dropped.
 */
public class Answers {

    private static final Answers INSTANCE = new Answers();

    /** Returns the one instance. */
    public static Answers getInstance() {
        return INSTANCE;
    }

    /** Logs a login attempt; sends nothing. */
    public void logLogin(LoginEvent event) {
        if (event == null) {
            throw new NullPointerException("event must not be null");
        }
    }

    /** Logs a purchase; sends nothing. */
    public void logPurchase(PurchaseEvent event) {
        if (event == null) {
            throw new NullPointerException("event must not be null");
        }
    }
}
