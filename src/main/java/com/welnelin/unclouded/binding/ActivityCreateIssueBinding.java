/*
 * Binds the create-issue layout. bind() checks the root's layout tag. The constructor then maps
 * the view tree into an array and keeps the two input layouts and their edit fields, marks itself
 * dirty and requests a rebind. executeBindings() only clears that flag, so hasPendingBindings()
 * turns false after the first pass and nothing here sets it again.
 */
package com.welnelin.unclouded.binding;

import android.databinding.ViewDataBinding;
import android.support.design.widget.TextInputLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.welnelin.unclouded.R;

public final class ActivityCreateIssueBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the array mapBindings() fills, with slot 0 holding the
     * root; for example, R.id.title lands in bindings[2].
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.titleInput, 1);
        sViewsWithIds.put(R.id.title, 2);
        sViewsWithIds.put(R.id.textInput, 3);
        sViewsWithIds.put(R.id.text, 4);
    }

    private final ScrollView rootView;

    public final EditText text;
    public final TextInputLayout textInput;
    public final EditText title;
    public final TextInputLayout titleInput;


    private long mDirtyFlags = -1L;

    private ActivityCreateIssueBinding(View root) {
        super(root);
        // The count 5 is the root plus the four ids registered above, and each cast below relies
        // on its slot matching that table.
        final Object[] bindings = mapBindings(root, 5, sIncludes, sViewsWithIds);
        this.rootView = (ScrollView) bindings[0];
        // Clears the plain tag that still carries the layout marker string bind() checked.
        this.rootView.setTag(null);
        this.text = (EditText) bindings[4];
        this.textInput = (TextInputLayout) bindings[3];
        this.title = (EditText) bindings[2];
        this.titleInput = (TextInputLayout) bindings[1];
        setRootTag(root);
        synchronized (this) {
            // Setting the flag before requestRebind() makes the first pass treat all as changed.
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


    public static ActivityCreateIssueBinding bind(View view) {
        // Comparing from the literal side means a view with a null tag fails with this
        // RuntimeException, not a NullPointerException.
        if (!"layout/activity_create_issue_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityCreateIssueBinding(view);
    }
}
