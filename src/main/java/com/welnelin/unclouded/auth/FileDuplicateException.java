/*
 * A duplicate-file error with no message or cause, shown as the file_duplicate string.
 */
package com.welnelin.unclouded.auth;

public final class FileDuplicateException extends CloudException {

    private static final long serialVersionUID = -8936283902861647681L;

    protected FileDuplicateException() {
        super((String) null);
    }

}
