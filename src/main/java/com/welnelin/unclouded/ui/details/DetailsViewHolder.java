/*
 * Holds the views of one details item, injected through ButterKnife, together with the group and
 * child positions that bindDetails writes. Clicks on the icon go to an ItemSelectListener, which
 * DetailsCursorAdapter implements to toggle the row's checked state.
 */
package com.welnelin.unclouded.ui.details;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.welnelin.unclouded.R;

public class DetailsViewHolder implements View.OnClickListener {

    /**
     * Each field is optional, so a layout may leave out any of these views and the field stays
     * null.
     */
    @InjectView(R.id.duplicateTitle)
    @Optional
    public TextView tvDupTitle;

    @InjectView(R.id.duplicateSeparator)
    @Optional
    public View vDupSeparator;

    @InjectView(R.id.duplicateSubTitle)
    @Optional
    public TextView tvDupSubtitle;

    @InjectView(R.id.lastmodif_details_item_title)
    @Optional
    public TextView tvTitle;

    @InjectView(R.id.lastmodif_details_size)
    @Optional
    public TextView tvSize;

    @InjectView(R.id.lastmodif_details_time)
    @Optional
    public TextView tvTime;

    @InjectView(R.id.lastmodif_details_item_icon)
    @Optional
    public ImageView ivIcon;

    @InjectView(R.id.folders_item_image)
    @Optional
    public ImageView ivImage;

    @InjectView(R.id.lastmodif_details_item_path)
    @Optional
    public TextView tvPath;

    public int groupPosition;

    /**
     * Set to -1 for rows bound from a plain cursor.
     */
    public int childPosition;

    private final ItemSelectListener listener;

    public DetailsViewHolder(View view, ItemSelectListener listener) {
        ButterKnife.inject(this, view);

        this.listener = listener;

        // ivIcon is optional for injection but used here without a check, so every layout given to
        // this holder needs that view.
        ivIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With a null listener, taps on the icon do nothing.
        if (listener != null) {
            listener.onItemSelected(this);
        }
    }

    public interface ItemSelectListener {

        public void onItemSelected(DetailsViewHolder holder);

    }
}
