// Stand-in for the Live SDK for Android (never published to Maven): a failed sign-in or token refresh.
package com.microsoft.live;

/**
 * A sign-in or token refresh that failed; getError() is the OAuth error code, if the server sent one.
 */
public class LiveAuthException extends Exception {

    private final String error;

    LiveAuthException(String message, Throwable cause) {
        super(message, cause);
        this.error = "";
    }

    LiveAuthException(String error, String description) {
        super(description == null || description.isEmpty() ? error : description);
        this.error = error;
    }

    /** The OAuth error code, such as "invalid_grant"; empty when the server was not reached. */
    public String getError() {
        return error;
    }
}
