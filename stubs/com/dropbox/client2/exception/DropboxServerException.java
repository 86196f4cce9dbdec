// Stand-in for the Dropbox Android SDK v1 (not served on Maven Central): a thin client of the stand-in server.
package com.dropbox.client2.exception;

/**
 * The server answered with an error status.
 */
public class DropboxServerException extends DropboxException {

    private static final long serialVersionUID = 1L;

    /** The HTTP status of the answer, such as 404. */
    public int error;

    /**
     * Unlike the SDK's class, there are no reason or body fields; the reason only goes into the
     * message.
     */
    public DropboxServerException(int error, String reason) {
        super(error + (reason == null ? "" : " " + reason));
        this.error = error;
    }
}
