package com.welnelin.unclouded.ui.fullscreen.systemui;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Hides and shows system UI; the subclass is chosen by platform level in create().
 */
public abstract class SystemUiController {

    private static VisibilityListener NO_OP_LISTENER = new VisibilityListener() {
        public void onVisibilityChanged(boolean visible) {
        }
    };

    protected Activity activity;
    protected View rootView;
    /**
     * Defaults to a listener that does nothing, so subclasses can notify without a null check.
     */
    protected VisibilityListener listener = NO_OP_LISTENER;
    protected int features;

    protected SystemUiController(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
        // Feature bits tested by the subclasses: 2 hides the status bar, 4 (with 2, matched by the
        // mask 6) hides navigation; 1 is not set, so setup() lays content out under the bars.
        this.features = 6;
    }

    /**
     * Creates an instance of a fullscreen controller for the current version of
     * Android that the application is running.
     * 
     * @param activity The activity to control.
     * @param rootView The view that defines the visible application content.
     * @return An instance of SystemUiController.
     */
    public static SystemUiController create(Activity activity, View rootView) {
        // API 11 is the first level with View.setSystemUiVisibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) return new HoneycombFullscreenController(activity, rootView);
        else return new LegacyFullscreenController(activity, rootView);
    }

    public final void setVisibilityListener(VisibilityListener listener) {
        this.listener = listener;
    }

    /**
     * Sets any window flags or listeners necessary for the controller.
     */
    public abstract void setup();

    /**
     * @return Whether the system UI is currently shown.
     */
    public abstract boolean isVisible();


    /**
     * Hide any system UI components shown by the controller.
     */
    public abstract void hide();

    /**
     * Shows the system UI components hidden by the controller.
     */
    public abstract void show();

    public interface VisibilityListener {
        public void onVisibilityChanged(boolean visible);
    }
}
