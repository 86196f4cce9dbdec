/*
 * Hosts a DuplicateDetailsFragment built from the title and size intent extras, under an action
 * bar whose up arrow closes the activity.
 */
package com.welnelin.unclouded.ui.duplicates;

import android.os.Bundle;
import android.app.Activity;
import android.view.MenuItem;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.App;

/**
 * Displays the details of a duplicate file group.
 */
public class DuplicateDetailsItemActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // take it on.
        App.applyThemeDefault(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicates_details);

        final String title = getIntent().getStringExtra("extra_title");
        // A missing size extra falls back to 0.
        final long size = getIntent().getLongExtra("extra_size", 0L);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.duplicate_details);

        // On recreation the fragment manager restores the earlier fragment, so a new one is added
        // only on a first start; otherwise two would be stacked in the frame.
        if (savedInstanceState == null) {
            DuplicateDetailsFragment detailsFragment =
                DuplicateDetailsFragment.newInstance(title, size);
            getFragmentManager().beginTransaction()
                .add(R.id.activityDupsDetailsFrame, detailsFragment)
                .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes, which returns to whatever screen started this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
