// Stand-in for recyclerview-v7 23.0.0 RecyclerView (not served on Maven Central): a plain view on
// FrameLayout, so the layouts that name it inflate.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An empty container; nothing in the app sets an adapter on it.
 */
public class RecyclerView extends FrameLayout {

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
