/*
 * The remote item is missing; DeleteItemsTask ignores it, so deleting an already-gone item
 * succeeds.
 */
package com.welnelin.unclouded.auth;

public final class NotFoundException extends CloudException {

    private static final long serialVersionUID = 2444324618653691727L;

    public NotFoundException(Throwable throwable) {
        super(throwable);
    }

}
