package com.welnelin.unclouded.ui.lock;

import android.os.Bundle;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.ThemedActivity;
import com.welnelin.unclouded.ui.lock.widget.LockPatternView;
import com.welnelin.unclouded.ui.lock.widget.LockPatternView.DisplayMode;
import com.welnelin.unclouded.ui.lock.widget.LockPatternView.PatternCell;

import java.util.List;

/**
 * Asks for the stored pattern. A pattern whose hash matches the stored one
 * ({@code StorageDbManager.isPremium(hash)}) finishes with RESULT_OK; a wrong one is shown in the
 * error colour with a message, then cleared, and the screen stays. Back returns RESULT_CANCELED.
 * Takes no extras, so it serves both the settings screen and the lock on return from the
 * background. With no lock stored it returns RESULT_OK at once.
 */
public class ConfirmLockPattern extends ThemedActivity implements LockPatternView.OnPatternListener {

    /** How long a wrong pattern stays on screen. */
    private static final long CLEAR_PATTERN_DELAY = 2000;

    private TextView mHeader;
    private LockPatternView mPatternView;

    private final Runnable mClearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            mPatternView.clearPattern();
            mHeader.setText(R.string.lock_pattern_confirm_header);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LockCredentials.isLockSet()) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        setContentView(R.layout.activity_confirm_pattern);
        setTitle(R.string.lock_confirm_title);
        setResult(RESULT_CANCELED);

        mHeader = (TextView) findViewById(R.id.lockHeader);
        mPatternView = (LockPatternView) findViewById(R.id.lockPattern);
        mPatternView.setOnPatternListener(this);
    }

    @Override
    protected void onDestroy() {
        if (mPatternView != null) {
            mPatternView.removeCallbacks(mClearPatternRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void onPatternStart() {
        mPatternView.removeCallbacks(mClearPatternRunnable);
        mHeader.setText(R.string.lock_pattern_in_progress);
    }

    @Override
    public void onPatternCleared() {
        mPatternView.removeCallbacks(mClearPatternRunnable);
        mHeader.setText(R.string.lock_pattern_confirm_header);
    }

    @Override
    public void onPatternCellAdded(List<PatternCell> pattern) {
    }

    @Override
    public void onPatternDetected(List<PatternCell> pattern) {
        if (LockCredentials.matches(LockCredentials.hash(pattern))) {
            setResult(RESULT_OK);
            finish();
        } else {
            mPatternView.setDisplayMode(DisplayMode.Wrong);
            mHeader.setText(R.string.lock_pattern_confirm_wrong_entry);
            mPatternView.removeCallbacks(mClearPatternRunnable);
            mPatternView.postDelayed(mClearPatternRunnable, CLEAR_PATTERN_DELAY);
        }
    }
}
