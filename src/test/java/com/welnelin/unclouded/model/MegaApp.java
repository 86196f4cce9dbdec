package com.welnelin.unclouded.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.chrisloading.ChrisImageLoader;
import com.welnelin.unclouded.model.mega.LoginActivity;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.welcome.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.FileStore;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app on a MEGA account of the stand-in, signed in from the first start's service list. */
public final class MegaApp {

    public final FileStore store;
    public final String email;
    public final File home;

    /** Starts the stand-in and makes account EMAIL with password "secret"; the app starts afresh. */
    public MegaApp(File root, String email) throws Exception {
        ReflectionHelpers.setStaticField(StorageDbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(StorageModel.class, "instance", null);
        ReflectionHelpers.setStaticField(MegaCloud.class, "megaApi", null);
        ReflectionHelpers.setStaticField(ChrisImageLoader.class, "maxTextureSize", 2048);
        store = StandInServer.start(root).store("mega");
        this.email = email;
        store.dir.mkdirs();
        Files.write(new File(store.dir, email + ".password").toPath(), "secret".getBytes());
        home = store.folder(email);
    }

    public File put(String path, byte[] content) throws IOException {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** Launcher, tour, service list, MEGA row: the MEGA sign-in screen the service list starts. */
    public static final class Start {
        public MainActivity main;
        public ShadowActivity.IntentForResult tour;
        public WelcomeActivity welcome;
        public ShadowActivity.IntentForResult megaLogin;
    }

    public Start openMegaLogin() {
        Start start = new Start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        start.main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        start.tour = shadowOf(start.main).getNextStartedActivityForResult();
        start.welcome = Robolectric.buildActivity(WelcomeActivity.class, start.tour.intent).setup().get();
        start.welcome.findViewById(R.id.buttonChooseService).performClick();
        idle();
        start.welcome.findViewById(4).performClick();
        idleFor(2000);
        start.megaLogin = shadowOf(start.welcome).getNextStartedActivityForResult();
        return start;
    }

    /** Types the email and password into the MEGA sign-in screen and presses the button. */
    public static LoginActivity typeLogin(Intent intent, String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.email_text)).setText(email);
        ((EditText) login.findViewById(R.id.password_text)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    /** Signs in and returns the main screen, once the first sync has stored the files. */
    public MainActivity signIn() throws InterruptedException {
        Start start = openMegaLogin();
        LoginActivity login = typeLogin(start.megaLogin.intent, email, "secret");
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(start.welcome).receiveResult(start.megaLogin.intent, Activity.RESULT_OK, null);
        waitUntil(start.welcome::isFinishing);
        shadowOf(start.main).receiveResult(start.tour.intent, Activity.RESULT_OK, null);
        idle();
        waitUntil(() -> StorageDbManager.getInstance().getAccount().lastSyncTs > 0);
        return start.main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }
}
