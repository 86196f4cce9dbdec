/*
 * Feeds folder entries to an adapter view, one row per entry, showing only the entry's name in the
 * text1 view of the choose_folder_item layout. The count stays zero until setItems supplies a
 * list.
 */
package com.welnelin.unclouded.ui.choosefolder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.FileEntry;

import java.util.List;

public final class FolderAdapter extends BaseAdapter {

    private List<FileEntry> items;
    private Context context;

    public FolderAdapter(Context ctx) {
        super();
        this.context = ctx;
    }

    @Override
    public final int getCount() {
        // A null list reads as empty, which covers the time before the first setItems and after a
        // loader reset.
        return items != null ? items.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are plain positions, so they do not follow an entry when the list changes.
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // A recycled row skips inflation, and only its text is replaced below.
            view = inflater.inflate(R.layout.choose_folder_item, viewGroup, false);
        }

        FileEntry file = (FileEntry) getItem(position);
        TextView folderText = (TextView) view.findViewById(android.R.id.text1);
        folderText.setText(file.name);

        return view;
    }

    /**
     * Keeps the given list as it is, and tells the attached view to redraw.
     */
    public final void setItems(List<FileEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
