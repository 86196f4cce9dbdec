/*
 * Microsoft Live or model errors; getErrorMessage shows their text after the last colon-space
 * prefix.
 */
package com.welnelin.unclouded.auth;

public final class ProviderException extends CloudException {

    public ProviderException(final Throwable throwable) {
        super(throwable);
    }

    public ProviderException(final String message) {
        super(message);
    }

}
