package com.welnelin.unclouded.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.files.FilesFragment;

/**
 * Hosts a {@link FilesFragment} in the content frame; the int extra EXTRA_TYPE of the launching
 * intent picks files (0), folders (1) or both (2).
 */
public class FilesActivity extends Activity {

    @Override
    protected void onCreate(final Bundle bundle) {
        App.applyThemeDefault(this, false);
        super.onCreate(bundle);
        setContentView(R.layout.activity_folders);
        // After recreation the fragment manager restores the existing fragment.
        if (bundle == null) {
            Fragment fragment = new FilesFragment();
            // The intent extras carry EXTRA_TYPE, the fragment's argument.
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
