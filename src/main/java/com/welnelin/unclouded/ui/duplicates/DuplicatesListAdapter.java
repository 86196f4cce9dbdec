/*
 * Feeds an ExpandableListView with duplicate groups as group rows and their FileEntry files as
 * child rows. The IssueData list arrives through setGroups, which also expands the groups while
 * the stored expand preference is on; the fragment reads groups and listView directly. Tapping a
 * child opens the file unless items are checked, in which case the tap toggles that child's
 * checked state, the same toggle DetailsViewHolder triggers through onItemSelected. Tapping a
 * header expands or collapses it, and a long press opens a details screen for that group.
 */
package com.welnelin.unclouded.ui.duplicates;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.IssueData;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.details.DetailsCursorAdapter;
import com.welnelin.unclouded.ui.details.DetailsViewHolder;
import com.welnelin.unclouded.util.FormatUtils;

import java.util.List;

/**
 * An adapter for the duplicates screen.
 *
 */
public final class DuplicatesListAdapter extends BaseExpandableListAdapter
    implements DetailsViewHolder.ItemSelectListener {

    /**
     * Package-visible so that DuplicatesFragment can collapse groups directly.
     */
    final ExpandableListView listView;
    /**
     * Null until the first setGroups call and again after a clear; while it is null, getGroupCount
     * returns 0 and getGroup returns null.
     */
    List<IssueData> groups;
    private final Context context;
    private final StorageModel model;

    public DuplicatesListAdapter(Context context, StorageModel model, ExpandableListView listView) {
        this.context = context;
        this.model = model;
        this.listView = listView;

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // With nothing checked, a tap opens the file. Once multi-select has checked items,
                // a tap adds the child to the selection or removes it.
                if (DuplicatesListAdapter.this.listView.getCheckedItemCount() == 0) {
                    FileEntry entry =
                        (FileEntry) getChild(groupPosition, childPosition);
                    DuplicatesListAdapter.this.model.openItem(v, entry, -1, null, null);
                } else {
                    // The group and child indices are packed and converted into the child's row in
                    // the flattened list, which is the index setItemChecked expects.
                    int flatposition = DuplicatesListAdapter.this.listView.getFlatListPosition(
                        ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                    DuplicatesListAdapter.this.listView.setItemChecked(flatposition,
                            !DuplicatesListAdapter.this.listView.isItemChecked(flatposition));
                }

                return true;
            }
        });

        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // Every long press on a row is reported as handled here. Group headers set their
                // own long-click listener in getGroupView.
                return true;
            }
        });
    }

    /* BaseExpandableListAdapter implementation */

    @Override
    public int getGroupCount() {
        return groups != null ? groups.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        final List<FileEntry> files = groups.get(groupPosition).files;
        return files != null ? files.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups != null ? groups.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups != null ? groups.get(groupPosition).files.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        final IssueData group = groups == null ? null : groups.get(groupPosition);
        // Hashes the title and total size joined as a string: for example, "a.jpg" and 2048 give
        // "a.jpg2048".hashCode(). Two groups with the same pair share an id.
        return group == null ? -1 : (group.title + group.totalSize).hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        final FileEntry child = groups.get(groupPosition).files.get(childPosition);
        // Hashes the file's id. Because hasStableIds is true, the list can use these ids to keep
        // its expanded state across data changes.
        return child.id.hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // Header views are recycled: one is inflated only when none is passed in, and its holder
        // is kept in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                .inflate(R.layout.duplicate_item_header, parent, false);
            convertView.setTag(new DuplicateHeaderViewHolder(convertView));
        }

        final DuplicateHeaderViewHolder holder = (DuplicateHeaderViewHolder) convertView.getTag();
        final IssueData data = (IssueData) getGroup(groupPosition);

        holder.tvDupTitle.setText(data.title);

        final String sizeStr = FormatUtils.formatBytes(data.totalSize);
        final StringBuilder builder = new StringBuilder(context.getResources()
            .getQuantityString(R.plurals.n_files, data.fileCount, data.fileCount));
        builder.append(", ").append(sizeStr);
        holder.tvSubTitle.setText(builder.toString());

        // Listeners are set again on every bind because a recycled view may now show another
        // group. They capture this call's position and data.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroup(groupPosition);
                } else {
                    listView.expandGroup(groupPosition, true);
                }
            }
        });

        // A long press shows the group's files on a screen of their own.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(context, DuplicateDetailsItemActivity.class);
                intent.putExtra("extra_title", data.title);
                // The size passed on is per file: for example, three files totalling 3000 bytes
                // send 1000.
                intent.putExtra("extra_size", data.totalSize / data.fileCount);
                context.startActivity(intent);
                return true;
            }
        });

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, final boolean isLastChild,
                             View convertView, ViewGroup parent) {
        final FileEntry entry = groups.get(groupPosition).files.get(childPosition);
        View view = convertView;
        if (view == null) {
            // Child rows use the details_item layout, whose DetailsViewHolder reports selections
            // back to this adapter through onItemSelected.
            view = LayoutInflater.from(context).inflate(R.layout.details_item, parent, false);
            view.setTag(new DetailsViewHolder(view, this));
        }

        // Binding is shared with DetailsCursorAdapter. The positions are passed along, and
        // onItemSelected later reads them back from the holder.
        DetailsCursorAdapter
            .bindDetails(groupPosition, childPosition, view, context, entry, model, listView);

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /* end of BaseExpandableListAdapter implementation */

    public void setGroups(List<IssueData> newGroups) {
        // The first list expands its groups at once. A replacement list waits for the next layout
        // pass, and the listener removes itself so expandAll runs once per call.
        if (groups == null) {
            groups = newGroups;

            // spExpandAll defaults to true, so groups start expanded until the user chooses
            // collapse all.
            if (App.getPreferences().getBoolean("spExpandAll", true)) {
                expandAll();
            }
        } else {
            groups = newGroups;

            if (App.getPreferences().getBoolean("spExpandAll", true)) {
                listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                    .OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        expandAll();
                        listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }
    }

    public void expandAll() {
        // This also records the expand preference, so later setGroups calls keep expanding the
        // groups.
        App.getPreferences().edit().putBoolean("spExpandAll", true).commit();

        if (groups != null) {
            int size = groups.size();
            for (int i = 0; i < size; i++) {
                if (!listView.isGroupExpanded(i)) {
                    // Expands without animation and skips groups that are already expanded.
                    listView.expandGroup(i, false);
                }
            }
        }
    }

    @Override
    public void onItemSelected(DetailsViewHolder holder) {
        final int groupPosition = holder.groupPosition;
        final int childPosition = holder.childPosition;

        if (listView instanceof ExpandableListView) {
            // For example, with group 0 expanded and holding three files, the second child of
            // group 1 is at flat position 6: header 0, children 1 to 3, header 4, then children 5
            // and 6.
            final int flatposition = ((ExpandableListView) listView).getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
            listView.setItemChecked(flatposition, !listView.isItemChecked(flatposition));
        } else {
            listView.setItemChecked(groupPosition, !listView.isItemChecked(groupPosition));
        }
    }

    /**
     * Holds a header row's title and subtitle views, which ButterKnife binds from the annotated
     * ids when the holder is constructed.
     */
    protected static class DuplicateHeaderViewHolder {
        @InjectView(R.id.duplicateTitle)
        TextView tvDupTitle;
        @InjectView(R.id.duplicateSubTitle)
        TextView tvSubTitle;

        public DuplicateHeaderViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

}
