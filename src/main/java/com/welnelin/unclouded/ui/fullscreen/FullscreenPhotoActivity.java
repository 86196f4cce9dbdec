/*
 * Shows one file entry fullscreen. It reads the entry and the thumbnail size from the intent, adds
 * a FullscreenPhotoFragment to frame_container on first creation, sets the title and full-path
 * subtitle, and runs a FullscreenTransition on the container using the entry id as tag prefix.
 * Back and Up both start the exit animation, which finishes the activity when it ends.
 */
package com.welnelin.unclouded.ui.fullscreen;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.model.StorageModel;

public class FullscreenPhotoActivity extends BaseFullscreenActivity {

    private FullscreenTransition transition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frame_layout);

        FileEntry photo = (FileEntry) getIntent().getSerializableExtra("extra_photo");

        // After a restore, the fragment manager re-adds the earlier fragment itself, so adding one
        // only on first creation avoids a second copy.
        if (savedInstanceState == null) {
            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putSerializable("extra_photo", photo);
            fragmentArgs.putInt("EXTRA_THUMB_WIDTH", getIntent().getIntExtra("EXTRA_THUMB_WIDTH", 0));
            fragmentArgs.putInt("EXTRA_THUMB_HEIGHT", getIntent().getIntExtra("EXTRA_THUMB_HEIGHT", 0));
            fragmentArgs.putSerializable("EXTRA_INFO", getIntent().getSerializableExtra("EXTRA_INFO"));
            // The fragment is told to load the thumbnail first only when a thumbnail reference was
            // handed over.
            fragmentArgs.putBoolean("EXTRA_LOAD_THUMB", CursorSwipeActivity.sharedThumbnail != null);

            Fragment fragment = new FullscreenPhotoFragment();
            fragment.setArguments(fragmentArgs);

            getFragmentManager().beginTransaction()
                    .add(R.id.frame_container, fragment).commit();
        }
        ViewGroup root = (ViewGroup) findViewById(R.id.frame_container);
        root.setBackgroundColor(Color.BLACK);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(photo.name);

        getActionBar().setSubtitle(StorageModel.obtainInstance(this).getFullPath(photo));

        // The container serves as both the background root and the area searched for image views
        // whose tags start with the entry id; no callback is passed.
        transition = new FullscreenTransition(this, root, root,
                photo.id, null);
        transition.initialize(savedInstanceState);

    }

    @Override
    public void onBackPressed() {
        transition.animateExit();
    }

    @Override
    public void finish() {
        super.finish();
        transition.onFinish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
