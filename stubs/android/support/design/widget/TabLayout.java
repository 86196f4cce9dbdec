// Stand-in for design 23.0.0 TabLayout (not served on Maven Central): a plain view on
// HorizontalScrollView, so the layouts that name it inflate.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontally scrolling strip; it shows no tabs of its own.
 */
public class TabLayout extends HorizontalScrollView {

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
