/*
 * A grid item view that inflates its own children and places them by hand. The image sits at the
 * top with a divider under it. Below them the title and path are stacked to the right of an icon,
 * the size sits bottom-left and the time bottom-right. onMeasure adds up heights in the same order
 * onLayout places the children, and both rely on the child fields that every constructor sets
 * through initViews. Margin-aware sizing and placement come from MarginViewGroup's helpers.
 */
package com.welnelin.unclouded.ui.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.view.MarginViewGroup;

public class DetailsItemGridLayout extends MarginViewGroup {

    private TextView titleView;

    private TextView pathView;

    private TextView sizeView;

    private TextView timeView;

    private ImageView itemImage;

    private ImageView modifiedIcon;

    private View divider;

    public DetailsItemGridLayout(Context context) {
        super(context);
        initViews(context);
    }

    public DetailsItemGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public DetailsItemGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public DetailsItemGridLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {
        // Attaches the inflated children directly to this group, which the findViewById calls
        // below depend on.
        LayoutInflater.from(context).inflate(R.layout.details_item_grid_merge, this, true);
        itemImage = (ImageView) findViewById(R.id.folders_item_image);
        modifiedIcon = (ImageView) findViewById(R.id.lastmodif_details_item_icon);
        divider = findViewById(R.id.details_item_divider);
        titleView = (TextView) findViewById(R.id.lastmodif_details_item_title);
        pathView = (TextView) findViewById(R.id.lastmodif_details_item_path);
        sizeView = (TextView) findViewById(R.id.lastmodif_details_size);
        timeView = (TextView) findViewById(R.id.lastmodif_details_time);
    }

    /**
     * Height is the sum of the stacked rows and the vertical padding; width always takes the full
     * spec size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int myWidth = MeasureSpec.getSize(widthMeasureSpec);

        int usedHeight = 0;
        int usedWidth = 0;

        // The image and divider are measured against the full specs without margins, and only
        // their measured heights count.
        measureChild(itemImage, widthMeasureSpec, heightMeasureSpec);
        usedHeight += itemImage.getMeasuredHeight();

        measureChild(divider, widthMeasureSpec, heightMeasureSpec);
        usedHeight += divider.getMeasuredHeight();

        // The icon is measured first so its width, margins included, is held back from the title
        // and path.
        measureChildWithMargins(modifiedIcon, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight);
        usedWidth += widthWithMargins(modifiedIcon);

        measureChildWithMargins(titleView, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight);
        // The icon's height isn't added because it sits beside the title and path rows, not above
        // them.
        usedHeight += heightWithMargins(titleView);

        measureChildWithMargins(pathView, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight);
        usedHeight += heightWithMargins(pathView);

        // Size and time share the bottom row. Each is measured with no width used, and the row
        // takes the taller of the two.
        measureChildWithMargins(sizeView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight);
        measureChildWithMargins(timeView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight);
        usedHeight += Math.max(heightWithMargins(sizeView), heightWithMargins(timeView));

        // For example, an image of 120, a divider of 1, a title of 20, a path of 16, a bottom row
        // of 14 and padding of 4 and 4 give 179.
        setMeasuredDimension(myWidth, usedHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int usedHeight = getPaddingTop();
        int usedWidth = getPaddingLeft();

        layoutChild(itemImage, usedWidth, usedHeight, itemImage.getMeasuredWidth(), itemImage.getMeasuredHeight());
        usedHeight += itemImage.getMeasuredHeight();
        layoutChild(divider, usedWidth, usedHeight, divider.getMeasuredWidth(), divider.getMeasuredHeight());
        usedHeight += divider.getMeasuredHeight();

        // Keeps the top of the text rows so the title starts there after the icon has been placed.
        int usedHeightCurrent = usedHeight;
        usedWidth += widthWithMargins(modifiedIcon);

        // Remaining width for the text rows, e.g. 200 wide, 8 left padding, no right padding and
        // a 40 icon gives 152.
        int usedWidthRight = r - l - getPaddingRight() - usedWidth;
        // Vertically center the icon against the title and path rows
        usedHeight += (heightWithMargins(titleView) + heightWithMargins(pathView) - heightWithMargins(modifiedIcon)) / 2;
        // The icon's left is the left padding, because usedWidth already includes the icon. With a
        // title of 20, a path of 16 and an icon of 24, the centering offset is (20 + 16 - 24) / 2
        // = 6.
        layoutChild(modifiedIcon, getPaddingLeft(), usedHeight, modifiedIcon.getMeasuredWidth(), modifiedIcon.getMeasuredHeight());

        usedHeight = usedHeightCurrent;

        // The title and path are given the remaining width, not their measured width.
        layoutChild(titleView, usedWidth, usedHeight, usedWidthRight, titleView.getMeasuredHeight());
        usedHeight += heightWithMargins(titleView);
        layoutChild(pathView, usedWidth, usedHeight, usedWidthRight, pathView.getMeasuredHeight());

        // Size is pinned to the bottom: its top is the height minus the bottom padding minus its
        // height with margins.
        int startSize = b - t - getPaddingBottom() - heightWithMargins(sizeView);
        layoutChild(sizeView, getPaddingLeft(), startSize, sizeView.getMeasuredWidth(), sizeView.getMeasuredHeight());

        // startSize is reused here as the time view's left edge. For example, a width of 200,
        // right padding of 8 and a time view 60 wide give 132.
        startSize = r - l - getPaddingRight() - widthWithMargins(timeView);
        int startTime = b - t - getPaddingBottom() - heightWithMargins(timeView);
        layoutChild(timeView, startSize, startTime, timeView.getMeasuredWidth(), timeView.getMeasuredHeight());
    }
}
