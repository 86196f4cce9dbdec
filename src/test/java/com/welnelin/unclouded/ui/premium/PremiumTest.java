/*
 * Tests the premium screens against BillingClient test hooks that mark SKUs as purchased. The
 * checks cover the premium pager and its dots, and the services list of five SKUs with prices.
 * They also cover a purchase that succeeds or fails, a bundle that covers its parts, and
 * BillingUtils.resolveSku. openServices, row and tap drive PremiumServicesActivity by hand and
 * idle the main looper, so posted billing callbacks run before anything is asserted.
 */
package com.welnelin.unclouded.ui.premium;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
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
        // Purchases set in a test are cleared so the next test starts unpaid.
        BillingClient.resetPurchasedForTest();
    }

    private static PremiumServicesActivity openServices(PremiumActivity premium) {
        premium.findViewById(R.id.buttonChooseService).performClick();
        // Robolectric only records the intent, so the services activity is built from it.
        Intent next = shadowOf(premium).getNextStartedActivity();
        assertEquals(PremiumServicesActivity.class.getName(), next.getComponent().getClassName());
        PremiumServicesActivity services = Robolectric.buildActivity(PremiumServicesActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return services;
    }

    private static View row(PremiumServicesActivity services, int position) {
        AbsListView list = (AbsListView) services.findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        // getView builds a new row on each call, so a row read after a purchase shows the current
        // state.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tap(PremiumServicesActivity services, int position) {
        AbsListView list = (AbsListView) services.findViewById(android.R.id.list);
        // The row view, position and item id are passed as a real tap would pass them.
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
        // The pager has three pages and one dot for each.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // After the jump to page 2, dot 0 still has indicator_bg while dot 2 has a different
        // background, which marks the current page.
        assertEquals(R.drawable.indicator_bg, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        assertFalse(R.drawable.indicator_bg == shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());

        PremiumServicesActivity services = openServices(premium);
        // The list is expected in this order, with every row showing the same price from the fake
        // billing client.
        List<String> skus = Arrays.asList("basic_security", "basic_dark_theme", "basic_unlimited_accounts", "premium", "ultimate");
        for (int i = 0; i < skus.size(); i++) {
            assertEquals(skus.get(i), text(row(services, i), R.id.premiumItemTitle));
            assertEquals("1,99 \u20ac", text(row(services, i), R.id.premiumItemPrice));
        }

        // Marking premium as owned before the tap makes the purchase succeed.
        BillingClient.setPurchasedForTest("premium");
        tap(services, 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(services.getString(R.string.congratulations), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("premium (Unclouded)"));
        // premium now shows as purchased, basic_security in row 0 gets a check icon as a part of
        // that bundle, and ultimate in row 4 still shows its price.
        assertEquals(services.getString(R.string.purchased), text(row(services, 3), R.id.premiumItemPrice));
        ImageView check = (ImageView) row(services, 0).findViewById(R.id.premiumStatusIcon);
        assertEquals(R.drawable.ic_action_check_circle, shadowOf(check.getDrawable()).getCreatedFromResId());
        assertEquals("1,99 \u20ac", text(row(services, 4), R.id.premiumItemPrice));
        assertTrue(App.getSettings().isPremium());
    }

    @Test
    public void unpaidPurchaseShowsItsErrorAndGrantsNothing() {
        // With nothing set as owned, buying basic_security fails and shows a dialog titled Error.
        PremiumServicesActivity services = openServices(Robolectric.buildActivity(PremiumActivity.class).setup().get());
        tap(services, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Error buying basic_security (Unclouded)", shadowOf(dialog).getMessage().toString());
        // The failed purchase grants nothing, and the row keeps its price.
        assertFalse(BillingUtils.isPurchased("basic_security", App.getSettings().getPurchaseChecker()));
        assertEquals("1,99 \u20ac", text(row(services, 0), R.id.premiumItemPrice));
    }

    @Test
    public void ownedBundleMarksItsPartsAndNothingIsBoughtTwice() {
        // Owning ultimate is expected to mark all five rows as purchased.
        BillingClient.setPurchasedForTest("ultimate");
        PremiumServicesActivity services = openServices(Robolectric.buildActivity(PremiumActivity.class).setup().get());
        for (int i = 0; i < 5; i++) {
            assertEquals(services.getString(R.string.purchased), text(row(services, i), R.id.premiumItemPrice));
        }
        // Tapping rows that are already owned opens no purchase dialog.
        tap(services, 1);
        tap(services, 4);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void resolveSkuFollowsTheBundles() {
        // Each checker answers from a list's contains method; resolveSku returns "" when the SKU
        // is already covered or unknown, and otherwise the SKU to buy. With premium owned,
        // basic_dark_theme and premium give "" while ultimate still needs buying.
        PurchaseChecker premium = Arrays.asList("premium")::contains;
        assertEquals("", BillingUtils.resolveSku("basic_dark_theme", premium));
        assertEquals("", BillingUtils.resolveSku("premium", premium));
        assertEquals("ultimate", BillingUtils.resolveSku("ultimate", premium));
        assertEquals("", BillingUtils.resolveSku("no_such_sku", premium));
        PurchaseChecker ultimate = Arrays.asList("ultimate")::contains;
        // Owning ultimate covers both premium and basic_security.
        assertEquals("", BillingUtils.resolveSku("premium", ultimate));
        assertEquals("", BillingUtils.resolveSku("basic_security", ultimate));
        PurchaseChecker part = Arrays.asList("basic_security")::contains;
        // Owning only basic_security still leaves premium and basic_dark_theme to buy.
        assertEquals("premium", BillingUtils.resolveSku("premium", part));
        assertEquals("basic_dark_theme", BillingUtils.resolveSku("basic_dark_theme", part));
    }
}
