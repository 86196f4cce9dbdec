/*
 * A CloudException carrying only a message string, with no wrapped cause.
 */
package com.welnelin.unclouded.auth;

public final class ErrorMessageException extends CloudException {

    public ErrorMessageException(final String message) {
        super(message);
    }

}
