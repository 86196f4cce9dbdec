/*
 * Wraps any Throwable, including errors such as OutOfMemoryError, as a CloudException for load
 * results.
 */
package com.welnelin.unclouded.loader;

import com.welnelin.unclouded.auth.CloudException;

public final class LoadException extends CloudException {

    private static final long serialVersionUID = -595370897644062885L;

    public LoadException(Throwable e) {
        super(e);
    }
}
