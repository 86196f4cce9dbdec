/*
 * Shows loader results in a list or grid, where subclasses supply the loader id, the loader, and
 * how data is bound, tested for emptiness, cleared and released. createContentView sets up
 * pull-to-refresh, the column count, multi-choice selection and the adapter, and loadContent then
 * starts the loader through refresh. onLoadFinished binds the result, stops the spinner, restores
 * the saved scroll position once and shows or hides the empty view. The sort order is read from
 * shared preferences in onCreate under a per-subclass key and written back in onPause. The
 * grid/list choice is one shared preference, read again each time the columns or the menu are
 * updated.
 */
package com.welnelin.unclouded.ui.details;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.SharedPreferences;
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
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.task.SyncTask;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.SelectionActionController;
import com.welnelin.unclouded.ui.sync.SyncDependentFragment;
import com.welnelin.unclouded.util.SortOrder;

/**
 * Generic version of the details screen. Subclasses choose the loader's data type and how it is
 * emptied, checked and bound, and may override the layout, menu, sort key and default order. Each
 * screen keeps its own sort order.
 */
public abstract class BaseDetailsFragment<T> extends SyncDependentFragment implements LoaderManager.LoaderCallbacks<T>,
        SwipeRefreshLayout.OnRefreshListener {

    private View rootView;
    private View emptyView;
    public AbsListView listView;
    public ListAdapter adapter;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Scroll state from the saved bundle: the first visible position and the pixel top of its
     * child; listPosition becomes -1 once restored.
     */
    private int listPosition;
    private int listTop;
    public SortOrder sortOrder;
    /**
     * Set true on every sort pick from the menu; nothing in this class resets it.
     */
    public boolean sortChanged;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // restore sort order
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.context);
        // valueOf throws IllegalArgumentException if the stored string is not a SortOrder constant
        // name; with nothing stored it uses getDefaultSortOrder, e.g. SIZE_BIGGEST.
        sortOrder = SortOrder.valueOf(preferences.getString(
                getSortPreferenceKey(), getDefaultSortOrder()));
    }

    @Override
    public void onPause() {
        // apply() writes in the background; saving here lets the chosen order survive the fragment
        // being recreated.
        PreferenceManager.getDefaultSharedPreferences(App.context)
                .edit()
                .putString(getSortPreferenceKey(), sortOrder.name())
                .apply();
        super.onPause();
    }

    /**
     * Subclasses that keep this default share one stored order; overriding gives a screen its own.
     */
    protected String getSortPreferenceKey() {
        return "SAVE_SORT_ORDER_DETAILS";
    }

    /**
     * Must return a SortOrder constant name, because onCreate passes it to valueOf.
     */
    protected String getDefaultSortOrder() {
        return SortOrder.SIZE_BIGGEST.name();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt("list_position", 0);
            // listTop stays 0 when no row was laid out at save time.
            listTop = savedInstanceState.getInt("list_top", 0);
        }
        rootView = inflater.inflate(getLayoutResId(), container, false);
        emptyView = rootView.findViewById(R.id.listEmpty);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_details);
        swipeRefresh.setColorSchemeResources(
                R.color.turqoise_pullColor1,
                R.color.turqoise_pullColor2,
                R.color.turqoise_pullColor3,
                R.color.turqoise_pullColor4);
        swipeRefresh.setOnRefreshListener(this);
        final TypedValue tv = new TypedValue();
        // Resolves the theme's action bar height to pixels and uses it as the spinner's end
        // offset, so the spinner stops below the bar.
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
        swipeRefresh.setProgressViewOffset(false, 0, actionBarHeight);
        // The layout may hold a GridView or a ListView; later code checks the concrete type before
        // type-specific calls.
        listView = (AbsListView) rootView.findViewById(android.R.id.list);
        // Needs swipeRefresh and listView assigned first, since it pads one and sets columns on
        // the other.
        updateColumns();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // The account is read once, when the view is created.
        setMultiChoiceListener(listView, getActivity(), StorageDbManager.getInstance().getAccount());
        setupAdapter();
        setHasOptionsMenu(true);
        // Stays on until onLoadFinished turns it off.
        swipeRefresh.setRefreshing(true);
        return rootView;
    }

    protected void setMultiChoiceListener(AbsListView listView, Activity activity, StorageInfo account) {
        this.listView.setMultiChoiceModeListener(new SelectionActionController(listView, activity, account));
    }

    /**
     * Default binding is a DetailsCursorAdapter; a subclass with another data type overrides this
     * together with setData and clearData.
     */
    protected void setupAdapter() {
        adapter = new DetailsCursorAdapter(getActivity(), listView, StorageModel.obtainInstance(getActivity()));
        listView.setAdapter(adapter);
    }

    protected int getLayoutResId() {
        return R.layout.fragment_details;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("list_position", listView.getFirstVisiblePosition());
        // The child's top is negative when the first row is partly scrolled off, e.g. -40 pixels;
        // ListView restores it exactly.
        if (listView.getChildCount() > 0) {
            outState.putInt("list_top", listView.getChildAt(0).getTop());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected final void loadContent(Bundle savedInstanceState) {
        // A fresh start (null bundle) restarts the loader; a recreated fragment uses initLoader
        // and keeps the existing loader's last result.
        refresh(false, savedInstanceState == null);
    }

    /**
     * Padding and column count come from resources for the current mode; the first visible
     * position is reapplied so a column change keeps the place.
     */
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
        int firstVisibleItem = listView.getFirstVisiblePosition();
        // A ListView has no column count, so only padding changes for it.
        if (listView instanceof GridView) {
            ((GridView) listView).setNumColumns(numColumns);
        }
        listView.setSelection(firstVisibleItem);
    }

    private static boolean isGridShown() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.context);
        return preferences.getBoolean("explorer_show_grid", false);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getMenuResId(), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected int getMenuResId() {
        return R.menu.menu_all_files;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        final SortOrder so = SortOrder.fromMenuId(item.getItemId());
        // A menu id that maps to a SortOrder changes the order, redraws the menu so the check mark
        // moves, and restarts the loader.
        if (so != null) {
            sortOrder = so;
            sortChanged = true;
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
                // commit() writes synchronously, so updateColumns and onPrepareOptionsMenu read
                // the new value at once.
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
        // check current sort order
        int id = SortOrder.toMenuId(sortOrder);
        // A subclass menu from getMenuResId need not contain every sort item.
        if (menu.findItem(id) != null) {
            menu.findItem(id).setChecked(true);
        }
        final boolean isGrid = isGridShown();
        final MenuItem item = menu.findItem(R.id.actionGridList);
        if (item != null) {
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
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * sync starts a background sync and leaves the loader alone; forceReload restarts the loader
     * and drops its data; otherwise initLoader reuses a loader with this id and its last result,
     * or creates one.
     */
    private void refresh(boolean sync, boolean forceReload) {
        swipeRefresh.setRefreshing(true);
        if (sync) {
            SyncTask.startSyncWithFlag(true);
        } else if (forceReload) {
            // Each subclass has its own loader id, so the screens' loaders do not collide.
            getLoaderManager().restartLoader(getLoaderId(), null, this);
        } else {
            getLoaderManager().initLoader(getLoaderId(), null, this);
        }
    }

    @Override
    public final void onRefresh() {
        // Pull-to-refresh always takes the sync branch, and the spinner stays on until a later
        // onLoadFinished.
        refresh(true, true);
    }

    protected abstract int getLoaderId();

    /**
     * Decides whether the empty view shows and whether the scroll position is restored.
     */
    protected abstract boolean isEmpty(T data);

    protected abstract Loader<T> createLoader();

    protected abstract void setData(T data);

    /**
     * Called from onLoaderReset, so the subclass must drop its references to the loader's data.
     */
    protected abstract void clearData(Loader<T> loader);

    @Override
    public Loader<T> onCreateLoader(int id, Bundle args) {
        return createLoader();
    }

    @Override
    public void onLoadFinished(Loader<T> loader, T data) {
        setData(data);
        swipeRefresh.setRefreshing(false);
        boolean empty = true;
        if (!isEmpty(data)) {
            empty = false;
            // Restores only once and only for non-empty data; with -1 afterwards, later loads such
            // as after a sort change keep the current scroll, and position 0 needs no restore.
            if (listPosition > 0) {
                if (listView instanceof ListView) {
                    ((ListView) listView).setSelectionFromTop(listPosition, listTop);
                } else {
                    listView.setSelection(listPosition);
                }
                listPosition = -1;
            }
        }
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<T> loader) {
        try {
            // A NullPointerException here is caught and logged, and then adapter keeps its
            // reference.
            clearData(loader);
            adapter = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void onDestroyView() {
        try {
            // Runs before super.onDestroyView, while the list view still exists.
            releaseAdapter();
            adapter = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    protected abstract void releaseAdapter();

}
