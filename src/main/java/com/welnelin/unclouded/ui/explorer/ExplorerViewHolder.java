/*
 * Caches the views of one explorer row or grid cell and stores itself as the view's tag, so the
 * adapter can recover it from a recycled view. Only the icon is clickable, and its taps are
 * forwarded to the listener together with this holder.
 */
package com.welnelin.unclouded.ui.explorer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.view.PercentageBar;

public final class ExplorerViewHolder implements View.OnClickListener {
    public View itemView;

    public ImageView icon;

    public TextView title;

    public TextView size;

    /**
     * Null when the inflated layout has no image view, which the adapter uses to tell list rows
     * from grid cells.
     */
    public ImageView thumbnail;

    public PercentageBar percentageBar;

    /**
     * Written by the adapter on each bind and read back when the icon is tapped.
     */
    public int position;

    private final HolderClickListener adapter;

    public ExplorerViewHolder(View itemView, HolderClickListener adapter) {
        this.itemView = itemView;
        this.adapter = adapter;
        icon = (ImageView) itemView.findViewById(R.id.folders_item_icon);
        title = (TextView) itemView.findViewById(R.id.folders_item_title);
        size = (TextView) itemView.findViewById(R.id.folders_item_size);
        thumbnail = (ImageView) itemView.findViewById(R.id.folders_item_image);
        percentageBar = (PercentageBar) itemView.findViewById(R.id.percentageBar);
        itemView.setTag(this);
        icon.setOnClickListener(this);
    }

    @Override
    public final void onClick(final View view) {
        if (view == icon) {
            adapter.onHolderClick(this);
        }
    }

    public interface HolderClickListener {
        public void onHolderClick(ExplorerViewHolder holder);
    }
}
