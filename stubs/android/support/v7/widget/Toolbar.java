// Stand-in for appcompat-v7 23.0.0 Toolbar (not served on Maven Central): a plain view on
// android.widget.Toolbar, so the layouts that name it inflate.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The framework toolbar under the support package name.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        // Appcompat's Toolbar extends ViewGroup, not this framework class.
        super(context, attrs);
    }
}
