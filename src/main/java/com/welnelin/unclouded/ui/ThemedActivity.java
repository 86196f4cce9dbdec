package com.welnelin.unclouded.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * A dialog-style activity in the app's light or dark theme.
 */
public class ThemedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.applyThemeDefault(this, true);
        super.onCreate(savedInstanceState);
    }
}
