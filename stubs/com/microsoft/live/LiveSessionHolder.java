// App helper that the app kept in the Live SDK's package (not part of the SDK): the session of a
// client id that was signed in earlier, to be filled from storage by LiveSessionSerializer.
package com.microsoft.live;

import android.content.Context;

/**
 * Holds the session of a client id for a user who signed in before: it starts empty, the app
 * restores its stored tokens into it, and a LiveConnectClient on it refreshes them with this
 * client id when they expire.
 */
public class LiveSessionHolder {

    private final LiveConnectSession session;

    public LiveSessionHolder(Context context, String clientId) {
        LiveConnectUtils.assertNotNullOrEmpty(clientId, "clientId");
        this.session = new LiveConnectSession(clientId);
    }

    /** The same session on every call. */
    public LiveConnectSession getSession() {
        return session;
    }
}
