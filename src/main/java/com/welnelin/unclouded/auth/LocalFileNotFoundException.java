/*
 * Wraps a FileNotFoundException from local file access, shown as upload_failed_file_not_found.
 */
package com.welnelin.unclouded.auth;

public final class LocalFileNotFoundException extends CloudException {

    private static final long serialVersionUID = 7016107279419845163L;

    public LocalFileNotFoundException(Throwable throwable) {
        super(throwable);
    }

}
