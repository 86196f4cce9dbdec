/*
 * Wraps a Box error whose code is storage_limit_exceeded.
 */
package com.welnelin.unclouded.auth;

public final class QuotaExceededException extends CloudException {

    private static final long serialVersionUID = 177959987631883159L;

    public QuotaExceededException(Throwable throwable) {
        super(throwable);
    }

}
