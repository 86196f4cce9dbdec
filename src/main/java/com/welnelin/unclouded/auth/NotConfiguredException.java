/*
 * Wraps a Google 403 error whose reason is appNotConfigured.
 */
package com.welnelin.unclouded.auth;

public final class NotConfiguredException extends CloudException {

    public NotConfiguredException(Throwable throwable) {
        super(throwable);
    }

    private static final long serialVersionUID = -8296716854727941719L;

}
