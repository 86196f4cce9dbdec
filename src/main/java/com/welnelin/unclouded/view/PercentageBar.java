/*
 * Draws a horizontal bar split into a used part and a remaining part, optionally with the
 * formatted percentage right-aligned beside it. Colours, text size and spacing come from styled
 * attributes, with theme and density-based defaults set in init. onSizeChanged turns the current
 * fraction and size into cached pixel coordinates that onDraw only reads. setUsedPercentage reruns
 * that step when the label is shown, because the label's width changes the bar's length.
 */
package com.welnelin.unclouded.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.FormatUtils;

public class PercentageBar extends View {

    /**
     * A fraction, not percent: the label shows it multiplied by 100 and the used part ends at this
     * share of the bar's width.
     */
    private float usedPercentage;
    private String percentageText;
    private Paint usedPaint;
    private Paint remainingPaint;

    private Paint textPaint;
    private float barHeight;
    private float textPadding;

    private boolean showText;

    private int barLeft;
    private int textX;
    private float barRight;
    private float barTop;
    private float barBottom;
    private float usedX;
    private float textY;

    public PercentageBar(Context context) {
        super(context);
        init(context,  null);
    }

    public PercentageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,  attrs);
    }

    public PercentageBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PercentageBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(final Context context, AttributeSet attrs) {

        usedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        usedPaint.setStyle(Paint.Style.FILL);

        remainingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        remainingPaint.setStyle(Paint.Style.FILL);

        showText = false;

        // 12 dp text and a 2.5 dp bar converted with the display density; at density 2 that is 24
        // px text and a 5 px bar.
        float defaultTextSize = 12 * context.getResources().getDisplayMetrics().density;
        textPadding = context.getResources().getDimension(R.dimen.folders_grid_padding);
        int textColor = Color.GRAY;
        barHeight = 2.5f * context.getResources().getDisplayMetrics().density;

        int defaultUsedColor = App.getThemeColor(context, R.attr.colorPrimaryDark);
        int defaultRemainingColor = context.getResources().getColor(R.color.colorPercentageGrey);

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    com.welnelin.unclouded.R.styleable.PercentageBar, 0, 0);

            usedPaint.setColor(a.getColor(R.styleable.PercentageBar_usedColor, defaultUsedColor));
            remainingPaint.setColor(a.getColor(R.styleable.PercentageBar_remainingColor,
                    defaultRemainingColor));

            showText = a.getBoolean(R.styleable.PercentageBar_showText, showText);
            defaultTextSize = a.getDimension(R.styleable.PercentageBar_barTextSize, defaultTextSize);
            textPadding = a.getDimension(R.styleable.PercentageBar_textPadding, textPadding);
            // In the layout editor the theme lookup of textColorSecondary is skipped and the text
            // stays gray.
            if (!isInEditMode()) {
                textColor = a.getColor(R.styleable.PercentageBar_barTextColor,
                        App.getThemeColor(context, android.R.attr.textColorSecondary));
            }
            a.recycle();
        } else {
            usedPaint.setColor(defaultUsedColor);
            remainingPaint.setColor(defaultRemainingColor);
        }

        // Until setUsedPercentage is called the bar is drawn half full with a label formatted from
        // 50.
        usedPercentage = 0.5f;
        percentageText = FormatUtils.formatPercent(50.f);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(defaultTextSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.RIGHT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Try for a width
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Width follows the spec; the height is built from vertical padding plus either the text
        // size or the bar height.
        int desiredHeight = getPaddingBottom() + getPaddingTop();

        if (showText) {
            // height is text height (if text is shown)
            desiredHeight += textPaint.getTextSize() + getPaddingBottom() + getPaddingTop();
        } else {
            desiredHeight += barHeight;
        }

        setMeasuredDimension(width, desiredHeight);
    }

    public void setUsedPercentage(float usedPercentage) {
        this.usedPercentage = usedPercentage;
        this.percentageText = FormatUtils.formatPercent(usedPercentage * 100.f);

        if (showText) {
            // The new label can have a different width, so the cached bar end and used position
            // are recomputed with the current size.
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Example with the label shown: width 300, no padding, a 40 px label and textPadding 8
        // leave a 252 px bar, and a fraction of 0.25 puts usedX at 63.
        float availableWidth = w - (float) (getPaddingLeft() + getPaddingRight());
        float availableHeight = h - (float) (getPaddingTop() + getPaddingBottom());

        if (showText) {
            availableWidth -= textPaint.measureText(percentageText) + textPadding;
        }

        barLeft = getPaddingLeft();
        barRight = barLeft + availableWidth;
        // The bar is centred vertically in the padded area.
        barTop = getPaddingTop() + (availableHeight - barHeight) / 2;
        barBottom = barTop + barHeight;
        usedX = barLeft + availableWidth * usedPercentage;

        Rect textBounds = new Rect();
        textPaint.getTextBounds(percentageText, 0, percentageText.length(), textBounds);
        // The right-aligned label ends at the right padding edge, and textY places the centre of
        // its bounds at half the available height.
        textX = getWidth() - getPaddingRight();
        textY = availableHeight / 2 - textBounds.exactCenterY();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The two rects meet at usedX; before onSizeChanged has run every coordinate is zero and
        // nothing visible is drawn.
        canvas.drawRect(barLeft, barTop, usedX, barBottom, usedPaint);
        canvas.drawRect(usedX, barTop, barRight, barBottom, remainingPaint);

        if (showText) {
            canvas.drawText(percentageText, textX, textY, textPaint);
        }
    }

}
