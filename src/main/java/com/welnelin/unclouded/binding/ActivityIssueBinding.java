/*
 * Binds the issue detail layout, a scroll root holding five text views. bind() accepts only a root
 * tagged with this layout's marker. The constructor casts each mapped slot into a public field,
 * flags itself dirty and requests a rebind. executeBindings() clears the flag without writing any
 * text, so this class never fills the views itself.
 */
package com.welnelin.unclouded.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welnelin.unclouded.R;

public final class ActivityIssueBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // Slot numbers follow this table, for example commentCount comes from bindings[4].
        sViewsWithIds.put(R.id.title, 1);
        sViewsWithIds.put(R.id.subtitle, 2);
        sViewsWithIds.put(R.id.likeCount, 3);
        sViewsWithIds.put(R.id.commentCount, 4);
        sViewsWithIds.put(R.id.status, 5);
    }

    private final ScrollView rootView;

    public final TextView commentCount;
    public final TextView likeCount;
    public final TextView status;
    public final TextView subtitle;
    public final TextView title;


    private long mDirtyFlags = -1L;

    private ActivityIssueBinding(View root) {
        super(root);
        // The count 6 covers slot 0 for the root plus the five registered ids.
        final Object[] bindings = mapBindings(root, 6, sIncludes, sViewsWithIds);
        this.commentCount = (TextView) bindings[4];
        this.likeCount = (TextView) bindings[3];
        this.rootView = (ScrollView) bindings[0];
        // Drops the layout marker tag from the root once the views are mapped.
        this.rootView.setTag(null);
        this.status = (TextView) bindings[5];
        this.subtitle = (TextView) bindings[2];
        this.title = (TextView) bindings[1];
        setRootTag(root);
        synchronized (this) {
            // A non-zero flag makes hasPendingBindings() true until executeBindings() resets it.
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
        synchronized (this) {
            mDirtyFlags = 0L;
        }
    }


    public static ActivityIssueBinding bind(View view) {
        // Any other tag, including null, throws, so a view inflated from a different layout is
        // rejected before any cast can fail.
        if (!"layout/activity_issue_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityIssueBinding(view);
    }
}
