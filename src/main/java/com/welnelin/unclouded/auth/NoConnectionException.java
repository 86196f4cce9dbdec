/*
 * A network failure, made from Dropbox IO errors and from any unclassified IOException.
 */
package com.welnelin.unclouded.auth;

public final class NoConnectionException extends CloudException {

    private static final long serialVersionUID = 612014872268219707L;

    public NoConnectionException(Throwable throwable) {
        super(throwable);
    }

    /**
     * For use when there is no cause; the message is fixed.
     */
    public NoConnectionException() {
        super("No connection");
    }

}
