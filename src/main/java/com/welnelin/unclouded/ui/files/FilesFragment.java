package com.welnelin.unclouded.ui.files;

import android.content.Loader;
import android.database.Cursor;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.loader.FilesCursorLoader;
import com.welnelin.unclouded.ui.details.DetailsCursorCallbacks;

/**
 * All entries of the current account in one details list. The int argument {@link #EXTRA_TYPE}
 * picks files (0, the default), folders (1) or both (2).
 */
public final class FilesFragment extends DetailsCursorCallbacks {

    public static final String EXTRA_TYPE = "EXTRA_TYPE";

    private int getType() {
        // Without arguments or without the key the type is 0, which means files.
        return getArguments() != null ? getArguments().getInt(EXTRA_TYPE, 0) : 0;
    }

    @Override
    protected int getLoaderId() {
        // Used as the loader id.
        return 34;
    }

    @Override
    protected Loader<Cursor> createLoader() {
        return new FilesCursorLoader(getActivity(), sortOrder, getType());
    }

    @Override
    protected String getTitle() {
        // Only type 1 gets the folders title; files and both share the all-files title.
        return getString(getType() == 1 ? R.string.folders : R.string.screen_title_all_files);
    }

    @Override
    protected String getScreenName() {
        return "All Files";
    }
}
