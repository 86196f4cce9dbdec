/*
 * Caught from StorageDbManager.writeEntries in DeleteItemsTask.onCancel; shown as storage_full.
 */
package com.welnelin.unclouded.auth;

public final class StorageFullException extends CloudException {

    private static final long serialVersionUID = -5357843564824263430L;

    public StorageFullException(Throwable throwable) {
        super(throwable);
    }

}
