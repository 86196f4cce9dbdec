/*
 * Binds the issue list fragment: a frame root holding a progress bar, an empty-state text and a
 * recycler view. bind() checks the root tag, the constructor maps and casts the three views, sets
 * the dirty flag and asks for a rebind. executeBindings() clears that flag and touches no view, so
 * hasPendingBindings() reports true only until the first pass.
 */
package com.welnelin.unclouded.binding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnelin.unclouded.R;

public final class FragmentIssueListBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Gives each child its array slot after the root at 0; for example, recyclerView is read from
     * bindings[3].
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.progressBar, 1);
        sViewsWithIds.put(R.id.emptyText, 2);
        sViewsWithIds.put(R.id.recyclerView, 3);
    }

    private final FrameLayout rootView;

    public final TextView emptyText;
    public final ProgressBar progressBar;
    public final RecyclerView recyclerView;


    private long mDirtyFlags = -1L;

    private FragmentIssueListBinding(View root) {
        super(root);
        // The count 4 equals the root plus the three ids above.
        final Object[] bindings = mapBindings(root, 4, sIncludes, sViewsWithIds);
        this.emptyText = (TextView) bindings[2];
        this.rootView = (FrameLayout) bindings[0];
        // Removes the layout marker tag so the root no longer carries it.
        this.rootView.setTag(null);
        this.progressBar = (ProgressBar) bindings[1];
        this.recyclerView = (RecyclerView) bindings[3];
        setRootTag(root);
        synchronized (this) {
            // A non-zero flag makes hasPendingBindings() true until executeBindings() resets it.
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        // The flag is 1 after construction and 0 after executeBindings(), so this flips from true
        // to false once.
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


    public static FragmentIssueListBinding bind(View view) {
        // Rejects any view whose tag is not exactly this layout's marker, null included.
        if (!"layout/fragment_issue_list_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentIssueListBinding(view);
    }
}
