// Stand-in for Google Play services auth (not served on Maven Central): sign-in is not rebuilt,
// so tokens are made up from the account name for a local test server to recognise.
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The token calls that google-api-client-android's GoogleAccountCredential makes.
 */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * Returns "token-" + accountName, whatever the scope. A missing account name, as when no
     * device account was selected, throws GoogleAuthException.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (TextUtils.isEmpty(accountName)) {
            throw new GoogleAuthException("No account name");
        }
        // Play services would fetch a real OAuth token for the scope here.
        return "token-" + accountName;
    }

    /** Does nothing: tokens are derived from the account name and never stored. */
    public static void invalidateToken(Context context, String token) {
    }
}
