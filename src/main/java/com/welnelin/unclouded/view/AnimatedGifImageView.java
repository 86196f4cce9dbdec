/*
 * Draws a Movie in place of the image and loops it while animating is set. onDraw picks the frame
 * from the time since the first draw, scales the movie to the view either evenly or per axis by
 * stretchType, centres it, and calls invalidate to schedule the next frame. Without a movie, or
 * with one of zero width or height, the ImageView draws as usual.
 */
package com.welnelin.unclouded.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that plays an animated GIF given as a Movie, fitted into the view or stretched to
 * fill it.
 */
public class AnimatedGifImageView extends ImageView {

    public enum StretchType {
        FIT_CENTER,
        STREACH_TO_FIT
    }

    public StretchType stretchType = StretchType.FIT_CENTER;
    public boolean animating;
    public Movie movie;
    public Paint paint;
    private long startTime;

    public AnimatedGifImageView(Context context) {
        super(context);
    }

    public AnimatedGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedGifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setStretchType(StretchType stretchType) {
        this.stretchType = stretchType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        // startTime is taken at the first drawn frame, and the loop position counts from then.
        if (startTime == 0) {
            startTime = now;
        }
        int duration = movie.duration();
        // Example: with a 1000 ms duration and 2500 ms since the start, the frame time is 500. A
        // zero duration, or animating turned off, shows the first frame.
        movie.setTime(duration > 0 && animating ? (int) ((now - startTime) % duration) : 0);

        float scaleX = (float) getWidth() / movie.width();
        float scaleY = (float) getHeight() / movie.height();
        if (stretchType == StretchType.FIT_CENTER) {
            // FIT_CENTER uses the smaller scale on both axes; STREACH_TO_FIT keeps each axis's own
            // scale and fills the view.
            scaleX = scaleY = Math.min(scaleX, scaleY);
        }
        canvas.save();
        // Centres the scaled movie: a 100x50 movie in a 300x300 view under FIT_CENTER scales by 3
        // and is moved down 75.
        canvas.translate((getWidth() - movie.width() * scaleX) / 2, (getHeight() - movie.height() * scaleY) / 2);
        canvas.scale(scaleX, scaleY);
        movie.draw(canvas, 0, 0, paint);
        canvas.restore();
        if (animating) {
            invalidate();
        }
    }
}
