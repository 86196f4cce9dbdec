/*
 * Binds the folder-picker activity's views and click handlers with Butter Knife. inject finds each
 * view by id in the source, stores it in the activity's field, and wires four buttons to their
 * handler methods; reset clears the stored view fields. inject needs the layout to be set first,
 * because findRequiredView fails when an id is missing, and the string argument names the field or
 * method for that failure message.
 */
package com.welnelin.unclouded.ui.pickers;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.welnelin.unclouded.R;

public class ChooseLocalFolderActivity$$ViewInjector implements ButterKnife.Injector<ChooseLocalFolderActivity> {
  public void inject(ButterKnife.Finder finder, final com.welnelin.unclouded.ui.pickers.ChooseLocalFolderActivity target, Object source) {
    View view;
    target.mAbsListView = (AbsListView) finder.findRequiredView(source, R.id.chooseFoldersGrid, "field 'mAbsListView'");
    target.mEmpty = finder.findRequiredView(source, R.id.chooseFoldersEmpty, "field 'mEmpty'");
    target.mProgress = finder.findRequiredView(source, R.id.chooseFolderProgress, "field 'mProgress'");
    target.mTvCurDirText = (TextView) finder.findRequiredView(source, R.id.chooseFolderCurrentDirText, "field 'mTvCurDirText'");
    target.mIvCurDirIcon = (ImageView) finder.findRequiredView(source, R.id.chooseFolderCurrentDirIcon, "field 'mIvCurDirIcon'");
    // The choose button needs one lookup for two uses: it is stored in mChoose and also given a
    // click handler.
    view = finder.findRequiredView(source, R.id.chooseFolderMove, "field 'mChoose' and method 'onChooseClick'");
    target.mChoose = (TextView) view;
    // DebouncingOnClickListener ignores clicks that come in quick succession, so a double tap runs
    // the handler once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View clickedView
        ) {
          target.onChooseClick(clickedView);
        }
      });
    view = finder.findRequiredView(source, R.id.chooseFolderCreate, "method 'onClickCreateFolder'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View clickedView
        ) {
          target.onClickCreateFolder(clickedView);
        }
      });
    view = finder.findRequiredView(source, R.id.chooseFolderCancel, "method 'onCancelClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View clickedView
        ) {
          target.onCancelClick(clickedView);
        }
      });
    view = finder.findRequiredView(source, R.id.chooseFolderBack, "method 'onBackClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View clickedView
        ) {
          target.onBackClick(clickedView);
        }
      });
  }

  /**
   * Only the view fields are cleared; the click listeners set in inject stay on the views.
   */
  public void reset(com.welnelin.unclouded.ui.pickers.ChooseLocalFolderActivity target) {
    target.mAbsListView = null;
    target.mEmpty = null;
    target.mProgress = null;
    target.mTvCurDirText = null;
    target.mIvCurDirIcon = null;
    target.mChoose = null;
  }
}
