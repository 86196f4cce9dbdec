/*
 * Returns a Cursor over the current account's rows with one MIME type code, sorted by the chosen
 * order.
 */
package com.welnelin.unclouded.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welnelin.unclouded.accounts.DbColumns;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.util.SortOrder;

public final class MimeTypeCursorLoader extends CursorBaseLoader {

    private SortOrder sort;
    private boolean showTrashed;
    private final StorageInfo account;
    private int mimeType;

    /**
     * The MIME type code comes first, before the Context.
     */
    public MimeTypeCursorLoader(int mimeType, Context context, SortOrder sortBy) {
        super(context);
        this.mimeType = mimeType;
        sort = sortBy;
        showTrashed = false;
        account = StorageDbManager.getInstance().getAccount();
    }

    @Override
    protected final Cursor queryCursor() {
        StorageDbManager dbManager = StorageDbManager.getInstance();
        String sortQuery = SortOrder.toSqlOrder(sort);
        SQLiteDatabase readableDatabase = dbManager.dbHelper.getReadableDatabase();
        // For special account types, and with showTrashed false as set in the constructor, trashed
        // rows are dropped too. The type code is bound through selectionArgs rather than written
        // into the selection.
        String selection = !showTrashed && StorageModel.isSpecialType(account.type)
                ? "mimeType = ?" + " AND trashed = 0" : "mimeType = ?";
        return readableDatabase.query(account.getUserIdKey(), DbColumns.FileColumns.columns, selection,
                new String[]{String.valueOf(mimeType)}, null, null, sortQuery);
    }

}
