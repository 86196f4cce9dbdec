/*
 * Drives fullscreen on Honeycomb and later through system UI visibility flags on rootView. hide
 * and show only write a flag set; isVisible and the listener are updated later, when the system
 * reports the new visibility to the listener that setup installs, so setup must run first for the
 * state to follow. Before Jelly Bean the action bar and the window FLAG_FULLSCREEN are also
 * toggled inside that callback.
 */
package com.welnelin.unclouded.ui.fullscreen.systemui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class HoneycombFullscreenController extends LegacyFullscreenController {

    private boolean visible = true;

    private int showFlags = 0;
    private int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    private int triggerFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    private View.OnSystemUiVisibilityChangeListener uiVisibilityListener = new View.OnSystemUiVisibilityChangeListener() {
        public void onSystemUiVisibilityChange(int visibility) {
            // Any trigger flag in the reported visibility counts as hidden; since triggerFlags
            // holds LOW_PROFILE and HIDE_NAVIGATION, either one alone is enough.
            if ((triggerFlags & visibility) != 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    activity.getActionBar().hide();
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                listener.onVisibilityChanged(false);
                visible = false;
            } else {
                // Reapplies showFlags so the layout flags stay set after the system clears the
                // hiding flags.
                rootView.setSystemUiVisibility(showFlags);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    activity.getActionBar().show();
                    activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                listener.onVisibilityChanged(true);
                visible = true;
            }
        }
    };

    /**
     * With features at 6 from SystemUiController, both branches run: showFlags becomes
     * LAYOUT_FULLSCREEN and LAYOUT_HIDE_NAVIGATION, and hideFlags adds those plus FULLSCREEN and
     * HIDE_NAVIGATION to LOW_PROFILE.
     */
    protected HoneycombFullscreenController(Activity activity, View rootView) {
        super(activity, rootView);

        if ((features & 2) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if ((features & 6) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            triggerFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    /**
     * Replaces the inherited setup without calling it, so the legacy window layout flags are not
     * set here.
     */
    @Override
    public void setup() {
        rootView.setOnSystemUiVisibilityChangeListener(uiVisibilityListener);
    }

    @Override
    public void hide() {
        rootView.setSystemUiVisibility(hideFlags);
    }

    @Override
    public void show() {
        rootView.setSystemUiVisibility(showFlags);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }
}
