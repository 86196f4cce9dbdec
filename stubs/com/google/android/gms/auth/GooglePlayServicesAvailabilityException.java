// Stand-in for Google Play services auth (not served on Maven Central): google-api-client-android
// catches this type when Play services is missing or out of date.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Play services cannot serve the request; the status code tells why.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    /** Returns the Play services status code, for example 1 when the service is missing. */
    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
