/*
 * Rate limiting from Dropbox 429, Google rate-limit reasons or Box; its message names the account.
 */
package com.welnelin.unclouded.auth;

public final class TooManyRequestsException extends CloudException {

    private static final long serialVersionUID = 1822285636056605838L;

    public TooManyRequestsException(final Exception exception) {
        super(exception);
    }

}
