/*
 * Tests the app's Dropbox jobs through its screens under Robolectric, against the local server
 * StandInServer starts on one temporary directory shared by every test in the class. files seeds
 * an account's folder with a fixed tree, and signedIn stores a signed-in account and opens
 * MainActivity in the field main. The row, tap, act and confirm helpers then work that activity's
 * Explorer grid. Stored entries are looked up by the hash of the lower-cased path. Singletons are
 * cleared before each test, and AppTests.waitFor runs the main looper until background work shows
 * its result.
 */
package com.welnelin.unclouded.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.exception.DropboxServerException;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.auth.NoConnectionException;
import com.welnelin.unclouded.auth.NotFoundException;
import com.welnelin.unclouded.auth.ServiceUnavailableException;
import com.welnelin.unclouded.auth.SessionExpiredException;
import com.welnelin.unclouded.auth.TooManyRequestsException;
import com.welnelin.unclouded.chrisloading.ChrisImageLoader;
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
import com.welnelin.unclouded.util.FormatUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import javax.imageio.ImageIO;

import standin.StandInServer;

import static com.welnelin.unclouded.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The Dropbox jobs, from the app's screens, on the Dropbox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DropboxProviderTest {

    /**
     * Static, so every test in the class reuses one temporary directory, with a folder per account
     * inside it.
     */
    private static File root;
    private StandInServer server;
    private File home;
    /**
     * Set by signedIn or by the sign-in test, and read by every screen helper below.
     */
    private MainActivity main;

    @Before
    public void freshDatabase() throws Exception {
        ReflectionHelpers.setStaticField(StorageDbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(StorageModel.class, "instance", null);
        // Robolectric has no EGL to ask the texture limit; a device answers at least 2048.
        ReflectionHelpers.setStaticField(ChrisImageLoader.class, "maxTextureSize", 2048);
        // The directory is created once, by the first test.
        if (root == null) {
            root = Files.createTempDirectory("standin").toFile();
        }
        // The server is started on the same directory before every test.
        server = StandInServer.start(root);
    }

    @After
    public void leaveNoAccount() {
        // Clears the database singleton again, so no stored account is carried over to what runs
        // next.
        ReflectionHelpers.setStaticField(StorageDbManager.class, "instance", null);
        // Removes the page-size property that deltaPagesAreFollowedToTheLast sets, so later tests
        // get the default paging.
        System.clearProperty("unclouded.standin.dropbox.page");
    }

    /** The stand-in account's files. */
    private void files(String account) throws Exception {
        // Names the account the sign-in tests expect to come back, then points home at that
        // account's folder in the "dropbox" store.
        System.setProperty("unclouded.standin.account", account);
        home = server.store("dropbox").folder(account);
        write("Docs/notes.txt", "hello\nworld\n");
        // 100 NUL characters encode as 100 bytes in UTF-8. With the 12 bytes of notes.txt they
        // make the 112 bytes Docs reports.
        write("Docs/Deep/b.bin", new String(new char[100]));
        write("readme.txt", "read me");
        // A 200x100 PNG, so its thumbnails keep a 2:1 width to height ratio.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(home, "photo.png"));
    }

    /** The account stored as sign-in stores it (with the given token), then the main screen. */
    private StorageInfo signedIn(String account, String token) throws Exception {
        files(account);
        StorageInfo info = new StorageInfo();
        info.type = 1;
        info.accessKey = "oauth2:";
        // The account is first fetched with the token StandInServer.tokenFor gives, so the stored
        // row holds the server's user data.
        info.accessSecret = StandInServer.tokenFor(account);
        info = StorageModel.createWithAccount(App.context, info).fetchAccount();
        // The secret is then replaced by the token under test, which may be one the server
        // refuses.
        info.accessKey = "oauth2:";
        info.accessSecret = token;
        StorageDbManager.getInstance().login(info);
        // MainActivity is built without an intent and opens with the stored account.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return info;
    }

    private void write(String path, String text) throws Exception {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the Explorer from the drawer. */
    private void explorer() {
        ListView menu = (ListView) main.findViewById(R.id.side_panel_list_view);
        for (int i = 0; i < menu.getCount(); i++) {
            // Finds the Explorer entry by its section rather than by a fixed position, and clicks
            // it with a null view.
            if (((DrawerItem) menu.getItemAtPosition(i)).screen == DrawerSection.FOLDERS) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    private ExplorerFragment explorerFragment() {
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof ExplorerFragment) {
                return (ExplorerFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Searches only the child views the grid has created, so an item not yet bound, or with no
     * grid at all, gives null.
     */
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

    private String text(Activity activity, View row, int id) {
        // With row null the id is looked up in the activity. A missing view gives null rather than
        // an exception.
        View view = row == null ? activity.findViewById(id) : row.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private void tap(String name) {
        GridView grid = (GridView) main.findViewById(R.id.foldersGrid);
        // The row must be on screen, because its position is taken from its view.
        int position = grid.getPositionForView(row(name));
        grid.performItemClick(row(name), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row, then picks the action from the selection's action mode. */
    private void act(String name, int action) {
        GridView grid = (GridView) main.findViewById(R.id.foldersGrid);
        int position = grid.getPositionForView(row(name));
        // Calls the grid's long-click listener directly; the listener is expected to start the
        // action mode read next.
        grid.getOnItemLongClickListener().onItemLongClick(grid, row(name), position, position);
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        // performIdentifierAction returns false when the menu has no such action, and that fails
        // the test.
        assertTrue(mode.getMenu().performIdentifierAction(action, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(String text) {
        // The latest AlertDialog; a null text leaves its fields as they are.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Entries are keyed by the decimal hashCode of the lower-cased path, so "/Docs" is looked up
     * as "/docs".hashCode().
     */
    private static FileEntry entry(String path) {
        return StorageDbManager.getInstance().getEntry(StorageDbManager.getInstance().getAccount(),
                "" + path.toLowerCase().hashCode());
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The \\A delimiter makes next() return the whole stream as one token. An empty body
            // throws NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * Only an exact BitmapDrawable counts, so a drawable of any other class gives null.
     */
    private static Bitmap bitmap(ImageView view) {
        return view.getDrawable() != null && view.getDrawable().getClass() == BitmapDrawable.class
                ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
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
        // Taps the view with id 1 in the service list.
        welcome.findViewById(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // The browser step of the sign-in: the app is left, then resumed.
        controller.pause().resume();
        waitFor(welcome::isFinishing);

        StorageInfo account = StorageDbManager.getInstance().getAccount();
        // The account keeps the "oauth2:" marker in accessKey and the token in accessSecret.
        assertEquals("oauth2:", account.accessKey);
        assertEquals("token-dbsignin", account.accessSecret);
        shadowOf(start.get()).receiveResult(tour.intent, Activity.RESULT_OK, null);
        main = start.get();
        // 119 is notes.txt 12 + b.bin 100 + readme.txt 7, plus the PNG, whose encoded size is read
        // from disk.
        long used = 119 + new File(home, "photo.png").length();
        // Formatted with FormatUtils itself, so the test does not fix the unit text the drawer
        // uses.
        String usedText = FormatUtils.formatBytes(used) + "/10.0 GB";
        waitFor(() -> usedText.equals(text(main, null, R.id.usedSpaceText)));
        assertEquals("dbsignin", text(main, null, R.id.accountUserName));
        assertEquals("dbsignin", text(main, null, R.id.accountTitleText));
        assertEquals(used, account.quotaUsed);
    }

    @Test
    public void deltaSyncStoresTreeThenAppliesChangesSinceItsCursor() throws Exception {
        StorageInfo account = signedIn("dbdelta", "token-dbdelta");
        explorer();
        waitFor(() -> row("Docs") != null);
        // childCount 3 counts notes.txt, the Deep folder and the b.bin inside it.
        assertEquals("112 Bytes - 3 files", text(main, row("Docs"), R.id.folders_item_size));
        FileEntry docs = entry("/Docs");
        assertEquals(112, docs.size);
        assertEquals(3, docs.childCount);
        // An entry's path holds its parent's id.
        assertEquals(docs.id, entry("/Docs/Deep").path);
        // The cursor the first sync stored, from which the next sync must continue.
        String cursor = StorageDbManager.getInstance().getAccount().nextCursor;
        assertNotNull(cursor);

        // A row that only a reset would clear: the next sync goes on from the cursor.
        FileEntry marker = new FileEntry();
        marker.id = "marker";
        marker.name = "marker";
        StorageDbManager.getInstance().insertEntries(account, null, marker);
        assertTrue(new File(home, "Docs/notes.txt").delete());
        write("Docs/Deep/new.txt", "0123456789");
        explorerFragment().onRefresh();
        waitFor(() -> entry("/Docs/Deep/new.txt") != null && entry("/Docs/notes.txt") == null
                && entry("/Docs").size == 110);
        // Still 3, because notes.txt left and new.txt arrived.
        assertEquals(3, entry("/Docs").childCount);
        assertNotNull(StorageDbManager.getInstance().getEntry(account, "marker"));
        // Each sync stores the cursor it ended at, so it must now differ.
        assertFalse(cursor.equals(StorageDbManager.getInstance().getAccount().nextCursor));
    }

    @Test
    public void deltaPagesAreFollowedToTheLast() throws Exception {
        // Asks the server for delta pages of two entries, so the tree spans several pages.
        System.setProperty("unclouded.standin.dropbox.page", "2");
        signedIn("dbpages", "token-dbpages");
        explorer();
        waitFor(() -> row("Docs") != null && row("photo.png") != null);
        assertEquals(112, entry("/Docs").size);
        assertEquals(3, entry("/Docs").childCount);
        assertNotNull(entry("/Docs/Deep/b.bin"));
        // After the last page has been followed, the stored cursor must not contain a dot.
        assertFalse(StorageDbManager.getInstance().getAccount().nextCursor.contains("."));
    }

    @Test
    public void explorerShowsFoldersAndThumbnailsFromTheThumbnailUrl() throws Exception {
        signedIn("dbbrowse", "token-dbbrowse");
        explorer();
        waitFor(() -> row("photo.png") != null);
        // 7 Bytes, the length of "read me".
        assertEquals("7 Bytes", text(main, row("readme.txt"), R.id.folders_item_size));
        ImageView icon = (ImageView) row("photo.png").findViewById(R.id.folders_item_icon);
        waitFor(() -> bitmap(icon) != null);
        // The thumbnail endpoint scaled the 200x100 image into the box of the size asked for.
        assertTrue(bitmap(icon).getWidth() < 200);
        // The width is twice the height, the 2:1 ratio of the 200x100 source.
        assertEquals(bitmap(icon).getWidth(), 2 * bitmap(icon).getHeight());
        tap("Docs");
        waitFor(() -> row("notes.txt") != null && row("Deep") != null);
        // Once Docs is open, the root's items are no longer shown.
        assertNull(row("readme.txt"));
    }

    @Test
    public void createFolderUploadMoveRenameAndDelete() throws Exception {
        signedIn("dbops", "token-dbops");
        explorer();
        waitFor(() -> row("Docs") != null);
        shadowOf(main).clickMenuItem(R.id.actionCreateFolder);
        confirm("Made");
        // Checked on disk in the account folder and also in the grid.
        waitFor(() -> new File(home, "Made").isDirectory() && row("Made") != null);

        // Upload into the root, the folder the Explorer starts in.
        File local = new File(root, "upload.txt");
        // The source file sits in the shared temporary directory, outside the account folder, so
        // it reaches home only through the upload.
        Files.write(local.toPath(), "uploaded".getBytes(StandardCharsets.UTF_8));
        shadowOf(main).clickMenuItem(R.id.actionUpload);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
        waitFor(() -> new File(home, "upload.txt").isFile() && entry("/upload.txt") != null);
        assertEquals("uploaded", new String(Files.readAllBytes(new File(home, "upload.txt").toPath()), StandardCharsets.UTF_8));

        act("readme.txt", R.id.cut);
        FolderChooserActivity chooser = Robolectric.buildActivity(FolderChooserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView folders = (ListView) chooser.findViewById(R.id.chooseFoldersGrid);
        // The chooser lists only folders, and at the root those are Docs and Made.
        waitFor(() -> folders.getCount() == 2);
        for (int i = 0; i < folders.getCount(); i++) {
            if ("Made".equals(((FileEntry) folders.getItemAtPosition(i)).name)) {
                // Opens Made in the chooser. It has no subfolders, so the list empties.
                folders.performItemClick(null, i, i);
            }
        }
        waitFor(() -> folders.getCount() == 0);
        // Move puts readme.txt into the folder the chooser has open, which is Made.
        chooser.findViewById(R.id.chooseFolderMove).performClick();
        waitFor(() -> new File(home, "Made/readme.txt").isFile());
        assertFalse(new File(home, "readme.txt").exists());

        act("upload.txt", R.id.rename);
        confirm("renamed.txt");
        waitFor(() -> new File(home, "renamed.txt").isFile() && !new File(home, "upload.txt").exists());

        // Deleting a folder must also remove its nested entries from the database.
        act("Docs", R.id.delete);
        confirm(null);
        waitFor(() -> !new File(home, "Docs").exists() && entry("/Docs/notes.txt") == null);
    }

    @Test
    public void openTextPhotoAndDownloadThroughTheProvidersUrls() throws Exception {
        signedIn("dbopen", "token-dbopen");
        // A file name containing a space; its download must still serve exactly its bytes.
        write("data bin", "0123");
        explorer();
        waitFor(() -> row("data bin") != null && row("photo.png") != null);

        tap("readme.txt");
        Intent textIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(TextFileActivity.class.getName(), textIntent.getComponent().getClassName());
        TextFileActivity text = Robolectric.buildActivity(TextFileActivity.class, textIntent).setup().get();
        ListView lines = (ListView) text.findViewById(android.R.id.list);
        waitFor(() -> lines.getCount() == 1);
        // A single line, because "read me" has no newline.
        assertEquals("read me", lines.getItemAtPosition(0));

        tap("photo.png");
        Intent photoIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(CursorSwipeActivity.class.getName(), photoIntent.getComponent().getClassName());
        CursorSwipeActivity photo = Robolectric.buildActivity(CursorSwipeActivity.class, photoIntent).setup().get();
        waitFor(() -> photo.findViewById(R.id.fullscreen_content) != null
                && bitmap((ImageView) photo.findViewById(R.id.fullscreen_content)) != null);
        // The full-screen view keeps the original 200-pixel width.
        assertEquals(200, bitmap((ImageView) photo.findViewById(R.id.fullscreen_content)).getWidth());

        tap("data bin");
        Intent downloadIntent = shadowOf(main).getNextStartedActivity();
        ActivityController<DownloadActivity> download = Robolectric.buildActivity(DownloadActivity.class, downloadIntent).setup();
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // downloadId is set once DownloadActivity has queued its request, and it is read by
        // reflection to find that request.
        waitFor(() -> ReflectionHelpers.getField(download.get(), "downloadId") != null);
        long id = ReflectionHelpers.getField(download.get(), "downloadId");
        Uri uri = shadowOf(shadowOf(manager).getRequest(id)).getUri();
        assertEquals("0123", get(uri.toString()));
        download.destroy();
    }

    @Test
    public void shareLinksAreSentAndOpenTheFile() throws Exception {
        signedIn("dbshare", "token-dbshare");
        explorer();
        waitFor(() -> row("readme.txt") != null);
        act("readme.txt", R.id.sendLinks);
        Intent sendIntent = shadowOf(main).getNextStartedActivity();
        SendLinksActivity send = Robolectric.buildActivity(SendLinksActivity.class, sendIntent).setup().get();
        waitFor(send::isFinishing);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("read me", get(link.getStringExtra(Intent.EXTRA_TEXT)));
    }

    @Test
    public void refusedTokenLeadsBackToSignInWhichStoresTheNewToken() throws Exception {
        // The token under test is one the server refuses.
        signedIn("dbexpired", "expired");
        explorer();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // EXTRA_FORCE_LOGIN must be 1 on this intent, while -1 would mean it is missing.
        assertEquals(1, login.intent.getIntExtra("EXTRA_FORCE_LOGIN", -1));
        // The first sync failed, so the retry panel shows why.
        waitFor(() -> main.findViewById(R.id.syncFailedLayout) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.syncFailedLayout).getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.syncFailedDescription)).length() > 0);

        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login.intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Pausing and resuming stands for the browser step of the sign-in.
        controller.pause().resume();
        waitFor(controller.get()::isFinishing);
        // The login result goes back to MainActivity by hand, which lets it sync again.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        waitFor(() -> row("Docs") != null);
        // The new token must have replaced the refused one in the stored row.
        assertEquals("token-dbexpired", StorageDbManager.getInstance().getAccountById(
                StorageDbManager.getInstance().getAccount().userId).accessSecret);
    }

    @Test
    public void dropboxErrorsMapToTheAppsExceptions() throws Exception {
        files("dberrors");
        StorageInfo account = new StorageInfo();
        account.type = 1;
        account.accessKey = "oauth2:";
        account.accessSecret = "token-dberrors";
        // The provider is built straight from an account object, without storing that account in
        // the database.
        StorageModel provider = StorageModel.createWithAccount(App.context, account);
        FileEntry missing = new FileEntry();
        missing.id = "missing";
        missing.name = "missing.txt";
        try {
            provider.renameItem(missing, "other.txt");
            fail();
        } catch (NotFoundException expected) {
        }
        // Only the secret changes, and createWithAccount builds a second provider with it.
        account.accessSecret = "expired";
        try {
            StorageModel.createWithAccount(App.context, account).fetchAccount();
            fail();
        } catch (SessionExpiredException expected) {
        }
        String standIn = System.getProperty("unclouded.standin");
        // Points the provider at port 1 on loopback, where nothing is expected to listen, so the
        // request must fail as NoConnectionException. The finally puts the previous address back
        // for later tests.
        System.setProperty("unclouded.standin", "http://127.0.0.1:1");
        try {
            provider.fetchAccount();
            fail();
        } catch (NoConnectionException expected) {
        } finally {
            System.setProperty("unclouded.standin", standIn);
        }
        // Status codes map directly: 429, 503 and 403 to their own exceptions, and 507 to the base
        // CloudException class.
        assertSame(TooManyRequestsException.class, CloudException.fromDropboxException(new DropboxServerException(429, null)).getClass());
        assertSame(ServiceUnavailableException.class, CloudException.fromDropboxException(new DropboxServerException(503, null)).getClass());
        assertSame(SessionExpiredException.class, CloudException.fromDropboxException(new DropboxServerException(403, null)).getClass());
        assertSame(CloudException.class, CloudException.fromDropboxException(new DropboxServerException(507, null)).getClass());
    }
}
