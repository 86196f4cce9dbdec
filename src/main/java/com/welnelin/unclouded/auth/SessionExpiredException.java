/*
 * Authorization lost or rejected, mapped from Dropbox, Google and Box authentication failures.
 */
package com.welnelin.unclouded.auth;

import android.content.Intent;

public final class SessionExpiredException extends CloudException {

    private static final long serialVersionUID = 2447518659270307646L;

    /**
     * The recovery Intent from Google's UserRecoverableAuthException; null when built with the
     * one-argument constructor.
     */
    public Intent intent;

    /**
     * @param throwable the exception
     */
    public SessionExpiredException(Throwable throwable, Intent intent) {
        super(throwable);
        this.intent = intent;
    }

    public SessionExpiredException(Throwable throwable) {
        super(throwable);
    }

}
