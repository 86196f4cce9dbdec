/*
 * Base for custom view groups whose children carry MarginLayoutParams, plus static helpers that
 * place a child inside its margins and report its measured size including margins. Inflated
 * children and children added without params get MarginLayoutParams from the two generate methods.
 * Every helper casts the child's params to MarginLayoutParams, so a child holding another params
 * type makes them throw ClassCastException. The outer-size helpers read measured sizes, so they
 * give meaningful values only after the child has been measured.
 */
package com.welnelin.unclouded.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public abstract class MarginViewGroup extends ViewGroup {

    public MarginViewGroup(Context context) {
        super(context);
    }

    public MarginViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarginViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MarginViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
    }

    /**
     * left and top are the outer corner of the child's slot; only the left and top margins are
     * added, and width and height are the child's own size. Example: left 10, leftMargin 4, width
     * 50 lays the child out from 14 to 64.
     */
    public static void layoutWithMargins(final View child, final int left, final int top,
                                         final int width, final int height) {

        final MarginLayoutParams childLayoutParams = (MarginLayoutParams) child.getLayoutParams();

        final int childLeft = left + childLayoutParams.leftMargin;
        final int childTop = top + childLayoutParams.topMargin;

        child.layout(childLeft, childTop, childLeft + width, childTop + height);
    }

    /**
     * Measured height plus top and bottom margins; e.g. measured 40 with margins 8 and 8 gives 56.
     */
    public static int getOuterHeight(final View child) {

        final MarginLayoutParams childLayoutParams = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + childLayoutParams.topMargin + childLayoutParams.bottomMargin;
    }

    public static int getOuterWidth(final View child) {

        final MarginLayoutParams childLayoutParams = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + childLayoutParams.leftMargin + childLayoutParams.rightMargin;
    }

    public static int getOuterHeightWithMargins(final View child) {

        final MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
    }

    /**
     * The helpers from here on only delegate to the ones above and return the same values.
     */
    public static void layoutChild(View child, int left, int top, int width, int height) {
        layoutWithMargins(child, left, top, width, height);
    }

    public static int heightWithMargins(View child) {
        return getOuterHeight(child);
    }

    public static int getHeightWithMargins(View child) {
        return getOuterHeight(child);
    }

    public static int widthWithMargins(View child) {
        return getOuterWidth(child);
    }

    public static int getWidthWithMargins(View child) {
        return getOuterWidth(child);
    }
}
