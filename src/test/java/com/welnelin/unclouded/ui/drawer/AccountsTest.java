/*
 * Covers the drawer's account list and the account database upgrade. The first test logs in two
 * accounts, switches between them, runs into the account limit until a purchase is granted through
 * the billing client's test hooks, then removes both accounts by long press until the welcome tour
 * returns. The second builds an old-style database in memory for versions 50 and 52, runs
 * onUpgrade to 65, and checks how a type 0 account's file table is renamed, emptied and extended.
 */
package com.welnelin.unclouded.ui.drawer;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDatabaseHelper;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.DocumentTreeStorage;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.login.LoginActivity;
import com.welnelin.unclouded.ui.premium.PremiumActivity;
import com.welnelin.unclouded.ui.welcome.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.welnelin.unclouded.AppTests.addDeviceAccount;
import static com.welnelin.unclouded.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Text of the drawer header, which names the selected account.
     */
    private static String header(MainActivity main) {
        return ((TextView) main.findViewById(R.id.accountUserName)).getText().toString();
    }

    /**
     * Inflates the first overview tile and reads its title; null while the grid is missing or
     * empty.
     */
    private static String overviewTitle(MainActivity main) {
        GridView grid = (GridView) main.findViewById(R.id.grid_view);
        if (grid == null || grid.getAdapter().getCount() == 0) {
            return null;
        }
        View row = grid.getAdapter().getView(0, null, grid);
        return ((TextView) row.findViewById(R.id.accountTitleText)).getText().toString();
    }

    @Test
    public void switchRemoveAndAddAccountsFromTheDrawer() throws Exception {
        // Two accounts are logged in, so the drawer list shows 3 rows.
        StorageDbManager.getInstance().login(new DocumentTreeStorage(null).fetchAccount());
        addDeviceAccount();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> header(main).equals(main.getString(R.string.local_storage)));
        ListView accounts = (ListView) main.findViewById(R.id.side_panel_accounts_list_view);
        assertEquals(3, accounts.getAdapter().getCount());

        // Switch to the SD card account.
        int sd = ((StorageInfo) accounts.getAdapter().getItem(0)).type == 6 ? 0 : 1;
        accounts.performItemClick(null, sd, 0);
        waitFor(() -> header(main).equals(main.getString(R.string.external_storage)));
        assertEquals(6, StorageDbManager.getInstance().getAccount().type);
        // The overview shows the new account too.
        waitFor(() -> header(main).equals(overviewTitle(main)));

        // A third account needs the unlimited accounts purchase.
        accounts.performItemClick(null, 2, 0);
        // Row 2 adds an account; with two present, confirming the dialog leads to PremiumActivity.
        confirm();
        assertEquals(PremiumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Marks the product as purchased for the billing client, refreshes the inventory and waits
        // until the settings report it.
        BillingClient.setPurchasedForTest("basic_unlimited_accounts");
        App.getSettings().queryInventory();
        waitFor(() -> App.getSettings().getPurchasedSkus().contains("basic_unlimited_accounts"));
        accounts.performItemClick(null, 2, 0);
        // With the purchase present, the same row opens LoginActivity instead.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Clears the purchase so it does not carry into later tests.
        BillingClient.resetPurchasedForTest();

        // Removing both by long press; the last one brings back the tour.
        removeFirst(accounts);
        // After the first removal one account is left.
        waitFor(() -> StorageDbManager.getInstance().getAccounts().size() == 1);
        removeFirst(accounts);
        // Removing the last one leaves no selected account, and the welcome tour is started.
        waitFor(() -> StorageDbManager.getInstance().getAccount() == null);
        Intent tour = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), tour.getComponent().getClassName());
    }

    @Test
    public void upgradeFromOldVersionsMendsEachAccountsFileTable() {
        // Each version gets a fresh in-memory database from create(null).
        for (int version : new int[] { 50, 52 }) {
            // Then file tables were named by the username key; alice's was never made.
            SQLiteDatabase db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE storageinfo (_id TEXT PRIMARY KEY,selected INTEGER,type INTEGER,email TEXT,user TEXT,quotaTotal INTEGER,quotaUsed INTEGER,changeId TEXT,lastSync INTEGER,accessKey TEXT,accessSecret TEXT,bytesService TEXT )");
            // Both accounts are type 0 with lastSync 5; alice has no file table, so the upgrade
            // must cope with it missing.
            db.execSQL("INSERT INTO storageinfo (_id, selected, type, user, lastSync) VALUES ('a', 1, 0, 'alice', 5), ('b', 0, 0, 'bob', 5)");
            StorageInfo bob = new StorageInfo();
            bob.username = "bob";
            // bob's old file table is named by getUsernameKey and holds one row.
            db.execSQL("CREATE TABLE " + bob.getUsernameKey() + " (_id TEXT PRIMARY KEY, title TEXT)");
            db.execSQL("INSERT INTO " + bob.getUsernameKey() + " VALUES ('f', 'file')");

            new StorageDatabaseHelper().onUpgrade(db, version, 65);
            // After the upgrade bob's row has id 0_b, so setting userId lets getUserIdKey name his
            // renamed table.
            bob.userId = "0_b";
            // A type 0 account is emptied to sync again in full; below 51 it gains the trashed column.
            assertEquals(0, DatabaseUtils.queryNumEntries(db, bob.getUserIdKey()));
            // lastSync drops from 5 to 0 so that account syncs again from scratch.
            assertEquals(0, DatabaseUtils.longForQuery(db, "SELECT lastSync FROM storageinfo WHERE _id = '0_b'", null));
            assertEquals(version < 51 ? 1 : 0, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM pragma_table_info('" + bob.getUserIdKey() + "') WHERE name = 'trashed'", null));
        }
    }

    private static void removeFirst(ListView accounts) {
        // Calls the long-click listener directly on row 0 and then confirms the removal dialog.
        accounts.getOnItemLongClickListener().onItemLongClick(accounts, null, 0, 0);
        confirm();
    }

    private static void confirm() {
        // Presses the latest alert dialog's positive button and runs the main-looper tasks it
        // posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
