package com.welnelin.unclouded.model.mega;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.MegaCloud;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.welcome.WelcomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import standin.FileStore;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MegaLoginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void signInFromTheServiceList() throws Exception {
        FileStore store = StandInServer.start(tmp.getRoot()).store("mega");
        String email = "login1@example.com";
        store.dir.mkdirs();
        Files.write(new File(store.dir, email + ".password").toPath(), "secret".getBytes());
        File home = store.folder(email);
        Files.write(new File(home, "a.txt").toPath(), new byte[1000]);

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowActivity.IntentForResult tour = shadowOf(main.get()).getNextStartedActivityForResult();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, tour.intent).setup().get();
        welcome.findViewById(R.id.buttonChooseService).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        welcome.findViewById(4).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowActivity.IntentForResult megaLogin = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), megaLogin.intent.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, megaLogin.intent).setup().get();
        ((EditText) login.findViewById(R.id.email_text)).setText(email);
        ((EditText) login.findViewById(R.id.password_text)).setText("secret");
        login.findViewById(R.id.button_login).performClick();
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        shadowOf(welcome).receiveResult(megaLogin.intent, Activity.RESULT_OK, null);
        waitUntil(welcome::isFinishing);
        StorageInfo account = StorageDbManager.getInstance().getAccount();
        System.out.println("ACCOUNT " + account.type + " " + account.email + " " + account.username + " " + account.quotaUsed + "/" + account.quotaTotal + " key=" + account.accessKey);

        shadowOf(main.get()).receiveResult(tour.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("DRAWER " + ((TextView) main.get().findViewById(R.id.accountUserName)).getText()
                + " / " + ((TextView) main.get().findViewById(R.id.accountEmail)).getText());
        print(main.get().getWindow().getDecorView());
    }

    static void print(android.view.View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  T: " + ((TextView) view).getText() + (view.isShown() ? "" : " (hidden)"));
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
