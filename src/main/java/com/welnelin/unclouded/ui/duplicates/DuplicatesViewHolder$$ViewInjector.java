/*
 * Binds the five view fields of DuplicatesViewHolder from a view hierarchy by id, and clears them
 * again in reset. The four required views go through findRequiredView, which fails when an id is
 * missing. The image view goes through findOptionalView, so a layout without it leaves ivImage
 * null.
 */
package com.welnelin.unclouded.ui.duplicates;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnelin.unclouded.R;

public class DuplicatesViewHolder$$ViewInjector implements ButterKnife.Injector<DuplicatesViewHolder> {
  public void inject(ButterKnife.Finder finder, final DuplicatesViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.duplicate_item_title, "field 'tvTitle'");
    target.tvTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.duplicate_item_amount, "field 'tvAmount'");
    target.tvAmount = (TextView) view;
    view = finder.findRequiredView(source, R.id.duplicate_item_size, "field 'tvTotalSize'");
    target.tvTotalSize = (TextView) view;
    view = finder.findRequiredView(source, R.id.duplicates_item_icon, "field 'ivIcon'");
    target.ivIcon = (ImageView) view;
    // The optional lookup matches the @Optional annotation on ivImage.
    view = finder.findOptionalView(source, R.id.duplicate_item_image, "field 'ivImage'");
    target.ivImage = (ImageView) view;
  }

  public void reset(DuplicatesViewHolder target) {
    target.tvTitle = null;
    target.tvAmount = null;
    target.tvTotalSize = null;
    target.ivIcon = null;
    target.ivImage = null;
  }
}
