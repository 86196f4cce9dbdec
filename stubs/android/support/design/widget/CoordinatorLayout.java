// Stand-in for design 23.0.0 CoordinatorLayout (not served on Maven Central): a plain view on
// FrameLayout, so the layouts that name it inflate.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Lays its children out as a FrameLayout does; layout_gravity places them.
 */
public class CoordinatorLayout extends FrameLayout {

    public CoordinatorLayout(Context context, AttributeSet attrs) {
        // Children get no behaviors here, unlike the library's.
        super(context, attrs);
    }
}
