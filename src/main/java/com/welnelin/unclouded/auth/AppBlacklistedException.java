/*
 * Wraps a Google 403 error whose reason is appBlacklisted.
 */
package com.welnelin.unclouded.auth;

public final class AppBlacklistedException extends CloudException {

    private static final long serialVersionUID = 8917718912571012809L;

    public AppBlacklistedException(Throwable throwable) {
        super(throwable);
    }
}
