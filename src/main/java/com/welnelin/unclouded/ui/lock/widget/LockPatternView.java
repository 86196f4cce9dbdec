package com.welnelin.unclouded.ui.lock.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots the user connects by dragging a finger, in the manner of the AOSP lock
 * pattern view. Dots, the connecting lines and the finger trail are drawn with plain Canvas
 * calls. Finished patterns are reported through {@link OnPatternListener}.
 */
public class LockPatternView extends View {

    /** Time each cell takes in {@link DisplayMode#Animate}. */
    private static final int MILLIS_PER_CIRCLE_ANIMATING = 700;
    /** Share of a cell's size around its centre that counts as a hit. */
    private static final float HIT_FACTOR = 0.6f;
    /** Size the view asks for when its parent leaves the size open. */
    private static final int DEFAULT_SIZE_DP = 280;

    /**
     * How the current pattern is shown.
     */
    public enum DisplayMode {
        /** The pattern drawn is correct (or still being drawn). */
        Correct,
        /** The pattern is replayed cell by cell. */
        Animate,
        /** The pattern is wrong. */
        Wrong
    }

    /**
     * Receives the progress of a pattern being drawn.
     */
    public interface OnPatternListener {

        /** A new pattern has begun. */
        void onPatternStart();

        /** The pattern was cleared. */
        void onPatternCleared();

        /** A cell was added to the pattern being drawn. */
        void onPatternCellAdded(List<PatternCell> pattern);

        /** The finger was lifted with a pattern of at least one cell. */
        void onPatternDetected(List<PatternCell> pattern);
    }

    /**
     * One dot of the grid. There is a single shared instance per position, so cells and lists
     * of cells can be compared with {@code equals}.
     */
    public static final class PatternCell {

        private static final PatternCell[][] sCells = new PatternCell[3][3];

        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    sCells[i][j] = new PatternCell(i, j);
                }
            }
        }

        public final int row;
        public final int column;

        private PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        /**
         * Returns the cell at the given position.
         *
         * @throws IllegalArgumentException if row or column is not in 0..2
         */
        public static PatternCell of(int row, int column) {
            if (row < 0 || row > 2) {
                throw new IllegalArgumentException("row must be in range 0-2");
            }
            if (column < 0 || column > 2) {
                throw new IllegalArgumentException("column must be in range 0-2");
            }
            return sCells[row][column];
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    private final ArrayList<PatternCell> mPattern = new ArrayList<PatternCell>(9);
    /** Which cells are in {@link #mPattern}, for quick lookup. */
    private final boolean[][] mPatternDrawLookup = new boolean[3][3];

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mCurrentPath = new Path();

    private OnPatternListener mOnPatternListener;
    private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
    private boolean mInputEnabled = true;
    private boolean mInStealthMode;
    private boolean mPatternInProgress;
    private float mInProgressX = -1;
    private float mInProgressY = -1;
    private long mAnimatingPeriodStart;

    /** The grid is the largest square that fits the content area, centred in it. */
    private float mGridLeft;
    private float mGridTop;
    private float mCellSize;

    private final float mDotRadius;
    private final float mDotRadiusActivated;
    private int mRegularColor;
    private int mSuccessColor;
    private int mErrorColor = 0xFFF44336;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        float density = getResources().getDisplayMetrics().density;
        mDotRadius = 6 * density;
        mDotRadiusActivated = 14 * density;

        // Colours follow the theme: accent for a correct pattern, secondary text for idle dots.
        TypedArray a = context.obtainStyledAttributes(new int[] {
                android.R.attr.colorAccent, android.R.attr.textColorSecondary });
        mSuccessColor = a.getColor(0, 0xFF0288D1);
        mRegularColor = a.getColor(1, Color.GRAY);
        a.recycle();

        mDotPaint.setStyle(Paint.Style.FILL);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeWidth(4 * density);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    /** Sets the colours of idle dots, of a correct pattern and of a wrong one. */
    public void setColors(int regularColor, int successColor, int errorColor) {
        mRegularColor = regularColor;
        mSuccessColor = successColor;
        mErrorColor = errorColor;
        invalidate();
    }

    /** In stealth mode a pattern being drawn is not shown; a wrong one still is. */
    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    public boolean isInStealthMode() {
        return mInStealthMode;
    }

    /** Stops the view from reacting to touches; the pattern shown stays. */
    public void disableInput() {
        mInputEnabled = false;
    }

    public void enableInput() {
        mInputEnabled = true;
    }

    public boolean isInputEnabled() {
        return mInputEnabled;
    }

    /** Returns a copy of the current pattern. */
    public List<PatternCell> getPattern() {
        return new ArrayList<PatternCell>(mPattern);
    }

    public DisplayMode getDisplayMode() {
        return mPatternDisplayMode;
    }

    /**
     * Shows the given pattern in the given mode, replacing what is drawn.
     */
    public void setPattern(DisplayMode displayMode, List<PatternCell> pattern) {
        mPattern.clear();
        mPattern.addAll(pattern);
        mPatternInProgress = false;
        setDisplayMode(displayMode);
    }

    /**
     * Changes how the current pattern is shown. {@link DisplayMode#Animate} needs a pattern.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        mPatternDisplayMode = displayMode;
        if (displayMode == DisplayMode.Animate) {
            if (mPattern.isEmpty()) {
                throw new IllegalStateException("you must have a pattern to animate if you want to set the display mode to animate");
            }
            mAnimatingPeriodStart = SystemClock.elapsedRealtime();
            PatternCell first = mPattern.get(0);
            mInProgressX = getCenterXForColumn(first.column);
            mInProgressY = getCenterYForRow(first.row);
            clearPatternDrawLookup();
        } else {
            // An animation may have left only part of the pattern marked.
            clearPatternDrawLookup();
            for (PatternCell cell : mPattern) {
                mPatternDrawLookup[cell.row][cell.column] = true;
            }
        }
        invalidate();
    }

    /** Clears the pattern and shows the empty grid. */
    public void clearPattern() {
        resetPattern();
    }

    private void resetPattern() {
        mPattern.clear();
        clearPatternDrawLookup();
        mPatternDisplayMode = DisplayMode.Correct;
        mPatternInProgress = false;
        invalidate();
    }

    private void clearPatternDrawLookup() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                mPatternDrawLookup[i][j] = false;
            }
        }
    }

    private void notifyPatternStarted() {
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternStart();
        }
    }

    private void notifyCellAdded() {
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCellAdded(getPattern());
        }
    }

    private void notifyPatternDetected() {
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternDetected(getPattern());
        }
    }

    private void notifyPatternCleared() {
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCleared();
        }
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return Math.max(super.getSuggestedMinimumWidth(), dp(DEFAULT_SIZE_DP));
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return Math.max(super.getSuggestedMinimumHeight(), dp(DEFAULT_SIZE_DP));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveMeasured(widthMeasureSpec, getSuggestedMinimumWidth());
        int height = resolveMeasured(heightMeasureSpec, getSuggestedMinimumHeight());
        setMeasuredDimension(width, height);
    }

    private static int resolveMeasured(int measureSpec, int desired) {
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                return desired;
            case MeasureSpec.AT_MOST:
                return Math.min(specSize, desired);
            default:
                return specSize;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int width = w - getPaddingLeft() - getPaddingRight();
        int height = h - getPaddingTop() - getPaddingBottom();
        float size = Math.max(0, Math.min(width, height));
        mCellSize = size / 3f;
        mGridLeft = getPaddingLeft() + (width - size) / 2f;
        mGridTop = getPaddingTop() + (height - size) / 2f;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private float getCenterXForColumn(int column) {
        return mGridLeft + column * mCellSize + mCellSize / 2f;
    }

    private float getCenterYForRow(int row) {
        return mGridTop + row * mCellSize + mCellSize / 2f;
    }

    /** Returns the row hit by y, or -1 when y is between the hit areas. */
    private int getRowHit(float y) {
        float hitSize = mCellSize * HIT_FACTOR;
        float offset = mGridTop + (mCellSize - hitSize) / 2f;
        for (int i = 0; i < 3; i++) {
            float hitTop = offset + mCellSize * i;
            if (y >= hitTop && y <= hitTop + hitSize) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the column hit by x, or -1 when x is between the hit areas. */
    private int getColumnHit(float x) {
        float hitSize = mCellSize * HIT_FACTOR;
        float offset = mGridLeft + (mCellSize - hitSize) / 2f;
        for (int i = 0; i < 3; i++) {
            float hitLeft = offset + mCellSize * i;
            if (x >= hitLeft && x <= hitLeft + hitSize) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the not yet used cell under the point, or null. */
    private PatternCell checkForNewHit(float x, float y) {
        int row = getRowHit(y);
        if (row < 0) {
            return null;
        }
        int column = getColumnHit(x);
        if (column < 0) {
            return null;
        }
        if (mPatternDrawLookup[row][column]) {
            return null;
        }
        return PatternCell.of(row, column);
    }

    /**
     * Adds the cell under the point, if any. A cell passed over in a straight line between the
     * last cell and the new one is added first, as on the platform lock screen.
     */
    private PatternCell detectAndAddHit(float x, float y) {
        PatternCell cell = checkForNewHit(x, y);
        if (cell == null) {
            return null;
        }
        if (!mPattern.isEmpty()) {
            PatternCell last = mPattern.get(mPattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            int fillRow = last.row;
            int fillColumn = last.column;
            if (Math.abs(dRow) == 2 && Math.abs(dColumn) != 1) {
                fillRow = last.row + (dRow > 0 ? 1 : -1);
            }
            if (Math.abs(dColumn) == 2 && Math.abs(dRow) != 1) {
                fillColumn = last.column + (dColumn > 0 ? 1 : -1);
            }
            if (!mPatternDrawLookup[fillRow][fillColumn]) {
                addCellToPattern(PatternCell.of(fillRow, fillColumn));
            }
        }
        addCellToPattern(cell);
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        return cell;
    }

    private void addCellToPattern(PatternCell cell) {
        mPatternDrawLookup[cell.row][cell.column] = true;
        mPattern.add(cell);
        notifyCellAdded();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mInputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handleActionDown(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                handleActionMove(event);
                return true;
            case MotionEvent.ACTION_UP:
                handleActionUp();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mPatternInProgress) {
                    resetPattern();
                    notifyPatternCleared();
                }
                return true;
            default:
                return false;
        }
    }

    private void handleActionDown(MotionEvent event) {
        resetPattern();
        float x = event.getX();
        float y = event.getY();
        PatternCell hit = detectAndAddHit(x, y);
        if (hit != null) {
            mPatternInProgress = true;
            mPatternDisplayMode = DisplayMode.Correct;
            notifyPatternStarted();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        } else {
            mPatternInProgress = false;
            notifyPatternCleared();
        }
        mInProgressX = x;
        mInProgressY = y;
        invalidate();
    }

    private void handleActionMove(MotionEvent event) {
        int historySize = event.getHistorySize();
        for (int i = 0; i < historySize + 1; i++) {
            float x = i < historySize ? event.getHistoricalX(i) : event.getX();
            float y = i < historySize ? event.getHistoricalY(i) : event.getY();
            int before = mPattern.size();
            PatternCell hit = detectAndAddHit(x, y);
            if (hit != null && before == 0) {
                // The finger went down between dots and has reached the first one now.
                mPatternInProgress = true;
                mPatternDisplayMode = DisplayMode.Correct;
                notifyPatternStarted();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            mInProgressX = x;
            mInProgressY = y;
        }
        invalidate();
    }

    private void handleActionUp() {
        if (!mPattern.isEmpty()) {
            mPatternInProgress = false;
            notifyPatternDetected();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final ArrayList<PatternCell> pattern = mPattern;
        final int count = pattern.size();
        final boolean[][] drawLookup = mPatternDrawLookup;

        if (mPatternDisplayMode == DisplayMode.Animate) {
            // Replays the pattern: one more cell every period, then a pause with the whole
            // pattern, then again from the start.
            final int oneCycle = (count + 1) * MILLIS_PER_CIRCLE_ANIMATING;
            final int spotInCycle = (int) (SystemClock.elapsedRealtime() - mAnimatingPeriodStart) % oneCycle;
            final int numCircles = spotInCycle / MILLIS_PER_CIRCLE_ANIMATING;
            clearPatternDrawLookup();
            for (int i = 0; i < numCircles; i++) {
                PatternCell cell = pattern.get(i);
                drawLookup[cell.row][cell.column] = true;
            }
            final boolean needToUpdateInProgressPoint = numCircles > 0 && numCircles < count;
            if (needToUpdateInProgressPoint) {
                final float percentageOfNextCircle =
                        ((float) (spotInCycle % MILLIS_PER_CIRCLE_ANIMATING)) / MILLIS_PER_CIRCLE_ANIMATING;
                PatternCell currentCell = pattern.get(numCircles - 1);
                PatternCell nextCell = pattern.get(numCircles);
                float centerX = getCenterXForColumn(currentCell.column);
                float centerY = getCenterYForRow(currentCell.row);
                mInProgressX = centerX + percentageOfNextCircle * (getCenterXForColumn(nextCell.column) - centerX);
                mInProgressY = centerY + percentageOfNextCircle * (getCenterYForRow(nextCell.row) - centerY);
            }
            postInvalidateOnAnimation();
        }

        final boolean showPattern = !mInStealthMode || mPatternDisplayMode == DisplayMode.Wrong;
        final int patternColor = mPatternDisplayMode == DisplayMode.Wrong ? mErrorColor : mSuccessColor;

        if (showPattern) {
            mPathPaint.setColor(patternColor);
            mPathPaint.setAlpha(128);
            mCurrentPath.rewind();
            boolean anyCircles = false;
            for (int i = 0; i < count; i++) {
                PatternCell cell = pattern.get(i);
                // Only cells drawn so far; the animation may not have reached all of them.
                if (!drawLookup[cell.row][cell.column]) {
                    break;
                }
                anyCircles = true;
                float centerX = getCenterXForColumn(cell.column);
                float centerY = getCenterYForRow(cell.row);
                if (i == 0) {
                    mCurrentPath.moveTo(centerX, centerY);
                } else {
                    mCurrentPath.lineTo(centerX, centerY);
                }
            }
            if ((mPatternInProgress || mPatternDisplayMode == DisplayMode.Animate) && anyCircles) {
                mCurrentPath.lineTo(mInProgressX, mInProgressY);
            }
            canvas.drawPath(mCurrentPath, mPathPaint);
        }

        for (int i = 0; i < 3; i++) {
            float centerY = getCenterYForRow(i);
            for (int j = 0; j < 3; j++) {
                float centerX = getCenterXForColumn(j);
                if (showPattern && drawLookup[i][j]) {
                    mDotPaint.setColor(patternColor);
                    mDotPaint.setAlpha(64);
                    canvas.drawCircle(centerX, centerY, mDotRadiusActivated, mDotPaint);
                    mDotPaint.setAlpha(255);
                    canvas.drawCircle(centerX, centerY, mDotRadius, mDotPaint);
                } else {
                    mDotPaint.setColor(mRegularColor);
                    canvas.drawCircle(centerX, centerY, mDotRadius, mDotPaint);
                }
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, PatternCodec.patternToString(mPattern),
                mPatternDisplayMode.ordinal(), mInputEnabled, mInStealthMode);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        final SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // An animation restarts rather than resuming; a pattern being drawn is shown finished.
        setPattern(DisplayMode.Correct, PatternCodec.stringToPattern(ss.serializedPattern));
        if (!mPattern.isEmpty()) {
            setDisplayMode(DisplayMode.values()[ss.displayMode]);
        }
        mInputEnabled = ss.inputEnabled;
        mInStealthMode = ss.inStealthMode;
    }

    /**
     * The pattern and flags kept across a configuration change.
     */
    private static class SavedState extends BaseSavedState {

        final String serializedPattern;
        final int displayMode;
        final boolean inputEnabled;
        final boolean inStealthMode;

        SavedState(Parcelable superState, String serializedPattern, int displayMode,
                   boolean inputEnabled, boolean inStealthMode) {
            super(superState);
            this.serializedPattern = serializedPattern;
            this.displayMode = displayMode;
            this.inputEnabled = inputEnabled;
            this.inStealthMode = inStealthMode;
        }

        private SavedState(Parcel in) {
            super(in);
            serializedPattern = in.readString();
            displayMode = in.readInt();
            inputEnabled = in.readInt() != 0;
            inStealthMode = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(serializedPattern);
            dest.writeInt(displayMode);
            dest.writeInt(inputEnabled ? 1 : 0);
            dest.writeInt(inStealthMode ? 1 : 0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
