/*
 * Binds a DuplicateHeaderViewHolder's title and subtitle views from a header view by id, and
 * clears them again in reset.
 */
package com.welnelin.unclouded.ui.duplicates;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnelin.unclouded.R;

public class DuplicatesListAdapter$DuplicateHeaderViewHolder$$ViewInjector implements ButterKnife.Injector<DuplicatesListAdapter.DuplicateHeaderViewHolder> {
  public void inject(ButterKnife.Finder finder, final DuplicatesListAdapter.DuplicateHeaderViewHolder target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the layout, and names the quoted field in
    // its message.
    view = finder.findRequiredView(source, R.id.duplicateTitle, "field 'tvDupTitle'");
    target.tvDupTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.duplicateSubTitle, "field 'tvSubTitle'");
    target.tvSubTitle = (TextView) view;
  }

  public void reset(DuplicatesListAdapter.DuplicateHeaderViewHolder target) {
    // Nulling both fields means the holder no longer refers to the views.
    target.tvDupTitle = null;
    target.tvSubTitle = null;
  }
}
