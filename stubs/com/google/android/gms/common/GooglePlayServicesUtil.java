// Stand-in for Google Play services base (not served on Maven Central): the availability check
// looks for a Google account on the device instead of the Play services app.
package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.content.Context;

/**
 * Play services availability as the app asks for it.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * Returns 0 (SUCCESS) when AccountManager holds at least one account of type "com.google",
     * else 1 (SERVICE_MISSING). Without permission to read accounts the answer is 1.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            return AccountManager.get(context).getAccountsByType("com.google").length > 0 ? 0 : 1;
        } catch (SecurityException e) {
            return 1;
        }
    }
}
