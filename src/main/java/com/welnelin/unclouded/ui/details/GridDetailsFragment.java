/*
 * Cursor-backed details grid that shows a subclass's cursor loader results in a GridView through a
 * DetailsCursorAdapter. onCreateView sets up pull-to-refresh, columns and the adapter, registers
 * with the event bus and starts the loader; onDestroyView unregisters and detaches the cursor.
 * Results arrive untyped in onLoadFinished and are cast for onCursorLoaded, which swaps the cursor
 * into the adapter, stops the spinner, restores the saved position once and shows or hides the
 * empty view. The sort order fields are static, so all instances share them, and they are saved
 * under one fixed preference key. An account change or sort pick restarts the loader, while
 * pull-to-refresh starts a sync.
 */
package com.welnelin.unclouded.ui.details;

import android.app.LoaderManager;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.events.AccountChangedEvent;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.task.SyncTask;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.base.TrackedFragment;
import com.welnelin.unclouded.util.SortOrder;

/**
 * Implements raw LoaderCallbacks, so the typed work is reached through the casting onLoadFinished
 * below.
 */
public abstract class GridDetailsFragment extends TrackedFragment implements LoaderManager.LoaderCallbacks,
        SwipeRefreshLayout.OnRefreshListener {

    private View rootView;
    private View emptyView;
    private GridView gridView;
    private CursorAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private int listPosition;
    /**
     * Static: every instance and subclass reads and writes the same order; previousSortOrder lets
     * onPrepareOptionsMenu uncheck the old item.
     */
    public static SortOrder sortOrder;
    private static SortOrder previousSortOrder;

    protected abstract int getLoaderId();

    protected abstract Loader<Cursor> createCursorLoader();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // restore sort order
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.context);
        // Same key string as the BaseDetailsFragment default, and the same valueOf rule: a stored
        // value that is not a constant name throws.
        sortOrder = SortOrder.valueOf(preferences.getString(
                "SAVE_SORT_ORDER_DETAILS", SortOrder.SIZE_BIGGEST.name()));
    }

    @Override
    public void onPause() {
        PreferenceManager.getDefaultSharedPreferences(App.context)
                .edit()
                .putString("SAVE_SORT_ORDER_DETAILS", sortOrder.name())
                .apply();
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Only the position is saved here, with no pixel offset.
            listPosition = savedInstanceState.getInt("list_position", 0);
        }
        // Paired with unregister in onDestroyView, so events reach this fragment only between
        // those two calls.
        App.getEventBus().register(this, "onEvent");
        rootView = inflater.inflate(R.layout.fragment_details, container, false);
        emptyView = rootView.findViewById(R.id.listEmpty);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_details);
        swipeRefresh.setColorSchemeResources(
                R.color.turqoise_pullColor1,
                R.color.turqoise_pullColor2,
                R.color.turqoise_pullColor3,
                R.color.turqoise_pullColor4);
        swipeRefresh.setOnRefreshListener(this);
        final TypedValue tv = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
        swipeRefresh.setProgressViewOffset(false, 0, actionBarHeight);
        gridView = (GridView) rootView.findViewById(android.R.id.list);
        updateColumns();
        adapter = new DetailsCursorAdapter(getActivity(), gridView, StorageModel.obtainInstance(getActivity()));
        gridView.setAdapter(adapter);
        // initLoader lets a recreated view reuse the existing loader's last cursor; the spinner
        // stays on until onCursorLoaded.
        refresh(false, false);
        setHasOptionsMenu(true);
        return rootView;
    }

    public void onEventMainThread(AccountChangedEvent event) {
        // Restarts the loader, discarding its current cursor, so the grid is loaded again.
        refresh(false, true);
    }

    public void onDestroyView() {
        App.getEventBus().unregister(this);
        if (adapter != null) {
            // swapCursor detaches the cursor without closing it; the loader still owns it.
            adapter.swapCursor(null);
            adapter = null;
        }
        super.onDestroyView();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("list_position", gridView.getFirstVisiblePosition());
        super.onSaveInstanceState(outState);
    }

    private void updateColumns() {
        int numColumns;
        int padding;
        if (isGridShown()) {
            padding = R.dimen.overview_gridview_horizontal_padding;
            numColumns = App.context.getResources().getInteger(R.integer.folders_grid_asgrid_cols);
        } else {
            padding = R.dimen.overview_grid_horizontal_padding;
            numColumns = App.context.getResources().getInteger(R.integer.folders_grid_num_columns);
        }
        final int newPadding = App.context.getResources().getDimensionPixelSize(padding);
        swipeRefresh.setPadding(newPadding, swipeRefresh.getPaddingTop(), newPadding, swipeRefresh.getPaddingBottom());
        // Reapplied after the column change so the grid keeps its place.
        int firstVisibleItem = gridView.getFirstVisiblePosition();
        gridView.setNumColumns(numColumns);
        gridView.setSelection(firstVisibleItem);
    }

    private static boolean isGridShown() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.context);
        return preferences.getBoolean("explorer_show_grid", false);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_all_files, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        final SortOrder so = SortOrder.fromMenuId(item.getItemId());
        if (so != null) {
            // Remembered so onPrepareOptionsMenu can uncheck the old item.
            previousSortOrder = sortOrder;
            sortOrder = so;
            getActivity().invalidateOptionsMenu();
            refresh(false, true);
            return true;
        }
        switch (item.getItemId()) {
            case R.id.actionGridList:
                // get current grid state
                final boolean isGrid = isGridShown();
                // and store the toggled state in the preferences
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.context);
                // Synchronous write, so updateColumns and the menu read the new value at once.
                preferences.edit().putBoolean("explorer_show_grid", !isGrid).commit();
                // now refresh the menu and the columns
                getActivity().invalidateOptionsMenu();
                updateColumns();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // uncheck previous sort order
        if (previousSortOrder != null) {
            // Runs only after some sort pick has set previousSortOrder.
            menu.findItem(SortOrder.toMenuId(previousSortOrder)).setChecked(false);
        }
        menu.findItem(SortOrder.toMenuId(sortOrder)).setChecked(true);
        final boolean isGrid = isGridShown();
        final MenuItem item = menu.findItem(R.id.actionGridList);
        // The item offers the other mode: in grid mode it shows the list icon and titles.
        if (isGrid) {
            // show list
            item.setIcon(R.drawable.ic_action_collections_view_as_list);
            item.setTitle(R.string.view_as_list);
            item.setTitleCondensed(App.context.getString(R.string.list));
        } else {
            // show grid
            item.setIcon(R.drawable.ic_action_collections_view_as_grid);
            item.setTitle(R.string.view_as_grid);
            item.setTitleCondensed(App.context.getString(R.string.grid));
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * sync starts a background sync and leaves the loader alone; forceReload restarts the loader;
     * otherwise initLoader reuses or creates it.
     */
    private void refresh(boolean sync, boolean forceReload) {
        swipeRefresh.setRefreshing(true);
        if (sync) {
            SyncTask.startSyncWithFlag(true);
        } else if (forceReload) {
            getLoaderManager().restartLoader(getLoaderId(), null, this);
        } else {
            getLoaderManager().initLoader(getLoaderId(), null, this);
        }
    }

    @Override
    public final void onRefresh() {
        // Pull-to-refresh takes the sync branch; the spinner stays on until a later
        // onCursorLoaded.
        refresh(true, true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return createCursorLoader();
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        // A null cursor or one with zero rows shows the empty view; listPosition becomes -1 after
        // one restore so later reloads keep the current scroll.
        adapter.swapCursor(data);
        swipeRefresh.setRefreshing(false);
        boolean empty = true;
        if (data != null && data.getCount() != 0) {
            empty = false;
            if (listPosition > 0) {
                gridView.setSelection(listPosition);
                listPosition = -1;
            }
        }
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The casts rely on every loader here coming from createCursorLoader.
        onCursorLoaded((Loader<Cursor>) loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The loader's cursor is going away, so the adapter lets go of it; the null check covers
        // the adapter already cleared in onDestroyView.
        if (adapter != null) {
            adapter.swapCursor(null);
            adapter = null;
        }
    }
}
