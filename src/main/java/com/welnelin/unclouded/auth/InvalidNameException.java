/*
 * Holds Box's item_name_invalid text, which getErrorMessage shows as it is.
 */
package com.welnelin.unclouded.auth;

public final class InvalidNameException extends CloudException {

    public InvalidNameException(final String detail) {
        super(detail);
    }

}
