// Stand-in for the Live SDK for Android (never published to Maven): the callbacks of a sign-in.
package com.microsoft.live;

/**
 * Told on the main thread how a sign-in ended.
 */
public interface LiveAuthListener {

    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
