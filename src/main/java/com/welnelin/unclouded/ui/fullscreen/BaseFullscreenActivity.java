/*
 * Base activity for the fullscreen screens: it applies a dark fullscreen theme, sets fullscreen
 * system UI flags on the decor view, and replaces the up arrow when an action bar exists.
 */
package com.welnelin.unclouded.ui.fullscreen;

import android.os.Bundle;

import com.welnelin.unclouded.R;

public class BaseFullscreenActivity extends android.app.Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it is already in effect when the window
        // is created.
        setTheme(R.style.FullscreenThemeDark);
        super.onCreate(savedInstanceState);

        FullscreenPhotoFragment.applySystemUiFlags(getWindow().getDecorView(), true);

        if (getActionBar() == null) {
            return;
        }

        getActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_shadow_24dp);
    }
}
