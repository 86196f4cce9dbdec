/*
 * Binds the issues-and-requests screen: a coordinator root holding an app bar with toolbar and
 * tabs, a view pager and a floating action button. bind() validates the root's layout tag, then
 * the constructor maps the hierarchy, casts each slot and requests a rebind with the dirty flag
 * set. The flag is the only state shared by the constructor, hasPendingBindings() and
 * executeBindings(), and the last simply resets it.
 */
package com.welnelin.unclouded.binding;

import android.databinding.ViewDataBinding;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;

import com.welnelin.unclouded.R;

public final class ActivityIssuesAndRequestsBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * The root takes slot 0, so these ids fill slots 1 to 5; for example, fab is read from
     * bindings[5].
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.appbar, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.tabs, 3);
        sViewsWithIds.put(R.id.viewpager, 4);
        sViewsWithIds.put(R.id.fab, 5);
    }

    /**
     * The root view sits in slot 0 and is exposed as a public field.
     */
    public final CoordinatorLayout coordinator;

    public final AppBarLayout appBar;
    public final FloatingActionButton fab;
    public final TabLayout tabs;
    public final Toolbar toolbar;
    public final ViewPager viewPager;


    /**
     * The constructor replaces this initial -1 with 1, and hasPendingBindings() only tests zero
     * versus non-zero.
     */
    private long mDirtyFlags = -1L;

    private ActivityIssuesAndRequestsBinding(View root) {
        super(root);
        // The count 6 is the root plus five ids, which keeps bindings[5] in range for the fab.
        final Object[] bindings = mapBindings(root, 6, sIncludes, sViewsWithIds);
        this.appBar = (AppBarLayout) bindings[1];
        this.fab = (FloatingActionButton) bindings[5];
        this.coordinator = (CoordinatorLayout) bindings[0];
        // Clears the layout marker string from the root after mapping has read it.
        this.coordinator.setTag(null);
        this.tabs = (TabLayout) bindings[3];
        this.toolbar = (Toolbar) bindings[2];
        this.viewPager = (ViewPager) bindings[4];
        setRootTag(root);
        synchronized (this) {
            // The flag is set before requestRebind() so the first pass runs with pending work.
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected final void executeBindings() {
        // No variables are bound here, so the whole pass amounts to resetting the flag to 0.
        synchronized (this) {
            mDirtyFlags = 0L;
        }
    }


    public static ActivityIssuesAndRequestsBinding bind(View view) {
        // The tag must equal the marker exactly; a null or different tag throws before the
        // constructor runs.
        if (!"layout/activity_issues_and_requests_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityIssuesAndRequestsBinding(view);
    }
}
