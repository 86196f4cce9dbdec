/*
 * A LinearLayout that hands any touch its children leave unhandled to one chosen view, even when
 * the touch lies outside that view. Normal dispatch always runs first, and only a false result
 * sends the event on, shifted into the recipient's coordinates.
 */
package com.welnelin.unclouded.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutWithDefaultTouchRecepient extends LinearLayout {

    private final Rect touchRect = new Rect();
    private View defaultTouchRecepient;

    public LinearLayoutWithDefaultTouchRecepient(Context context) {
        super(context);
    }

    public LinearLayoutWithDefaultTouchRecepient(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultTouchRecepient(View defaultTouchRecepient) {
        this.defaultTouchRecepient = defaultTouchRecepient;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (defaultTouchRecepient == null) {
            return super.dispatchTouchEvent(event);
        }

        if (super.dispatchTouchEvent(event)) {
            return true;
        }

        // Offsetting an empty rect at the origin into the recipient gives the shift from this
        // layout's coordinates to the recipient's; the recipient must be a descendant. The shift
        // is applied to the caller's event object itself before it is passed on.
        touchRect.set(0, 0, 0, 0);
        offsetRectIntoDescendantCoords(defaultTouchRecepient, touchRect);
        event.setLocation(event.getX() + touchRect.left, event.getY() + touchRect.top);

        return defaultTouchRecepient.dispatchTouchEvent(event);
    }
}
