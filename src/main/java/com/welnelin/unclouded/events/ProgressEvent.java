package com.welnelin.unclouded.events;

/**
 * Sync progress in percent.
 */
public final class ProgressEvent {

    public final double value;

    /**
     * Stored as given; the value is not checked to lie between 0 and 100.
     */
    public ProgressEvent(double value) {
        this.value = value;
    }
}
