/*
 * Fills DetailsViewHolder's view fields by looking up ids in the source view. Every lookup is
 * optional, so a layout without a given view leaves that field null, and reset sets every field
 * back to null.
 */
package com.welnelin.unclouded.ui.details;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class DetailsViewHolder$$ViewInjector implements ButterKnife.Injector<DetailsViewHolder> {

  /**
   * findOptionalView returns null for an absent id instead of failing, and the text names the
   * field in any error. DetailsCursorAdapter depends on this: it tells grid items from list rows
   * by whether ivImage came back null.
   */
  public void inject(final ButterKnife.Finder finder, final com.welnelin.unclouded.ui.details.DetailsViewHolder target, Object source) {
    target.tvTitle = (TextView) finder.findOptionalView(source, com.welnelin.unclouded.R.id.lastmodif_details_item_title, "field 'tvTitle'");
    target.tvPath = (TextView) finder.findOptionalView(source, com.welnelin.unclouded.R.id.lastmodif_details_item_path, "field 'tvPath'");
    target.tvSize = (TextView) finder.findOptionalView(source, com.welnelin.unclouded.R.id.lastmodif_details_size, "field 'tvSize'");
    target.tvTime = (TextView) finder.findOptionalView(source, com.welnelin.unclouded.R.id.lastmodif_details_time, "field 'tvTime'");
    target.ivIcon = (ImageView) finder.findOptionalView(source, com.welnelin.unclouded.R.id.lastmodif_details_item_icon, "field 'ivIcon'");
    target.ivImage = (ImageView) finder.findOptionalView(source, com.welnelin.unclouded.R.id.folders_item_image, "field 'ivImage'");
    target.tvDupTitle = (TextView) finder.findOptionalView(source, com.welnelin.unclouded.R.id.duplicateTitle, "field 'tvDupTitle'");
    target.vDupSeparator = finder.findOptionalView(source, com.welnelin.unclouded.R.id.duplicateSeparator, "field 'vDupSeparator'");
    target.tvDupSubtitle = (TextView) finder.findOptionalView(source, com.welnelin.unclouded.R.id.duplicateSubTitle, "field 'tvDupSubtitle'");
  }

  /**
   * Drops the holder's references to the views it was injected with.
   */
  public void reset(com.welnelin.unclouded.ui.details.DetailsViewHolder target) {
    target.tvTitle = null;
    target.tvPath = null;
    target.tvSize = null;
    target.tvTime = null;
    target.ivIcon = null;
    target.ivImage = null;
    target.tvDupTitle = null;
    target.vDupSeparator = null;
    target.tvDupSubtitle = null;
  }
}
