/*
 * Backs a list or grid of folders with a list of items of any type, draws each row from one shared
 * row layout, and asks subclasses only for the label of a position. setItems replaces the whole
 * list and tells attached views to redraw.
 */
package com.welnelin.unclouded.ui.pickers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnelin.unclouded.R;

import java.util.List;

public abstract class BaseFolderAdapter<T> extends BaseAdapter {

    private List<T> items;
    private Context context;

    public BaseFolderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list, as before the first setItems call, counts as empty, so the view shows no
        // rows instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.choose_folder_item, parent, false);
        }
        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        tv.setText(getItemName(position));
        return convertView;
    }

    public final void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    protected abstract String getItemName(int position);
}
