/*
 * Single shared timer whose start time and elapsed seconds PieChart advances each frame.
 */
package com.welnelin.unclouded.view;

public enum AnimationClock {
    INSTANCE;

    long startTime;
    float elapsed;

    AnimationClock() {
        reset();
    }

    public final void reset() {
        startTime = System.currentTimeMillis();
        elapsed = 0.f;
    }
}
