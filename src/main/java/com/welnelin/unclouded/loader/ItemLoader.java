/*
 * Loads the child folders of one file entry for a given account and reloads them when the event
 * bus reports that files changed. BusLoader handles caching and subscription. This class supplies
 * the query, the event handler and the bus hooks, and registers through App's shared event bus.
 */
package com.welnelin.unclouded.loader;

import android.content.Context;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.events.AccountChangedEvent;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.SortOrder;

import java.util.List;

public final class ItemLoader extends BusLoader<List<FileEntry>> {
    private final FileEntry file;
    private final StorageInfo account;

    public ItemLoader(Context context, StorageInfo account, FileEntry file) {
        super(context);
        this.account = account;
        this.file = file;
    }

    @Override public final Object loadInBackground() {
        LoadResult<List<FileEntry>> r = new LoadResult<List<FileEntry>>();
        // Only the folders under the file id, sorted by title, with trashed entries excluded.
        r.data = StorageDbManager.getInstance().queryChildren(account, file.id, SortOrder.toSqlOrder(SortOrder.TITLE_ASC), true, false);
        return r;
    }

    /**
     * Events without filesChanged are ignored. Otherwise onContentChanged forces a load while the
     * loader is started, or marks the content as changed so that BusLoader's onStartLoading
     * reloads.
     */
    public final void onEvent(AccountChangedEvent event) {
        if (event.filesChanged) {
            onContentChanged();
        }
    }

    @Override
    protected final boolean isBusRegistered() {
        return App.getEventBus().isRegistered(this);
    }

    @Override
    protected final void subscribeBus() {
        App.getEventBus().register(this, "onEvent");
    }

    @Override
    protected final void unsubscribeBus() {
        App.getEventBus().unregister(this);
    }
}
