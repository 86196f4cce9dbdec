package com.welnelin.unclouded.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welnelin.unclouded.downloadstate.DownloadFlagsA;
import com.welnelin.unclouded.downloadstate.DownloadFlagsB;
import com.welnelin.unclouded.downloadstate.DownloadLink;
import com.welnelin.unclouded.ui.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * In-app purchases through Google Play billing: connects, loads the products and the owned skus,
 * and runs the purchase flow. Results are posted on the app's event bus: {@link DownloadFlagsB}
 * once the inventory is loaded, {@link DownloadFlagsA} on an error, and
 * {@link DownloadLink}(valid, sku) with the outcome of a purchase. Use it on the main thread; the
 * billing callbacks arrive there too.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /** Request code of the purchase flow, as checked by PremiumServicesActivity.onActivityResult. */
    public static final int REQUEST_PURCHASE = 11;

    private final Context context;
    private BillingClient client;
    private boolean connecting;

    private final HashMap<String, ProductInfo> productsBySku = new HashMap<String, ProductInfo>();
    /** Skus owned directly, as last reported by Google Play. */
    private final HashSet<String> purchasedSkus = new HashSet<String>();
    /** Sku of the purchase flow under way, or null. */
    private String purchasingSku;

    private final PurchaseChecker purchaseChecker = new PurchaseChecker() {
        @Override
        public boolean isPurchased(String sku) {
            return purchasedSkus.contains(sku);
        }
    };

    public BillingManager(Context context) {
        // Keeps the application context rather than an activity, falling back to the given context
        // only when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Starts connecting unless connected or connecting already; the inventory loads once connected. */
    public void connect() {
        // A call while setup is pending does nothing; after a failed setup or a disconnect it
        // starts over.
        if (isConnected() || connecting) {
            return;
        }
        // A client that lost its connection is closed and replaced.
        if (client != null) {
            client.endConnection();
        }
        client = BillingClient.newBuilder(context).setListener(this).build();
        connecting = true;
        // Captured so callbacks from a replaced client are ignored: only the current client may
        // clear connecting or load the inventory.
        final BillingClient connectingClient = client;
        connectingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (connectingClient != client) {
                    return;
                }
                // Cleared before queryInventory, so that if the client is not ready after all, its
                // connect call can start over instead of returning early.
                connecting = false;
                if (responseCode == BillingClient.BillingResponse.OK) {
                    queryInventory();
                } else {
                    Log.w(TAG, "Billing setup failed: " + responseCode);
                    // No retry follows; the next connect or queryInventory call tries again.
                    App.getEventBus().post(new DownloadFlagsA());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the pending flag; the next connect ends this client and builds a new
                // one when it is no longer ready.
                if (connectingClient == client) {
                    connecting = false;
                }
            }
        });
    }

    public boolean isConnected() {
        return client != null && client.isReady();
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Reloads the owned skus, then the products of all skus; posts DownloadFlagsB when both are
     * loaded, DownloadFlagsA if either fails. Connects first when needed.
     */
    public void queryInventory() {
        // Without a connection this only starts one; the inventory then loads from
        // onBillingSetupFinished.
        if (!isConnected()) {
            connect();
            return;
        }
        // Answered at once, so the owned skus are updated before the product query starts.
        Purchase.PurchasesResult result = client.queryPurchases(BillingClient.SkuType.INAPP);
        if (result == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {
            Log.w(TAG, "Purchases query failed: " + (result == null ? "no result" : result.getResponseCode()));
            App.getEventBus().post(new DownloadFlagsA());
            return;
        }
        // Cleared only after a successful query, so a failed query keeps the previous owned skus.
        purchasedSkus.clear();
        if (result.getPurchasesList() != null) {
            for (Purchase purchase : result.getPurchasesList()) {
                purchasedSkus.add(purchase.getSku());
            }
        }

        // Asks for every sku on sale, owned or not.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(new ArrayList<String>(BillingUtils.allSkus))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                if (responseCode != BillingClient.BillingResponse.OK || skuDetailsList == null) {
                    Log.w(TAG, "Product query failed: " + responseCode);
                    App.getEventBus().post(new DownloadFlagsA());
                    return;
                }
                // Replaced as a whole: a sku missing from the reply leaves the map.
                productsBySku.clear();
                for (SkuDetails details : skuDetailsList) {
                    productsBySku.put(details.getSku(), new ProductInfo(details.getSku(), details.getTitle(),
                            details.getDescription(), details.getPrice()));
                }
                // Posted only after both queries succeeded.
                App.getEventBus().post(new DownloadFlagsB());
            }
        });
    }

    /** A copy of the loaded products by sku; empty until the inventory is loaded. */
    public HashMap<String, ProductInfo> getProductsBySku() {
        return new HashMap<String, ProductInfo>(productsBySku);
    }

    /** A copy of the skus owned directly (bundles are not expanded). */
    public HashSet<String> getPurchasedSkus() {
        return new HashSet<String>(purchasedSkus);
    }

    /**
     * Null for a sku whose product was not loaded.
     */
    public ProductInfo getProductInfo(String sku) {
        return productsBySku.get(sku);
    }

    /** Reads the owned skus at each call, so it follows later inventory loads. */
    public PurchaseChecker getPurchaseChecker() {
        return purchaseChecker;
    }

    /**
     * Whether the dark theme is unlocked: basic_dark_theme owned, itself or through premium or
     * ultimate. This is the check the dark theme setting and its trial use.
     */
    public boolean isPremium() {
        return BillingUtils.isPurchased(BillingUtils.SKU_DARK_THEME, purchaseChecker);
    }

    /**
     * Opens the Google Play purchase flow for the sku; the outcome is posted as a DownloadLink.
     * An owned sku (itself or through a bundle) is never bought again.
     */
    public void purchase(Activity activity, String sku) {
        // A null, empty or owned sku returns without posting anything.
        if (sku == null || sku.length() == 0 || BillingUtils.isPurchased(sku, purchaseChecker)) {
            return;
        }
        if (!isConnected()) {
            // Reported as not bought at once while a connection starts; this purchase is not
            // resumed later.
            App.getEventBus().post(new DownloadLink(false, sku));
            connect();
            return;
        }
        // Set before launching, so onPurchasesUpdated can tell this flow's result from purchases
        // made elsewhere.
        purchasingSku = sku;
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        int response = client.launchBillingFlow(activity, params);
        // A flow that fails to start is also reported to onPurchasesUpdated, which posts the result.
        if (response != BillingClient.BillingResponse.OK) {
            Log.w(TAG, "Purchase flow for " + sku + " not started: " + response);
        }
    }

    /** The outcome of a purchase flow, or purchases made outside it. */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Read and cleared first, so each flow gets at most one result and later updates count as
        // outside purchases.
        String sku = purchasingSku;
        purchasingSku = null;
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            // Stays false when an OK reply does not include the flow's sku.
            boolean bought = false;
            for (Purchase purchase : purchases) {
                // Every reported purchase is recorded, not just the flow's sku.
                purchasedSkus.add(purchase.getSku());
                if (purchase.getSku().equals(sku)) {
                    bought = true;
                }
            }
            // With no flow under way, the update is announced like a freshly loaded inventory.
            if (sku != null) {
                App.getEventBus().post(new DownloadLink(bought, sku));
            } else {
                App.getEventBus().post(new DownloadFlagsB());
            }
            return;
        }
        // Cancelled, refused, or already owned: nothing is granted here; an owned sku shows up
        // with the next inventory load.
        Log.w(TAG, "Purchase of " + sku + " not made: " + responseCode);
        // Failures outside a flow post nothing.
        if (sku != null) {
            App.getEventBus().post(new DownloadLink(false, sku));
        }
    }

    /**
     * Whether the activity result belongs to the purchase flow (request code 11). The billing
     * library delivers the purchase itself to onPurchasesUpdated, so nothing else is read here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_PURCHASE;
    }
}
