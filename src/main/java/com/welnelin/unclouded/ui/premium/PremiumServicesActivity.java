/*
 * Lists the purchasable premium services and drives the purchase flow. Product and purchase data
 * come from the billing manager returned by App.getSettings(); the activity loads inventory,
 * redraws the list when a DownloadFlagsB event arrives, and on an item click resolves the sku to
 * buy, connecting first if needed. The purchase outcome arrives as a DownloadLink event, which
 * shows a result dialog, clears the pending sku and reloads the inventory.
 */
package com.welnelin.unclouded.ui.premium;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.billing.BillingManager;
import com.welnelin.unclouded.billing.BillingUtils;
import com.welnelin.unclouded.billing.ProductInfo;
import com.welnelin.unclouded.downloadstate.DownloadFlagsA;
import com.welnelin.unclouded.downloadstate.DownloadFlagsB;
import com.welnelin.unclouded.downloadstate.DownloadLink;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.ThemedActivity;

import java.util.HashMap;
import java.util.HashSet;

public class PremiumServicesActivity extends ThemedActivity implements AdapterView.OnItemClickListener {

    private PremiumServicesAdapter adapter;
    /**
     * Static, so the pending purchase state is shared by all instances and outlives this one;
     * pendingSku is read again when the DownloadLink event arrives.
     */
    private static boolean purchasePending;
    private static String pendingSku;

    @InjectView(android.R.id.progress)
    View mProgress;

    @InjectView(android.R.id.empty)
    View mEmptyView;

    @InjectView(android.R.id.text1)
    TextView mEmptyText1;

    @InjectView(android.R.id.list)
    AbsListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.preloadThemeAttributes(this);

        setContentView(R.layout.activity_premium_services);
        // Must run after setContentView so the injected fields find their views.
        ButterKnife.inject(this);

        // Registers this object's event handlers; onDestroy unregisters it so a destroyed activity
        // receives none.
        App.getEventBus().register(this, "onEvent");

        adapter = new PremiumServicesAdapter(this);

        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        // Shows whatever products and purchases are already cached before any fresh inventory
        // arrives.
        refreshServices();

        // Only a first launch triggers a load, so a recreation such as rotation starts no extra
        // query.
        if(savedInstanceState == null) {
            loadInventory();
        }

        setFinishOnTouchOutside(false);
    }

    private void refreshServices() {
        HashSet<String> purchasedSkus = App.getSettings().getPurchasedSkus();
        HashMap<String, ProductInfo> productsBySku = App.getSettings().getProductsBySku();
        adapter.productsBySku = productsBySku;
        adapter.purchasedSkus = purchasedSkus;
        adapter.notifyDataSetChanged();

        // Progress stays up while the product map is empty and hides once any product is known.
        if(productsBySku.size() > 0) {
            mProgress.setVisibility(View.GONE);
        }
    }

    // Connects first when no connection exists or is in progress, otherwise refreshes the inventory
    private static void loadInventory() {
        if (App.getSettings().isConnected() || App.getSettings().isConnecting()) {
            App.getSettings().queryInventory();
        } else {
            App.getSettings().connect();
        }
    }

    public void onEventMainThread(DownloadFlagsB reason) {
        refreshServices();
    }

    public void onEventMainThread(DownloadFlagsA error) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        App.getEventBus().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        App.getSettings().handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        // The billing manager sees every result first; a reload follows only for request code 11
        // finishing with RESULT_OK.
        if(requestCode == 11 && resultCode == RESULT_OK) {
            onRefresh();
        }
    }

    @OnClick(android.R.id.empty)
    public void onRefresh() {
        // Swaps the list and empty view for the progress indicator while inventory reloads;
        // refreshServices hides the progress again once products exist.
        mListView.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        loadInventory();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are the sku strings from the adapter; resolveSku turns one into the sku to
        // actually buy given current purchases, and an empty result means there is nothing to buy.
        String title = (String) parent.getAdapter().getItem(position);
        pendingSku = title;
        pendingSku = BillingUtils.resolveSku(pendingSku, App.getSettings().getPurchaseChecker());
        if(TextUtils.isEmpty(pendingSku)){
            return;
        }
        BillingManager bm = App.getSettings();
        if(BillingUtils.isPurchased(pendingSku, bm.getPurchaseChecker())) {
            return;
        }
        // Without a connection the click only records the pending purchase and connects; the click
        // itself does not start the purchase.
        if (!App.getSettings().isConnected()) {
            purchasePending = true;
            App.getSettings().connect();
            return;
        }
        App.getSettings().purchase(this, pendingSku);
    }

    public void onEventMainThread(DownloadLink link) {
        // Looks up the sku saved at click time; when no info comes back, the dialogs fall back to
        // "No title".
        ProductInfo info = App.getSettings().getProductInfo(pendingSku);
        String title;
        if(info != null) {
            title = info.title;
        } else {
            title = "No title";
        }
        if(link == null || !link.valid) {
            App.createDialogBuilder(this)
                    .title("Error")
                    .content("Error buying " + title)
                    .positiveText(android.R.string.ok)
                    .build()
                    .show();
        } else {
            // The event is logged even without product info, but then it carries no name, id,
            // price or success flag.
            PurchaseEvent event = new PurchaseEvent();
            if (info != null) {
                event.putItemName(info.title);
                event.putItemId(info.id);
                event = event.putCustomAttribute("Price Str", info.price);
                event.putSuccess(true);
            }
            Answers.getInstance().logPurchase(event);
            App.createDialogBuilder(this)
                    .title(R.string.congratulations)
                    .content(String.format(getString(R.string.congratulations_message), title))
                    .positiveText(android.R.string.ok)
                    .build()
                    .show();
        }
        // Pending state is cleared and inventory reloaded after both outcomes, so the list can
        // pick up the new purchase state.
        pendingSku = null;
        purchasePending = false;
        loadInventory();
    }
}
