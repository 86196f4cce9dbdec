/*
 * Tests the screen lock flow across settings, the chooser activities and the confirm screen shown
 * when the app comes back. Each test adds a device account, and purchases are granted or withheld
 * through BillingClient's test hooks. Robolectric only records started activities, so next()
 * builds the activity the previous one started for a result, and returnTo() hands its result back
 * and destroys it. The tests cover pattern, password and PIN setup with their validation messages,
 * the premium gate, and the lock being asked for after the app goes to the background.
 */
package com.welnelin.unclouded.ui.lock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.settings.SettingsActivity;
import com.welnelin.unclouded.settings.SettingsTest;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.premium.PremiumActivity;
import com.welnelin.unclouded.ui.lock.widget.LockPatternView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /**
     * The settings activity the helpers tap on; each test sets it before calling
     * tapScreenLockAndChoose.
     */
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        SettingsTest.addDeviceAccount();
    }

    @After
    public void tearDown() {
        // Purchases granted in a test are cleared so the next test starts unpaid.
        BillingClient.resetPurchasedForTest();
    }
    private static void buy(String sku) {
        // The fake client reports sku as owned; queryInventory makes the app re-read purchases,
        // and the idle runs the callbacks it posts.
        BillingClient.setPurchasedForTest(sku);
        App.getSettings().queryInventory();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts what the given activity asked for last, for its result. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // The same start also sits in the plain started-activity queue, and it is drained so later
        // reads of that queue do not see it.
        shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // setup takes the new activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, started.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Hands a finished activity's result back to the one that started it, and closes it. */
    private static void returnTo(Activity to, ActivityController<?> finished) {
        // Only an activity that has finished has set the result handed back.
        assertTrue(finished.get().isFinishing());
        ShadowActivity done = shadowOf(finished.get());
        shadowOf(to).receiveResult(finished.getIntent(), done.getResultCode(), done.getResultIntent());
        // The finished activity is taken through the rest of its lifecycle so it does not stay
        // resumed beside the one it returns to.
        finished.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks a lock type in ChooseLockType and returns the choice to settings, which then starts
     * the matching setup screen or refuses.
     */
    private void tapScreenLockAndChoose(int typeView) {
        SettingsTest.tapPreference(settings, R.string.pref_screen_lock);
        ActivityController<ChooseLockType> type = next(settings, ChooseLockType.class);
        type.get().findViewById(typeView).performClick();
        returnTo(settings, type);
    }

    /** Draws a pattern of cells numbered 0..8, row by row, with one finger stroke. */
    private static void draw(Activity activity, int... cells) {
        // The grid is the largest square that fits inside the padding, centred.
        LockPatternView view = (LockPatternView) activity.findViewById(R.id.lockPattern);
        float width = view.getWidth() - 2 * view.getPaddingLeft(), height = view.getHeight() - 2 * view.getPaddingTop();
        float size = Math.min(width, height);
        // Cell c is touched at the centre of column c % 3, row c / 3; for example cell 5 is column
        // 2, row 1, so x = left + 2.5 * size / 3.
        float left = view.getPaddingLeft() + (width - size) / 2, top = view.getPaddingTop() + (height - size) / 2;
        long time = SystemClock.uptimeMillis();
        // The loop runs cells.length + 1 times: DOWN on the first cell, MOVE on each later cell,
        // then UP on the last cell, each event one millisecond after the one before.
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action,
                    left + (cell % 3 + 0.5f) * size / 3, top + (cell / 3 + 0.5f) * size / 3, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, String entry) {
        ((EditText) activity.findViewById(R.id.lockPasswordEntry)).setText(entry);
        activity.findViewById(R.id.lockNextButton).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void patternSetInSettingsIsAskedWhenTheAppComesBack() {
        // basic_security is the purchase the lock needs in this test.
        buy("basic_security");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A trip to the background with no lock set asks nothing, then or later.
        main.pause().stop().restart().resume().pause();
        ActivityController<SettingsActivity> settingsController = Robolectric.buildActivity(SettingsActivity.class).setup();
        // main stops only after settings is up, as when a new screen covers it.
        main.stop();
        settings = settingsController.get();
        tapScreenLockAndChoose(R.id.lockTypePattern);

        ActivityController<ChoosePatternActivity> choose = next(settings, ChoosePatternActivity.class);
        // Three cells are rejected as too short.
        draw(choose.get(), 0, 1, 2);
        assertEquals(choose.get().getString(R.string.lock_pattern_too_short), text(choose.get(), R.id.lockHeader));
        // The first four-cell pattern is accepted, and the second draw, which differs, gives the
        // mismatch message.
        draw(choose.get(), 0, 1, 2, 5);
        draw(choose.get(), 0, 1, 2, 4);
        assertEquals(choose.get().getString(R.string.lock_differ), text(choose.get(), R.id.lockHeader));
        // After the mismatch the first pattern is still kept, so drawing it again confirms it and
        // finishes the screen.
        draw(choose.get(), 0, 1, 2, 5);
        returnTo(settings, choose);
        assertEquals(settings.getString(R.string.unlock_set_unlock_mode_pattern), SettingsTest.summary(settings, "screenLock"));

        // Turning the screen recreates it but does not leave the app.
        Configuration turned = new Configuration(settings.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates settings, and main is then restarted and resumed as
        // settings goes away.
        settingsController.configurationChange(turned);
        main.restart();
        settingsController.pause().stop().destroy();
        main.resume();
        // No confirm screen was started, so the rotation was not counted as leaving the app.
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
        main.pause().stop();
        // Stopping main with no other screen up sets the pending lock.
        assertTrue(App.lockPending);
        main.restart().resume();
        // On return main starts ConfirmLockPattern for a result.
        ActivityController<ConfirmLockPattern> confirm = next(main.get(), ConfirmLockPattern.class);
        draw(confirm.get(), 0, 1, 2);
        assertEquals(confirm.get().getString(R.string.lock_wrong), text(confirm.get(), R.id.lockHeader));
        // A wrong pattern shows the error and keeps the confirm screen open.
        assertFalse(confirm.get().isFinishing());
        draw(confirm.get(), 0, 1, 2, 5);
        returnTo(main.get(), confirm);
        // The right pattern clears the pending lock and main stays open.
        assertFalse(App.lockPending);
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void passwordRulesThenConfirmBeforeTurningTheLockOff() {
        buy("basic_security");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapScreenLockAndChoose(R.id.lockTypePassword);
        ActivityController<ChooseLockPassword> choose = next(settings, ChooseLockPassword.class);
        Activity password = choose.get();
        type(password, "ab1");
        // "ab1" is three characters, below the 4 to 96 range shown in the message.
        assertEquals(password.getString(R.string.lock_password_length, 4, 96), text(password, R.id.lockError));
        // "12345" has a valid length but no letter, so the message asks for one letter.
        type(password, "12345");
        assertEquals(password.getResources().getQuantityString(R.plurals.lock_password_letters, 1, 1),
                text(password, R.id.lockError));
        // A first entry followed by a different confirmation gives the mismatch error; the first
        // entry is kept, so typing "abcd1" again confirms it.
        type(password, "abcd1");
        type(password, "abcd2");
        assertEquals(password.getString(R.string.lock_differ), text(password, R.id.lockError));
        type(password, "abcd1");
        returnTo(settings, choose);
        assertEquals(settings.getString(R.string.unlock_set_unlock_mode_password), SettingsTest.summary(settings, "screenLock"));

        // Without the purchase any more, turning the lock off is still allowed, after the old one.
        BillingClient.resetPurchasedForTest();
        // Re-querying makes settings see that nothing is owned any more.
        App.getSettings().queryInventory();
        SettingsTest.tapPreference(settings, R.string.pref_screen_lock);
        // Tapping the preference now asks for the current password before anything else.
        ActivityController<ConfirmLockPassword> confirm = next(settings, ConfirmLockPassword.class);
        type(confirm.get(), "abcd2");
        assertEquals(confirm.get().getString(R.string.lock_wrong), text(confirm.get(), R.id.lockError));
        assertFalse(confirm.get().isFinishing());
        type(confirm.get(), "abcd1");
        returnTo(settings, confirm);
        // Once the password is confirmed, the type chooser opens, and choosing Off still works
        // without the purchase.
        ActivityController<ChooseLockType> type = next(settings, ChooseLockType.class);
        type.get().findViewById(R.id.lockTypeOff).performClick();
        returnTo(settings, type);
        assertEquals(settings.getString(R.string.unlock_set_unlock_mode_off), SettingsTest.summary(settings, "screenLock"));
        assertFalse(StorageDbManager.getInstance().isLockSet());
    }

    @Test
    public void lockNeedsBasicSecurityAndPinTakesOnlyDigits() {
        // With nothing bought, choosing PIN shows the premium dialog instead of starting a setup
        // screen.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapScreenLockAndChoose(R.id.lockTypePin);
        assertEquals(settings.getString(R.string.premium_feature_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
        assertFalse(StorageDbManager.getInstance().isLockSet());
        // The dialog's positive button leads to PremiumActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PremiumActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Owning premium is enough, since the PIN setup screen now opens.
        buy("premium");
        tapScreenLockAndChoose(R.id.lockTypePin);
        ActivityController<ChooseLockPassword> choose = next(settings, ChooseLockPassword.class);
        Activity pin = choose.get();
        // A letter in a PIN gives the digits-only error.
        type(pin, "12a4");
        assertEquals(pin.getString(R.string.lock_pin_digits), text(pin, R.id.lockError));
        type(pin, "1234");
        type(pin, "1234");
        returnTo(settings, choose);
        assertEquals(settings.getString(R.string.unlock_set_unlock_mode_pin), SettingsTest.summary(settings, "screenLock"));
        // The stored lock is compared against the String hashCode of the PIN.
        assertTrue(StorageDbManager.getInstance().matchesLockHash("1234".hashCode()));
    }
}
