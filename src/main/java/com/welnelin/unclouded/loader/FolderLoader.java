/*
 * Fetches per-MIME-type statistics for the account current at construction, on a low-priority
 * background thread, with showHidden always false. The list is cached, so later starts redeliver
 * it instead of querying StorageModel again.
 */
package com.welnelin.unclouded.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Process;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.data.TimedEntry;
import com.welnelin.unclouded.model.StorageModel;

import java.util.List;

public final class FolderLoader extends AsyncTaskLoader {
    private final StorageInfo account;
    private List<TimedEntry> items;
    private boolean showHidden = false;

    public FolderLoader(Context context) {
        super(context);
        account = StorageDbManager.getInstance().getAccount();
    }

    @Override public final Object loadInBackground() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // The items field is the cache that onStartLoading checks; a null return means the next
        // start loads again.
        items = StorageModel.getInstance().getMimeTypeStats(account, showHidden);
        return items;
    }

    @Override protected final void onStartLoading() {
        if (items == null) {
            forceLoad();
        } else {
            deliverResult(items);
        }
    }
}
