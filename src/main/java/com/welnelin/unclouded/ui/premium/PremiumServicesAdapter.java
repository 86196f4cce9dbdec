/*
 * Feeds the services list a fixed set of five sku rows and shows nothing until the product map is
 * nearly complete. An unpurchased row shows the info of the sku that BillingUtils.resolveSku picks
 * for the current purchases, and a purchased row shows its own info; the adapter's checker reads
 * those purchases from purchasedSkus.
 */
package com.welnelin.unclouded.ui.premium;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.billing.PurchaseChecker;
import com.welnelin.unclouded.billing.BillingUtils;
import com.welnelin.unclouded.billing.ProductInfo;
import com.welnelin.unclouded.ui.App;

import java.util.HashMap;
import java.util.HashSet;

public final class PremiumServicesAdapter extends BaseAdapter {

    private Context context;
    /**
     * Package-private so PremiumServicesActivity can replace both collections before calling
     * notifyDataSetChanged.
     */
    HashMap<String, ProductInfo> productsBySku;
    HashSet<String> purchasedSkus;

    /**
     * Answers purchase questions from the current purchasedSkus field, so it follows whichever set
     * was last assigned.
     */
    private PurchaseChecker purchaseChecker = new PurchaseChecker() {
        @Override
        public boolean isPurchased(String sku) {
            return purchasedSkus.contains(sku);
        }
    };

    private PremiumServicesAdapter(Context context, HashMap<String, ProductInfo> productsBySku, HashSet<String> purchasedSkus) {
        this.context = context;
        this.productsBySku = productsBySku;
        this.purchasedSkus = purchasedSkus;
    }

    public PremiumServicesAdapter(Context context) {
        this(context, new HashMap<String, ProductInfo>(), new HashSet<String>());
    }

    private static final String serviceIds[] = new String[] {
            "basic_security",
            "basic_dark_theme",
            "basic_unlimited_accounts",
            "premium",
            "ultimate"
    };

    @Override
    public int getCount() {
        // At least allSkus.size() - 1 products must be loaded; with six known skus, four products
        // give an empty list and five show all rows.
        if(productsBySku == null || productsBySku.size() == 0
                || productsBySku.size() < (BillingUtils.allSkus.size() - 1)) {
            return 0;
        }
        return serviceIds.length;
    }

    @Override
    public Object getItem(int position) {
        return serviceIds[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are the sku hashes, which stay stable across data changes.
        return serviceIds[position].hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.premium_service_item, parent, false);
        }

        TextView titleView = (TextView) convertView.findViewById(R.id.premiumItemTitle);
        TextView descriptionView = (TextView) convertView.findViewById(R.id.premiumItemDescription);
        TextView priceView = (TextView) convertView.findViewById(R.id.premiumItemPrice);
        ImageView statusIcon = (ImageView) convertView.findViewById(R.id.premiumStatusIcon);

        String sku = (String) getItem(position);
        ProductInfo productInfo = productsBySku.get(sku);
        boolean purchased = BillingUtils.isPurchased(sku, purchaseChecker);

        // For an unpurchased row, both the sku and its info are replaced by what resolveSku picks,
        // looked up through the billing manager rather than this map.
        if(!purchased) {
            sku = BillingUtils.resolveSku(sku, purchaseChecker);
            productInfo = App.getSettings().getProductInfo(sku);
        }

        // Product info must be non-null here; a missing entry throws.
        String description = productInfo.description;
        String title = productInfo.title;
        String price = productInfo.price;

        // Strips the first "(Unclouded)" from the store title, then trims the surrounding spaces.
        titleView.setText(title.replaceFirst("\\(Unclouded\\)", "").trim());
        descriptionView.setText(description);
        priceView.setText(price);

        // Purchased rows replace the price with the purchased label and show a check icon.
        if(purchased) {
            statusIcon.setImageResource(R.drawable.ic_action_check_circle);
           priceView.setText(R.string.purchased);
        }

        return convertView;
    }
}
