/*
 * A PhotoView subclass that keeps a touch-up listener set from outside; the listener interface
 * declares no methods, and every touch event is passed unchanged to PhotoView.
 */
package com.welnelin.unclouded.ui.fullscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ChrisPhotoView extends uk.co.senab.photoview.PhotoView {

    private OnTouchUpListener touchUpListener;

    public ChrisPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChrisPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChrisPhotoView(Context context) {
        super(context);
    }

    /**
     * FullscreenTransition passes null here once the view is zoomed below half size and the screen
     * is being closed.
     */
    public void setOnTouchUpListener(OnTouchUpListener listener) {
        this.touchUpListener = listener;
    }

    public interface OnTouchUpListener {

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }
}
