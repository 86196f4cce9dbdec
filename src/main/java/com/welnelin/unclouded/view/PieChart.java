/*
 * Draws a ring chart of ChartEntry slices, each arc spanning its percentage times 3.6 degrees
 * clockwise from twelve o'clock, with the selected slice also outlined by a thinner outer arc.
 * setValues restarts a sweep animation: each onDraw grows sweepAngle by 320 degrees per second of
 * time measured with the shared AnimationClock and requests another frame. Once the previous
 * frame's sweep had already passed 360, the selected entry's title and subtitle are drawn in the
 * centre and no further frame is requested. setSelected sets the sweep to a full turn.
 */
package com.welnelin.unclouded.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.App;

import java.util.LinkedList;
import java.util.List;

public class PieChart extends View {

    private Paint arcPaint;
    private Paint textPaint;


    private int chartWidth;
    private int chartHeight;
    private float centerX;
    private float centerY;

    private RectF sliceBounds;
    private RectF selectedBounds;

    private Paint selectedPaint;
    /**
     * Index into slices; once the sweep is complete onDraw calls slices.get(selectedIndex), so it
     * must be a valid index by then.
     */
    public int selectedIndex;

    private List<ChartEntry> slices;
    /**
     * Degrees of the ring revealed so far, 0 when setValues starts the animation; every arc is
     * clipped to it.
     */
    private float sweepAngle;
    /**
     * Set by setValues so the next frame restarts the clock instead of counting time since some
     * earlier frame.
     */
    private boolean animating;

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PieChart(Context context) {
        super(context);
        // Unlike the other constructors, this one reads no styled attributes.
        initPaints(context);
    }

    private void initPaints(Context context) {
        slices = new LinkedList<ChartEntry>();

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.FILL);
        arcPaint.setStyle(Paint.Style.STROKE);
        // Ring thickness of 20 dp; onDraw insets the slice bounds by half of it so the stroke
        // stays inside the selection ring.
        arcPaint.setStrokeWidth(dpToPx(20));

        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(dpToPx(3));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40,
                getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(App.getThemeColor(context, R.attr.light_text_color));

        sweepAngle = 360;
    }

    private void init(Context context, AttributeSet attrs) {
        initPaints(context);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                com.welnelin.unclouded.R.styleable.PieChart, 0, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // Square of the smaller spec size, ignoring spec modes; if one size is 0 the larger is
        // used, so sizes 400 and 0 give a 400 by 400 view.
        int chartDimension = Math.min(width, height);
        if (chartDimension == 0) {
            chartDimension = Math.max(width, height);
        }
        setMeasuredDimension(chartDimension, chartDimension);
    }

    public void setValues(List<ChartEntry> values) {
        animating = true;
        slices = values;
        sweepAngle = 0;
        // The first frame is requested 10 ms later; onDraw drives the animation from then on.
        postInvalidateDelayed(10);
    }

    public void setShowText(boolean showText) {

    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    public void setSelected(int idx) {
        this.selectedIndex = idx;
        sweepAngle = 360;
        // Restarting the clock keeps idle time since the last frame from being added to the sweep.
        AnimationClock.INSTANCE.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(slices == null || slices.size() == 0) return;

        chartWidth = getWidth() > 0 ? getWidth() : canvas.getWidth();
        chartHeight = getHeight() > 0 ? getHeight() : canvas.getHeight();

        final float paddingLeft = getPaddingLeft() + 0.f;
        final float paddingRight = getPaddingRight() + 0.f;
        final float paddingTop = getPaddingTop() + 0.f;
        final float paddingBottom = getPaddingBottom() + 0.f;

        chartWidth -=  paddingLeft;
        chartWidth -=  paddingRight;
        chartHeight -= paddingTop;
        chartHeight -= paddingBottom;
        // Radius is 48% of the smaller padded side; e.g. a 400 px square with no padding gives 192
        // px around a centre at 200, 200.
        final float radius = 0.48f * Math.min(chartWidth, chartHeight);
        centerX = chartWidth / 2 + getPaddingLeft() + 0.f;
        centerY = chartHeight / 2 + getPaddingTop() + 0.f;

        float selectedHalfWidth = selectedPaint.getStrokeWidth()/2.0f;

        if (selectedBounds == null) {
            selectedBounds = new RectF();
        }
        selectedBounds.top = centerY - (radius - selectedHalfWidth);
        selectedBounds.bottom = centerY + (radius - selectedHalfWidth);
        selectedBounds.left = centerX - (radius - selectedHalfWidth);
        selectedBounds.right = centerX + (radius - selectedHalfWidth);
        float arcHalfWidth = arcPaint.getStrokeWidth() / 2.0f;
        // The slice ring sits inside the selection ring with an 8 dp gap; at density 1 the inset
        // is 1.5 + 10 + 8 = 19.5, so the slice stroke is centred 172.5 px from the centre of a 192
        // px chart.
        final float sliceInset = selectedHalfWidth + arcHalfWidth + dpToPx(8);
        if (sliceBounds == null) {
            sliceBounds = new RectF();
        }
        sliceBounds.top = centerY - radius + sliceInset;
        sliceBounds.bottom = centerY + radius - sliceInset;
        sliceBounds.left = centerX - radius + sliceInset;
        sliceBounds.right = centerX + radius - sliceInset;

        float angle = 0.f;
        final int spacer = 4;
        int i = 0;
        for (ChartEntry slice : slices) {
            // Each arc is capped at what remains of the sweep, 4 degrees are dropped at its start
            // to leave gaps, and the -90 shift moves 0 to the top. Example: a 25% slice starting
            // at 90 degrees with the sweep at 100 draws 6 degrees from 94 to 100 degrees clockwise
            // from the top.
            float arcLength = Math.min(slice.percentage * 3.6f, sweepAngle - angle);
            // Slices that start beyond the current sweep are not drawn, yet angle still advances
            // past them.
            if (angle <= sweepAngle) {
                arcPaint.setColor(slice.color);
                canvas.drawArc(sliceBounds, angle + spacer - 90.f,
                        arcLength - spacer, false, arcPaint);

                if (i == selectedIndex) {
                    selectedPaint.setColor(slice.color);
                    canvas.drawArc(selectedBounds, angle + spacer - 90.f,
                            arcLength - spacer, false, selectedPaint);
                }
            }
            angle += slice.percentage * 3.6f;
            ++i;
        }

        // The centre text depends on the sweep before this frame's advance, so it appears on the
        // frame after the sweep passes 360.
        float oldAngle = sweepAngle;

        if (animating) {
            AnimationClock.INSTANCE.reset();
            animating = false;
        }

        // Advance the sweep by the time elapsed since the previous frame
        AnimationClock clock = AnimationClock.INSTANCE;
        // Seconds since the previous frame; e.g. 16 ms adds 5.12 degrees, so a full ring takes
        // about 1.1 s.
        clock.elapsed = (float) ((System.currentTimeMillis() - clock.startTime) / 1000.0);
        clock.startTime = System.currentTimeMillis();
        sweepAngle += clock.elapsed * 320;

        if (oldAngle > 360) {

            // The title is drawn at 34 dp just below the centre and the subtitle at 12 dp beneath
            // it.
            ChartEntry slice = slices.get(selectedIndex);

            textPaint.setTextSize(dpToPx(34));
            canvas.drawText(slice.title, centerX, centerY + dpToPx(8), textPaint);

            textPaint.setTextSize(dpToPx(12));
            canvas.drawText(slice.subtitle, centerX, centerY + textPaint.getTextSize() + dpToPx(12),
                    textPaint);
        } else {
            // Frames keep being requested while the sweep is in progress.
            postInvalidate();
        }
    }
}
