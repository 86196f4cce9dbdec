package com.welnelin.unclouded.ui.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.settings.SettingsFragment;
import com.welnelin.unclouded.ui.ThemedActivity;

/**
 * Lists the screen lock types: none, pattern, PIN and password. A tap returns RESULT_OK with the
 * int extra {@link #EXTRA_LOCK_TYPE}, one of SettingsFragment.lockOff, lockPattern, lockPin or
 * lockPassword. Nothing is stored here; backing out returns RESULT_CANCELED.
 */
public class ChooseLockType extends ThemedActivity implements View.OnClickListener {

    public static final String EXTRA_LOCK_TYPE = "lockType";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_type);
        setTitle(R.string.lock_choose_type_title);

        // All four rows share onClick, which tells them apart by view id.
        findViewById(R.id.lockTypeOff).setOnClickListener(this);
        findViewById(R.id.lockTypePattern).setOnClickListener(this);
        findViewById(R.id.lockTypePin).setOnClickListener(this);
        findViewById(R.id.lockTypePassword).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int type;
        int id = v.getId();
        if (id == R.id.lockTypePattern) {
            type = SettingsFragment.lockPattern;
        } else if (id == R.id.lockTypePin) {
            type = SettingsFragment.lockPin;
        } else if (id == R.id.lockTypePassword) {
            type = SettingsFragment.lockPassword;
        } else {
            // lockTypeOff, and any view not matched above, means no lock.
            type = SettingsFragment.lockOff;
        }
        // Only the chosen type goes back in the result.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_LOCK_TYPE, type));
        finish();
    }
}
