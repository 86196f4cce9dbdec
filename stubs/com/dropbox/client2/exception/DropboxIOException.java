// Stand-in for the Dropbox Android SDK v1 (not served on Maven Central): a thin client of the stand-in server.
package com.dropbox.client2.exception;

import java.io.IOException;

/**
 * The server could not be reached, or the connection broke during a call.
 */
public class DropboxIOException extends DropboxException {

    private static final long serialVersionUID = 1L;

    public DropboxIOException(IOException cause) {
        super(cause);
    }
}
