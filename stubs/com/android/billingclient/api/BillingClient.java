// Stand-in for the Google Play Billing Library (not served on Maven Central): it answers unpaid.
// No purchase can be made through it; only a test may make it report owned or bought skus.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The connection to Google Play billing. This stand-in connects at once, describes every asked
 * sku with its id as title (with the store's " (Unclouded)" suffix), no description and a fixed
 * price, owns nothing and refuses every purchase flow with BILLING_UNAVAILABLE, except for a sku
 * a test has set as bought. Listener callbacks run on the main looper.
 */
public final class BillingClient {

    /** Response codes of the billing calls. */
    public @interface BillingResponse {
        /**
         * Only these four of the library's response codes are defined here.
         */
        int OK = 0;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
    }

    /** Product types. */
    public @interface SkuType {
        /**
         * Only the in-app type exists here; the library also has SUBS, and queryPurchases here
         * answers any type but INAPP with OK and an empty list.
         */
        String INAPP = "inapp";
    }

    /** Skus reported as owned by queryPurchases; set only by a test. */
    private static final Set<String> purchasedForTest =
            Collections.synchronizedSet(new LinkedHashSet<String>());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;
    private volatile boolean closed;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the library's client binds to the Play billing service through
     * it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: queryPurchases reports these skus as owned, and a purchase flow for one of
     * them succeeds, until the next call or reset.
     */
    public static void setPurchasedForTest(String... skus) {
        synchronized (purchasedForTest) {
            purchasedForTest.clear();
            purchasedForTest.addAll(Arrays.asList(skus));
        }
    }

    /** For tests only: nothing is owned again. */
    public static void resetPurchasedForTest() {
        purchasedForTest.clear();
    }

    /**
     * Connects asynchronously and reports OK on the main looper; a client closed by
     * endConnection cannot connect again and reports DEVELOPER_ERROR.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    stateListener.onBillingSetupFinished(BillingResponse.DEVELOPER_ERROR);
                    return;
                }
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Closes the client for good. */
    public void endConnection() {
        ready = false;
        closed = true;
    }

    /** Answers on the main looper with a details entry per asked sku: title "sku (Unclouded)", price 1,99 EUR. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        if (!ready) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onSkuDetailsResponse(BillingResponse.SERVICE_UNAVAILABLE, null);
                }
            });
            return;
        }
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        if (params.getSkusList() != null) {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(sku, sku + " (Unclouded)", "", "1,99 \u20ac"));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /**
     * Never shows a purchase screen: the purchase is reported as not made, both as the return
     * value and through the PurchasesUpdatedListener on the main looper; only a sku a test has
     * set as bought is reported as purchased (OK with that purchase).
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final boolean bought = ready && purchasedForTest.contains(params.getSku());
        final int response = bought ? BillingResponse.OK
                : ready ? BillingResponse.BILLING_UNAVAILABLE : BillingResponse.SERVICE_UNAVAILABLE;
        final List<Purchase> purchases = bought ? Collections.singletonList(new Purchase(params.getSku())) : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(response, purchases);
            }
        });
        return response;
    }

    /** The owned items of the type: none, unless a test has set some. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_UNAVAILABLE, null);
        }
        List<Purchase> purchases = new ArrayList<Purchase>();
        if (SkuType.INAPP.equals(skuType)) {
            synchronized (purchasedForTest) {
                for (String sku : purchasedForTest) {
                    purchases.add(new Purchase(sku));
                }
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    /** Builds a client; the purchases listener is required. */
    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
