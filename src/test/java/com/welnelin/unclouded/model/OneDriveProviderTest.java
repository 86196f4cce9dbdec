/*
 * Drives the app's screens under Robolectric against the server StandInServer starts over a temp
 * directory, covering sign-in, sync, browsing, opening, editing, sharing and session renewal with
 * one account name per test. Each test seeds that account's folder in the server's onedrive store
 * through files(), which also sets the unclouded.standin.account property for the account that
 * signs in. Most tests then sign in through the login screen and wait for the first sync to end.
 * The StorageDbManager and StorageModel singletons are dropped before and after each test, while
 * the server is started once and kept in a static field. The grid helpers find rows by FileEntry
 * name, and the helpers that tap rows, run contextual actions or answer dialogs idle the main
 * looper afterwards so posted UI work runs.
 */
package com.welnelin.unclouded.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.auth.ProviderException;
import com.welnelin.unclouded.chrisloading.ChrisImageLoader;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.download.DownloadActivity;
import com.welnelin.unclouded.download.GetLinkAndOpenActivity;
import com.welnelin.unclouded.task.SyncTask;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.choosefolder.FolderChooserActivity;
import com.welnelin.unclouded.ui.explorer.ExplorerActivity;
import com.welnelin.unclouded.ui.fullscreen.CursorSwipeActivity;
import com.welnelin.unclouded.ui.login.LoginActivity;
import com.welnelin.unclouded.ui.share.SendLinksActivity;
import com.welnelin.unclouded.ui.welcome.WelcomeActivity;
import com.welnelin.unclouded.util.FormatUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The OneDrive jobs from the app's screens, on files stored in the Live stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveProviderTest {

    /**
     * Started lazily in setUp and shared by every test in the class, so all account folders live
     * in one server store; distinct account names keep the tests apart.
     */
    private static StandInServer server;
    /**
     * Folder of the current account in the server's onedrive store, set by files(); tests check
     * the effects of UI actions directly against it.
     */
    private File home;

    @Before
    public void setUp() throws Exception {
        // Dropping the singletons makes each test build its database manager and model afresh
        // instead of reusing the previous test's account.
        ReflectionHelpers.setStaticField(StorageDbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(StorageModel.class, "instance", null);
        // The JVM has no EGL to ask for the texture limit; this is the floor the loader would use.
        ReflectionHelpers.setStaticField(ChrisImageLoader.class, "maxTextureSize", 2048);
        // Started only once; later tests reuse the same server and store.
        if (server == null) {
            server = StandInServer.start(Files.createTempDirectory("standin").toFile());
        }
    }

    /** Lets the syncs this test started end, so none of them writes into another test's database. */
    @After
    public void tearDown() throws Exception {
        // Polls SyncTask's static pending set until it is empty, running the main looper
        // meanwhile; waitFor fails the test after 20 seconds.
        waitFor(() -> ReflectionHelpers.<Set<?>>getStaticField(SyncTask.class, "pending").isEmpty());
        // Cleared so no later test starts with this test's account name.
        System.clearProperty("unclouded.standin.account");
        ReflectionHelpers.setStaticField(StorageDbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(StorageModel.class, "instance", null);
    }

    /** Docs/a.txt, Docs/Sub/b.bin, clip.mp4 and pic.png (40x30) of the account that signs in. */
    private void files(String account) throws Exception {
        // Set before any sign-in starts, so the flow that follows signs in this account.
        System.setProperty("unclouded.standin.account", account);
        home = server.store("onedrive").folder(account);
        // Docs ends up holding 5 + 1000 bytes, the 1005 that the sync and grid checks expect as
        // its size.
        new File(home, "Docs/Sub").mkdirs();
        Files.write(new File(home, "Docs/a.txt").toPath(), "hello".getBytes());
        Files.write(new File(home, "Docs/Sub/b.bin").toPath(), new byte[1000]);
        Files.write(new File(home, "clip.mp4").toPath(), new byte[2000]);
        // A real 40x30 PNG, so thumbnail and viewer checks can compare the decoded bitmap width
        // with 40.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Files.write(new File(home, "pic.png").toPath(), png.toByteArray());
    }

    /**
     * Runs everything already queued on the main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 20 seconds of wall time; each round moves the main looper's clock on by 100
     * ms so delayed UI work runs, then sleeps 20 ms so background threads progress. The final idle
     * flushes whatever the last round queued.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        idle();
    }

    /** Adds the account from the login screen's service list and waits for its first sync. */
    private StorageInfo signIn(String account) throws Exception {
        // Seeded first, so the first sync already sees the files.
        files(account);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The view with id 3 in the service list starts the sign-in; the login screen finishing
        // marks the end of that step.
        login.findViewById(3).performClick();
        waitFor(login::isFinishing);
        // A non-zero lastSyncTs together with an empty pending set is taken as the end of the
        // first sync, so the returned account reflects its results.
        waitFor(() -> StorageDbManager.getInstance().getAccount().lastSyncTs != 0
                && ReflectionHelpers.<Set<?>>getStaticField(SyncTask.class, "pending").isEmpty());
        return StorageDbManager.getInstance().getAccount();
    }

    /** The next started activity of the given class, or the next chooser when null. */
    private static Intent next(Class<?> type) {
        // Drains Robolectric's queue of started intents until one matches, discarding the ones
        // before it; if the queue runs out, getNextStartedActivity returns null and the loop
        // throws NullPointerException.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (type == null ? !Intent.ACTION_CHOOSER.equals(intent.getAction())
                : intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()));
        // For a chooser, the wrapped intent in EXTRA_INTENT is returned, which is the one the
        // picked app would receive.
        return type == null ? intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /**
     * Reads a whole URL body, so a test can compare what a link from the app serves with the bytes
     * written to the store.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Index of the first adapter item with the given name, or -1; every item must be a FileEntry
     * or the cast fails.
     */
    private static int position(AbsListView grid, String name) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (name.equals(((FileEntry) grid.getItemAtPosition(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns the adapter position into a child index by subtracting the first visible position; a
     * name that is missing or off screen gives null.
     */
    private static View row(AbsListView grid, String name) {
        return grid.getChildAt(position(grid, name) - grid.getFirstVisiblePosition());
    }

    private static void tap(AbsListView grid, String name) {
        int position = position(grid, name);
        // performItemClick goes through the list's own click handling, so the activity's item
        // listener runs as it would for a real tap.
        grid.performItemClick(row(grid, name), position, position);
        idle();
    }

    private static void act(AbsListView grid, String name, int action) {
        // Checking an item of a list in modal multi-choice mode starts the contextual action mode;
        // the idle lets it be created before its menu is read.
        grid.setItemChecked(position(grid, name), true);
        idle();
        // AbsListView keeps that mode in a private field, read here to reach the contextual menu.
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(action, 0);
        idle();
    }

    /** Types the text (if any) into the dialog in front and presses OK. */
    private static void answer(String text) {
        // Takes the newest dialog, so this must be called right after the action that opens it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With null, OK is pressed without typing, as for the delete confirmation.
        if (text != null) {
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search of the view tree for a shown TextView whose text equals the given text
     * exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The exact-class check excludes subclasses of BitmapDrawable, and the width must match the
     * decoded image, 40 for pic.png.
     */
    private static boolean isBitmap(ImageView view, int width) {
        Drawable drawable = view.getDrawable();
        return drawable != null && drawable.getClass() == BitmapDrawable.class
                && ((BitmapDrawable) drawable).getBitmap().getWidth() == width;
    }

    @Test
    public void addsTheAccountFromTheServiceListAndSyncsItsTree() throws Exception {
        // Goes the full way in, from the main screen's first launch through the welcome screen.
        files("od.signin");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's first activity started for a result carries the intent that builds the
        // WelcomeActivity below.
        ShadowActivity.IntentForResult tour = shadowOf(main).getNextStartedActivityForResult();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, tour.intent).setup().get();
        welcome.findViewById(R.id.buttonChooseService).performClick();
        idle();
        welcome.findViewById(3).performClick();
        waitFor(welcome::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());

        StorageInfo account = StorageDbManager.getInstance().getAccount();
        assertEquals(3, account.type);
        assertEquals("Od Signin", account.username);
        // 10L << 30 is 10 × 1,073,741,824 bytes, the total quota the stored account must carry.
        assertEquals(10L << 30, account.quotaTotal);
        // Used quota must equal what the server counts for the seeded files.
        assertEquals(server.store("onedrive").used("od.signin"), account.quotaUsed);
        // accessKey holds the session as JSON; the expected token is built from the account name.
        assertEquals("token-od.signin", new JSONObject(account.accessKey).getString("access_token"));

        // Hands the welcome screen's OK result back to the main screen, which then shows the
        // account.
        shadowOf(main).receiveResult(tour.intent, Activity.RESULT_OK, null);
        // The expected quota line is built with the app's own formatter, so it matches whatever
        // units FormatUtils picks.
        String quota = FormatUtils.formatBytes(account.quotaUsed) + "/" + FormatUtils.formatBytes(account.quotaTotal);
        waitFor(() -> shows(main.findViewById(R.id.content_frame), quota));
        assertEquals("Od Signin", ((TextView) main.findViewById(R.id.accountUserName)).getText().toString());
        assertTrue(shows(main.findViewById(R.id.content_frame), "Od Signin"));

        // The sync, started with the stored session, holds the stand-in's tree with sizes.
        StorageDbManager db = StorageDbManager.getInstance();
        // The 6 rows are Docs, Sub, a.txt, b.bin, clip.mp4 and pic.png.
        waitFor(() -> db.getAccount().lastSyncTs != 0 && db.countColumn(account, "_id", "1") == 6);
        // account.accessSecret is passed where docs.id is passed below, as the parent whose
        // children are listed.
        FileEntry docs = db.getChildren(account, account.accessSecret, true).stream()
                .filter(e -> e.name.equals("Docs")).findFirst().get();
        assertTrue(docs.isFolder);
        // A folder's size is the sum of its tree: 5 bytes of a.txt plus 1000 of b.bin.
        assertEquals(1005, docs.size);
        // Timestamps are stored in seconds, so the file time in milliseconds is divided by 1000.
        assertEquals(new File(home, "Docs").lastModified() / 1000, docs.timestamp);
        List<String> names = new ArrayList<>();
        for (FileEntry entry : db.getChildren(account, docs.id, true)) {
            names.add(entry.name + ":" + entry.size);
        }
        // Sorted so the check does not depend on listing order; Sub shows 1000 because it holds
        // b.bin.
        names.sort(null);
        assertEquals("[Sub:1000, a.txt:5]", names.toString());

        // The next sync walks a folder made since into its files.
        new File(home, "New").mkdirs();
        Files.write(new File(home, "New/c.txt").toPath(), new byte[3]);
        // A sync started by hand must find the new folder and walk into it to reach c.txt.
        StorageModel.getInstance().syncAccount();
        waitFor(() -> db.countColumn(account, "_id", "title = 'c.txt'") == 1);
    }

    @Test
    public void browsesTheTreeWithThumbnails() throws Exception {
        signIn("od.browse");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((ListView) main.findViewById(R.id.side_panel_list_view)).performItemClick(null, 1, 1);
        idle();
        AbsListView grid = (AbsListView) main.findViewById(R.id.foldersGrid);
        waitFor(() -> position(grid, "pic.png") >= 0 && position(grid, "Docs") >= 0);
        // The count of 3 matches the three entries under Docs: Sub, a.txt and b.bin.
        assertTrue(shows(row(grid, "Docs"), FormatUtils.formatBytes(1005) + " - "
                + main.getString(R.string.num_files_plural, 3)));
        // The thumbnail loads in the background, so the test waits for the decoded 40-pixel-wide
        // bitmap.
        ImageView thumb = (ImageView) row(grid, "pic.png").findViewById(R.id.folders_item_icon);
        waitFor(() -> isBitmap(thumb, 40));
        // Tapping a folder replaces the grid's contents with its children.
        tap(grid, "Docs");
        waitFor(() -> position(grid, "a.txt") >= 0 && position(grid, "Sub") >= 0);
    }

    /** Signs in and opens the explorer on the account's root. */
    private ExplorerActivity explorer(String account) throws Exception {
        signIn(account);
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
        // pic.png showing in the grid marks that the root listing has loaded.
        waitFor(() -> position(grid(explorer), "pic.png") >= 0);
        return explorer;
    }

    private static AbsListView grid(Activity activity) {
        return (AbsListView) activity.findViewById(R.id.foldersGrid);
    }

    @Test
    public void opensPhotosStreamsVideosAndDownloadsFiles() throws Exception {
        AbsListView grid = grid(explorer("od.open"));
        // Tapping an image starts the swipe viewer; its intent is replayed into an activity built
        // here, since Robolectric only records the start.
        tap(grid, "pic.png");
        CursorSwipeActivity viewer = Robolectric.buildActivity(CursorSwipeActivity.class, next(CursorSwipeActivity.class)).setup().get();
        waitFor(() -> isBitmap((ImageView) viewer.findViewById(R.id.fullscreen_content), 40));

        tap(grid, "clip.mp4");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        Activity link = Robolectric.buildActivity(GetLinkAndOpenActivity.class, next(GetLinkAndOpenActivity.class)).setup().get();
        // That activity finishes after leaving a chooser whose ACTION_VIEW carries a URL; fetching
        // it must return the 2000 zero bytes of clip.mp4.
        waitFor(link::isFinishing);
        Intent view = next(null);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertArrayEquals(new byte[2000], fetch(view.getDataString()));

        tap(grid, "Docs");
        waitFor(() -> position(grid, "a.txt") >= 0);
        // A text file tap goes through DownloadActivity, which queues a DownloadManager request.
        tap(grid, "a.txt");
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, next(DownloadActivity.class)).setup().get();
        DownloadManager manager = (DownloadManager) download.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(manager).getRequestCount() == 1);
        // The activity's downloadId picks its own request; that request's URI must serve the
        // content of a.txt.
        Uri uri = shadowOf(shadowOf(manager).getRequest(ReflectionHelpers.<Long>getField(download, "downloadId"))).getUri();
        assertEquals("hello", new String(fetch(uri.toString())));
    }

    @Test
    public void createsUploadsRenamesMovesAndDeletes() throws Exception {
        ExplorerActivity explorer = explorer("od.change");
        AbsListView grid = grid(explorer);

        // The new folder must appear both in the grid and as a directory in the store.
        shadowOf(explorer).clickMenuItem(R.id.actionCreateFolder);
        answer("Made");
        waitFor(() -> position(grid, "Made") >= 0);
        assertTrue(new File(home, "Made").isDirectory());

        // The upload source is a file in the app's cache dir, handed back as a file: URI in the
        // picker result.
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.txt");
        Files.write(local.toPath(), "uploaded".getBytes());
        shadowOf(explorer).clickMenuItem(R.id.actionUpload);
        Intent pick = shadowOf(explorer).getNextStartedActivityForResult().intent;
        shadowOf(explorer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
        waitFor(() -> position(grid, "up.txt") >= 0);
        assertEquals("uploaded", new String(Files.readAllBytes(new File(home, "up.txt").toPath())));
        FileEntry uploaded = (FileEntry) grid.getItemAtPosition(position(grid, "up.txt"));
        // Timestamps are in seconds, so the upload must be dated within 60 s of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - uploaded.timestamp) < 60);

        // Rename runs from the checked row's contextual menu and takes the name typed into the
        // dialog.
        act(grid, "clip.mp4", R.id.rename);
        answer("movie.mp4");
        waitFor(() -> new File(home, "movie.mp4").exists() && position(grid, "movie.mp4") >= 0);

        act(grid, "pic.png", R.id.cut);
        // Cut opens the folder chooser; the move happens once a target folder is tapped and
        // chooseFolderMove is pressed.
        FolderChooserActivity chooser = Robolectric.buildActivity(FolderChooserActivity.class, next(FolderChooserActivity.class)).setup().get();
        AbsListView folders = (AbsListView) chooser.findViewById(R.id.chooseFoldersGrid);
        waitFor(() -> position(folders, "Made") >= 0);
        tap(folders, "Made");
        chooser.findViewById(R.id.chooseFolderMove).performClick();
        waitFor(() -> new File(home, "Made/pic.png").exists());

        act(grid, "Docs", R.id.delete);
        answer(null);
        // The folder must leave the disk and then the grid, and the server's trash list must hold
        // it.
        waitFor(() -> !new File(home, "Docs").exists());
        waitFor(() -> position(grid, "Docs") < 0);
        assertNotNull(server.store("onedrive").trashed("od.change").stream().filter(i -> i.name.equals("Docs")).findFirst().orElse(null));
        StorageDbManager db = StorageDbManager.getInstance();
        // a.txt lived inside Docs, so deleting the folder also removes that descendant from the
        // database.
        assertEquals(0, db.countColumn(db.getAccount(), "_id", "title = 'a.txt'"));
    }

    @Test
    public void sharesTheReadLink() throws Exception {
        AbsListView grid = grid(explorer("od.share"));
        // sendLinks starts SendLinksActivity, which finishes after handing over a chooser; the
        // shared text is a URL serving clip.mp4's bytes.
        act(grid, "clip.mp4", R.id.sendLinks);
        Activity links = Robolectric.buildActivity(SendLinksActivity.class, next(SendLinksActivity.class)).setup().get();
        waitFor(links::isFinishing);
        assertArrayEquals(new byte[2000], fetch(next(null).getStringExtra(Intent.EXTRA_TEXT)));
    }

    @Test
    public void anExpiredSessionIsRenewedAndStored() throws Exception {
        StorageInfo account = signIn("od.expired");
        // An expires_at of 1000 is far in the past as a millisecond time, so the stale token
        // counts as expired while the refresh token stays valid.
        account.accessKey = "{\"access_token\":\"stale\",\"refresh_token\":\"refresh-od.expired\",\"expires_at\":1000}";
        // Saved so the explorer built next reads the expired session from the database.
        StorageDbManager.getInstance().saveAccount(account, null);
        // Written after sign-in, so it shows only through a fresh listing from the server.
        Files.write(new File(home, "later.txt").toPath(), new byte[7]);

        AbsListView grid = grid(Robolectric.buildActivity(ExplorerActivity.class).setup().get());
        waitFor(() -> position(grid, "later.txt") >= 0);
        // Read back by id from the database, so the renewed session must have been stored, not
        // just used.
        JSONObject session = new JSONObject(StorageDbManager.getInstance().getAccountById(account.userId).accessKey);
        assertEquals("token-od.expired", session.getString("access_token"));
        // The new expiry is in milliseconds and must lie in the future.
        assertTrue(session.getLong("expires_at") > System.currentTimeMillis());
    }

    @Test
    public void aRefusedSignInShowsTheLiveErrorCode() throws Exception {
        // An empty account name gets the sign-in refused; the login screen must show the error
        // code and stay open.
        System.setProperty("unclouded.standin.account", "");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(3).performClick();
        TextView error = (TextView) login.findViewById(R.id.login_error_tv);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("invalid_request", error.getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void refusedCallsCarryTheServiceMessage() throws Exception {
        StorageInfo account = signIn("od.refused");
        // Without expires_at the bad token is sent as is, and the listing is refused with the
        // service's message.
        account.accessKey = "{\"access_token\":\"bad\",\"refresh_token\":\"nope\"}";
        try {
            // Calls the provider directly, without a screen, so the ProviderException reaches the
            // test.
            new OneDriveProvider(RuntimeEnvironment.getApplication(), account).listFolder(account.accessSecret);
            throw new AssertionError("listed with a refused token");
        } catch (ProviderException e) {
            assertEquals("The access token isn't valid.", CloudException.getErrorMessage(e));
        }
        // With expires_at 1000 the token counts as expired, so getItemUrl first tries a refresh,
        // which fails with the refresh error message.
        account.accessKey = "{\"access_token\":\"bad\",\"refresh_token\":\"nope\",\"expires_at\":1000}";
        try {
            new OneDriveProvider(RuntimeEnvironment.getApplication(), account).getItemUrl(new FileEntry());
            throw new AssertionError("refreshed with a refused token");
        } catch (ProviderException e) {
            assertEquals("The provided value for the refresh_token is not valid.", CloudException.getErrorMessage(e));
        }
    }
}
