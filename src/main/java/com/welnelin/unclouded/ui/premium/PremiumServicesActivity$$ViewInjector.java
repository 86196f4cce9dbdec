/*
 * Wires PremiumServicesActivity's four annotated fields to views found under a source by platform
 * ids; findRequiredView fails with the quoted field description when a view is missing.
 */
package com.welnelin.unclouded.ui.premium;

import android.view.View;

import butterknife.ButterKnife;

/**
 * Generated class from Butter Knife.  Do not modify!
 */
public class PremiumServicesActivity$$ViewInjector implements ButterKnife.Injector<PremiumServicesActivity> {
  public void inject(ButterKnife.Finder finder, final com.welnelin.unclouded.ui.premium.PremiumServicesActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.progress, "field 'mProgress'");
    target.mProgress = view;
    view = finder.findRequiredView(source, android.R.id.empty, "field 'mEmptyView' and method 'onRefresh'");
    target.mEmptyView = view;
    // Clicks on the empty view call onRefresh through a listener that drops rapid repeat clicks.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public final void doClick(
          android.view.View p0
        ) {
          target.onRefresh();
        }
      });
    view = finder.findRequiredView(source, android.R.id.text1, "field 'mEmptyText1'");
    target.mEmptyText1 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
    target.mListView = (android.widget.AbsListView) view;
  }

  /**
   * Nulls every bound field, so after ButterKnife.reset in onDestroy the activity no longer holds
   * its views.
   */
  public void reset(com.welnelin.unclouded.ui.premium.PremiumServicesActivity target) {
    target.mProgress = null;
    target.mEmptyView = null;
    target.mEmptyText1 = null;
    target.mListView = null;
  }
}
