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
 * Finds entries that exactly match the query in the current account, sorted by title in ascending
 * order.
 */
public final class FolderSearchLoader extends AsyncTaskLoader {
    private final StorageInfo folder;
    private String query;
    private boolean exactMatch;
    private boolean showTrashed;
    private List<FileEntry> items;

    public FolderSearchLoader(Context context, String searchQuery) {
        super(context);
        query = searchQuery;
        exactMatch = true;
        showTrashed = false;
        folder = StorageDbManager.getInstance().getAccount();
    }

    @Override
    public final Object loadInBackground() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        items = StorageDbManager.getInstance().queryChildren(folder, query, SortOrder.toSqlOrder(SortOrder.TITLE_ASC), exactMatch, showTrashed);
        return items;
    }

    @Override
    protected final void onStartLoading() {
        if (items == null) {
            forceLoad();
        } else {
            deliverResult(items);
        }
    }

}
