// Stand-in for Answers (Fabric; not served on Maven Central): analytics only, so this plain
// replacement keeps the calls and sends nothing.
package com.crashlytics.android.answers;

/**
 * A login attempt: whether it succeeded, plus custom attributes. Nothing is kept.
 */
public class LoginEvent {

    /** Records whether the login succeeded. */
    public LoginEvent putSuccess(boolean success) {
        return this;
    }

    /** Adds a custom attribute. */
    public LoginEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
