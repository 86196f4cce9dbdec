package com.welnelin.unclouded.ui.trash;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.loader.CursorBaseLoader;
import com.welnelin.unclouded.ui.details.DetailsCursorCallbacks;
import com.welnelin.unclouded.util.SortOrder;

/**
 * The trashed entries of the current account in one details list.
 */
public final class TrashFragment extends DetailsCursorCallbacks {

    @Override
    protected int getLoaderId() {
        // Used as the loader id.
        return 35;
    }

    @Override
    protected Loader<Cursor> createLoader() {
        return new TrashedCursorLoader(getActivity(), sortOrder);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.screen_title_trash);
    }

    @Override
    protected String getScreenName() {
        return "Trash";
    }

    /**
     * Loads the trashed entries of the account that is current when the loader is created.
     */
    static final class TrashedCursorLoader extends CursorBaseLoader {

        /**
         * The account is taken when the loader is built, so a later account switch does not change
         * what this loader queries.
         */
        private final StorageInfo account = StorageDbManager.getInstance().getAccount();
        private final SortOrder sort;

        TrashedCursorLoader(Context context, SortOrder sort) {
            super(context);
            this.sort = sort;
        }

        @Override
        protected Cursor queryCursor() {
            // The query runs again on each load, with the sort order given at creation.
            return StorageDbManager.getInstance().getTrashed(account, SortOrder.toSqlOrder(sort));
        }
    }
}
