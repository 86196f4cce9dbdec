/*
 * Runs load() on a low-priority background thread and keeps its LoadResult, so later starts
 * redeliver the cached value instead of loading again.
 */
package com.welnelin.unclouded.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Process;

public abstract class DataLoader<Param, Result> extends AsyncTaskLoader {
    private Param param = null;
    private LoadResult<Result> result;

    public DataLoader(Context context) {
        super(context);
    }

    protected abstract LoadResult<Result> load();

    @Override public Object loadInBackground() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        result = load();
        return result;
    }

    @Override protected void onStartLoading() {
        // A null cache forces a load; otherwise the stored result is redelivered without querying
        // again.
        if (result == null) {
            forceLoad();
        } else {
            deliverResult(result);
        }
    }

}
