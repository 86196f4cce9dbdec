package com.welnelin.unclouded.loader;

import com.welnelin.unclouded.auth.CloudException;

/**
 * A loaded value together with the cloud error from loading it, if there was one.
 */
public final class LoadResult<D> {
    public D data;
    public CloudException error;
}
