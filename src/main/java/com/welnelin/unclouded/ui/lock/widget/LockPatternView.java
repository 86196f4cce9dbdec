/*
 * Draws a 3x3 grid of dots and turns one finger stroke into an ordered list of cells.
 * onSizeChanged fits the grid into the padded area. onTouchEvent maps each touch point to a cell,
 * links the cell once the finger nears its centre, and on lift hands a copy of the list to the
 * listener. onDraw paints the links, the line to the finger while drawing, and the nine dots. The
 * pattern list, the drawing and wrong flags and the finger position are shared by the touch and
 * draw code; each change is followed by invalidate to redraw.
 */
package com.welnelin.unclouded.ui.lock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.App;

import java.util.ArrayList;
import java.util.List;

/**
 * A square of 3x3 dots. One stroke of the finger links the dots it comes near; when the finger
 * is lifted the linked dots go to the {@link OnPatternListener}. The next touch clears them.
 */
public class LockPatternView extends View {

    public interface OnPatternListener {
        void onPatternDetected(List<PatternCell> pattern);
    }

    /** One dot; there is one instance a dot, so patterns compare with equals. */
    public static final class PatternCell {

        /**
         * Filled row by row: index i holds row i / 3 and column i % 3, so index 5 is row 1, column
         * 2.
         */
        private static final PatternCell[] cells = new PatternCell[9];

        static {
            for (int i = 0; i < 9; i++) {
                cells[i] = new PatternCell(i / 3, i % 3);
            }
        }

        public final int row;
        public final int column;

        private PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * Expects row and column in 0 to 2, so row * 3 + column lands in 0 to 8; for example, (2,
         * 1) gives index 7.
         */
        public static PatternCell of(int row, int column) {
            return cells[row * 3 + column];
        }
    }

    /**
     * The linked cells in the order the finger reached them, each at most once.
     */
    private final ArrayList<PatternCell> pattern = new ArrayList<PatternCell>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int patternColor;
    private OnPatternListener listener;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; cells are linked and the finger line
     * is drawn only while it is set.
     */
    private boolean drawing;
    /**
     * Set by setWrong and cleared by clearPattern, which also runs at the start of each new touch.
     */
    private boolean wrong;
    private float fingerX;
    private float fingerY;

    /** The grid: the largest square in the padded area, centred. */
    private float left;
    private float top;
    private float cellSize;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        patternColor = App.getThemeColor(context, R.attr.colorPrimary);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /** Shows the pattern drawn in red, as refused. */
    public void setWrong() {
        wrong = true;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        wrong = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As wide as the parent lets it be, and as high where the height is free.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float width = w - getPaddingLeft() - getPaddingRight();
        float height = h - getPaddingTop() - getPaddingBottom();
        // Example: 300 by 400 pixels with no padding gives cells of 100, left 0 and top 50, so the
        // 300-pixel grid sits centred in the height.
        cellSize = Math.min(width, height) / 3;
        left = getPaddingLeft() + (width - 3 * cellSize) / 2;
        top = getPaddingTop() + (height - 3 * cellSize) / 2;
    }

    private float x(PatternCell cell) {
        return left + (cell.column + 0.5f) * cellSize;
    }

    private float y(PatternCell cell) {
        return top + (cell.row + 0.5f) * cellSize;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            clearPattern();
            drawing = true;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        // floor is used instead of a cast so that points left of or above the grid give -1; a cast
        // would turn -0.5 into 0 and map them onto the first row or column.
        int column = (int) Math.floor((fingerX - left) / cellSize);
        int row = (int) Math.floor((fingerY - top) / cellSize);
        // Touches outside the grid still move the finger line but link nothing.
        if (drawing && row >= 0 && row < 3 && column >= 0 && column < 3) {
            PatternCell cell = PatternCell.of(row, column);
            // A dot is linked when the finger comes within a third of a cell of it.
            if (!pattern.contains(cell) && Math.hypot(fingerX - x(cell), fingerY - y(cell)) < cellSize / 3) {
                pattern.add(cell);
            }
        }
        // A non-empty pattern goes to the listener as a copy, so the listener keeps its list after
        // the next touch clears this one. A cancelled gesture or an empty pattern is dropped
        // without a call.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            drawing = false;
            if (action == MotionEvent.ACTION_CANCEL || pattern.isEmpty()) {
                pattern.clear();
            } else {
                listener.onPatternDetected(new ArrayList<PatternCell>(pattern));
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Links and linked dots turn red after setWrong and use the theme's primary colour
        // otherwise; unlinked dots are grey.
        int color = wrong ? Color.RED : patternColor;
        paint.setColor(color);
        // Line width and dot radius follow cellSize: for cells of 120 pixels, lines are 10 wide
        // and dots have a radius of 12.
        paint.setStrokeWidth(cellSize / 12);
        for (int i = 1; i < pattern.size(); i++) {
            canvas.drawLine(x(pattern.get(i - 1)), y(pattern.get(i - 1)), x(pattern.get(i)), y(pattern.get(i)), paint);
        }
        // The loose line from the last dot to the finger shows only while a stroke is under way.
        if (drawing && !pattern.isEmpty()) {
            PatternCell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(x(last), y(last), fingerX, fingerY, paint);
        }
        for (int i = 0; i < 9; i++) {
            PatternCell cell = PatternCell.of(i / 3, i % 3);
            paint.setColor(pattern.contains(cell) ? color : Color.GRAY);
            canvas.drawCircle(x(cell), y(cell), cellSize / 10, paint);
        }
    }
}
