/*
 * Runs one search each time the base loader calls queryCursor. It passes the query string, the
 * sort order converted by SortOrder.toSqlOrder, and a showTrashed flag that stays false.
 */
package com.welnelin.unclouded.loader;

import android.content.Context;
import android.database.Cursor;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.util.SortOrder;

/**
 * Cursor over the selected account's file entries, matched by title against the query.
 */
public final class AccountCursorLoader extends CursorBaseLoader {

    /**
     * The account is captured once at construction, so this loader does not pick up a later change
     * of the selected account.
     */
    private final StorageInfo account;

    private String query;
    private SortOrder sortOption;
    private boolean showTrashed;

    public AccountCursorLoader(Context context, String query, SortOrder sortBy) {
        super(context);
        this.query = query;
        this.sortOption = sortBy;
        this.showTrashed = false;
        this.account = StorageDbManager.getInstance().getAccount();
    }

    @Override
    protected Cursor queryCursor() {
        StorageDbManager dbManager = StorageDbManager.getInstance();
        cursor = dbManager.searchEntries(account, query, null, SortOrder.toSqlOrder(sortOption), showTrashed);
        return cursor;
    }
}
