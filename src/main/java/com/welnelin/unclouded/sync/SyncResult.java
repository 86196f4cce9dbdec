package com.welnelin.unclouded.sync;

/**
 * Posted after a sync; changed tells whether the stored files differ from before.
 */
public final class SyncResult {

    public final boolean changed;

    /**
     * Fixed once built; false when the stored files match those before the sync.
     */
    public SyncResult(boolean changed) {
        this.changed = changed;
    }
}
