/*
 * Shows the files of one type in the details list. newInstance stores the type int in the
 * arguments, and createLoader and getTitle both read it back with getArguments(), so the fragment
 * has to be built through newInstance before either is used.
 */
package com.welnelin.unclouded.ui.categories;

import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.loader.MimeTypeCursorLoader;
import com.welnelin.unclouded.ui.details.DetailsCursorCallbacks;

/**
 * The files of one category (file type), in the details list.
 */
public final class CategoryFilesFragment extends DetailsCursorCallbacks {

    private static final String ARG_TYPE = "EXTRA_TYPE";

    /**
     * The type is kept in the arguments Bundle, so it is still there when the system re-creates
     * the fragment.
     */
    public static CategoryFilesFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        CategoryFilesFragment fragment = new CategoryFilesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLoaderId() {
        // Used as the loader id.
        return 31;
    }

    @Override
    protected Loader<Cursor> createLoader() {
        return new MimeTypeCursorLoader(getArguments().getInt(ARG_TYPE), getActivity(), sortOrder);
    }

    @Override
    protected String getTitle() {
        return FileTypes.getTypeLabel(getArguments().getInt(ARG_TYPE)).toString();
    }

    @Override
    protected String getScreenName() {
        return "Category Files";
    }
}
