// Stand-in for design 23.0.0 FloatingActionButton (not served on Maven Central): a plain view on
// ImageButton, so the layouts that name it inflate.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A plain image button showing its android:src.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        // Draws no round background, unlike the library's button.
        super(context, attrs);
    }
}
