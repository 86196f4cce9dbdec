/*
 * Shows a grid of the rows that a ChildrenCursorLoader returns for one title and size, and closes
 * the hosting activity once fewer than two rows are left. newInstance stores both values in the
 * arguments, createCursorLoader reads them back to build the loader, and each result passes
 * through onCursorLoaded.
 */
package com.welnelin.unclouded.ui.duplicates;

import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.welnelin.unclouded.loader.ChildrenCursorLoader;
import com.welnelin.unclouded.ui.details.GridDetailsFragment;

/**
 * Shows the files of one {@link com.welnelin.unclouded.data.IssueData} duplicate group; closes
 * the screen once fewer than two files are left.
 *
 */
public final class DuplicateDetailsFragment extends GridDetailsFragment {

    @SuppressWarnings("unchecked")
    @Override
    public final void onLoadFinished(Loader loader, Object data){
        // The raw loader result is cast to a Cursor and routed through onCursorLoaded, so the
        // close check runs on every load.
        onCursorLoaded(loader, (Cursor) data);
    }

    public static DuplicateDetailsFragment newInstance(String title, long size) {
        final Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putLong("size", size);

        final DuplicateDetailsFragment f = new DuplicateDetailsFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    protected int getLoaderId() {
        return 2;
    }

    @Override
    protected Loader<Cursor> createCursorLoader()
	{
        // A fragment created without newInstance has no arguments, so these reads depend on that
        // factory.
        final String title = getArguments().getString("title");
        final long size = getArguments().getLong("size");
        return new ChildrenCursorLoader(getActivity(), title, size);
    }

    @Override
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        super.onCursorLoaded(loader, cursor);

        // A count of 1 finishes the activity and a count of 2 keeps the screen open; a null or
        // closed cursor also finishes it.
        if (cursor == null || cursor.isClosed() || cursor.getCount() <= 1) {
            getActivity().finish();
        }
    }

    @Override
    protected String getScreenName() {
        return "Duplicate Details";
    }

}
