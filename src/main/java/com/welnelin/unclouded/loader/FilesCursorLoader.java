/*
 * Queries the current account's file table for a Cursor of rows, filtered by the file/folder mode
 * and sorted by the chosen SortOrder. The constructor turns filterMode into two flags. queryCursor
 * turns those flags into a selection and, for special account types, also excludes trashed rows.
 */
package com.welnelin.unclouded.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welnelin.unclouded.accounts.DbColumns;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.util.SortOrder;

public final class FilesCursorLoader extends CursorBaseLoader {

    private SortOrder sort;
    private boolean showTrashed;
    private final boolean foldersOnly;
    private final boolean filesOnly;
    private final StorageInfo account;

    /**
     * @param filterMode 0 -> files only
     *                   1 -> folders only
     *                   2 -> files and folders
     */
    public FilesCursorLoader(Context context, SortOrder sortBy, int filterMode) {
        super(context);
        sort = sortBy;
        showTrashed = false;
        // Mode 0 sets only filesOnly, 1 sets only foldersOnly, and 2 sets both; any other value
        // leaves both false.
        foldersOnly = (filterMode == 1 || filterMode == 2);
        filesOnly = (filterMode == 0 || filterMode == 2);
        account = StorageDbManager.getInstance().getAccount();
    }

    @Override
    protected final Cursor queryCursor() {
        StorageDbManager dbManager = StorageDbManager.getInstance();
        String sortQuery = SortOrder.toSqlOrder(sort);
        SQLiteDatabase readableDatabase = dbManager.dbHelper.getReadableDatabase();
        String selection;
        // Both flags or neither mean no folder filter, so mode 2 and out-of-range values return
        // every row.
        if (filesOnly && foldersOnly) {
            selection = null;
        } else if (filesOnly) {
            selection = "isFolder = 0";
        } else if (foldersOnly) {
            selection = "isFolder = 1";
        } else {
            selection = null;
        }
        if (!showTrashed && StorageModel.isSpecialType(account.type)) {
            // With no earlier filter this yields just "trashed = 0"; after mode 0 it becomes
            // "isFolder = 0 AND trashed = 0".
            selection = (!TextUtils.isEmpty(selection) ? selection + " AND " : "") + "trashed = 0";
        }
        return readableDatabase.query(account.getUserIdKey(), DbColumns.FileColumns.columns, selection, null, null, null, sortQuery, null);
    }

}
