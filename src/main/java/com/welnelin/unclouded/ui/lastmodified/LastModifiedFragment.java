/*
 * Lists one summary row for each time frame delivered by LastModifiedSummaryLoader, and opens a
 * frame's files when its row is tapped. The overrides setupAdapter, setData, clearData and
 * releaseAdapter all work on the one ArrayAdapter field, which is also handed to the base class as
 * its adapter. Rows are drawn by CategoriesFragment.bindSummary with the frame's label from
 * LABELS. Taps go to onItemClick, which swaps LastModifiedFilesFragment into the content frame and
 * keeps this screen on the back stack.
 */
package com.welnelin.unclouded.ui.lastmodified;

import android.app.Activity;
import android.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.loader.LastModifiedSummaryLoader;
import com.welnelin.unclouded.ui.categories.CategoriesFragment;
import com.welnelin.unclouded.ui.details.BaseDetailsFragment;

import java.util.List;

/**
 * The time frames with the size and number of the files modified in them; frames without files
 * are left out. A tap shows the frame's files in {@link LastModifiedFilesFragment}.
 */
public final class LastModifiedFragment extends BaseDetailsFragment<List<LastModifiedItem>>
        implements AdapterView.OnItemClickListener {

    /** Labels of the time frames, in TimeFrame order. */
    private static final int[] LABELS = {R.string.time_frame_day, R.string.time_frame_week,
            R.string.time_frame_month, R.string.time_frame_year, R.string.time_frame_older};

    private ArrayAdapter<LastModifiedItem> items;

    /**
     * Indexes by ordinal, so LABELS needs one entry per TimeFrame constant in declaration order.
     * For example, OLDER has ordinal 4 and gets time_frame_older.
     */
    static int getLabel(TimeFrame frame) {
        return LABELS[frame.ordinal()];
    }

    @Override
    protected int getLoaderId() {
        // Used as the loader id.
        return 32;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Loader<List<LastModifiedItem>> createLoader() {
        return new LastModifiedSummaryLoader(getActivity());
    }

    @Override
    protected boolean isEmpty(List<LastModifiedItem> data) {
        return data == null || data.isEmpty();
    }

    @Override
    protected void setData(List<LastModifiedItem> data) {
        // Clearing first makes a reload replace the rows rather than append to them; null data
        // leaves the list empty.
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
    }

    @Override
    protected void clearData(Loader<List<LastModifiedItem>> loader) {
        items.clear();
    }

    @Override
    protected void releaseAdapter() {
        items.clear();
    }

    @Override
    protected void setupAdapter() {
        // getView is overridden, so each row comes from bindSummary with the frame's label, total
        // size and file count, and convertView and parent are passed through.
        items = new ArrayAdapter<LastModifiedItem>(getActivity(), R.layout.details_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LastModifiedItem item = getItem(position);
                return CategoriesFragment.bindSummary(convertView, parent, R.drawable.ic_last_modified,
                        getContext().getString(getLabel(item.timeFrame)), item.size, item.fileCount);
            }
        };
        // adapter is the base-class field; it points at the same object as items, so the base and
        // this class share one adapter.
        adapter = items;
        listView.setAdapter(items);
    }

    @Override
    protected void setMultiChoiceListener(AbsListView listView, Activity activity, StorageInfo account) {
        // Hands the list and this fragment, which implements OnItemClickListener, to
        // CategoriesFragment.setupSummaryList in place of the multi-choice setup.
        CategoriesFragment.setupSummaryList(this.listView, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Sort order and grid view do not apply to the summary.
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // replace swaps the files screen into content_frame, and addToBackStack(null) lets Back
        // return to this summary.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, LastModifiedFilesFragment.newInstance(items.getItem(position).timeFrame))
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.screen_title_last_modified);
    }

    @Override
    protected String getScreenName() {
        return "Last Modified";
    }
}
