/*
 * Registers with the app event bus on construction and unregisters on abandon. An account-change
 * event only clears the cached list, so the next start reloads. Each load first asks StorageModel
 * to list the folder, then reads the children back from StorageDbManager and computes their size
 * shares.
 */
package com.welnelin.unclouded.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Process;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.events.AccountChangedEvent;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.SortOrder;

import java.util.List;

/**
 * Lists the children of a folder in the given account and attaches to each result its share of the total size.
 */
public final class SearchLoader extends AsyncTaskLoader {
    private List<FileEntry> items;
    private String folderId;
    private SortOrder sort;
    private boolean showTrashed;
    private final StorageInfo account;

    public SearchLoader(StorageInfo account, String folderId, SortOrder sortBy, Context context, boolean showTrashed) {
        super(context);
        this.folderId = folderId;
        sort = sortBy;
        this.showTrashed = showTrashed;
        this.account = account;
        App.getEventBus().register(this, "onEvent");
    }

    public final void onEvent(AccountChangedEvent event) {
        // Clearing items starts no load; the reload happens on the next onStartLoading.
        items = null;
    }

    @Override
    protected final void onAbandon() {
        App.getEventBus().unregister(this);
        super.onAbandon();
    }

    @Override
    public final Object loadInBackground() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // The return value of this StorageModel call is ignored; the entries returned come from
        // the database query that follows.
        StorageModel.getInstance().listChildren(folderId);
        items = StorageDbManager.getInstance().getChildren(account, folderId, SortOrder.toSqlOrder(sort), showTrashed);
        long totalSize = 0L;
        for (FileEntry entry : items) {
            totalSize = entry.size + totalSize;
        }
        // share of each entry in the total size of the results
        for (FileEntry entry : items) {
            // A zero total gives every entry 0 instead of dividing by zero; for example, sizes 30
            // and 70 give 0.3 and 0.7.
            if (totalSize > 0L) {
                entry.progress = (float) ((double) entry.size / totalSize);
                continue;
            }
            entry.progress = 0.0F;
        }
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

    @Override
    protected final void onReset() {
        // The cache is cleared before super.onReset so that a restarted loader queries again.
        items = null;
        super.onReset();
    }
}
