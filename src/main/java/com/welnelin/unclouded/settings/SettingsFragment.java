/*
 * Main settings screen that adds three behaviours to the base fragment: a version summary, a
 * five-minute dark-theme trial for users who are not premium, and the flow for setting or changing
 * the screen lock. Lock types are stored as string hash codes and compared against the four
 * constants below. Changing the lock runs through activity results: request 3 confirms the
 * existing lock, request 1 picks a type, and request 2 returns from entering the new pattern or
 * password, after which the summary is refreshed. DarkElapsed turns the theme back off when its
 * broadcast arrives.
 */
package com.welnelin.unclouded.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.billing.BillingUtils;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.lock.ChooseLockPassword;
import com.welnelin.unclouded.ui.lock.ChooseLockType;
import com.welnelin.unclouded.ui.lock.ChoosePatternActivity;
import com.welnelin.unclouded.ui.lock.ConfirmLockPassword;
import com.welnelin.unclouded.ui.lock.ConfirmLockPattern;
import com.welnelin.unclouded.util.FormatUtils;

import java.util.Random;

public class SettingsFragment extends SettingsBaseFragment implements Preference.OnPreferenceClickListener {

    /**
     * Each lock type code is the String.hashCode of a fixed word, so the values are the same on
     * every run; getLockType is compared against them, and any other value shows the "off"
     * summary.
     */
    public static final int lockOff = "off".hashCode();
    public static final int lockPattern = "pattern".hashCode();
    public static final int lockPin = "pin".hashCode();
    public static final int lockPassword = "password".hashCode();

    /**
     * Kept in a field because SharedPreferences holds listeners only weakly; without this strong
     * reference the anonymous listener could be garbage collected and stop firing. The same
     * instance is unregistered in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Recreating the host activity is what re-applies the theme once the darkTheme
                // preference flips.
                if ("darkTheme".equals(key)) {
                    getActivity().recreate();
                }
            }
        };

        Preference appVersion = findPreference("appVersion");
        String name = FormatUtils.getVersionName(App.context);
        int code = FormatUtils.getVersionCode(App.context);
        // The summary reads as name followed by the code in brackets, for example "2.1 (45)".
        appVersion.setSummary(name + " (" + code + ")");

        PreferenceManager.getDefaultSharedPreferences(App.context).registerOnSharedPreferenceChangeListener(prefListener);

        updateLockSummary();
        // Returning false vetoes the toggle and leaves the stored darkTheme value unchanged.
        findPreference("darkTheme").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if (App.getSettings().isPremium())
                    return true;
                // tried_dark_ts is the trial start in epoch milliseconds, or -1 before any trial.
                // Within 300000 ms of it toggling is free: a start at 1000000 and a toggle at
                // 1200000 passes, since 200000 < 300000.
                long ts = App.getPreferences().getLong("tried_dark_ts", -1);
                if (ts != -1 && System.currentTimeMillis() - ts < 5 * 60 * 1000)
                   return true;

                // A recorded start older than five minutes blocks the change; this code does not
                // clear the timestamp, so the trial cannot begin again.
                if (ts != -1) {
                    // trial period is over
                    App.getInstance().showPremiumDialog(getActivity());
                    return false;
                }

                // First toggle: explain the trial, store its start with commit() so it is written
                // synchronously before the alarm is set, and allow the change.
                App.createDialogBuilder(getActivity())
                        .title(R.string.try_dark_theme_title)
                        .content(R.string.try_dark_theme_message)
                        .positiveText(R.string.ok)
                        .build().show();
                App.getPreferences().edit().putLong("tried_dark_ts", System.currentTimeMillis()).commit();
                long timeToWaitMillis = 5 * 60 * 1000;
                long at = System.currentTimeMillis() + timeToWaitMillis;
                Intent intent = new Intent("com.welnelin.unclouded.dark.elapsed");
                // Request code 0 with no flags yields the same PendingIntent on each call, and
                // AlarmManager.set replaces an earlier alarm for it. RTC follows wall-clock time
                // and does not wake the device, so delivery may wait until the device is awake.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
                AlarmManager alarmMgr = (AlarmManager) App.context.getSystemService(Context.ALARM_SERVICE);
                alarmMgr.set(AlarmManager.RTC, at, pendingIntent);
                return true;
            }
        });
    }

    /**
     * Maps the stored lock type to a summary string, falling back to "off" for an unrecognised
     * value, and attaches this fragment as the click handler. It runs at creation and after each
     * completed lock change.
     */
    private void updateLockSummary() {
        final Preference pref = findPreference("screenLock");
        int type = StorageDbManager.getInstance().getLockType();
        int summary = R.string.unlock_set_unlock_mode_off;
        if (type == lockPassword) {
            summary = R.string.unlock_set_unlock_mode_password;
        } else if (type == lockPattern) {
            summary = R.string.unlock_set_unlock_mode_pattern;
        } else if (type == lockPin) {
            summary = R.string.unlock_set_unlock_mode_pin;
        } else if (type == lockOff) {
            summary = R.string.unlock_set_unlock_mode_off;
        }
        pref.setSummary(summary);
        pref.setOnPreferenceClickListener(this);
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(App.context)
                .unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("screenLock".equals(preference.getKey())) {
            // With a lock already set, the user must confirm it first (request 3) before choosing
            // a new type. A stored type matching none of pattern, pin or password starts nothing
            // but still consumes the click.
            if (StorageDbManager.getInstance().isLockSet()) {
                int type = StorageDbManager.getInstance().getLockType();
                if (type == lockPattern) {
                    startActivityForResult(new Intent(getActivity(), ConfirmLockPattern.class), 3);
                } else if (type == lockPin || type == lockPassword) {
                    startActivityForResult(new Intent(getActivity(), ConfirmLockPassword.class), 3);
                }
            } else {
                startActivityForResult(new Intent(getActivity(), ChooseLockType.class), 1);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1: the chosen type arrives in the lockType extra and defaults to off when the
        // extra is absent.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            int type = data.getIntExtra("lockType", lockOff);
            // Switching the lock off is always allowed; any other type needs the basic_security
            // purchase, otherwise the premium dialog is shown and nothing is saved.
            if (!BillingUtils.isPurchased("basic_security", App.getSettings().getPurchaseChecker()) && type != lockOff) {
                App.getInstance().showPremiumDialog(getActivity());
            } else {
                if (type == lockOff) {
                    // Off needs no further input, so it is saved at once together with a fresh
                    // random int; the other types save nothing here, and their summary changes
                    // only when request 2 returns OK.
                    StorageDbManager.getInstance().saveMeta(type, new Random().nextInt());
                    updateLockSummary();
                } else if (type == lockPassword) {
                    Intent intent = new Intent(getActivity(), ChooseLockPassword.class);
                    // The password screen is set up for complex quality, 4 to 96 characters, at
                    // least one letter and no other required character class; the PIN branch opens
                    // the same activity without these extras.
                    intent.putExtra("lockscreen.password_type", DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                    intent.putExtra("lockscreen.password_max", 96);
                    intent.putExtra("lockscreen.password_min", 4);
                    intent.putExtra("lockscreen.password_min_letters", 1);
                    intent.putExtra("lockscreen.password_min_lowercase", 0);
                    intent.putExtra("lockscreen.password_min_nonletter", 0);
                    intent.putExtra("lockscreen.password_min_symbols", 0);
                    intent.putExtra("lockscreen.password_min_uppercase", 0);
                    intent.putExtra("lockscreen.password_min_numeric", 0);
                    startActivityForResult(intent, 2);
                } else if (type == lockPattern) {
                    startActivityForResult(new Intent(getActivity(), ChoosePatternActivity.class), 2);
                } else if (type == lockPin) {
                    startActivityForResult(new Intent(getActivity(), ChooseLockPassword.class), 2);
                }
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            updateLockSummary();
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            startActivityForResult(new Intent(getActivity(), ChooseLockType.class), 1);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Ends a dark-theme trial for a user who is not premium: if the theme is still on, it warns
     * with a toast, then three seconds later switches darkTheme off and recreates the foreground
     * activity.
     */
    public static class DarkElapsed extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (App.getSettings().isPremium())
                return;
            if (App.getPreferences().getBoolean("darkTheme", false)) {
                // While App.lockPending is set, both the toast and the recreate are skipped, but
                // the preference is still switched off.
                if (!App.lockPending)
                    Toast.makeText(context, R.string.dark_theme_trial_expired, Toast.LENGTH_LONG).show();

                // The preference write runs 3000 ms later on the main handler, after the toast has
                // started showing.
                App.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        App.getPreferences().edit().putBoolean("darkTheme", false).commit();
                        if (!App.lockPending && !(App.getInstance().currentActivity instanceof SettingsActivity)) {
                            Activity activity = App.getInstance().currentActivity;
                            // No screen is left once the user has backed out of the app.
                            if (activity != null)
                                activity.recreate();
                        }
                    }
                }, 3000);
            }
        }
    }

}
