/*
 * Hosts the settings screen by inflating the settings layout and showing the action bar's up
 * arrow; pressing that arrow closes the activity with finish() rather than navigating to a parent
 * activity.
 */
package com.welnelin.unclouded.settings;

import android.os.Bundle;
import android.view.MenuItem;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.PlainActivity;

public class SettingsActivity extends PlainActivity {
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
