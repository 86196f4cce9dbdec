/*
 * Lays out a grid cell from an inflated merge layout: a full-width thumbnail and divider on top,
 * then a type icon on the left beside a title line and a size line, and an optional usage bar at
 * the bottom. onMeasure stacks the child heights to size the cell and takes the full width from
 * the spec. onLayout places the children in the same top-to-bottom order, so both methods must
 * change together when a child is added or moved.
 */
package com.welnelin.unclouded.ui.explorer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.view.MarginViewGroup;
import com.welnelin.unclouded.view.PercentageBar;

public class ExplorerItemGridLayout extends MarginViewGroup {
    private ImageView thumbnailView;
    private ImageView iconView;
    private TextView titleView;
    private TextView sizeView;
    private PercentageBar percentageBar;
    private View dividerView;

    public ExplorerItemGridLayout(Context context) {
        super(context);
        inflateViews(context);
    }

    public ExplorerItemGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews(context);
    }

    public ExplorerItemGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExplorerItemGridLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateViews(context);
    }

    /**
     * Every constructor calls this, so the child fields are set before any measure or layout pass;
     * the merge layout attaches its children directly to this group.
     */
    private void inflateViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.explorer_item_grid_merge, this, true);
        thumbnailView = (ImageView)findViewById(R.id.folders_item_image);
        dividerView = findViewById(R.id.folders_item_divider);
        iconView = (ImageView)findViewById(R.id.folders_item_icon);
        titleView = (TextView)findViewById(R.id.folders_item_title);
        sizeView = (TextView)findViewById(R.id.folders_item_size);
        percentageBar = (PercentageBar)findViewById(R.id.percentageBar);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Running height of everything measured so far, also passed as the height already used
        // when measuring the next child.
        int h = 0;

        measureChild(thumbnailView, widthMeasureSpec, heightMeasureSpec);
        h += getHeightWithMargins(thumbnailView);
        measureChild(dividerView, widthMeasureSpec, heightMeasureSpec);
        h += getHeightWithMargins(dividerView);
        int headerHeight = h;
        // The icon is measured against the space left below the header, the same band the title
        // starts in.
        measureChildWithMargins(iconView, widthMeasureSpec, 0, heightMeasureSpec, headerHeight);
        int iconWidth = getWidthWithMargins(iconView);
        // The title is measured with the icon's width already used, so it gets the rest of the
        // row.
        measureChildWithMargins(titleView, widthMeasureSpec, iconWidth, heightMeasureSpec,
                headerHeight);
        h += getHeightWithMargins(titleView);
        // The size line gets the running height including the title, unlike the title, which only
        // got the header height.
        measureChildWithMargins(sizeView, widthMeasureSpec, iconWidth, heightMeasureSpec,
                h);
        h += getHeightWithMargins(sizeView);
        if(percentageBar.getVisibility() != GONE) {
            measureChildWithMargins(percentageBar, widthMeasureSpec, 0, heightMeasureSpec, h);
            h += getHeightWithMargins(percentageBar);
        } else {
            // With the bar hidden, 8dp of bottom space is added instead; at density 2.0 that is 16
            // px, and the compound assignment truncates the float sum back into h.
            h += 8 * getResources().getDisplayMetrics().density;
        }
        // Width is always the spec's size, so the cell fills its column.
        setMeasuredDimension(parentWidth, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int layoutLeft = getPaddingLeft();
        int layoutTop = getPaddingTop();
        int layoutBottom = getPaddingBottom();
        int layoutRight = getPaddingRight();


        layoutChild(thumbnailView, layoutLeft, layoutTop,
                thumbnailView.getMeasuredWidth(), thumbnailView.getMeasuredHeight());

        layoutTop += thumbnailView.getMeasuredHeight();
        layoutChild(dividerView, layoutLeft, layoutTop,
                dividerView.getMeasuredWidth(), dividerView.getMeasuredHeight());
        layoutTop += dividerView.getMeasuredHeight();
        // Icon width including margins is the left edge of both text lines.
        int leftOffset = getWidthWithMargins(iconView);

        int itemHeight = getHeightWithMargins(iconView);
        int textHeight = getHeightWithMargins(titleView) + getHeightWithMargins(sizeView);

        // For example r - l = 300, right padding 8 and leftOffset 48 give a text width of 244.
        int textWidth = r - l - layoutRight - leftOffset;
        // The icon is centred vertically against the title and size lines
        int iconTop = layoutTop + (textHeight - itemHeight) / 2;
        layoutChild(iconView, layoutLeft, iconTop,
                leftOffset, itemHeight);
        layoutChild(titleView, leftOffset, layoutTop, textWidth,
                titleView.getMeasuredHeight());
        layoutTop += getHeightWithMargins(titleView);
        layoutChild(sizeView, leftOffset, layoutTop, textWidth,
                sizeView.getMeasuredHeight());
        layoutTop += getHeightWithMargins(sizeView);
        // The bar is placed only when visible, matching onMeasure, which reserved its height only
        // in that case.
        if(percentageBar.getVisibility() != GONE) {
            layoutChild(percentageBar, layoutLeft, layoutTop,
                    percentageBar.getMeasuredWidth() - layoutRight,
                    percentageBar.getMeasuredHeight() - layoutBottom);
        }

    }
}
