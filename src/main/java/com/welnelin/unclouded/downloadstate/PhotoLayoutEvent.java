package com.welnelin.unclouded.downloadstate;

/**
 * Screen rectangle of a thumbnail, where the fullscreen photo returns to.
 */
public final class PhotoLayoutEvent {
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    /**
     * Stored as given: width and height are not checked against zero or negative values.
     */
    public PhotoLayoutEvent(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
