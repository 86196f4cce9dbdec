/*
 * Lists groups of duplicate files in an expandable list and fetches further pages while the user
 * scrolls. A PagedFilesLoader supplies lists of IssueData, which the inherited loader flow hands
 * to setData and onLoadFinished. When more than half the list has been scrolled, the scroll
 * listener moves the loader's window on by 100 and restarts it in append mode. The hasMore,
 * loading and lastCount fields connect the two sides: loading blocks new requests until a result
 * arrives, and an appended result that is no longer than the previous one stops paging. The menu
 * expands or collapses every group and stores that choice in the shared expand preference.
 */
package com.welnelin.unclouded.ui.duplicates;

import android.app.Activity;
import android.content.Loader;
import android.os.Bundle;
import android.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import butterknife.ButterKnife;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.IssueData;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.loader.PagedFilesLoader;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.details.BaseDetailsFragment;
import com.welnelin.unclouded.util.SortOrder;

import java.util.List;

/**
 * A screen listing groups of duplicate files, loaded page by page while scrolling.
 */
public final class DuplicatesFragment extends BaseDetailsFragment {

    /**
     * Created in setupAdapter. setData, clearData and the menu actions all work through it.
     */
    private DuplicatesListAdapter groupsAdapter;

    /**
     * Cleared when an appended page brings no new groups, and set again by any load that is not an
     * append.
     */
    private boolean hasMore = true;

    /**
     * True from the moment a page is requested until onLoadFinished, so scrolling cannot start a
     * second request in the meantime.
     */
    private boolean loading;

    /**
     * Group count of the last result. It is compared with the next appended result to detect the
     * end of the data.
     */
    private int lastCount;

    private static boolean isNullOrEmpty(List<IssueData> list) {
		return list == null || list.isEmpty();
	}

    @SuppressWarnings("unchecked")
    @Override
    protected void setData(Object data){
        // Replaces the adapter's list with the new result and redraws it. The adapter decides
        // whether the groups are expanded.
        groupsAdapter.setGroups((List<IssueData>) data);

		groupsAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean isEmpty(Object data){
        return isNullOrEmpty((List<IssueData>)data);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader loader, Object data) {
        List<IssueData> groups = (List<IssueData>) data;
		super.onLoadFinished(loader, groups);

        // A load from the first page, as after a sort change or a sync, starts paging again; only
        // an appended page that brings no new groups ends it.
        if (!((PagedFilesLoader) loader).append) {
            hasMore = true;
        } else if (!sortChanged && (isNullOrEmpty(groups) || groups.size() == lastCount)) {
            hasMore = false;
        }

        // The inherited sortChanged flag exempts only one result, and refreshing loading lets the
        // scroll listener request again.
        sortChanged = false;
        lastCount = groups == null ? 0 : groups.size();
        loading = false;
    }

    @Override
    protected int getLoaderId() {
        // The loader is also looked up by this id when paging on scroll.
        return 20;
    }

	@Override
	protected void setupAdapter() {
		// The list view is cast to ExpandableListView, so the layout from getLayoutResId must
		// supply one.
		groupsAdapter = new DuplicatesListAdapter(getActivity(),
                StorageModel.obtainInstance(getActivity()), (ExpandableListView) listView);
        ((ExpandableListView) listView).setAdapter(groupsAdapter);
	}

    @SuppressWarnings("unchecked")
    @Override
    protected void setMultiChoiceListener(AbsListView listView, Activity activity,
                                          StorageInfo storageInfo) {
        // DuplicatesMultiChoiceListener only forwards to SelectionActionController, so
        // multi-select here behaves as that controller defines.
        this.listView.setMultiChoiceModeListener(new DuplicatesMultiChoiceListener(listView,
			    activity, storageInfo));

	}

    @SuppressWarnings("unchecked")
	@Override
	protected Loader<List<IssueData>> createLoader() {
		// Each new loader starts from the current sort order and the StorageModel account. Paging
		// later changes this loader's fields in place instead of creating another loader.
		return new PagedFilesLoader(getActivity(), StorageModel
				.obtainInstance(getActivity()).getAccount(), sortOrder);
	}

	@Override
	public void onDestroyView() {
        super.onDestroyView();
	}

	@Override
	protected void releaseAdapter() {
        clearData(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Injects views only after super has inflated the layout.
		ButterKnife.inject(this, view);
		
		Activity activity = getActivity();
		ActionBar ab = activity.getActionBar();
		
		if (ab != null){
			ab.setTitle(R.string.screen_title_duplicates);
            // The subtitle shows the title of the current account.
            ab.setSubtitle(StorageModel.getAccountTitle(StorageDbManager.getInstance().getAccount()));
		}

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                float percentage = 0;

                if (totalItemCount > 0) {
                    // For example, first 30, visible 25 and total 100 give 0.55, which passes the
                    // half-way check below and requests the next page.
                    percentage = (float) (firstVisibleItem + visibleItemCount) / totalItemCount;
                }

                // Load the next page once more than half of the list has been scrolled
                if (totalItemCount >= 0 && !loading && (percentage > 0.50f) && hasMore) {
                    loading = true;
                    // The loader is looked up by id. Moving both limits by 100 shifts the window
                    // one page on, and onContentChanged makes the loader load again with append
                    // set.
                    final Loader loader = getLoaderManager().getLoader(getLoaderId());
                    if (loader instanceof PagedFilesLoader) {
                        PagedFilesLoader pagedFilesLoader = (PagedFilesLoader) loader;
                        pagedFilesLoader.append = true;
                        pagedFilesLoader.lowerLimit += 100;
                        pagedFilesLoader.upperLimit += 100;
                        pagedFilesLoader.onContentChanged();
                    }
                }
            }
        });
        return view;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.expandAll:
			groupsAdapter.expandAll();
			break;
			
		case R.id.collapseAll:
			// Storing false first means the adapter's setGroups stops expanding groups on later
			// loads.
			App.getPreferences().edit().putBoolean("spExpandAll", false).commit();
			
			// Walks the groups by position and collapses each one that is currently expanded.
			if (groupsAdapter.groups != null) {
	            int size = groupsAdapter.groups.size();
	            for (int i = 0; i < size; i++) {
	                if (groupsAdapter.listView.isGroupExpanded(i)) {
	                    groupsAdapter.listView.collapseGroup(i);
	                }
	            }
	        }
			
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}
	
	@Override
	protected String getDefaultSortOrder() {
		// The name of the enum constant is the default sort value.
		return SortOrder.DUP_BIGGEST.name();
	}

	@Override
	protected String getSortPreferenceKey() {
		return "sortOrderSpecialDuplicatesNew";
	}

	@Override
	protected int getMenuResId() {
		return R.menu.menu_duplicates_list;
	}

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_details_duplicates;
    }
	
	@Override
	protected String getTitle() {
		return App.context.getString(R.string.screen_title_duplicates);
	}

    @Override
    protected void clearData(Loader loader) {
        // With a loader, the current list is also emptied in place before the adapter drops it.
        // With null, as from releaseAdapter, only the adapter's reference is dropped.
        if (loader != null) {
            List<IssueData> groups = groupsAdapter.groups;
            if (groups != null) {
                groups.clear();
            }
        }
        groupsAdapter.setGroups(null);
    }

}
