package com.welnelin.unclouded.loader;

import android.content.Context;
import android.database.Cursor;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;

/**
 * Loads the duplicate rows for one folder id and parent id within the current account.
 */
public final class ChildrenCursorLoader extends CursorBaseLoader {

    private String folderId;
    private long parentId;
    private boolean showTrashed;
    private final StorageInfo folder;

    public ChildrenCursorLoader(Context context, String folderId, long parentId) {
        super(context);
        this.folderId = folderId;
        this.parentId = parentId;
        showTrashed = false;
        folder = StorageDbManager.getInstance().getAccount();
    }

    @Override
    protected final Cursor queryCursor() {
        // Trashed entries are excluded because showTrashed stays false.
        return StorageDbManager.getInstance().findDuplicates(folder, folderId, parentId, showTrashed, null);
    }

}
