package com.welnelin.unclouded.ui.fullscreen;

import android.os.Bundle;

import com.welnelin.unclouded.R;

public class BaseFullscreenActivity extends android.support.v7.app.a_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, or it will not apply to the inflated
        // window.
        setTheme(R.style.FullscreenThemeDark);
        super.onCreate(savedInstanceState);

        FullscreenPhotoFragment.applySystemUiFlags(getWindow().getDecorView(), true);

        // Activities without an action bar skip the custom back icon.
        if (c().a() == null) {
            return;
        }

        c().a().b(R.drawable.ic_arrow_back_white_shadow_24dp);
    }
}
