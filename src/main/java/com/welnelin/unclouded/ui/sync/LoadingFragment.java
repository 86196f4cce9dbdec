/*
 * Shows sync progress as a percentage over a cloud image tinted with the theme's primary colour,
 * while icons fall past it. ProgressEvents from the event bus update the text, and lastProgress is
 * static so a new view starts at the last known value. An IconSpawnThread runs in the background
 * and posts an icon every one to two seconds through a Handler onto the main thread; it ends when
 * attached turns false or a newer thread replaces it. Pressing the cloud scales it and the
 * percentage up, and releasing bounces them back and drops one extra icon. playAnimation swaps the
 * percentage for a done mark and stops the spawning.
 */
package com.welnelin.unclouded.ui.sync;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.events.ProgressEvent;
import com.welnelin.unclouded.ui.App;
import com.squareup.picasso.Picasso;

import java.util.Random;

public final class LoadingFragment extends Fragment implements View.OnTouchListener {
    private static final int[] loadingIcons = {
            R.drawable.loading_notes,
            R.drawable.loading_paper,
            R.drawable.loading_photo
    };

    /**
     * Static, so it outlives the view and lets onCreateView restore the percentage.
     */
    private static double lastProgress;
    private static boolean progressStalled;
    View syncDoneView;
    ImageView cloudView;
    /**
     * Written on the main thread and read by the spawn thread, hence volatile.
     */
    volatile boolean attached;
    /**
     * The spawn thread of the current view; an older one ends when a newer view replaces it.
     */
    private volatile Thread spawnThread;
    /**
     * Integer.MIN_VALUE means no pointer is being tracked.
     */
    private int pressPointer = Integer.MIN_VALUE;
    private boolean pressed;
    private AnimatorSet pressAnimator;
    private TextView percentageText;
    private Handler handler;
    private Random random;
    private ViewGroup iconContainer;
    private int progressUpdates;
    protected int tapCount;

    public final void onEventMainThread(ProgressEvent event) {
        if (event != null) {
            lastProgress = event.value;
            setProgress(event.value);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        attached = true;
        random = new Random();

        View view = inflater.inflate(R.layout.fragment_loading, container, false);
        cloudView = (ImageView) view.findViewById(R.id.loading_cloud);
        cloudView.setColorFilter(App.getThemeColor(getActivity(), R.attr.colorPrimary));
        cloudView.setOnTouchListener(this);

        iconContainer = (ViewGroup) view.findViewById(R.id.loading_icons);
        syncDoneView = view.findViewById(R.id.syncDoneLayout);
        percentageText = (TextView) view.findViewById(R.id.loadingPercentage);

        handler = new Handler();
        spawnThread = new IconSpawnThread();
        spawnThread.start();

        App.getEventBus().register(this, "onEvent");

        // A value of 0 is treated as no progress yet, and the text stays as the layout set it.
        if (lastProgress > 0) {
            setProgress(lastProgress);
        }

        return view;
    }

    public final void setProgress(double val) {
        try {
            // The value is capped at 99.9 and then floored, so the text never reaches 100%. For
            // example, 42.7 shows "42%", and 100 shows "99%".
            percentageText.setText((int) Math.floor(Math.min(99.9, val)) + "%");

            progressUpdates++;
            // From the third update on, a value below 30 sets the static progressStalled flag
            // once. Nothing here clears it.
            if (progressUpdates >= 3) {
                if (!progressStalled && val < 30) {
                    progressStalled = true;
                }
            }

        } catch (NullPointerException npe) {
            // Before onCreateView, percentageText is null, and that case is logged rather than
            // thrown.
            npe.printStackTrace();
        }
    }

    /**
     * Shows the sync-done mark in place of the percentage and stops the falling icons.
     */
    public final void playAnimation() {
        // Clearing this flag makes the spawn thread's loop exit.
        attached = false;
        percentageText.setVisibility(View.GONE);
        syncDoneView.setAlpha(0f);
        syncDoneView.setVisibility(View.VISIBLE);
        syncDoneView.animate().alpha(1f).setDuration(500).start();
    }

    @Override
    public final void onDestroyView() {
        App.getEventBus().unregister(this);
        attached = false;
        super.onDestroyView();
    }

    public final void spawnIcon(final boolean force) {

        // Before layout the cloud has no width to place icons against, so nothing spawns.
        if (cloudView.getWidth() == 0) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                // The spawn thread can post after the fragment has left its activity, so those
                // runnables do nothing.
                if (getActivity() == null || isDetached() || isRemoving()) {
                    return;
                }

                int resourceId = loadingIcons[random.nextInt(loadingIcons.length)];

                if (force) {
                    resourceId = R.drawable.loading_android;
                }

                // The icon travels a fixed 85 dp. With density 2 that is 170 px, starting that far
                // above the container and ending that far below its bottom.
                int size = (int) (85 * App.context.getResources().getDisplayMetrics().density);
                int startRotation = random.nextInt(360);

                // The start x is the cloud's left edge plus a random 0–70% of its width. For a 300
                // px cloud, nextInt(211) gives an offset of 0 to 210.
                float xFrom = cloudView.getLeft() + random.nextInt((int) (cloudView.getWidth() * 0.7f) + 1);

                final ImageView imageView = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.loading_icon, iconContainer, false);
                iconContainer.addView(imageView);

                Picasso.with(getActivity())
                        .load(resourceId)
                        .into(imageView, null);

                imageView.setRotation(startRotation);
                imageView.setTranslationX(xFrom);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(imageView, "rotation", startRotation, 0),
                        ObjectAnimator.ofFloat(imageView, "translationY", -size, iconContainer.getHeight() + size)
                );
                // The speed is 2000 ms per 500 px of container height, and with the linear
                // interpolator it stays constant. For example, a 1000 px container gives 4000 ms.
                animatorSet.setDuration((long) ((iconContainer.getHeight() / 500d) * 2000));
                animatorSet.setInterpolator(new LinearInterpolator());
                animatorSet.start();

                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Each icon removes itself when it finishes, so the container does not
                        // collect finished views.
                        iconContainer.removeView(imageView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouch(final View view, MotionEvent motionEvent) {

        final int action = MotionEventCompat.getActionMasked(motionEvent);
        final int pointer = MotionEventCompat.getActionIndex(motionEvent);

        // A press starts only on ACTION_DOWN while no pointer is tracked. Its index is recorded,
        // so only that pointer can end the press.
        if (pressPointer == Integer.MIN_VALUE && action == MotionEvent.ACTION_DOWN && !pressed) {

            pressed = true;
            pressPointer = pointer;

            if (pressAnimator != null) {
                if (pressAnimator.isRunning()) {
                    pressAnimator.cancel();
                }
            }

            // The press grows from the current scale, never from below 1, up to 1.3 over 100 ms.
            // The percentage text uses the cloud's scale values so the two stay in step.
            float scaleX = Math.max(view.getScaleX(), 1);
            float scaleY = Math.max(view.getScaleY(), 1);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(view, "scaleX", scaleX, 1.3f),
                    ObjectAnimator.ofFloat(view, "scaleY", scaleY, 1.3f),

                    ObjectAnimator.ofFloat(percentageText, "scaleX", scaleX, 1.3f),
                    ObjectAnimator.ofFloat(percentageText, "scaleY", scaleY, 1.3f)
            );
            animatorSet.setDuration(100);
            animatorSet.start();
            pressAnimator = animatorSet;

        } else if (pressPointer == pointer &&
                (action == MotionEvent.ACTION_OUTSIDE ||
                        action == MotionEvent.ACTION_UP)) {

            pressed = false;
            pressPointer = Integer.MIN_VALUE;

            // pressAnimator is non-null here, because pressPointer is only set in the branch that
            // assigns it.
            pressAnimator.cancel();

            AnimatorSet animatorSet = new AnimatorSet();
            // The release springs back from wherever the press animation stopped, down to 1 over
            // 1000 ms.
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), 1),
                    ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), 1),

                    ObjectAnimator.ofFloat(percentageText, "scaleX", view.getScaleX(), 1),
                    ObjectAnimator.ofFloat(percentageText, "scaleY", view.getScaleY(), 1)
            );
            animatorSet.setInterpolator(new BounceInterpolator());
            animatorSet.setDuration(1000);
            animatorSet.start();
            pressAnimator = animatorSet;

            // Every fifth tap drops the Android icon
            tapCount++;
            boolean force = tapCount >= 5;
            spawnIcon(force);

            if (force) {
                tapCount = 0;
            }
        }

        // Every event is consumed, so the later events of the gesture keep arriving at this
        // listener.
        return true;
    }

    final class IconSpawnThread extends Thread {

        @Override
        public final void run() {

            // The check spawnThread == this lets a thread started by a newer onCreateView end the
            // older one.
            while (attached && spawnThread == this) {
                try {
                    // Polls every 10 ms until the cloud has been laid out, and stops early if the
                    // thread is no longer wanted.
                    while (attached && spawnThread == this && cloudView.getWidth() == 0) {
                        Thread.sleep(10);
                    }

                    spawnIcon(false);

                    // The delay is between 1000 and 1999 ms.
                    int delay = 1000 + random.nextInt(1000);
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop goes on checking its conditions.
                    e.printStackTrace();
                }
            }
        }
    }
}
