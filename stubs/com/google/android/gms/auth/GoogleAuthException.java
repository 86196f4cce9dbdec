// Stand-in for Google Play services auth (not served on Maven Central): the base of the auth
// errors that the app and google-api-client-android catch.
package com.google.android.gms.auth;

/**
 * A token could not be obtained for the account.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
