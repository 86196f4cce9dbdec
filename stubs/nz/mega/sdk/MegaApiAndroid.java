// Stand-in for the MEGA SDK's Android bindings (nz.mega.sdk; not served on Maven Central): the
// MegaApiJava stand-in that, like the real MegaApiAndroid, reports to the main thread.
package nz.mega.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Callbacks of the requests and transfers started on the main thread are posted to it (the real
 * SDK posts them all there); those started on another thread are reported on the SDK's own
 * thread, so a caller that blocks on a background thread until its listener is called is not held
 * up by a busy or paused main thread.
 */
public class MegaApiAndroid extends MegaApiJava {

    private Handler handler;

    public MegaApiAndroid(String appKey, String userAgent, String basePath) {
        super(appKey, userAgent, basePath);
    }

    @Override
    boolean onMainThread() {
        try {
            return Looper.getMainLooper() != null && Looper.myLooper() == Looper.getMainLooper();
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    void runCallback(boolean toMainThread, Runnable callback) {
        if (!toMainThread) {
            callback.run();
            return;
        }
        synchronized (this) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
        }
        handler.post(callback);
    }
}
