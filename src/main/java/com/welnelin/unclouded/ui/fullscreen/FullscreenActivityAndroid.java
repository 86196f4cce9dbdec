/*
 * A fullscreen content screen whose system UI and in-layout controls hide automatically. A
 * SystemUiController created for the content view shows and hides the system UI; its visibility
 * listener slides the controls panel away or back and, each time the UI is shown, schedules
 * another hide 3 seconds later. Tapping the content toggles visibility, touching the dummy button
 * postpones the hide, and onPostCreate hides the UI shortly after start. Every delayed hide goes
 * through the same handler and runnable, so each new schedule replaces the one before.
 */
package com.welnelin.unclouded.ui.fullscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.fullscreen.systemui.SystemUiController;

public class FullscreenActivityAndroid extends Activity {

    private SystemUiController controller;
    /**
     * Created with the looper of the thread that constructs the activity, which is the main
     * thread, so hideRunnable runs on the UI thread.
     */
    Handler handler = new Handler();
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            controller.hide();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen_activity_android);

        final View controlsView = findViewById(
                R.id.fullscreen_content_controls);
        final View contentView = findViewById(R.id.fullscreen_content);

        controller = SystemUiController.create(this, contentView);
        controller.setup();
        controller.setVisibilityListener(new SystemUiController.VisibilityListener() {
            // Both values are read lazily on the first callback, because the panel's height is
            // only known after layout; 0 means the value has not been read yet.
            int mControlsHeight;
            int mShortAnimTime;

            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
            @Override
            public void onVisibilityChanged(boolean shown) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    // If the ViewPropertyAnimator API is available
                    // (Honeycomb MR2 and later), use it to animate the
                    // in-layout UI controls.
                    if (mControlsHeight == 0) {
                        mControlsHeight = controlsView.getHeight();
                    }
                    if (mShortAnimTime == 0) {
                        mShortAnimTime = getResources().getInteger(
                                android.R.integer.config_shortAnimTime);
                    }
                    // When hidden, the panel is pushed down by its own height: a 120 px panel
                    // moves to translationY 120 and returns to 0 when shown.
                    controlsView.animate()
                                .translationY(shown ? 0 : mControlsHeight)
                                .setDuration(mShortAnimTime);
                } else {
                    // If the ViewPropertyAnimator APIs aren't
                    // available, simply show or hide the in-layout UI
                    // controls.
                    controlsView.setVisibility(shown ? View.VISIBLE : View.GONE);
                }

                if (shown) {
                    scheduleHide(3000);
                }
            }
        });

        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (controller.isVisible()) {
                    controller.hide();
                } else {
                    controller.show();
                }
            }
        });

        findViewById(R.id.dummy_button).setOnTouchListener(touchListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hides the UI 100 ms after creation; any later call to scheduleHide replaces this one.
        scheduleHide(100);
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the touch to the button's own handling; the touch only
            // restarts the 3-second hide.
            scheduleHide(3000);
            return false;
        }
    };

    /**
     * Schedules hiding the system UI in delay milliseconds, canceling any
     * previously scheduled call.
     */
    private void scheduleHide(int delay) {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, delay);
    }
}
