// Stand-in for design 23.0.0 AppBarLayout (not served on Maven Central): a plain view on
// LinearLayout, so the layouts that name it inflate.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stacks its children vertically, like the app bar it stands for.
 */
public class AppBarLayout extends LinearLayout {

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
