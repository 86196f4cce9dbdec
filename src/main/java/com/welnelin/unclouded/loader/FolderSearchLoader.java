/*
 * Runs one StorageDbManager query in the background for the account current at construction and
 * caches the list for redelivery on later starts.
 */
package com.welnelin.unclouded.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Process;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.util.SortOrder;

import java.util.List;

/**
 * Lists the folders under one folder in the current account, sorted by title in ascending
 * order.
 */
public final class FolderSearchLoader extends AsyncTaskLoader {
    private final StorageInfo account;
    private String folderId;
    private boolean foldersOnly;
    private boolean showTrashed;
    private List<FileEntry> items;

    public FolderSearchLoader(Context context, String folderId) {
        super(context);
        this.folderId = folderId;
        foldersOnly = true;
        showTrashed = false;
        account = StorageDbManager.getInstance().getAccount();
    }

    @Override
    public final Object loadInBackground() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // foldersOnly is true and showTrashed false, so only non-trashed folders are requested;
        // TITLE_ASC is converted to its SQL ordering string.
        items = StorageDbManager.getInstance().queryChildren(account, folderId, SortOrder.toSqlOrder(SortOrder.TITLE_ASC), foldersOnly, showTrashed);
        return items;
    }

    @Override
    protected final void onStartLoading() {
        // This class never clears items itself, so once a list is loaded, later starts redeliver
        // it rather than querying again.
        if (items == null) {
            forceLoad();
        } else {
            deliverResult(items);
        }
    }

}
