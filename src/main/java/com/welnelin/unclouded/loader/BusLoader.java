/*
 * Base for loaders that cache one LoadResult, deliver it only while started, and reload when an
 * event bus reports changed content. onStartLoading redelivers any cached result, subscribes once,
 * then forces a load when nothing is cached or content changed. onReset cancels the load, drops
 * the cache and unsubscribes. Subclasses supply the bus registration and the background work.
 */
package com.welnelin.unclouded.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

public abstract class BusLoader<Result> extends AsyncTaskLoader {
    protected LoadResult<Result> result;

    public BusLoader(Context context) {
        super(context);
    }

    @Override public void deliverResult(Object data) {
        setResult((LoadResult<Result>) data);
    }

    @Override public void onCanceled(Object result) {
        super.onCanceled((LoadResult<Result>) result);
    }

    private void setResult(LoadResult<Result> result) {
        this.result = result;

        if (isStarted()) {
            // A result that arrives while the loader is stopped is still kept, so the next
            // onStartLoading delivers it.
            super.deliverResult(result);
        }
    }

    @Override protected void onStartLoading() {
        if (result != null) {
            setResult(result);
        }

        // Subscribe only once; isBusRegistered() reports whether this loader is already registered.
        if (!isBusRegistered()) {
            subscribeBus();
        }

        if (result == null || takeContentChanged()) {
            forceLoad();
        }

    }

    @Override protected void onStopLoading() {
        cancelLoad();
    }

    @Override protected void onReset() {
        super.onReset();
        onStopLoading();
        if (result != null) {
            result = null;
        }

        if (isBusRegistered()) {
            unsubscribeBus();
        }
    }

    protected abstract boolean isBusRegistered();
    protected abstract void subscribeBus();
    protected abstract void unsubscribeBus();

}
