/*
 * Runs the zoom animation between a thumbnail and the fullscreen image, together with a fading
 * background. initialize reads the thumbnail's screen rectangle from intent extras and, just
 * before the container's first draw, finds the image views tagged prefix, prefix+"full" and
 * prefix+"gif". It hooks a zoom listener that fades the background and closes the screen below
 * half size, and on a fresh start it scales and moves the views from the thumbnail rectangle to
 * their fullscreen place. animateExit reverses this toward the latest thumbnail rectangle, which
 * onEventMainThread can update, then finishes the activity; onFinish runs after finish.
 */
package com.welnelin.unclouded.ui.fullscreen;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.downloadstate.IntPair;
import com.welnelin.unclouded.downloadstate.PhotoLayoutEvent;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.view.AnimatedGifImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public final class FullscreenTransition {

    private static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final TimeInterpolator accelerateInterpolator = new AccelerateInterpolator();
    static final TimeInterpolator overshootInterpolator = new OvershootInterpolator(1f);
    private static final TimeInterpolator linearInterpolator = new LinearInterpolator();

    /**
     * The tag prefix of the image views; in the pager it is the page position as text.
     */
    private final String tagPrefix;
    ColorDrawable background;
    /**
     * The thumbnail's screen rectangle: the start of the enter animation and the target of the
     * exit animation.
     */
    private int startTop;
    private int startLeft;
    private int startWidth;
    private int startHeight;
    private int orientation;
    /**
     * The enter animation's start offset, pivot and scale, computed in the pre-draw callback.
     */
    int offsetX, offsetY;
    float pivotX, pivotY, scaleX, scaleY;

    private final TransitionCallback callback;

    private final View rootView;
    private final android.app.Activity activity;
    private final ViewGroup container;

    public FullscreenTransition(android.app.Activity activity, View rootView,
                                ViewGroup container, String tagPrefix, TransitionCallback callback) {
        this.activity = activity;
        this.rootView = rootView;
        this.container = container;
        this.tagPrefix = tagPrefix;
        this.callback = callback;
    }

    /**
     * Returns left, top, width and height of the drawable as displayed, assuming it is centred in
     * the view. Example: a 1000x500 drawable at matrix scale 0.5 in a 600x800 view gives width
     * 500, height 250, left 50 and top 275. Without a drawable all four values are 0.
     */
    private static int[] getDisplayedBounds(ImageView view) {
        int[] bounds = new int[4]; // left, top, width, height
        if (view != null && view.getDrawable() != null) {
            float[] values = new float[9];
            view.getImageMatrix().getValues(values);

            // calculate scale and displayed drawable bounds
            float scaleX = values[Matrix.MSCALE_X];
            float scaleY = values[Matrix.MSCALE_Y];
            Drawable drawable = view.getDrawable();
            int actualWidth = drawable.getIntrinsicWidth();
            int actualHeight = drawable.getIntrinsicHeight();
            int width = Math.round(actualWidth * scaleX);
            int height = Math.round(actualHeight * scaleY);
            // A computed size of 0 falls back to the view's own size.
            if (width == 0) // no intrinsic width
                width = view.getWidth();
            if (height == 0) // no intrinsic height
                height = view.getHeight();
            bounds[2] = width;
            bounds[3] = height;

            int parentWidth = view.getWidth();
            int parentHeight = view.getHeight();
            bounds[0] = (parentWidth - width) / 2;
            bounds[1] = (parentHeight - height) / 2;
        }
        return bounds;
    }

    public void initialize(final Bundle savedInstanceState) {
        // The background is its own drawable so its alpha can follow the zoom and the animations
        // without touching the images.
        background = new ColorDrawable(App.getThemeColor(activity, R.attr.fullScreenBackgroundColor));
        rootView.setBackground(background);

        Bundle info = activity.getIntent().getExtras();
        // Any missing extra reads as 0.
        startTop = info.getInt("unclouded.top");
        startLeft = info.getInt("unclouded.left");
        startWidth = info.getInt("unclouded.width");
        startHeight = info.getInt("unclouded.height");
        orientation = info.getInt("unclouded.orientation");
        // The views are looked up just before drawing, once layout has given them sizes and screen
        // positions; the listener removes itself so this runs only once.
        container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                container.getViewTreeObserver().removeOnPreDrawListener(this);

                photoViews = new ImageView[]{(ImageView) container.findViewWithTag(tagPrefix),
                        (ImageView) container.findViewWithTag(tagPrefix + "full"),
                        (ImageView) container.findViewWithTag(tagPrefix + "gif")};

                for (ImageView photo : photoViews) {
                    if (photo == null || !(photo instanceof ChrisPhotoView))
                        continue;

                    final ChrisPhotoView view = (ChrisPhotoView) photo;

                    view.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                        @Override
                        public void onMatrixChanged(RectF rect) {
                            // Maps zoom to background alpha: at scale 1 or more the alpha is 255;
                            // below 1 the scale is reduced by 0.5, so 0.8 gives 0.3 and an alpha
                            // of 76, reaching 0 at 0.5. Below 0.5 the current activity's back
                            // handling closes the screen.
                            float scale = view.getScale();
                            if (scale < 1) {
                                scale = scale - 0.5f;
                            }
                            scale = Math.max(0f, Math.min(1f, scale));
                            FullscreenTransition.this.background.setAlpha((int) (scale * 255));
                            if (view.getScale() < 0.5f) {
                                FullscreenTransition.this.background.setAlpha(0);
                                view.setOnTouchUpListener(null);
                                App.getInstance().currentActivity.onBackPressed();
                            }
                        }
                    });
                }

                // The enter animation runs only on a fresh start with a thumbnail view that is
                // still alive.
                if (savedInstanceState == null && CursorSwipeActivity.sharedThumbnail != null && CursorSwipeActivity.sharedThumbnail.get() != null) {
                    ImageView thumbnailView = photoViews[0];
                    int i = 1;
                    // Uses the first of the three views that is not GONE, starting from the one
                    // tagged with the bare prefix.
                    while (thumbnailView.getVisibility() == View.GONE && i < photoViews.length) {
                        thumbnailView = photoViews[i];
                        i++;
                    }
                    int[] coords = new int[2];
                    thumbnailView.getLocationOnScreen(coords);
                    int[] bounds = getDisplayedBounds(thumbnailView);

                    // The pivot is the top-left corner of the displayed image, so scaling keeps
                    // that corner fixed while the offset moves it onto the thumbnail's corner.
                    pivotX = bounds[0];
                    pivotY = bounds[1];

                    thumbnailView.setPivotX(pivotX);
                    thumbnailView.setPivotY(pivotY);

                    // Example: a thumbnail at left 100 and a view at screen x 0 showing its image
                    // from x 50 give offsetX 50; a 200-wide thumbnail over a 500-wide image gives
                    // scaleX 0.4.
                    offsetX = (int) (startLeft - (coords[0] + pivotX));
                    offsetY = (int) (startTop - (coords[1] + pivotY));
                    scaleX = (float) startWidth / bounds[2];
                    scaleY = (float) startHeight / bounds[3];

                    for (final ImageView photoView : photoViews) {
                        if (photoView == null)
                            continue;

                        photoView.setPivotX(pivotX);
                        photoView.setPivotY(pivotY);

                        photoView.setScaleX(scaleX);
                        photoView.setScaleY(scaleY);
                        photoView.setTranslationX(offsetX);
                        photoView.setTranslationY(offsetY);

                        // Each view animates back to no transform over 400 ms with a slight
                        // overshoot.
                        photoView.animate().setDuration(400)
                                .scaleX(1)
                                .scaleY(1)
                                .translationX(0)
                                .translationY(0)
                                .setInterpolator(overshootInterpolator)
                                .withEndAction(new Runnable() {

                                    @Override
                                    public void run() {
                                        // nothing to do after the enter animation
                                    }
                                });
                    }

                    // The background fades in over the same 400 ms.
                    final ObjectAnimator fadeIn = ObjectAnimator.ofInt(
                            background, "alpha", 0, 255);
                    fadeIn.setDuration(400);
                    fadeIn.start();
                } else if (savedInstanceState != null && container instanceof ViewPager) {
                    // restored from saved state: post the current page again
                    ViewPager pager = (ViewPager) container;
                    // After a restore, the current page is announced on the bus again as an
                    // IntPair from 0.
                    App.postBusEvent(new IntPair(0, pager.getCurrentItem()));
                }

                return true;
            }
        });
    }

    /**
     * A bus callback that replaces the thumbnail rectangle, so the exit aims at the thumbnail's
     * current layout.
     */
    public void onEventMainThread(PhotoLayoutEvent event) {
        this.startLeft = event.left;
        this.startTop = event.top;
        this.startWidth = event.width;
        this.startHeight = event.height;
    }

    ImageView[] photoViews;

    public void animateExit() {
        final Runnable endAction = new Runnable() {

            @Override
            public void run() {
                activity.finish();
            }
        };
        ImageView thumbnailView = null;

        // In a pager, the views of the page now on screen are looked up, because the user may have
        // swiped away from the start page.
        if (container instanceof ViewPager) {
            ViewPager pager = (ViewPager) container;
            photoViews = new ImageView[]{(ImageView) container.findViewWithTag("" + pager.getCurrentItem()),
                    (ImageView) container.findViewWithTag(pager.getCurrentItem() + "full"),
                    (ImageView) container.findViewWithTag(pager.getCurrentItem() + "gif")};
        }

        // Searches from the gif view back to the plain one; if none is shown, the activity
        // finishes at once without animating.
        for (int i = photoViews.length - 1; i >= 0; i--) {
            if (photoViews[i] != null && photoViews[i].getVisibility() != View.GONE) {
                thumbnailView = photoViews[i];
                break;
            }
        }

        if (thumbnailView == null) {
            endAction.run();
            return;
        }

        // Each visible view shrinks onto the thumbnail rectangle.
        for (final ImageView photoView : photoViews) {
            if (photoView == null || photoView.getVisibility() != View.VISIBLE)
                continue;

            int[] bounds = getDisplayedBounds(photoView);
            float targetWidth = bounds[2];
            float targetHeight = bounds[3];

            if (photoView instanceof AnimatedGifImageView) {
                AnimatedGifImageView gifView = (AnimatedGifImageView) photoView;
                gifView.setStretchType(AnimatedGifImageView.StretchType.STREACH_TO_FIT);
            }
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The view is resized to the thumbnail and center-cropped, then scaled up so it starts
            // out as large as the displayed image; animating the scale to 1 shrinks it to
            // thumbnail size. Example: a 500x250 image and a 100x100 thumbnail start at scale 5 by
            // 2.5.
            ViewGroup.LayoutParams params = photoView.getLayoutParams();
            params.width = startWidth;
            params.height = startHeight;
            photoView.setLayoutParams(params);
            float scaleX = targetWidth / startWidth;
            float scaleY = targetHeight / startHeight;

            photoView.setScaleX(scaleX);
            photoView.setScaleY(scaleY);

            // Offsets that place the scaled view over the displayed image with a top-left pivot; a
            // 600-wide container and a 500-wide image give 50.
            float diffX = (container.getWidth() - targetWidth) / 2;
            float diffY = (container.getHeight() - targetHeight) / 2;

            photoView.setPivotX(0f);
            photoView.setPivotY(0f);

            int[] coords = new int[2];
            // The thumbnail target becomes a translation relative to the view's screen position as
            // measured here.
            photoView.getLocationOnScreen(coords);
            int startX = coords[0];
            int startY = coords[1];

            photoView.setTranslationX(diffX);
            photoView.setTranslationY(diffY);

            int translateX = startLeft - startX;
            int translateY = startTop - startY;

            photoView
                    .animate()
                    .setDuration(400)
                    .scaleX(1)
                    .scaleY(1)
                    .translationX(translateX)
                    .translationY(translateY)
                    .setInterpolator(decelerateInterpolator)
                    .withEndAction(endAction);
        }

        // Fades the background from its current alpha to 0 together with the zoom.
        final ObjectAnimator fade = ObjectAnimator.ofInt(background,
                "alpha", 0);
        fade.setDuration(400);
        fade.start();

        // The action bar hides with its own animation during the exit.
        activity.getActionBar().setShowHideAnimationEnabled(true);
        activity.getActionBar().hide();
    }

    public void onFinish() {
        // Clears the static thumbnail so a later launch does not pick up an old reference; passing
        // 0, 0 stops the default close animation from playing after the custom one.
        CursorSwipeActivity.sharedThumbnail = null;
        activity.overridePendingTransition(0, 0);
    }

    public interface TransitionCallback {
    }
}
