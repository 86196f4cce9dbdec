/*
 * Binds cursor rows of file entries to list or grid item views, using the grid layout only when
 * the list view is a GridView with more than one column. Each inflated view carries a
 * DetailsViewHolder as its tag. bindView turns the row into a FileEntry and hands it to the static
 * bindDetails, which fills the text, starts a background lookup of the full path and asks the
 * model for a thumbnail. Paths found in the background go into a static LRU cache keyed by entry
 * id. A tap on an item's icon comes back through the holder to onItemSelected, which toggles the
 * row's checked state for the multi-choice mode set up in the constructor.
 */
package com.welnelin.unclouded.ui.details;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Process;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.SelectionActionController;
import com.welnelin.unclouded.util.FormatUtils;
import com.squareup.picasso.Picasso;

public final class DetailsCursorAdapter extends CursorAdapter implements DetailsViewHolder.ItemSelectListener {

    /**
     * Up to 50 full paths keyed by entry id. It is static, so every adapter shares it, and
     * PathLoaderTask fills it from background threads; LruCache methods are synchronized.
     */
    public static LruCache<String, String> pathCache = new LruCache<String, String>(50);

    private Context context;

    private StorageModel model;

    private AbsListView listView;

    public DetailsCursorAdapter(Activity context, AbsListView listView, StorageModel model) {
        // Starts with no cursor and no auto-requery; rows arrive later through swapCursor.
        super(context, null, false);
        this.model = model;
        this.context = context;
        this.listView = listView;
        // Modal multi-choice makes checked rows drive the SelectionActionController's action mode.
        this.listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        this.listView.setMultiChoiceModeListener(
                new SelectionActionController(this.listView, context, model.getAccount()));
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        // A single-column GridView counts as a list here and gets the list row layout.
        boolean useGrid = listView instanceof GridView && ((GridView)listView).getNumColumns()  > 1;
        int layout = useGrid ? R.layout.details_item_grid_use : R.layout.details_item;
        View v = LayoutInflater.from(context).inflate(layout, parent, false);
        DetailsViewHolder holder = new DetailsViewHolder(v, this);
        v.setTag(holder);
        return v;
    }

    /**
     * Returns 0 when the data isn't valid or the position can't be reached.
     */
    @Override
    public final long getItemId(int i) {
        // Entry ids are text, such as paths, so their hash is the row id; checked state then
        // follows the entries when rows are added or removed.
        return mDataValid && mCursor.moveToPosition(i) ? mCursor.getString(mRowIDColumn).hashCode() : 0;
    }

    /**
     * Type 0 is the grid item and type 1 the list row, chosen by the same test as newView.
     */
    @Override
    public final int getItemViewType(int position) {
        boolean useGrid = listView instanceof GridView && ((GridView)listView).getNumColumns()  > 1;
        return useGrid ? 0 : 1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        boolean useGrid = listView instanceof GridView && ((GridView)listView).getNumColumns()  > 1;
        // When the cursor can't reach the position, convertView is returned unbound, and it may be
        // null.
        if (getCursor().moveToPosition(position)) {
            if (convertView != null) {
                DetailsViewHolder holder = (DetailsViewHolder) convertView.getTag();

                // Grid layouts contain folders_item_image and list rows don't, so ivImage tells
                // the layouts apart. For example, after a grid drops from 3 columns to 1, a
                // recycled grid view still has a non-null ivImage and is replaced by a new list
                // row.
                if ((useGrid && holder.ivImage == null) || (!useGrid && holder.ivImage != null)) {
                    convertView = newView(context, getCursor(), parent);
                }
            } else {
                convertView = newView(context, getCursor(), parent);
            }
            bindView(convertView, context, getCursor());
        }

        return convertView;
    }

    /**
     * bindView passes the cursor position as groupPosition and -1 as childPosition. onItemSelected
     * later reads both back from the holder to find the row to check.
     */
    public static void bindDetails(int groupPosition, int childPosition, View view, Context context, final FileEntry item, final StorageModel model, final AbsListView listView) {
        boolean useGrid = listView instanceof GridView && ((GridView)listView).getNumColumns()  > 1;
        DetailsViewHolder holder = (DetailsViewHolder) view.getTag();
        holder.groupPosition = groupPosition;
        holder.childPosition = childPosition;
        holder.tvTitle.setText(item.name);
        holder.tvSize.setText(FormatUtils.formatBytes(item.size));
        // The entry's timestamp is scaled by 1000 before timeAgo, so 1500 becomes 1500000.
        holder.tvTime.setText(FormatUtils.timeAgo(item.timestamp * 1000L));
        // Cleared first so a recycled view doesn't show the previous entry's path while the new
        // lookup runs.
        holder.tvPath.setText("");

        // A new task starts on every bind. Its constructor tags tvPath with this item, so a late
        // result for an earlier bind is dropped.
        new PathLoaderTask(holder.tvPath, item, model).execute(item);

        int placeholderId = FileTypes.getTypeIcon(item.fileType);
        int size;
        // In grid mode the thumbnail fills ivImage with no placeholder (0), and Picasso puts the
        // type icon in ivIcon. In list mode the thumbnail goes into ivIcon with the type icon as
        // its placeholder.
        if (useGrid) {
            size = App.context.getResources()
                    .getDimensionPixelSize(R.dimen.folders_item_image_size);
            model.loadThumbnail(item, 0, size, size, holder.ivImage, true, ImageView.ScaleType.CENTER_CROP);
            Picasso.with(context).load(placeholderId).into(holder.ivIcon, null);
        } else {
            size = App.context.getResources().getDimensionPixelSize(R.dimen.folders_thumb_size);
            model.loadThumbnail(item, placeholderId, size, size, holder.ivIcon, false, ImageView.ScaleType.CENTER_CROP);
        }
        holder.ivIcon.setTag(groupPosition);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        FileEntry item = StorageDbManager.cursorToEntry(cursor);
        bindDetails(cursor.getPosition(), -1, view, context, item, model, listView);
    }

    static final class PathLoaderTask extends AsyncTask<FileEntry, Void, String> {

        private FileEntry item;

        private TextView pathView;

        private StorageModel model;

        public PathLoaderTask(TextView pathView, FileEntry item, StorageModel model) {
            this.pathView = pathView;
            this.item = item;
            this.model = model;
            // The tag is set on the UI thread and compared by identity in onPostExecute.
            this.pathView.setTag(this.item);
        }

        @Override
        protected final String doInBackground(FileEntry[] objects) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Two tasks for the same uncached id may both compute the path; the later put wins.
            String path = pathCache.get(this.item.id);
            if (path == null) {
                path = this.model.getFullPath(this.item);
                pathCache.put(this.item.id, path);
            }
            return path;
        }

        @Override
        protected final void onPostExecute(String path) {
            // A later bind gives the view a different tag object, so this result is shown only if
            // the view still belongs to this task's item.
            if (pathView.getTag() == item) {
                pathView.setText(path);
            }
        }
    }

    @Override
    public final void onItemSelected(DetailsViewHolder holder) {
        // For plain lists groupPosition is the cursor position, which is also the list's checked
        // position. Expandable lists first pack group and child and then convert that to a flat
        // position.
        int groupPosition = holder.groupPosition;
        int childPosition = holder.childPosition;
        if (listView instanceof ExpandableListView) {
            ExpandableListView expandableListView = (ExpandableListView) listView;
            final long pos = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
            final int flatPos = expandableListView.getFlatListPosition(pos);
            expandableListView.setItemChecked(flatPos, !expandableListView.isItemChecked(flatPos));
        } else {
            listView.setItemChecked(groupPosition, !listView.isItemChecked(groupPosition));
        }
    }
}
