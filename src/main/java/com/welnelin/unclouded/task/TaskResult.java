/*
 * An event posted to the app event bus with a job's outcome: the error or null, a success flag,
 * the affected entry, and whether the listing should refresh.
 */
package com.welnelin.unclouded.task;

import com.welnelin.unclouded.data.FileEntry;

public final class TaskResult {

    public Throwable error;
    public boolean success;
    public FileEntry item;
    public boolean refresh;

    public TaskResult(final Throwable error,
                      final boolean success,
                      final FileEntry item,
                      final boolean refresh) {
        this.error = error;
        this.success = success;
        this.item = item;
        this.refresh = refresh;
    }
}
