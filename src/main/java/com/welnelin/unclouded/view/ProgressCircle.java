/*
 * Draws a circular progress indicator: a translucent white track, a blurred shadow around it and a
 * primary-coloured arc. While progress is below 0.1 it is indeterminate: a ValueAnimator turns a
 * 30 degree arc through a full circle every 2 seconds, invalidating on each update. From 0.1 on, a
 * static arc covering progress percent of the circle is drawn from the spinner's last angle. The
 * animator is stopped when the view is hidden, detached or given progress, and restarted when it
 * becomes visible with low progress. onSizeChanged caches the circle geometry that onDraw reads
 * after translating the canvas.
 */
package com.welnelin.unclouded.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.App;

public class ProgressCircle extends View {

    private Paint trackPaint;
    private Paint progressPaint;
    private Paint centerPaint;

    private int viewWidth;
    private int viewHeight;

    private float centerX;
    private float centerY;
    private float radius;

    private RectF arcBounds;
    private float sweepAngle;

    /**
     * In percent from 0 to 100; onDraw derives sweepAngle from it on every frame.
     */
    private float progress;
    private float padding;
    private Paint shadowPaint;
    private float shadowRadius;
    private float offsetX;
    private float offsetY;
    private float totalWidth;
    private float totalHeight;
    private Paint ringShadowPaint;
    /**
     * Current animator value between -90 and 270 degrees; startAngle keeps the last one drawn so
     * the determinate arc starts where the spinner was.
     */
    private float animatedAngle;
    private float startAngle;

    /**
     * startAnimation always replaces this with a new animator; stopAnimation sets it to null after
     * cancelling a running one.
     */
    private ValueAnimator animator;

    public ProgressCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public ProgressCircle(Context context) {
        super(context);
        initPaints(context);
    }

    private void initPaints(Context context) {
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(dpToPx(4));
        // Track and shadows use alpha 0x80, about half opacity.
        trackPaint.setColor(Color.argb(0x80, 0xFF, 0xFF, 0xFF));

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(dpToPx(4));
        progressPaint.setColor(App.getThemeColor(context, R.attr.colorPrimary));

        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(App.getThemeColor(context, R.attr.colorPrimary));
        padding = dpToPx(10);

        shadowRadius = dpToPx(3.25f);
        // The OUTER blur draws only outside the shape, 3.25 dp wide; onSizeChanged reserves this
        // width on every side of the circle.
        final BlurMaskFilter shadowMask = new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.OUTER);
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.argb(0x80, 0, 0, 0));
        shadowPaint.setMaskFilter(shadowMask);

        ringShadowPaint = new Paint();
        ringShadowPaint.setStyle(Paint.Style.STROKE);
        ringShadowPaint.setStrokeWidth(dpToPx(4));
        ringShadowPaint.setAntiAlias(true);
        ringShadowPaint.setColor(Color.argb(0x80, 0, 0, 0));
        ringShadowPaint.setMaskFilter(new BlurMaskFilter(dpToPx(2),
                BlurMaskFilter.Blur.OUTER));

        arcBounds = new RectF();
        progress = 0;
        // Progress starts at 0, below the threshold, so the spinner runs from construction.
        startAnimation();

        // BlurMaskFilter needs software rendering on many Android versions, so the view is drawn
        // in a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    private void startAnimation() {
        // An earlier running animator is cancelled before it is replaced.
        if (this.animator != null) {
            stopAnimation();
        }
        this.animator = new ValueAnimator();

        animator.setFloatValues(-90, 270);
        animator.setDuration(2000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The update callback cancels the animator itself once the view is hidden, so it
                // stops even without a visibility call.
                if (getContext() == null || getVisibility() != VISIBLE) {
                    stopAnimation();
                } else {
                    animatedAngle = (Float) ProgressCircle.this.animator.getAnimatedValue();
                    postInvalidate();
                }
            }
        });
        animator.start();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Both visibility hooks follow one rule: hidden stops the spinner, visible restarts it
        // only while progress is below 0.1.
        if (visibility != VISIBLE) {
            stopAnimation();
        } else if (progress < 0.1f) {
            startAnimation();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // This also fires when an ancestor's visibility changes; visibility is the new value of
        // changedView.
        super.onVisibilityChanged(changedView, visibility);

        if (visibility != VISIBLE) {
            stopAnimation();
        } else if (progress < 0.1f) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here keeps the infinitely repeating animator from running after the view
        // leaves the window.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    private void stopAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // Below 0.1 counts as no progress and restarts the spinner; otherwise the listeners are
        // removed and the spinner stopped so the arc stays still, e.g. setProgress(25) gives a 90
        // degree arc.
        if (progress < 0.1f) {
            startAnimation();
        } else {
            if (this.animator != null) {
                this.animator.removeAllListeners();
                this.animator.removeAllUpdateListeners();
            }
            stopAnimation();
            postInvalidate();
        }
    }

    private float dpToPx(float dp) {
        // Density scaling; e.g. 4 dp at density 3 is 12 px.
        return getResources().getDisplayMetrics().density * dp;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Padding, inner padding and shadow blur are reserved on both sides, and the circle is
        // placed in a local space that onDraw shifts by offsetX and offsetY. Example at density 1
        // with no view padding: width 200 minus 26.5 is stored as 173, giving radius 86.5, centre
        // 86.5 and an offset of 13.25.
        totalWidth = getPaddingLeft() + getPaddingRight() + padding * 2 + 2 * shadowRadius;
        totalHeight = getPaddingTop() + getPaddingBottom() + padding * 2 + 2 * shadowRadius;
        offsetX = getPaddingLeft() + padding + shadowRadius;
        offsetY = getPaddingTop() + padding + shadowRadius;

        viewWidth = w;
        viewHeight = h;

        viewWidth -= totalWidth;
        viewHeight -= totalHeight;

        radius = Math.min(viewWidth, viewHeight) / 2.f;
        centerX = viewWidth / 2.f;
        centerY = viewHeight / 2.f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Percent to degrees: progress 25 gives 90.
        sweepAngle = progress / 100 * 360;

        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        canvas.save();

        canvas.translate(offsetX, offsetY);

        canvas.drawCircle(centerX, centerY, radius, trackPaint);

        // The shadow ring uses the same circle as the track; its OUTER blur shows only around the
        // stroke.
        canvas.drawCircle(centerX, centerY, radius, ringShadowPaint);

        // The spinner draws a fixed 30 degree arc and remembers its start; the determinate arc is
        // at least 30 degrees even for small progress.
        if (progress < 0.1f) {
            canvas.drawArc(arcBounds, animatedAngle, 30, false, progressPaint);
            startAngle = animatedAngle;
        } else {
            canvas.drawArc(arcBounds, startAngle, Math.max(30, sweepAngle), false, progressPaint);
        }

        canvas.restore();
    }
}
