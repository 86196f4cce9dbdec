// Stand-in for design 23.0.0 TextInputLayout (not served on Maven Central): a plain view on
// LinearLayout, so the layouts that name it inflate.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Holds its EditText in a vertical LinearLayout; the hint stays on the EditText.
 */
public class TextInputLayout extends LinearLayout {

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
