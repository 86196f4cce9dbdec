// Stand-in for Crashlytics (Fabric; not served on Maven Central): analytics only, so this plain
// replacement keeps the calls and sends nothing.
package com.crashlytics.android;

/**
 * Crash report keys and user details. Every method accepts its arguments and does nothing.
 */
public final class Crashlytics {

    private Crashlytics() {
    }

    /** Sets a custom key attached to crash reports. */
    public static void setString(String key, String value) {
    }

    /** Sets the user name attached to crash reports. */
    public static void setUserName(String name) {
    }

    /** Sets the user identifier attached to crash reports. */
    public static void setUserIdentifier(String identifier) {
    }

    /** Sets the user email attached to crash reports. */
    public static void setUserEmail(String email) {
    }
}
