/*
 * Binds the download screen's views into a DownloadActivity. inject looks up each view by id
 * through the finder, stores it in the activity's field, and sends clicks on the cancel button to
 * onCancelDownload. reset sets those fields back to null.
 */
package com.welnelin.unclouded.download;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.welnelin.unclouded.R;

public class DownloadActivity$$ViewInjector implements ButterKnife.Injector<DownloadActivity> {
  public void inject(ButterKnife.Finder finder, final com.welnelin.unclouded.download.DownloadActivity target, Object source) {
    // findRequiredView fails, with the quoted description in its message, when no view has this
    // id, so every id used here must exist in the inflated layout.
    target.mIvIcon = (ImageView) finder.findRequiredView(source, R.id.downloadIcon, "field 'mIvIcon'");
    target.mTvTitle = (TextView) finder.findRequiredView(source, R.id.downloadTitle, "field 'mTvTitle'");
    target.mProgressBar = (ProgressBar) finder.findRequiredView(source, R.id.downloadProgressBar, "field 'mProgressBar'");
    target.mTvSize = (TextView) finder.findRequiredView(source, R.id.downloadSize, "field 'mTvSize'");
    target.mTvStatus = (TextView) finder.findRequiredView(source, R.id.downloadDownloadinStatus, "field 'mTvStatus'");
    View view;
    view = finder.findRequiredView(source, R.id.downloadCancel, "method 'onCancelDownload'");
    ((View) view).setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onCancelDownload(clicked);
        }
      });
  }

  /**
   * Only the five view fields are cleared; the click listener stays on the cancel button.
   */
  public void reset(com.welnelin.unclouded.download.DownloadActivity target) {
    target.mIvIcon = null;
    target.mTvTitle = null;
    target.mProgressBar = null;
    target.mTvSize = null;
    target.mTvStatus = null;
  }
}
