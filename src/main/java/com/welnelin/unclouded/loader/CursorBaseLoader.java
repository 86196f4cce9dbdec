/*
 * Holds the cursor last handed to the client in delivered and keeps it open until a different
 * cursor replaces it or the loader is reset. Subclasses supply queryCursor, which runs on a
 * background thread. Starting redelivers the held cursor at once and reloads only when content
 * changed or nothing is held yet.
 */
package com.welnelin.unclouded.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/**
 * Loads a cursor in the background; a new cursor replaces the old one, which is then closed.
 */
public abstract class CursorBaseLoader extends AsyncTaskLoader<Cursor> {

    protected Cursor cursor;
    private Cursor delivered;

    public CursorBaseLoader(Context context) {
        super(context);
    }

    protected abstract Cursor queryCursor();

    @Override
    public Cursor loadInBackground() {
        Cursor result = queryCursor();
        if (result != null) {
            // Fills the cursor window here rather than on the main thread.
            result.getCount();
        }
        return result;
    }

    @Override
    public void deliverResult(Cursor result) {
        // A result that arrives after a reset has no one to own it, so it is closed instead of
        // delivered.
        if (isReset()) {
            if (result != null) {
                result.close();
            }
            return;
        }
        // The new cursor is handed over before the old one is closed, so the client never holds a
        // closed cursor; the identity check keeps a redelivered cursor open.
        Cursor old = delivered;
        delivered = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
        if (old != null && old != result && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (delivered != null) {
            deliverResult(delivered);
        }
        // takeContentChanged also clears the flag, so one change triggers one reload.
        if (takeContentChanged() || delivered == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * A load stopped by cancelLoad ends here, and its cursor was never handed out, so closing it
     * leaves the client untouched.
     */
    @Override
    public void onCanceled(Cursor result) {
        if (result != null && !result.isClosed()) {
            result.close();
        }
    }

    @Override
    protected void onReset() {
        // The load is cancelled first so that no late result can slip in after the held cursor is
        // closed.
        super.onReset();
        onStopLoading();
        if (delivered != null && !delivered.isClosed()) {
            delivered.close();
        }
        delivered = null;
    }
}
