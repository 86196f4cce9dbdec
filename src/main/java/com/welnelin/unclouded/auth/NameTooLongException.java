/*
 * Wraps a Box error whose code is item_name_too_long.
 */
package com.welnelin.unclouded.auth;

public final class NameTooLongException extends CloudException {

    private static final long serialVersionUID = 1840629172873198414L;

    public NameTooLongException(final Throwable throwable) {
        super(throwable);
    }

}
