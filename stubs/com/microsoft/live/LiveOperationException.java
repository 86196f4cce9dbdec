// Stand-in for the Live SDK for Android (never published to Maven): a REST call that could not be made.
package com.microsoft.live;

/**
 * A REST call that got no usable answer (no connection, no JSON, no refreshed token). Errors the
 * server answers with stay in the result as its "error" object.
 */
public class LiveOperationException extends Exception {

    LiveOperationException(String message) {
        super(message);
    }

    LiveOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
