// Stand-in for the Data Binding runtime ViewDataBinding (not served on Maven Central): a small
// working replacement with the members the generated binding classes of this app call.
package android.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the generated bindings: finds the views of a layout once, and runs the binding's
 * {@link #executeBindings()} whenever there is pending work.
 */
public abstract class ViewDataBinding {

    protected ViewDataBinding(View root) {
    }

    /** Returns true while some change has not yet been written to the views. */
    public abstract boolean hasPendingBindings();

    /** Writes the pending changes to the views. */
    protected abstract void executeBindings();

    /** Runs {@link #executeBindings()} now if there is pending work. */
    protected void requestRebind() {
        // Runs the bindings at once on the calling thread. The library's requestRebind posts them
        // for the next frame.
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    /** Marks view as the root of this binding by tagging it with the binding. */
    protected void setRootTag(View view) {
        view.setTag(this);
    }

    /**
     * Walks the view tree under root and returns the views to bind: slot 0 holds root, and slot i
     * the first view found whose id viewsWithIds maps to i. Included layouts are not supported,
     * so includes must be null.
     */
    protected static Object[] mapBindings(View root, int numBindings, IncludedLayouts includes,
            SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        bindings[0] = root;
        mapViews(root, bindings, viewsWithIds);
        return bindings;
    }

    private static void mapViews(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        int id = view.getId();
        if (id != View.NO_ID && viewsWithIds != null) {
            int index = viewsWithIds.get(id, -1);
            if (index >= 0 && index < bindings.length && bindings[index] == null) {
                bindings[index] = view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapViews(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }

    /**
     * Describes the layouts included in a bound layout. This app's layouts include none.
     */
    protected static class IncludedLayouts {
    }
}
