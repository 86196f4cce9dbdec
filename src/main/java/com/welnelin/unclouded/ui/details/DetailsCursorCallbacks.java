/*
 * Connects BaseDetailsFragment's data hooks to a CursorAdapter. Loaded data is a Cursor that is
 * swapped into the fragment's adapter, and it counts as empty when it is null or has no rows.
 */
package com.welnelin.unclouded.ui.details;

import android.content.Loader;
import android.database.Cursor;
import android.widget.CursorAdapter;

public abstract class DetailsCursorCallbacks extends BaseDetailsFragment {

    @Override
    protected final void setData(Object data) {
        Cursor cursor = (Cursor) data;
        CursorAdapter adapter = (CursorAdapter) this.adapter;
        // swapCursor doesn't close the cursor it replaces.
        adapter.swapCursor(cursor);
    }

    @Override
    protected final boolean isEmpty(Object data) {
        Cursor cursor = (Cursor) data;
        return cursor == null || cursor.getCount() == 0;
    }

    @Override
    protected final void clearData(Loader loader) {
        CursorAdapter adapter = (CursorAdapter) this.adapter;
        Cursor cursor = adapter.getCursor();
        // The cursor is closed only when a loader is passed. releaseAdapter passes null, so it
        // only detaches the cursor.
        if (loader != null && cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        adapter.swapCursor(null);
    }

    @Override
    protected final void releaseAdapter() {
        clearData(null);
    }

}
