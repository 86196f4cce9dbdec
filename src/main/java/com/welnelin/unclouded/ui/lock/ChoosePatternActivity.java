package com.welnelin.unclouded.ui.lock;

import android.os.Bundle;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.settings.SettingsFragment;
import com.welnelin.unclouded.ui.lock.widget.LockPatternView.PatternCell;

import java.util.List;

/**
 * Sets a pattern lock: a pattern of at least four dots, drawn twice the same. It is stored with
 * StorageDbManager.saveMeta(SettingsFragment.lockPattern, hash) and the result is RESULT_OK.
 * Back returns RESULT_CANCELED and leaves the stored lock as it was.
 */
public class ChoosePatternActivity extends ConfirmLockPattern {

    private static final int MIN_DOTS = 4;

    /** The first pattern once it is taken; the second must be the same. */
    private List<PatternCell> first;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.lock_pattern_choose_title);
        header.setText(R.string.lock_pattern_intro);
    }

    @Override
    public void onPatternDetected(List<PatternCell> pattern) {
        // Length is checked on the first drawing only; the second drawing just has to equal the
        // first.
        if (first == null && pattern.size() < MIN_DOTS) {
            refuse(R.string.lock_pattern_too_short);
        } else if (first == null) {
            // The view hands over a copy, so later strokes do not change the list kept here.
            first = pattern;
            patternView.clearPattern();
            header.setText(R.string.lock_pattern_again);
        } else if (first.equals(pattern)) {
            StorageDbManager.getInstance().saveMeta(SettingsFragment.lockPattern, hash(pattern));
            setResult(RESULT_OK);
            finish();
        } else {
            // A differing second drawing keeps first, so only the second drawing is asked for
            // again.
            refuse(R.string.lock_differ);
        }
    }
}
