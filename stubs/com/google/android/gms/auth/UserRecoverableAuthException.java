// Stand-in for Google Play services auth (not served on Maven Central): an auth error that the
// user can fix in an activity.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Carries the Intent of the activity that lets the user recover.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** Returns a copy of the recovery Intent, or null when there is none. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
