/*
 * A SwipeRefreshLayout whose pull-to-refresh gesture is governed by a chosen set of descendant
 * views rather than its single child. setSwipeableChildren resolves ids to views once, so it must
 * be called after those views exist in the hierarchy. canChildScrollUp then checks each resolved
 * view that is currently shown.
 */
package com.welnelin.unclouded.util;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

	/**
	 * Null entries are ids that were not found at lookup time; they are skipped.
	 */
	private View[] swipeableChildren;

	public MultiSwipeRefreshLayout(Context context) {
		super(context);
	}

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeableChildren(int... ids) {
		assert ids != null;

		// Iterate through the ids and find each View by ID
		this.swipeableChildren = new View[ids.length];
		for (int i = 0; i < ids.length; i++) {
			this.swipeableChildren[i] = findViewById(ids[i]);
		}
	}

	/**
	 * Returns false, allowing the refresh, as soon as one shown child is at its top. Returns true,
	 * blocking the gesture, when every shown child can still scroll up, when none is shown, or
	 * when no children were set.
	 */
	@Override
	public final boolean canChildScrollUp() {
		if (swipeableChildren != null && swipeableChildren.length > 0) {
			for (View view : swipeableChildren) {
				if (view != null && view.isShown()) {
					boolean canChildScrollUp;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						// Direction -1 asks whether the view can scroll toward its top.
						canChildScrollUp = ViewCompat.canScrollVertically(view, -1);
					} else if (view instanceof AbsListView) {
						final AbsListView absListView = (AbsListView) view;
						// Fallback for lists on older releases: a list counts as scrolled if its
						// first visible row is past position 0 or that row's top sits above the
						// padding.
						canChildScrollUp = absListView.getChildCount() > 0
								&& (absListView.getFirstVisiblePosition() > 0
								|| absListView.getChildAt(0).getTop() < absListView
								.getPaddingTop());
					} else {
						canChildScrollUp = view.getScrollY() > 0;
					}
					if (!canChildScrollUp) {
						return false;
					}
				}
			}
			return true;
		}

		return true;
	}
}
