/*
 * Works like a cached data loader but takes a parameter: the value given at construction is passed
 * to load() on a low-priority background thread. The LoadResult is kept, so later starts redeliver
 * it, and a null result causes another load.
 */
package com.welnelin.unclouded.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Process;

public abstract class ParamDataLoader<Param, Result> extends AsyncTaskLoader {
    private LoadResult<Result> result;
    private Param param;

    public ParamDataLoader(Param param, Context context) {
        super(context);
        this.param = param;
    }

    protected abstract LoadResult<Result> load(Param param);

    @Override
    public Object loadInBackground() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        result = load(param);
        return result;
    }

    @Override protected void onStartLoading() {
        if (result == null) {
            forceLoad();
        } else {
            deliverResult(result);
        }
    }

}
