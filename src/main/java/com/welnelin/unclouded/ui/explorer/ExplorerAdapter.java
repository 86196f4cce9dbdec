/*
 * Feeds file entries into a grid-capable list view, choosing a grid cell or a list row for each
 * item from the view's current column count. Each row's ExplorerViewHolder reports icon taps back
 * here, and the adapter toggles that row's checked state in the same list view, so tapping an icon
 * selects the row rather than opening it. Thumbnails come from the given storage model, and type
 * icons come from the storage model or Picasso.
 */
package com.welnelin.unclouded.ui.explorer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.FormatUtils;

import java.util.List;

public final class ExplorerAdapter extends BaseAdapter implements ExplorerViewHolder.HolderClickListener {

    private Activity activity;

    private StorageModel thumbnailLoader;

    private AbsListView listView;

    /**
     * Assigned from outside this class; while it is null the adapter reports no items.
     */
    List<FileEntry> entries;

    public ExplorerAdapter(Activity activity, AbsListView listView, StorageModel thumbnailLoader) {
        super();
        this.activity = activity;
        entries = null;
        this.thumbnailLoader = thumbnailLoader;
        this.listView = listView;
    }

    @Override
    public final int getCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public final Object getItem(final int position) {
        return entries != null ? entries.get(position) : null;
    }

    @Override
    public final long getItemId(final int position) {
        // Ids are plain positions, so they are not stable when the entries list changes.
        return position;
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        // More than one column means grid mode; the list view has to be a GridView or this cast
        // throws.
        boolean useGrid = ((GridView)listView).getNumColumns() > 1;
        ExplorerViewHolder holder = null;
        if (convertView != null) {
            holder = (ExplorerViewHolder)convertView.getTag();
        }
        // A recycled view is only reused when it matches the current grid/list mode
        if (convertView == null || holder.thumbnail == null && useGrid || holder.thumbnail !=
                null && !useGrid) {
            int layout = useGrid ? R.layout.explorer_item_grid_use : R.layout.explorer_item;
            convertView = LayoutInflater.from(activity).inflate(layout, parent, false);
            holder = new ExplorerViewHolder(convertView, this);
        }

        ExplorerViewHolder viewHolder = (ExplorerViewHolder)convertView.getTag();
        // Stored so onHolderClick knows which row to toggle.
        viewHolder.position = position;
        if(App.getPreferences().getBoolean("showPercentage", true)) {
            viewHolder.percentageBar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.percentageBar.setVisibility(View.GONE);
        }
        final FileEntry entry = (FileEntry)getItem(position);
        int icon = FileTypes.getTypeIcon(entry.fileType);
        int thumbnailSize = App.context.getResources().getDimensionPixelSize(R.dimen.folders_thumb_size);

        // In grid mode the thumbnail fills the large image with no fallback icon, and the type
        // icon goes into the small icon view; in list mode the thumbnail is loaded into the icon
        // view itself, with the type icon passed along.
        if(useGrid) {
            final int size = App.context.getResources().getDimensionPixelSize(R.dimen.folders_item_image_size);
            thumbnailLoader.loadThumbnail(entry, 0, size, size, viewHolder.thumbnail, true, ImageView.ScaleType.CENTER_CROP);
            com.squareup.picasso.Picasso.with(activity).load(icon).into(viewHolder.icon, null);
        } else {
            thumbnailLoader.loadThumbnail(entry, icon, thumbnailSize, thumbnailSize, viewHolder.icon, false, ImageView.ScaleType.CENTER_CROP);
        }

        viewHolder.title.setText(entry.name);
        if(entry.isFolder) {
            // For example childCount 1 shows the singular string, while childCount 3 fills the
            // plural format with 3; the result follows the byte size after " - ".
            String childrenText = entry.childCount == 1 ? App.context.getString(R.string.num_files_singular)
                    : String.format(App.context.getString(R.string.num_files_plural), entry.childCount);
            viewHolder.size.setText(FormatUtils.formatBytes(entry.size) + " - " + childrenText);
        } else {
            viewHolder.size.setText(FormatUtils.formatBytes(entry.size));
        }
        viewHolder.percentageBar.setUsedPercentage(entry.progress);

        return convertView;
    }

    @Override
    public final void onHolderClick(final ExplorerViewHolder holder) {
        int position = holder.position;
        // Flips the checked state of the holder's row in the list view.
        listView.setItemChecked(position, !listView.isItemChecked(position));
    }
}
