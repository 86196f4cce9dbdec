/*
 * Shows the files modified in one TimeFrame in the details list. newInstance puts the frame into
 * the arguments as a Serializable, and getTimeFrame casts it back. Both the loader and the title
 * are built from that frame; the title comes through LastModifiedFragment's label table.
 */
package com.welnelin.unclouded.ui.lastmodified;

import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.welnelin.unclouded.loader.LastModifiedCursorLoader;
import com.welnelin.unclouded.ui.details.DetailsCursorCallbacks;

/**
 * The files modified in one time frame, in the details list.
 */
public final class LastModifiedFilesFragment extends DetailsCursorCallbacks {

    private static final String ARG_TIME_FRAME = "EXTRA_TIME_FRAME";

    public static LastModifiedFilesFragment newInstance(TimeFrame frame) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TIME_FRAME, frame);
        LastModifiedFilesFragment fragment = new LastModifiedFilesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The cast holds because newInstance puts only a TimeFrame under this key.
     */
    private TimeFrame getTimeFrame() {
        return (TimeFrame) getArguments().getSerializable(ARG_TIME_FRAME);
    }

    @Override
    protected int getLoaderId() {
        // Used as the loader id.
        return 33;
    }

    @Override
    protected Loader<Cursor> createLoader() {
        return new LastModifiedCursorLoader(getActivity(), getTimeFrame(), sortOrder);
    }

    @Override
    protected String getTitle() {
        return getString(LastModifiedFragment.getLabel(getTimeFrame()));
    }

    @Override
    protected String getScreenName() {
        return "Last Modified Files";
    }
}
