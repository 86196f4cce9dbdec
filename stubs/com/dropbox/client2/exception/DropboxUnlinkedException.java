// Stand-in for the Dropbox Android SDK v1 (not served on Maven Central): a thin client of the stand-in server.
package com.dropbox.client2.exception;

/**
 * The session has no access token, or the server refused it (HTTP 401).
 */
public class DropboxUnlinkedException extends DropboxException {

    private static final long serialVersionUID = 1L;

    public DropboxUnlinkedException(String message) {
        super(message);
    }
}
