/*
 * Binds the folder picker's view fields and button handlers from its layout, and clears the fields
 * again. inject looks up each required view by id and assigns it, then wires four buttons to the
 * activity's handler methods through debouncing listeners. Each description string names the field
 * or method for the error raised when a view is missing. reset nulls only the fields and leaves
 * the listeners on the views.
 */
package com.welnelin.unclouded.ui.pickers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.welnelin.unclouded.R;

public class AbstractChooseFolderActivity$$ViewInjector implements ButterKnife.Injector<AbstractChooseFolderActivity> {
    public void inject(ButterKnife.Finder finder, final com.welnelin.unclouded.ui.pickers.AbstractChooseFolderActivity target, Object source) {
        View view;
        // The window's content container, which the activity uses as the parent when inflating its
        // rename dialog.
        target.mContent = (ViewGroup) finder.findRequiredView(source, android.R.id.content, "field 'mContent'");
        target.mAbsListView = (AbsListView) finder.findRequiredView(source, R.id.chooseFoldersGrid, "field 'mAbsListView'");
        target.mEmpty = finder.findRequiredView(source, R.id.chooseFoldersEmpty, "field 'mEmpty'");
        target.mProgress = finder.findRequiredView(source, R.id.chooseFolderProgress, "field 'mProgress'");
        target.mTvCurDirText = (TextView) finder.findRequiredView(source, R.id.chooseFolderCurrentDirText, "field 'mTvCurDirText'");
        target.mIvCurDirIcon = (ImageView) finder.findRequiredView(source, R.id.chooseFolderCurrentDirIcon, "field 'mIvCurDirIcon'");
        // One lookup serves both the mChoose field and the onChooseClick handler.
        view = finder.findRequiredView(source, R.id.chooseFolderMove, "field 'mChoose' and method 'onChooseClick'");
        target.mChoose = (TextView) view;
        // The debouncing listener suppresses clicks that come in quick succession before
        // forwarding one to doClick, so a double tap does not run the handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onChooseClick(clicked);
            }
        });
        finder.<View>findRequiredView(source, R.id.chooseFolderCreate, "method 'onClickCreateFolder'").setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onClickCreateFolder(clicked);
            }
        });
        finder.<View>findRequiredView(source, R.id.chooseFolderCancel, "method 'onCancelClick'").setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onCancelClick(clicked);
            }
        });
        finder.<View>findRequiredView(source, R.id.chooseFolderBack, "method 'onBackClick'").setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onBackClick(clicked);
            }
        });
    }

    /**
     * Called from the activity's onDestroy; the views keep their click listeners, and only the
     * activity's references to them are dropped.
     */
    public void reset(com.welnelin.unclouded.ui.pickers.AbstractChooseFolderActivity target) {
        target.mContent = null;
        target.mAbsListView = null;
        target.mEmpty = null;
        target.mProgress = null;
        target.mTvCurDirText = null;
        target.mIvCurDirIcon = null;
        target.mChoose = null;
    }
}
