/*
 * A provider-side outage from 5xx statuses or other Google HTTP errors; its message names the
 * account.
 */
package com.welnelin.unclouded.auth;

public final class ServiceUnavailableException extends CloudException {

    private static final long serialVersionUID = -6201086317728166782L;

    public ServiceUnavailableException(final Exception exception) {
        super(exception);
    }

}
