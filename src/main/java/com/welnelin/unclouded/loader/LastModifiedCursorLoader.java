/*
 * Returns a Cursor over the current account's non-folder entries whose lastModified lies strictly
 * inside one TimeFrame's range. Rows are sorted by the chosen order and, for special account
 * types, trashed rows are left out.
 */
package com.welnelin.unclouded.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welnelin.unclouded.accounts.DbColumns;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.lastmodified.TimeFrame;
import com.welnelin.unclouded.ui.lastmodified.TimeFrameRange;
import com.welnelin.unclouded.util.SortOrder;

import java.util.Locale;

public final class LastModifiedCursorLoader extends CursorBaseLoader {

    private TimeFrame filter;
    private SortOrder sort;
    private boolean showTrashed;
    private final StorageInfo account;

    public LastModifiedCursorLoader(Context context, TimeFrame filter, SortOrder sortBy) {
        super(context);
        this.filter = filter;
        sort = sortBy;
        showTrashed = false;
        account = StorageDbManager.getInstance().getAccount();
    }

    @Override
    protected final Cursor queryCursor() {
        String sortQuery = SortOrder.toSqlOrder(sort);
        StorageDbManager dbManager = StorageDbManager.getInstance();
        TimeFrameRange range = new TimeFrameRange(filter);
        SQLiteDatabase readableDatabase = dbManager.dbHelper.getReadableDatabase();
        // Placeholders are filled in order with range.end, range.start and the folder MIME type. A
        // row qualifies when start < lastModified < end and its mimeType differs, so rows exactly
        // at either bound are excluded.
        String selection = String.format(Locale.US, "%s < ? AND %s > ? AND %s != ?", "lastModified", "lastModified",
                "mimeType");
        if (!showTrashed && StorageModel.isSpecialType(account.type)) {
            selection = selection + " AND trashed = 0";
        }
        // Numbers are passed as strings in selectionArgs; the table name comes from the account's
        // user id key.
        return readableDatabase.query(account.getUserIdKey(), DbColumns.FileColumns.columns, selection,
                new String[]{"" + range.end, "" + range.start, "" + FileTypes.typeFolder}, null, null, sortQuery);
    }

}
