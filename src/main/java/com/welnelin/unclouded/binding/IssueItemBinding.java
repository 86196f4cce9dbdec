/*
 * Binds one issue list item: a card root with title, subtitle, like count, comment count and
 * status text views. bind() validates the tag, then the constructor maps the hierarchy, casts each
 * slot into a public field, sets the dirty flag and requests a rebind. executeBindings() writes
 * nothing to the views and only zeroes the flag checked by hasPendingBindings().
 */
package com.welnelin.unclouded.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.util.HotspotCardView;

public final class IssueItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Ids fill slots 1 to 5 behind the root; for example, status comes from bindings[5].
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.title, 1);
        sViewsWithIds.put(R.id.subtitle, 2);
        sViewsWithIds.put(R.id.likeCount, 3);
        sViewsWithIds.put(R.id.commentCount, 4);
        sViewsWithIds.put(R.id.status, 5);
    }

    /**
     * The card is the item's root, taken from slot 0.
     */
    public final HotspotCardView card;

    public final TextView commentCount;
    public final TextView likeCount;
    public final TextView status;
    public final TextView subtitle;
    public final TextView title;


    /**
     * Overwritten with 1 in the constructor, so only zero or non-zero matters.
     */
    private long mDirtyFlags = -1L;

    private IssueItemBinding(View root) {
        super(root);
        // The count 6 is the card root plus five ids.
        final Object[] bindings = mapBindings(root, 6, sIncludes, sViewsWithIds);
        this.card = (HotspotCardView) bindings[0];
        // Clears the layout marker tag on the card after mapping.
        this.card.setTag(null);
        this.commentCount = (TextView) bindings[4];
        this.likeCount = (TextView) bindings[3];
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
        // Resetting to 0 is the whole pass, after which hasPendingBindings() returns false.
        synchronized (this) {
            mDirtyFlags = 0L;
        }
    }


    public static IssueItemBinding bind(View view) {
        // A null or mismatched tag throws here before any cast can fail.
        if (!"layout/issue_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new IssueItemBinding(view);
    }
}
