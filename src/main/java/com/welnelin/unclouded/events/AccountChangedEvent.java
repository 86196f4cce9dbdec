package com.welnelin.unclouded.events;

/**
 * Posted when an account's data changed: after a sync, with its outcome, or after a file
 * operation, which counts as a success.
 */
public final class AccountChangedEvent {

    public boolean success = true;
    public Exception error;
    public boolean filesChanged = true;

    /**
     * Defaults to success with no error and files changed.
     */
    public AccountChangedEvent() {
    }

    /**
     * filesChanged stays true with this constructor.
     */
    public AccountChangedEvent(boolean success, Exception error) {
        this.success = success;
        this.error = error;
    }
}
