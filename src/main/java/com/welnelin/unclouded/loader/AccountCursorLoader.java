package com.welnelin.unclouded.loader;

import android.content.Context;
import android.database.Cursor;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.util.SortOrder;

/**
 * Cursor over the selected account's file entries, filtered by selection and sorted ascending.
 */
public final class AccountCursorLoader extends CursorBaseLoader {

    private final StorageInfo account;

    private String selection;
    private SortOrder sortOption;
    private boolean descending;

    public AccountCursorLoader(Context context, String selection, SortOrder sortBy) {
        super(context);
        this.selection = selection;
        this.sortOption = sortBy;
        this.descending = false;
        // The account is fixed when the loader is built; selecting another account later needs a
        // new loader.
        this.account = StorageDbManager.getInstance().getAccount();
    }

    @Override
    protected Cursor queryCursor() {
        StorageDbManager dbManager = StorageDbManager.getInstance();
        cursor = dbManager.searchEntries(account, selection, null, SortOrder.toSqlOrder(sortOption), descending);
        return cursor;
    }
}
