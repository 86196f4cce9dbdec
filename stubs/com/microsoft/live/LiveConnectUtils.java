// Stand-in for the Live SDK for Android (never published to Maven): argument checks.
package com.microsoft.live;

/**
 * The argument checks of the SDK's calls.
 */
public final class LiveConnectUtils {

    private LiveConnectUtils() {
    }

    public static void assertNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Input parameter '" + name + "' is invalid. '" + name + "' cannot be null.");
        }
    }

    public static void assertNotNullOrEmpty(String value, String name) {
        assertNotNull(value, name);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Input parameter '" + name + "' is invalid. '" + name + "' cannot be empty.");
        }
    }
}
