package com.welnelin.unclouded.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.path.android.jobqueue.JobManager;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.billing.BillingManager;
import com.welnelin.unclouded.ui.premium.PremiumActivity;

import de.greenrobot.event.EventBus;

/**
 * The application: holds the context, the activity in front, the one event bus and the one job
 * queue, the preferences and the theme helpers.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {

    public static Context context;
    /** Set on ARC/Chromium devices, where links are opened instead of downloaded. */
    public static boolean isChromium;
    /** Set when the app went to the background on its own, so the screen lock is asked again. */
    public static boolean lockPending;

    private static App instance;
    private static Handler mainHandler;
    private static EventBus eventBus;
    private static JobManager taskQueue;
    private static BillingManager billing;

    public Activity currentActivity;
    /** Set before the app opens another app itself; such a trip does not arm the lock. */
    public boolean inBackground;
    public boolean launchedExternalApp;
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        eventBus = new EventBus();
        taskQueue = new JobManager(this);
        billing = new BillingManager(this);
        billing.connect();
        isChromium = Build.BRAND != null && Build.BRAND.contains("chromium");
        registerActivityLifecycleCallbacks(this);
    }

    public static App getInstance() {
        return instance;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static EventBus getEventBus() {
        return eventBus;
    }

    public static JobManager getTaskQueue() {
        return taskQueue;
    }

    /** The in-app billing (named getSettings by its callers); connected at start. */
    public static BillingManager getSettings() {
        return billing;
    }

    /** Tells that a feature needs a purchase; the positive button opens the premium screen. */
    public void showPremiumDialog(final Activity activity) {
        createDialogBuilder(activity)
                .title(R.string.premium_details)
                .content(R.string.premium_feature_message)
                .positiveText(R.string.premium_details)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        activity.startActivity(new Intent(activity, PremiumActivity.class));
                    }
                })
                .show();
    }

    /**
     * Posts on the main thread, so a screen that registers in onCreate still gets the result of a
     * job that ends at once.
     */
    public static void postBusEvent(final Object event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                eventBus.post(event);
            }
        });
    }

    /** Returns a new builder; every dialog of the app starts here. */
    public static MaterialDialog.Builder createDialogBuilder(Context context) {
        return new MaterialDialog.Builder(context);
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void showToast(final int resId, final int duration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, duration).show();
            }
        });
    }

    /** Adds a finished deletion to the running totals of deleted files and freed bytes. */
    public static void recordDeletion(int files, long bytes) {
        SharedPreferences prefs = getPreferences();
        prefs.edit()
                .putInt("deleted_files", prefs.getInt("deleted_files", 0) + files)
                .putLong("freed_space", prefs.getLong("freed_space", 0) + bytes)
                .apply();
    }

    /** Sets the light or dark theme, as a full screen or as a dialog, before super.onCreate. */
    public static void applyThemeDefault(Activity activity, boolean dialog) {
        boolean dark = getPreferences().getBoolean("darkTheme", false);
        if (dialog) {
            activity.setTheme(dark ? R.style.AppThemeDarkDialog : R.style.AppThemeDialog);
        } else {
            activity.setTheme(dark ? R.style.AppThemeDark : R.style.AppTheme);
        }
    }

    /** Gives a dialog-style activity's window the theme's background. */
    public static void preloadThemeAttributes(Activity activity) {
        activity.getWindow().setBackgroundDrawableResource(getThemeResourceId(activity, R.attr.windowBackgroundColor));
    }

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        inBackground = false;
        launchedExternalApp = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        // Leaving for an app that this app opened itself, or being recreated, keeps the lock released;
        // without a lock set nothing is pending.
        if (startedActivities == 0 && !inBackground && !launchedExternalApp && !activity.isChangingConfigurations()
                && StorageDbManager.getInstance().isLockSet()) {
            lockPending = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
