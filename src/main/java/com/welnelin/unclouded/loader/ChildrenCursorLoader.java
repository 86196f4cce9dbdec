/*
 * Runs the duplicate lookup for one title and size through StorageDbManager and returns the
 * matching rows as a Cursor, passing showTrashed as false.
 */
package com.welnelin.unclouded.loader;

import android.content.Context;
import android.database.Cursor;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;

/**
 * Loads the duplicate rows for one title and size within the current account.
 */
public final class ChildrenCursorLoader extends CursorBaseLoader {

    private String title;
    private long size;
    private boolean showTrashed;
    private final StorageInfo account;

    public ChildrenCursorLoader(Context context, String title, long size) {
        super(context);
        this.title = title;
        this.size = size;
        showTrashed = false;
        // The account is fixed when the loader is built, so a later account switch does not change
        // what this loader queries.
        account = StorageDbManager.getInstance().getAccount();
    }

    @Override
    protected final Cursor queryCursor() {
        return StorageDbManager.getInstance().findDuplicates(account, title, size, showTrashed, null);
    }

}
