/*
 * Loads a page of duplicate groups for an account through BusCachedLoader and reloads on every
 * account-change event. Callers set lowerLimit, upperLimit and append before a load; with append
 * set, the new page is joined after the cached list. BusCachedLoader calls releaseResult whenever
 * a result is replaced, canceled or reset, which clears append.
 */
package com.welnelin.unclouded.loader;

import android.content.Context;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.IssueData;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.events.AccountChangedEvent;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.SortOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PagedFilesLoader extends BusCachedLoader {
    private final StorageInfo account;
    public boolean append;
    public int lowerLimit;
    public int upperLimit;
    private final SortOrder sort;

    public PagedFilesLoader(Context context, StorageInfo account, SortOrder sortBy) {
        super(context);
        sort = sortBy;
        this.account = account;
        lowerLimit = 0;
        upperLimit = 100;
    }

    @Override
    protected final void releaseResult(Object data) {
        // After a combined result replaces the old one, releasing the old list turns append off,
        // so each further page must set it again.
        append = false;
    }

    @Override
    public final Object loadInBackground() {
        List<IssueData> result = StorageDbManager.getInstance().getDuplicateGroups(account, sort, lowerLimit, upperLimit);
        // For example, 100 cached groups plus a 50-group page give a 150-element list with the
        // cached groups first.
        if (append && this.result != null) {
            // append older results
            List<IssueData> combinedResult = new ArrayList<IssueData>(((List) this.result).size() + result.size());
            combinedResult.addAll((Collection) this.result);
            combinedResult.addAll(result);
            return combinedResult;
        }
        return result;
    }

    public final void onEvent(AccountChangedEvent event) {
        onContentChanged();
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
