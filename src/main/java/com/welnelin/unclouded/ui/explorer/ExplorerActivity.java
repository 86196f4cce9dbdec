/*
 * Hosts a single ExplorerFragment that browses one folder, passing it the folder id and storage
 * info taken from the launching intent. Back presses go to the fragment first so it can step up a
 * folder level, and the action bar's up arrow closes the activity.
 */
package com.welnelin.unclouded.ui.explorer;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.ui.App;

public class ExplorerActivity extends android.app.Activity {

    @Override
    protected void onCreate(final Bundle bundle) {
        // The theme is applied before super.onCreate so the views created from here on use it.
        App.applyThemeDefault(this, false);
        super.onCreate(bundle);
        setContentView(R.layout.activity_folders);
        // Runs only on first creation; after a restore the fragment manager brings back the
        // existing fragment, and adding another would stack two fragments in content_frame.
        if (bundle == null) {
            FileEntry folder = (FileEntry)getIntent().getSerializableExtra("EXTRA_BROWSE_FOLDER");
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Bundle args = new Bundle();
            args.putBoolean("EXTRA_SHOW_TRASHED", true);
            if(folder != null) {
                args.putString("EXTRA_FOLDER", folder.id);
            }
            if(getIntent().hasExtra("EXTRA_STORAGE_INFO")) {
                args.putSerializable("EXTRA_INFO", getIntent().getSerializableExtra("EXTRA_STORAGE_INFO"));
            }
            Fragment fragment = new ExplorerFragment();
            fragment.setArguments(args);
            transaction.add(R.id.content_frame, fragment);
            transaction.commit();
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
        // If navigateUp returns false, or the frame holds some other fragment, the default back
        // behaviour runs.
        if(!((fragment instanceof ExplorerFragment) && ((ExplorerFragment)fragment).navigateUp())) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
