/*
 * Wraps Google GoogleAuthIOException failures; its message names the current account id.
 */
package com.welnelin.unclouded.auth;

public final class InvalidAccountException extends CloudException {

    private static final long serialVersionUID = -2460169304830764361L;

    public InvalidAccountException(Throwable throwable) {
        super(throwable);
    }

}
