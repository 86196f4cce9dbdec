package com.welnelin.unclouded.loader;

import com.welnelin.unclouded.auth.CloudException;

/**
 * A loaded value together with the cloud error from loading it, if there was one; the error field
 * is named account.
 */
public final class LoadResult<D> {
    public D data;
    public CloudException account;
}
