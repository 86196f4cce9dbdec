package com.welnelin.unclouded.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Typed variant of BusLoader that calls releaseResult() with each result that is replaced,
 * canceled or dropped.
 */
public abstract class BusCachedLoader<Result> extends AsyncTaskLoader<Result> {
    protected Result result;

    public BusCachedLoader(Context context) {
        super(context);
    }

    @Override public void deliverResult(Result data) {
        if (isReset() && data != null) {
            releaseResult(data);
        }
        // Keep the previous result so it can be released only after the new one has been
        // delivered.
        Result oldResult = result;
        result = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
        // Release only when a previous, different result existed, so the first delivery and a
        // redelivery of the same result release nothing.
        if (oldResult != null && oldResult != data) {
            releaseResult(oldResult);
        }
    }

    @Override protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (!isBusRegistered()) {
            subscribeBus();
        }

        if (result == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * A canceled load's result is never delivered, so release it here.
     */
    @Override public void onCanceled(Result result) {
        super.onCanceled(result);
        releaseResult(result);
    }

    @Override protected void onReset() {
        super.onReset();
        onStopLoading();
        // Drop the cached result on reset so a later start runs a fresh load.
        if (result != null) {
            releaseResult(result);
            result = null;
        }
        if (isBusRegistered()) {
            unsubscribeBus();
        }
    }

    protected abstract void releaseResult(Result data);
    protected abstract boolean isBusRegistered();
    protected abstract void subscribeBus();
    protected abstract void unsubscribeBus();
}
