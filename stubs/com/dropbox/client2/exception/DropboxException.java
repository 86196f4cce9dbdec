// Stand-in for the Dropbox Android SDK v1 (not served on Maven Central): a thin client of the stand-in server.
package com.dropbox.client2.exception;

/**
 * Base of the errors the Dropbox API calls throw.
 */
public class DropboxException extends Exception {

    private static final long serialVersionUID = 1L;

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }

    public DropboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
