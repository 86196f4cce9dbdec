package com.welnelin.unclouded.ui.premium;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.billing.BillingUtils;
import com.welnelin.unclouded.billing.PurchaseChecker;
import com.welnelin.unclouded.settings.SettingsTest;
import com.welnelin.unclouded.ui.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Before
    public void setUp() throws Exception {
        SettingsTest.addDeviceAccount();
    }

    @After
    public void tearDown() {
        BillingClient.resetPurchasedForTest();
    }

    private static PremiumServicesActivity openServices(Intent premiumIntent) {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, premiumIntent).setup().get();
        premium.findViewById(R.id.buttonChooseService).performClick();
        Intent next = shadowOf(premium).getNextStartedActivity();
        assertEquals(PremiumServicesActivity.class.getName(), next.getComponent().getClassName());
        PremiumServicesActivity services = Robolectric.buildActivity(PremiumServicesActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return services;
    }

    private static View row(PremiumServicesActivity services, int position) {
        AbsListView list = (AbsListView) services.findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tap(PremiumServicesActivity services, int position) {
        AbsListView list = (AbsListView) services.findViewById(android.R.id.list);
        list.performItemClick(row(services, position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerPremiumPagesListThenPurchaseCongratulates() {
        Intent intent = SettingsTest.tapDrawer(R.string.premium_details);
        assertEquals(PremiumActivity.class.getName(), intent.getComponent().getClassName());
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) premium.findViewById(R.id.viewPager);
        ViewGroup dots = (ViewGroup) premium.findViewById(R.id.indicatorGroup);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.indicator_bg, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        assertFalse(R.drawable.indicator_bg == shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());

        PremiumServicesActivity services = openServices(intent);
        List<String> skus = Arrays.asList("basic_security", "basic_dark_theme", "basic_unlimited_accounts", "premium", "ultimate");
        for (int i = 0; i < skus.size(); i++) {
            assertEquals(skus.get(i), text(row(services, i), R.id.premiumItemTitle));
            assertEquals(App.getSettings().getProductInfo(skus.get(i)).price, text(row(services, i), R.id.premiumItemPrice));
        }
        assertEquals("1,99 \u20ac", text(row(services, 3), R.id.premiumItemPrice));

        BillingClient.setPurchasedForTest("premium");
        tap(services, 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(services.getString(R.string.congratulations), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("premium (Unclouded)"));
        assertEquals(services.getString(R.string.purchased), text(row(services, 3), R.id.premiumItemPrice));
        assertEquals(services.getString(R.string.purchased), text(row(services, 0), R.id.premiumItemPrice));
        assertEquals("1,99 \u20ac", text(row(services, 4), R.id.premiumItemPrice));
        assertTrue(App.getSettings().isPremium());
    }

    @Test
    public void unpaidPurchaseShowsItsErrorAndGrantsNothing() {
        PremiumServicesActivity services = openServices(null);
        tap(services, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Error buying basic_security (Unclouded)", shadowOf(dialog).getMessage().toString());
        assertFalse(BillingUtils.isPurchased("basic_security", App.getSettings().getPurchaseChecker()));
        assertEquals("1,99 \u20ac", text(row(services, 0), R.id.premiumItemPrice));
    }

    @Test
    public void ownedBundleMarksItsPartsAndNothingIsBoughtTwice() {
        BillingClient.setPurchasedForTest("ultimate");
        PremiumServicesActivity services = openServices(null);
        for (int i = 0; i < 5; i++) {
            assertEquals(services.getString(R.string.purchased), text(row(services, i), R.id.premiumItemPrice));
        }
        tap(services, 1);
        tap(services, 4);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void resolveSkuFollowsTheBundles() {
        final List<String> owned = Arrays.asList("premium", "basic_security");
        PurchaseChecker checker = new PurchaseChecker() {
            @Override
            public boolean isPurchased(String sku) {
                return owned.contains(sku);
            }
        };
        assertEquals("", BillingUtils.resolveSku("basic_dark_theme", checker));
        assertEquals("", BillingUtils.resolveSku("basic_unlimited_accounts", checker));
        assertEquals("", BillingUtils.resolveSku("premium", checker));
        assertEquals("ultimate", BillingUtils.resolveSku("ultimate", checker));
        assertEquals("", BillingUtils.resolveSku("no_such_sku", checker));

        PurchaseChecker onlyDark = new PurchaseChecker() {
            @Override
            public boolean isPurchased(String sku) {
                return "basic_dark_theme".equals(sku);
            }
        };
        assertEquals("basic_security", BillingUtils.resolveSku("basic_security", onlyDark));
        assertEquals("premium", BillingUtils.resolveSku("premium", onlyDark));
        assertEquals("", BillingUtils.resolveSku("basic_dark_theme", onlyDark));
    }
}
