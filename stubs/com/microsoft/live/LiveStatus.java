// Stand-in for the Live SDK for Android (never published to Maven): the outcome of a sign-in.
package com.microsoft.live;

/**
 * Whether a sign-in left the user connected.
 */
public enum LiveStatus {
    /**
     * Only CONNECTED here; the Live SDK also has UNKNOWN and NOT_CONNECTED.
     */
    CONNECTED
}
