/*
 * Checks the settings screen and the dark-theme preference under Robolectric, with public static
 * helpers that other tests can reuse. Each test starts with a device account logged in and the
 * screen lock off, and ends by clearing any purchase set through BillingClient's test hook.
 * Without a purchase, switching the dark theme on records tried_dark_ts and schedules an alarm
 * five minutes later; firing it shows a toast and turns the theme off, and a try after that window
 * gets the premium message instead. With a purchase the theme applies at once, with no trial and
 * no dialog.
 */
package com.welnelin.unclouded.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The device storage account, so the launcher shows the main screen; no lock, no purchase. */
    public static void addDeviceAccount() throws Exception {
        StorageModel model = StorageModel.createForType(RuntimeEnvironment.getApplication(), 5);
        // Logs the fetched account into the database and makes this model the current one.
        StorageDbManager.getInstance().login(model.fetchAccount());
        StorageModel.setInstance(model);
        // With lockOff saved and lockPending cleared, no lock screen is started in front of the
        // screens under test.
        StorageDbManager.getInstance().saveMeta(SettingsFragment.lockOff, 0);
        App.lockPending = false;
    }

    @Before
    public void setUp() throws Exception {
        addDeviceAccount();
    }

    @After
    public void tearDown() {
        // A purchase set by setPurchasedForTest would otherwise carry into the next test.
        BillingClient.resetPurchasedForTest();
    }

    /** Opens the main screen and taps the drawer row with the given title; returns what it starts. */
    public static Intent tapDrawer(int title) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) main.findViewById(R.id.side_panel_list_view);
        // Rows are built fresh from the adapter instead of taken from the list's children, so rows
        // scrolled off are found too; rows without an R.id.text view are skipped.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            TextView text = (TextView) row.findViewById(R.id.text);
            if (text != null && main.getString(title).equals(text.getText().toString())) {
                row.performClick();
                // Null if the tapped row starts no activity.
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no drawer row " + main.getString(title));
    }

    /** Taps the preference row whose title is given. */
    public static void tapPreference(Activity settings, int title) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        // Only rows laid out as children are searched, so the title must be on screen; the idle
        // before the loop lets the list lay out.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(android.R.id.title);
            if (settings.getString(title).equals(text.getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + settings.getString(title));
    }

    public static String summary(Activity settings, String key) {
        // Assumes the preference fragment is the first fragment; String.valueOf turns a null
        // summary into the text "null".
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        return String.valueOf(fragment.findPreference(key).getSummary());
    }

    @Test
    public void settingsShowVersionAndLockSummary() {
        Intent intent = tapDrawer(R.string.settings);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals("1.0 (1)", summary(settings, "appVersion"));
        assertEquals(settings.getString(R.string.unlock_set_unlock_mode_off), summary(settings, "screenLock"));
    }

    @Test
    public void darkThemeTrialEndsThenAsksForPremium() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The user left the app once and came back; no lock is set, so none is pending.
        settings.pause().stop().restart().resume();
        tapPreference(settings.get(), R.string.pref_dark_theme);
        assertEquals(App.context.getString(R.string.try_dark_theme_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(App.getPreferences().getBoolean("darkTheme", false));
        // The default of -1 makes the alarm check below fail if no trial start was saved.
        long tried = App.getPreferences().getLong("tried_dark_ts", -1);
        AlarmManager alarms = (AlarmManager) App.context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm must be due 5 × 60 × 1000 = 300,000 ms after the trial start, within 1000 ms.
        assertEquals(tried + 5 * 60 * 1000, alarm.triggerAtTime, 1000);
        // Within the trial the switch goes off and on freely; each change recreates the screen.
        tapPreference(App.getInstance().currentActivity, R.string.pref_dark_theme);
        assertFalse(App.getPreferences().getBoolean("darkTheme", true));
        tapPreference(App.getInstance().currentActivity, R.string.pref_dark_theme);
        assertTrue(App.getPreferences().getBoolean("darkTheme", false));

        // The user backs out of the app before the trial ends.
        settings.pause().stop().destroy();
        // Fires the trial alarm by hand, as if its time had come after the screen was gone.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.context.getString(R.string.dark_theme_trial_expired), ShadowToast.getTextOfLatestToast());
        // The theme is checked only after the clock moves 3 s, so work posted with a delay by the
        // alarm's handling has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(App.getPreferences().getBoolean("darkTheme", true));

        // Five minutes later (System.currentTimeMillis is the real clock here) a second try is refused.
        App.getPreferences().edit().putLong("tried_dark_ts", tried - 5 * 60 * 1000).commit();
        tapPreference(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.string.pref_dark_theme);
        assertFalse(App.getPreferences().getBoolean("darkTheme", true));
        assertEquals(App.context.getString(R.string.premium_feature_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void darkThemeAppliesAtOnceWhenBought() {
        BillingClient.setPurchasedForTest("premium");
        // Queries the inventory so the settings know of the purchase before any screen is built.
        App.getSettings().queryInventory();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Window background in the light theme, kept to compare once the theme changes.
        int light = App.getThemeColor(main.get(), R.attr.windowBackgroundColor);
        main.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapPreference(settings, R.string.pref_dark_theme);
        assertTrue(App.getPreferences().getBoolean("darkTheme", false));
        // No trial start is stored when the theme is bought.
        assertEquals(-1, App.getPreferences().getLong("tried_dark_ts", -1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(App.getInstance().currentActivity != settings); // rebuilt in the new theme
        // Back on the main screen, it is dark too.
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The resumed main screen must have a window background different from the light one.
        assertTrue(light != App.getThemeColor(App.getInstance().currentActivity, R.attr.windowBackgroundColor));
    }
}
