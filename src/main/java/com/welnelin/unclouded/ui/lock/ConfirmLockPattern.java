package com.welnelin.unclouded.ui.lock;

import android.os.Bundle;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.ui.ThemedActivity;
import com.welnelin.unclouded.ui.lock.widget.LockPatternView;
import com.welnelin.unclouded.ui.lock.widget.LockPatternView.PatternCell;
import com.welnelin.unclouded.ui.lock.widget.PatternCodec;

import java.util.List;

/**
 * Asks for the pattern lock. The stored pattern finishes with RESULT_OK; another one is shown
 * as wrong and the screen stays. Back returns RESULT_CANCELED. ChoosePatternActivity takes the
 * same screen to set a new pattern.
 */
public class ConfirmLockPattern extends ThemedActivity implements LockPatternView.OnPatternListener {

    protected TextView header;
    protected LockPatternView patternView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern);
        setTitle(R.string.lock_confirm_title);
        header = (TextView) findViewById(R.id.lockHeader);
        patternView = (LockPatternView) findViewById(R.id.lockPattern);
        // Each finished stroke arrives in onPatternDetected.
        patternView.setOnPatternListener(this);
    }

    /** The hash a pattern is stored by: that of its PatternCodec string. */
    static int hash(List<PatternCell> pattern) {
        // ChoosePatternActivity stores the pattern with this same hash, so both sides must go
        // through it.
        return PatternCodec.patternToString(pattern).hashCode();
    }

    @Override
    public void onPatternDetected(List<PatternCell> pattern) {
        // The hash of the lock is kept in the meta row's isPremium column.
        if (StorageDbManager.getInstance().matchesLockHash(hash(pattern))) {
            setResult(RESULT_OK);
            finish();
        } else {
            // The refused pattern stays drawn in red until the next touch clears it.
            refuse(R.string.lock_wrong);
        }
    }

    /** Shows the pattern drawn as wrong, and why. */
    protected void refuse(int reason) {
        patternView.setWrong();
        header.setText(reason);
    }
}
