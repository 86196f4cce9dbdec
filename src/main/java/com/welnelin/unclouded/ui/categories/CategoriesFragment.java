package com.welnelin.unclouded.ui.categories;

import android.app.Activity;
import android.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.data.TimedEntry;
import com.welnelin.unclouded.loader.FolderLoader;
import com.welnelin.unclouded.ui.details.BaseDetailsFragment;
import com.welnelin.unclouded.util.FormatUtils;

import java.util.List;

/**
 * The file categories of the current account with their total size and file count, biggest
 * first. Each entry is a {@link TimedEntry}: index is the file type, timestamp the total size and
 * version the count. A tap shows the category's files in {@link CategoryFilesFragment}.
 */
public final class CategoriesFragment extends BaseDetailsFragment<List<TimedEntry>>
        implements AdapterView.OnItemClickListener {

    private ArrayAdapter<TimedEntry> items;

    /**
     * Fills a details_item row with a summary: icon, label, file count and total size. Shared
     * with the Last modified screen.
     */
    public static View bindSummary(View row, ViewGroup parent, int icon, CharSequence label,
                                   long size, int count) {
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.details_item, parent, false);
        }
        ((ImageView) row.findViewById(R.id.lastmodif_details_item_icon)).setImageResource(icon);
        ((TextView) row.findViewById(R.id.lastmodif_details_item_title)).setText(label);
        ((TextView) row.findViewById(R.id.lastmodif_details_item_path)).setText(count == 1
                ? parent.getContext().getString(R.string.num_files_singular)
                : parent.getContext().getString(R.string.num_files_plural, count));
        ((TextView) row.findViewById(R.id.lastmodif_details_size)).setText(FormatUtils.formatBytes(size));
        return row;
    }

    /**
     * Makes a summary list a plain one-column list whose taps go to the given listener instead of
     * opening files or starting a selection.
     */
    public static void setupSummaryList(AbsListView listView, AdapterView.OnItemClickListener listener) {
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener(listener);
        ((GridView) listView).setNumColumns(
                listView.getResources().getInteger(R.integer.folders_grid_num_columns));
    }

    @Override
    protected int getLoaderId() {
        // Used as the loader id.
        return 30;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Loader<List<TimedEntry>> createLoader() {
        return new FolderLoader(getActivity());
    }

    @Override
    protected boolean isEmpty(List<TimedEntry> data) {
        return data == null || data.isEmpty();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setData(List<TimedEntry> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
            items.sort(new TimedEntry.ByTimestampDescComparator());
        }
    }

    @Override
    protected void clearData(Loader<List<TimedEntry>> loader) {
        items.clear();
    }

    @Override
    protected void releaseAdapter() {
        items.clear();
    }

    @Override
    protected void setupAdapter() {
        items = new ArrayAdapter<TimedEntry>(getActivity(), R.layout.details_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TimedEntry entry = getItem(position);
                return bindSummary(convertView, parent, FileTypes.getTypeIcon(entry.index),
                        FileTypes.getTypeLabel(entry.index), entry.timestamp, entry.version);
            }
        };
        adapter = items;
        listView.setAdapter(items);
    }

    @Override
    protected void setMultiChoiceListener(AbsListView listView, Activity activity, StorageInfo account) {
        setupSummaryList(this.listView, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Sort order and grid view do not apply to the summary.
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, CategoryFilesFragment.newInstance(items.getItem(position).index))
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.screen_title_categories);
    }

    @Override
    protected String getScreenName() {
        return "Categories";
    }
}
