/*
 * Follows a first launch with no account added. The launcher intent resolves to MainActivity,
 * which starts WelcomeActivity for a result. Choosing a service shows LoginFragment. Clicking the
 * view with id 5, then recreating the screen, still saves an account of type 5 and finishes with
 * RESULT_OK. Handing that result back to MainActivity shows OverviewFragment with the local
 * storage name. Posted work runs when the main looper is idled.
 */
package com.welnelin.unclouded.ui.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.login.LoginFragment;
import com.welnelin.unclouded.ui.overview.OverviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void launcherOpensTourThenDeviceStorageOpensTheMainScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest must name App as the application class.
        assertTrue(context instanceof App);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // MainActivity starts the tour for a result as soon as it is set up.
        ShadowActivity.IntentForResult tour = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(WelcomeActivity.class.getName(), tour.intent.getComponent().getClassName());

        ActivityController<WelcomeActivity> turned = Robolectric.buildActivity(WelcomeActivity.class, tour.intent).setup();
        turned.get().findViewById(R.id.buttonChooseService).performClick();
        // Idling runs the work posted by the click, such as the fragment change.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(turned.get().getFragmentManager().findFragmentById(R.id.welcomeFrame) instanceof LoginFragment);

        // The view with id 5 matches the account type 5 checked below.
        turned.get().findViewById(5).performClick();
        // The screen turns within the second before the login starts.
        WelcomeActivity welcome = turned.recreate().get();
        // Advancing two seconds lets the delayed login start and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(5, StorageDbManager.getInstance().getAccount().type);
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());

        // The result is passed back by hand with no data; MainActivity must then show the
        // overview.
        shadowOf(main.get()).receiveResult(tour.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.content_frame) instanceof OverviewFragment);
        TextView user = (TextView) main.get().findViewById(R.id.accountUserName);
        // The device-storage account shows the local_storage string as its user name.
        assertEquals(main.get().getString(R.string.local_storage), user.getText().toString());
    }
}
