/*
 * Holds the title, amount, total size, icon and image views of one duplicate row, which
 * ButterKnife binds from the annotated ids. ivImage is optional and may stay null.
 */
package com.welnelin.unclouded.ui.duplicates;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Optional;

import com.welnelin.unclouded.R;

public class DuplicatesViewHolder {

    @InjectView(R.id.duplicate_item_title)
    TextView tvTitle;
    @InjectView(R.id.duplicate_item_amount)
    TextView tvAmount;
    @InjectView(R.id.duplicate_item_size)
    TextView tvTotalSize;
    @InjectView(R.id.duplicates_item_icon)
    ImageView ivIcon;
    @InjectView(R.id.duplicate_item_image)
    @Optional
    ImageView ivImage;

}
