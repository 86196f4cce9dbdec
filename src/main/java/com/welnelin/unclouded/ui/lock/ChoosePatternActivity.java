package com.welnelin.unclouded.ui.lock;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.settings.SettingsFragment;
import com.welnelin.unclouded.ui.ThemedActivity;
import com.welnelin.unclouded.ui.lock.widget.LockPatternView;
import com.welnelin.unclouded.ui.lock.widget.LockPatternView.DisplayMode;
import com.welnelin.unclouded.ui.lock.widget.LockPatternView.PatternCell;
import com.welnelin.unclouded.ui.lock.widget.PatternCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets a pattern lock: the user draws a pattern of at least {@link #MIN_PATTERN_CELLS} dots,
 * continues, draws it again and confirms. The lock is then stored here with
 * {@code StorageDbManager.saveMeta(SettingsFragment.lockPattern, hash)} (hash of the
 * PatternCodec string) and the result is RESULT_OK without data; SettingsFragment only refreshes
 * its summary. Cancelling returns RESULT_CANCELED and leaves the stored lock unchanged.
 */
public class ChoosePatternActivity extends ThemedActivity implements LockPatternView.OnPatternListener,
        View.OnClickListener {

    public static final int MIN_PATTERN_CELLS = 4;
    /** How long a refused pattern stays on screen. */
    private static final long CLEAR_PATTERN_DELAY = 2000;

    private static final String KEY_STAGE = "stage";
    private static final String KEY_CHOSEN_PATTERN = "chosenPattern";

    /** The steps of the flow, as in the platform's ChooseLockPattern. */
    private enum Stage {
        Introduction,
        ChoiceTooShort,
        FirstChoiceValid,
        NeedToConfirm,
        ConfirmWrong,
        ChoiceConfirmed
    }

    private TextView mHeader;
    private LockPatternView mPatternView;
    private Button mLeftButton;
    private Button mRightButton;

    private Stage mStage = Stage.Introduction;
    /** The first pattern drawn, once it is long enough. */
    private List<PatternCell> mChosenPattern;
    /** The left button reads "Retry" (restart) instead of "Cancel" (leave). */
    private boolean mLeftIsRetry;

    private final Runnable mClearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            mPatternView.clearPattern();
            if (mStage == Stage.ChoiceTooShort) {
                updateStage(Stage.Introduction);
            } else if (mStage == Stage.ConfirmWrong) {
                updateStage(Stage.NeedToConfirm);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_pattern);
        setTitle(R.string.lock_pattern_choose_title);
        setResult(RESULT_CANCELED);

        mHeader = (TextView) findViewById(R.id.lockHeader);
        mPatternView = (LockPatternView) findViewById(R.id.lockPattern);
        mLeftButton = (Button) findViewById(R.id.lockLeftButton);
        mRightButton = (Button) findViewById(R.id.lockRightButton);
        mPatternView.setOnPatternListener(this);
        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);

        Stage stage = Stage.Introduction;
        if (savedInstanceState != null) {
            String chosen = savedInstanceState.getString(KEY_CHOSEN_PATTERN);
            if (chosen != null) {
                mChosenPattern = PatternCodec.stringToPattern(chosen);
            }
            stage = Stage.values()[savedInstanceState.getInt(KEY_STAGE, 0)];
            // A refused pattern is not kept; its stage falls back to the one it came from.
            if (stage == Stage.ChoiceTooShort || mChosenPattern == null) {
                stage = Stage.Introduction;
            } else if (stage == Stage.ConfirmWrong) {
                stage = Stage.NeedToConfirm;
            }
            if (stage == Stage.FirstChoiceValid || stage == Stage.ChoiceConfirmed) {
                mPatternView.setPattern(DisplayMode.Correct, mChosenPattern);
            }
        }
        updateStage(stage);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_STAGE, mStage.ordinal());
        if (mChosenPattern != null) {
            outState.putString(KEY_CHOSEN_PATTERN, PatternCodec.patternToString(mChosenPattern));
        }
    }

    @Override
    protected void onDestroy() {
        mPatternView.removeCallbacks(mClearPatternRunnable);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == mLeftButton) {
            if (mLeftIsRetry) {
                mChosenPattern = null;
                mPatternView.clearPattern();
                updateStage(Stage.Introduction);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (v == mRightButton) {
            if (mStage == Stage.FirstChoiceValid) {
                updateStage(Stage.NeedToConfirm);
            } else if (mStage == Stage.ChoiceConfirmed) {
                saveChosenPatternAndFinish();
            }
        }
    }

    @Override
    public void onPatternStart() {
        mPatternView.removeCallbacks(mClearPatternRunnable);
        mHeader.setText(R.string.lock_pattern_in_progress);
        mLeftButton.setEnabled(false);
        mRightButton.setEnabled(false);
    }

    @Override
    public void onPatternCleared() {
        mPatternView.removeCallbacks(mClearPatternRunnable);
        // A touch that hit no dot, or a cancelled one, ends a refusal early; otherwise the
        // stage stays and its texts come back.
        if (mStage == Stage.ChoiceTooShort) {
            updateStage(Stage.Introduction);
        } else if (mStage == Stage.ConfirmWrong) {
            updateStage(Stage.NeedToConfirm);
        } else {
            updateStage(mStage);
        }
    }

    @Override
    public void onPatternCellAdded(List<PatternCell> pattern) {
    }

    @Override
    public void onPatternDetected(List<PatternCell> pattern) {
        if (mStage == Stage.NeedToConfirm || mStage == Stage.ConfirmWrong) {
            if (mChosenPattern == null) {
                throw new IllegalStateException("null chosen pattern in stage 'need to confirm'");
            }
            updateStage(mChosenPattern.equals(pattern) ? Stage.ChoiceConfirmed : Stage.ConfirmWrong);
        } else if (mStage == Stage.Introduction || mStage == Stage.ChoiceTooShort) {
            if (pattern.size() < MIN_PATTERN_CELLS) {
                updateStage(Stage.ChoiceTooShort);
            } else {
                mChosenPattern = new ArrayList<PatternCell>(pattern);
                updateStage(Stage.FirstChoiceValid);
            }
        }
    }

    /**
     * Shows the texts, buttons and pattern state of the given stage.
     */
    private void updateStage(Stage stage) {
        mStage = stage;
        switch (stage) {
            case Introduction:
                mHeader.setText(R.string.lock_pattern_intro);
                setButtons(false, R.string.lock_continue, false);
                mPatternView.enableInput();
                break;
            case ChoiceTooShort:
                mHeader.setText(getString(R.string.lock_pattern_too_short, MIN_PATTERN_CELLS));
                setButtons(true, R.string.lock_continue, false);
                mPatternView.enableInput();
                mPatternView.setDisplayMode(DisplayMode.Wrong);
                postClearPattern();
                break;
            case FirstChoiceValid:
                mHeader.setText(R.string.lock_pattern_recorded);
                setButtons(true, R.string.lock_continue, true);
                mPatternView.disableInput();
                break;
            case NeedToConfirm:
                mHeader.setText(R.string.lock_pattern_need_to_confirm);
                setButtons(false, R.string.lock_confirm, false);
                mPatternView.enableInput();
                mPatternView.clearPattern();
                break;
            case ConfirmWrong:
                mHeader.setText(R.string.lock_pattern_confirm_wrong);
                setButtons(false, R.string.lock_confirm, false);
                mPatternView.enableInput();
                mPatternView.setDisplayMode(DisplayMode.Wrong);
                postClearPattern();
                break;
            case ChoiceConfirmed:
                mHeader.setText(R.string.lock_pattern_confirmed);
                setButtons(false, R.string.lock_confirm, true);
                mPatternView.disableInput();
                break;
        }
    }

    private void setButtons(boolean leftIsRetry, int rightText, boolean rightEnabled) {
        mLeftIsRetry = leftIsRetry;
        mLeftButton.setText(leftIsRetry ? R.string.retry : R.string.cancel);
        mLeftButton.setEnabled(true);
        mRightButton.setText(rightText);
        mRightButton.setEnabled(rightEnabled);
    }

    private void postClearPattern() {
        mPatternView.removeCallbacks(mClearPatternRunnable);
        mPatternView.postDelayed(mClearPatternRunnable, CLEAR_PATTERN_DELAY);
    }

    private void saveChosenPatternAndFinish() {
        LockCredentials.save(SettingsFragment.lockPattern, LockCredentials.hash(mChosenPattern));
        setResult(RESULT_OK);
        finish();
    }
}
