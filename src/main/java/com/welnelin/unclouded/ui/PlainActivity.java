package com.welnelin.unclouded.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * A full-screen activity in the app's light or dark theme.
 */
public class PlainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.applyThemeDefault(this, false);
        super.onCreate(savedInstanceState);
    }
}
