/*
 * Shows grid results for one search query, loaded through an AccountCursorLoader built from the
 * query in the fragment arguments. While its view exists, it moves the window background onto its
 * own root view and replaces the action bar title with "Search" and the query. onDestroyView puts
 * both back.
 */
package com.welnelin.unclouded.ui.search;

import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.events.AccountChangedEvent;
import com.welnelin.unclouded.loader.AccountCursorLoader;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.details.GridDetailsFragment;

public final class SearchResultsFragment extends GridDetailsFragment {
    /**
     * Action bar text captured in onCreateView and restored in onDestroyView; stays null when
     * there is no action bar.
     */
    private CharSequence savedTitle;
    private CharSequence savedSubtitle;

    /**
     * The query is stored under args_query, the key read for the subtitle and by
     * createCursorLoader.
     */
    public static SearchResultsFragment newInstance(final String searchQuery) {
        Bundle args = new Bundle();
        args.putString("args_query", searchQuery);

        SearchResultsFragment fragment = new SearchResultsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // The window background is dropped, and the same theme colour is painted on the fragment's
        // root view instead.
        getActivity().getWindow().setBackgroundDrawable(null);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view != null) {
            view.setBackgroundResource(App
                    .getThemeResourceId(getActivity(), R.attr.windowBackgroundColor));
        }
        ActionBar actionBar = getActivity().getActionBar();
        if(actionBar != null) {
            savedTitle = actionBar.getTitle();
            savedSubtitle = actionBar.getSubtitle();
            actionBar.setTitle("Search");
            actionBar.setSubtitle(
                    getArguments().getString("args_query"));
        }
        if(view != null) {
            view.requestFocus();
        }
        return view;
    }

    @Override
    public final void onEventMainThread(AccountChangedEvent event) {
        // Re-runs the query under the same loader id that getLoaderId returns, so the two literals
        // must stay equal.
        getLoaderManager().restartLoader(11, getArguments(), this);
    }

    @Override
    public final void onDestroyView() {
        getActivity().getWindow().setBackgroundDrawableResource(App
                .getThemeResourceId(getActivity(), R.attr.windowBackgroundColor));
        ActionBar actionBar = getActivity().getActionBar();
        if(actionBar != null) {
            actionBar.setTitle(savedTitle);
            actionBar.setSubtitle(savedSubtitle);
        }
        super.onDestroyView();
    }

    @Override
    protected final int getLoaderId() {
        return 11;
    }

    @Override
    protected final Loader<Cursor> createCursorLoader() {
        // sortOrder comes from the parent fragment.
        return new AccountCursorLoader(getActivity(),
                getArguments().getString("args_query"), sortOrder);
    }

    @Override
    protected final String getScreenName() {
        return "Search Results";
    }
}
