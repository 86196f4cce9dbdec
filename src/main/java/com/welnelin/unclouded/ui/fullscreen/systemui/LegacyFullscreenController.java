/*
 * Toggles only the window's FLAG_FULLSCREEN to hide or show the status bar, and reports each
 * change to the listener at once. It keeps its own visible flag, because no system callback
 * reports the state back.
 */
package com.welnelin.unclouded.ui.fullscreen.systemui;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class LegacyFullscreenController extends SystemUiController {

    private boolean visible = true;

    protected LegacyFullscreenController(Activity activity, View rootView) {
        super(activity, rootView);
    }

    @Override
    public void setup() {
        // Let the content lay out under the system bars
        if ((features & 1) == 0) {
            // With features at 6, bit 1 is clear, so these layout flags are always applied.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void hide() {
        // Hide the status bar
        if ((features & 2) != 0) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The listener and the visible state are updated synchronously, right after the window
        // flag changes.
        listener.onVisibilityChanged(false);
        visible = false;
    }

    @Override
    public void show() {
        // Show the status bar
        if ((features & 2) != 0) {
            activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        listener.onVisibilityChanged(true);
        visible = true;
    }
}
