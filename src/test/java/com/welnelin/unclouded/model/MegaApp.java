/*
 * Drives the whole app under Robolectric against a local MEGA-style server whose account is a
 * folder of plain files on disk. The constructor clears the app's static singletons, starts the
 * server over the given root and writes the account's password file. Tests then fill the account's
 * folder with put() before calling signIn(). signIn() walks the launcher, tour and login screens
 * and hands each screen's result back to its caller. The static helpers find list rows by their
 * FileEntry name, click or select them, and pump the main looper until a condition holds.
 */
package com.welnelin.unclouded.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.chrisloading.ChrisImageLoader;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.model.mega.LoginActivity;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.welcome.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.FileStore;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app with a MEGA account of the stand-in (password "secret"), signed in as a user does. */
public final class MegaApp {

    /**
     * The server's "mega" store: its dir holds one "<email>.password" file per account, and
     * folder(email) is the directory served as that account's files.
     */
    public final FileStore store;
    public final String email;
    public final File home;
    /**
     * These four are null until openMegaLogin() sets them; signIn() needs main, welcome, tour and
     * megaLogin to return each screen's result to the screen that started it.
     */
    public ActivityController<MainActivity> main;
    public WelcomeActivity welcome;
    public ShadowActivity.IntentForResult tour, megaLogin;

    public MegaApp(File root, String email) throws Exception {
        // a fresh process: no database, model or MEGA session of an earlier test
        ReflectionHelpers.setStaticField(StorageDbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(StorageModel.class, "instance", null);
        ReflectionHelpers.setStaticField(MegaCloud.class, "megaApi", null);
        // what the device's EGL query answers; Robolectric has no EGL
        ReflectionHelpers.setStaticField(ChrisImageLoader.class, "maxTextureSize", 2048);
        // A fresh root per MegaApp gives each test its own server and files; home is the folder
        // for this email, so put() writes straight into the signed-in account.
        store = StandInServer.start(root).store("mega");
        this.email = email;
        home = store.folder(email);
        // Without this file the account has no password, so it is written before any sign-in is
        // attempted.
        setPassword("secret");
    }

    /**
     * Overwrites the password file; after a sign-in this changes what the server accepts, which is
     * how a stored session is made to fail later.
     */
    public void setPassword(String password) throws Exception {
        Files.write(new File(store.dir, email + ".password").toPath(), password.getBytes());
    }

    /**
     * path is relative to home and may hold subfolders, whose parents are created first. An
     * existing file is overwritten. Files written after sign-in only appear in the app after a
     * sync or refresh.
     */
    public File put(String path, byte[] content) throws Exception {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), content).toFile();
    }

    /**
     * A black 40 by 30 image; tests treat a loaded bitmap 40 pixels wide as proof that this image
     * was shown.
     */
    public static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Launcher, tour, service list, MEGA row: the MEGA sign-in screen that the row starts. */
    public LoginActivity openMegaLogin(String password) {
        Context context = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        // Robolectric records started activities instead of launching them, so the tour is built
        // here from the intent that MainActivity started for a result.
        tour = shadowOf(main.get()).getNextStartedActivityForResult();
        welcome = Robolectric.buildActivity(WelcomeActivity.class, tour.intent).setup().get();
        welcome.findViewById(R.id.buttonChooseService).performClick();
        // Idling lets the service list appear before its row is clicked by view id.
        idle();
        welcome.findViewById(4).performClick();
        // Advancing the looper clock by two seconds runs delayed posted work, so the next started
        // intent exists before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        megaLogin = shadowOf(welcome).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, megaLogin.intent).setup().get();
        ((EditText) login.findViewById(R.id.email_text)).setText(email);
        ((EditText) login.findViewById(R.id.password_text)).setText(password);
        // The click only starts the sign-in; this returns at once, and callers wait for the screen
        // to finish.
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    /** Signs in and returns the main screen once the first sync has stored the files. */
    public MainActivity signIn() throws Exception {
        LoginActivity login = openMegaLogin("secret");
        // Each result is handed back by hand, in order from login to welcome to main, because
        // Robolectric does not pass a finished activity's result to its caller.
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(welcome).receiveResult(megaLogin.intent, Activity.RESULT_OK, null);
        waitUntil(welcome::isFinishing);
        shadowOf(main.get()).receiveResult(tour.intent, Activity.RESULT_OK, null);
        // lastSyncTs turns positive only once a sync has finished, so the returned screen already
        // has the stored files.
        waitUntil(() -> StorageDbManager.getInstance().getAccount().lastSyncTs > 0);
        return main.get();
    }

    /** Opens the explorer from the drawer and waits until its list shows the name. */
    public static AbsListView explorer(Activity main, String shown) throws Exception {
        ListView menu = (ListView) main.findViewById(R.id.side_panel_list_view);
        // Item 1 of the drawer opens the explorer. Its grid may not exist yet, so the wait checks
        // it for null before searching its rows.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        waitUntil(() -> main.findViewById(R.id.foldersGrid) != null
                && row((AbsListView) main.findViewById(R.id.foldersGrid), shown) != null);
        return (AbsListView) main.findViewById(R.id.foldersGrid);
    }

    /** The shown row of the entry with that name, or null. */
    public static View row(AbsListView grid, String name) {
        // Only rows that are laid out are searched, so an entry scrolled out of view gives null.
        // With duplicate names, the first laid-out row wins.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View view = grid.getChildAt(i);
            int position = grid.getPositionForView(view);
            if (position >= 0 && ((FileEntry) grid.getItemAtPosition(position)).name.equals(name)) {
                return view;
            }
        }
        return null;
    }

    public static void click(AbsListView grid, String name) {
        View view = row(grid, name);
        grid.performItemClick(view, grid.getPositionForView(view), 0);
        idle();
    }

    /** Checks the rows (as a long press does) and picks the action of the selection bar. */
    public static void action(AbsListView grid, int actionId, String... names) {
        // Checking rows of a modal multi-choice grid starts its action mode, just as a long press
        // does.
        for (String name : names) {
            grid.setItemChecked(grid.getPositionForView(row(grid, name)), true);
        }
        idle();
        // AbsListView keeps its action mode in a private field, so the field is read by
        // reflection. The assertion fails if the current selection hides the action.
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        assertTrue(mode.getMenu().findItem(actionId).isVisible());
        mode.getMenu().performIdentifierAction(actionId, 0);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most 30 seconds. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time. The 20 ms sleep gives background threads time to run,
        // and each round moves the looper 100 ms ahead so delayed tasks fire. A condition that
        // holds after five rounds costs about 100 ms of real time and 500 ms of looper time.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A last idle runs whatever the final step posted, so callers see a settled screen.
        idle();
    }
}
