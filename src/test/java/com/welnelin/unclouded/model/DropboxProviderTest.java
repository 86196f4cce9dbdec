package com.welnelin.unclouded.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.auth.NoConnectionException;
import com.welnelin.unclouded.auth.NotFoundException;
import com.welnelin.unclouded.auth.ServiceUnavailableException;
import com.welnelin.unclouded.auth.SessionExpiredException;
import com.welnelin.unclouded.auth.TooManyRequestsException;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.download.DownloadActivity;
import com.welnelin.unclouded.text.TextFileActivity;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.choosefolder.FolderChooserActivity;
import com.welnelin.unclouded.ui.drawer.DrawerItem;
import com.welnelin.unclouded.ui.drawer.DrawerSection;
import com.welnelin.unclouded.ui.explorer.ExplorerFragment;
import com.welnelin.unclouded.ui.fullscreen.CursorSwipeActivity;
import com.welnelin.unclouded.ui.login.LoginActivity;
import com.welnelin.unclouded.ui.share.SendLinksActivity;
import com.welnelin.unclouded.ui.welcome.WelcomeActivity;
import com.dropbox.client2.exception.DropboxServerException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The Dropbox jobs, from the app's screens, on the Dropbox stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DropboxProviderTest.ShadowEGL.class)
public class DropboxProviderTest {

    private static File root;
    private StandInServer server;
    private File home;
    private MainActivity main;

    @Before
    public void freshDatabase() throws Exception {
        for (Class<?> type : new Class<?>[] {StorageDbManager.class, StorageModel.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        if (root == null) {
            root = Files.createTempDirectory("standin").toFile();
        }
        server = StandInServer.start(root);
    }

    /** The stand-in account's files. */
    private void files(String account) throws Exception {
        System.setProperty("unclouded.standin.account", account);
        home = server.store("dropbox").folder(account);
        write("Docs/notes.txt", "hello\nworld\n");
        write("Docs/Deep/b.bin", new String(new char[100]));
        write("readme.txt", "read me");
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(home, "photo.png"));
    }

    /** The JVM has no EGL: a device that reports no GL configurations. */
    @Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
    public static class ShadowEGL {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected long _eglGetDisplay(Object display) {
            return 1;
        }

        @Implementation
        protected boolean eglInitialize(EGLDisplay display, int[] version) {
            return true;
        }

        @Implementation
        protected boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
            count[0] = 0;
            return true;
        }

        @Implementation
        protected boolean eglTerminate(EGLDisplay display) {
            return true;
        }
    }

    /** The account stored as sign-in stores it, then the main screen. */
    private StorageInfo signedIn(String account, String token) throws Exception {
        files(account);
        StorageInfo info = new StorageInfo();
        info.type = 1;
        info.accessKey = "oauth2:";
        info.accessSecret = StandInServer.tokenFor(account);
        info = StorageModel.createWithAccount(App.context, info).fetchAccount();
        info.accessKey = "oauth2:";
        info.accessSecret = token;
        StorageDbManager.getInstance().login(info);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return info;
    }

    private void write(String path, String text) throws Exception {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the Explorer from the drawer and waits for the first sync. */
    private GridView explorer() throws Exception {
        ListView menu = (ListView) main.findViewById(R.id.side_panel_list_view);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((DrawerItem) menu.getItemAtPosition(i)).screen == DrawerSection.FOLDERS) {
                menu.performItemClick(null, i, i);
            }
        }
        waitFor(() -> row("Docs") != null);
        return (GridView) main.findViewById(R.id.foldersGrid);
    }

    private ExplorerFragment explorerFragment() {
        for (android.app.Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof ExplorerFragment) {
                return (ExplorerFragment) fragment;
            }
        }
        return null;
    }

    private View row(String name) {
        GridView grid = (GridView) main.findViewById(R.id.foldersGrid);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.folders_item_title);
            if (name.equals(title.getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    private String size(String name) {
        return ((TextView) row(name).findViewById(R.id.folders_item_size)).getText().toString();
    }

    private void tap(String name) {
        GridView grid = (GridView) main.findViewById(R.id.foldersGrid);
        View row = row(name);
        int position = grid.getPositionForView(row);
        grid.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row, then picks the action from the selection's action mode. */
    private void act(String name, int action) throws Exception {
        GridView grid = (GridView) main.findViewById(R.id.foldersGrid);
        View row = row(name);
        int position = grid.getPositionForView(row);
        grid.getOnItemLongClickListener().onItemLongClick(grid, row, position, position);
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(grid);
        assertTrue(mode.getMenu().performIdentifierAction(action, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FileEntry entry(String path) {
        return StorageDbManager.getInstance().getEntry(StorageDbManager.getInstance().getAccount(),
                "" + path.toLowerCase().hashCode());
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static Bitmap bitmap(ImageView view) {
        Drawable drawable = view.getDrawable();
        return drawable != null && drawable.getClass() == BitmapDrawable.class
                ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Test
    public void signInFromServiceListShowsAccountInDrawerAndOverview() throws Exception {
        files("dbsignin");
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult tour = shadowOf(start.get()).getNextStartedActivityForResult();
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, tour.intent).setup();
        WelcomeActivity welcome = controller.get();
        welcome.findViewById(R.id.buttonChooseService).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        welcome.findViewById(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // The browser step of the sign-in: the app is left, then resumed.
        controller.pause().resume();
        waitFor(welcome::isFinishing);

        StorageInfo account = StorageDbManager.getInstance().getAccount();
        assertEquals("oauth2:", account.accessKey);
        assertEquals("token-dbsignin", account.accessSecret);
        shadowOf(start.get()).receiveResult(tour.intent, Activity.RESULT_OK, null);
        main = start.get();
        String used = com.welnelin.unclouded.util.FormatUtils.formatBytes(account.quotaUsed) + "/10.0 GB";
        assertEquals(used, com.welnelin.unclouded.util.FormatUtils.formatBytes(119 + new File(home, "photo.png").length()) + "/10.0 GB");
        waitFor(() -> used.equals(text(R.id.usedSpaceText)));
        assertEquals("dbsignin", text(R.id.accountUserName));
    }

    private String text(int id) {
        View view = main.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    @Test
    public void deltaSyncStoresTreeThenAppliesChangesSinceItsCursor() throws Exception {
        StorageInfo account = signedIn("dbdelta", "token-dbdelta");
        explorer();
        assertEquals("112 Bytes - 3 files", size("Docs"));
        FileEntry docs = entry("/Docs");
        assertEquals(112, docs.size);
        assertEquals(3, docs.childCount);
        assertEquals(docs.id, entry("/Docs/Deep").path);
        String cursor = StorageDbManager.getInstance().getAccount().nextCursor;
        assertNotNull(cursor);

        // A row that only a reset would clear: the next sync goes on from the cursor.
        FileEntry marker = new FileEntry();
        marker.id = "marker";
        marker.name = "marker";
        StorageDbManager.getInstance().insertEntries(StorageDbManager.getInstance().getAccount(), null, marker);
        assertTrue(new File(home, "Docs/notes.txt").delete());
        write("Docs/Deep/new.txt", "0123456789");
        explorerFragment().onRefresh();
        waitFor(() -> entry("/Docs/Deep/new.txt") != null && entry("/Docs/notes.txt") == null
                && entry("/Docs").size == 110);
        assertEquals(3, entry("/Docs").childCount);
        assertNotNull(StorageDbManager.getInstance().getEntry(account, "marker"));
        assertFalse(cursor.equals(StorageDbManager.getInstance().getAccount().nextCursor));
    }
}
