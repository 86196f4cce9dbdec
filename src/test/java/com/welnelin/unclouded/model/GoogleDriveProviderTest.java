/*
 * End-to-end Robolectric tests of the app's Google Drive support against a local HTTP server that
 * setUp starts on a new temporary folder for each test. Each test writes real files into that
 * server's "drive" store for an account. It signs in either through the device account chooser or
 * with a token saved as if from the browser, then drives activities through Robolectric shadows.
 * Results are checked in the views, in the StorageDbManager database and in the files on the
 * server's disk. Work finishes asynchronously, so helpers poll with waitFor, which gives the work
 * real time and runs the main looper between checks.
 */
package com.welnelin.unclouded.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.*;
import com.welnelin.unclouded.chrisloading.ChrisImageLoader;
import com.welnelin.unclouded.chrisloading.DriveImageLoader;
import com.welnelin.unclouded.chrisloading.cache.ImageCache;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.download.DownloadActivity;
import com.welnelin.unclouded.download.GetLinkAndOpenActivity;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.choosefolder.FolderChooserActivity;
import com.welnelin.unclouded.ui.drawer.DrawerSection;
import com.welnelin.unclouded.ui.explorer.ExplorerFragment;
import com.welnelin.unclouded.ui.fullscreen.CursorSwipeActivity;
import com.welnelin.unclouded.ui.login.LoginActivity;
import com.welnelin.unclouded.ui.welcome.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;
import com.sun.net.httpserver.HttpServer;

import standin.FileStore;
import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner supplies the Android framework and the shadows that every helper below
 * reaches through shadowOf, so activities, dialogs, the AccountManager and the DownloadManager all
 * run inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveProviderTest {

    /**
     * Replaced in setUp before each test, so files written by one test never appear in another.
     */
    private StandInServer server;
    /**
     * The Robolectric application, used for the AccountManager, the DownloadManager, the files
     * folder and string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A new temporary folder each time, so the server's stores always start empty.
        server = StandInServer.start(Files.createTempDirectory("standin").toFile());
        // no database, model or token of an earlier test; what the GPU would answer for the largest texture
        ReflectionHelpers.setStaticField(StorageDbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(StorageModel.class, "instance", null);
        ReflectionHelpers.setStaticField(DriveImageLoader.class, "accessToken", null);
        ReflectionHelpers.setStaticField(ChrisImageLoader.class, "maxTextureSize", 2048);
    }

    /**
     * Polls up to 200 rounds and stops as soon as the condition holds. Each round sleeps 50 ms of
     * real time, so background threads can finish. It then advances the main looper by 100 ms, so
     * posted and delayed main-thread work runs. The worst case is about 10 s of real time and 20 s
     * of looper time. The final check fails the test if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Writes a file into the account's folder of the server's drive store, creating parent folders
     * first. Paths ending in .png or .gif get a real 30 by 20 RGB image and ignore size. Any other
     * path gets size zero bytes. Tests that need content overwrite the file afterwards.
     */
    private File file(String account, String path, int size) throws Exception {
        File file = new File(server.store("drive").folder(account), path);
        file.getParentFile().mkdirs();
        if (path.endsWith(".png") || path.endsWith(".gif")) {
            // The last three characters are "png" or "gif", which ImageIO takes as the format
            // name.
            ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), path.substring(path.length() - 3), file);
        } else {
            Files.write(file.toPath(), new byte[size]);
        }
        return file;
    }

    /** The first start up to the Drive row of the service list; returns the tour. */
    private WelcomeActivity firstStart(ActivityController<MainActivity> main) {
        // On a first start MainActivity launches the tour for a result; its intent builds the
        // WelcomeActivity driven below.
        ShadowActivity.IntentForResult tour = shadowOf(main.get()).getNextStartedActivityForResult();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, tour.intent).setup().get();
        welcome.findViewById(R.id.buttonChooseService).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        welcome.findViewById(0).performClick();
        // Two seconds of looper time let the steps after the click run before the caller reads the
        // next started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return welcome;
    }

    /**
     * Registers a com.google account in the shadow AccountManager. The last test shows that
     * fetchAccount throws InvalidAccountException for an email that has no such device account.
     */
    private void device(String name) {
        shadowOf(AccountManager.get(context)).addAccount(new Account(name, "com.google"));
    }

    /** An account added through the account chooser, and the main screen on it. */
    private MainActivity signedIn(String name) throws Exception {
        // Must come first: fetchAccount below looks the email up among the device accounts.
        device(name);
        // Only the email is filled in; fetchAccount returns the account as the server reports it,
        // and login stores that in the database before MainActivity reads it.
        StorageInfo seed = new StorageInfo();
        seed.email = name;
        StorageDbManager.getInstance().login(new GoogleDriveProvider(seed).fetchAccount());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** An account added in the browser: its token as saved. */
    private static void browserAccount(String name, String accessToken, String refreshToken) {
        StorageInfo account = new StorageInfo();
        account.email = name + "@example.com";
        // getAccountById in anExpiredTokenIsRefreshedAndSaved depends on this exact form of the
        // id.
        account.userId = "0_" + account.email;
        account.username = name;
        // The tests pair an access token "token-X" with a refresh token "refresh-X". A refresh
        // with "refresh-fresh" is later saved as "token-fresh", while "not-a-refresh-token" sends
        // the app back to the login screen.
        account.accessKey = "{\"accessToken\":\"" + accessToken + "\",\"expiresIn\":3600,\"refreshToken\":\"" + refreshToken + "\"}";
        StorageDbManager.getInstance().login(account);
    }

    /**
     * Waits until the folders grid exists, has an adapter and shows exactly count items. It then
     * looks the grid up again, so the caller gets the view that passed the check.
     */
    private static GridView explorer(Activity activity, int count) throws Exception {
        waitFor(() -> {
            GridView grid = (GridView) activity.findViewById(R.id.foldersGrid);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == count;
        });
        return (GridView) activity.findViewById(R.id.foldersGrid);
    }

    /**
     * Takes the next started activity off the shadow's queue and checks its class. Repeated calls
     * therefore see successive starts, and the returned intent lets the caller build that activity
     * itself.
     */
    private static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Reads the whole body at the URL. The URLs here come from DownloadManager requests and view
     * intents, so they point at the test server.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Adapters hold either cursor rows or FileEntry objects. For a CursorAdapter, getItem moves
     * the cursor to row i and returns it, so cursorToEntry reads that row. Returns the first
     * match, and throws an AssertionError carrying the missing name otherwise.
     */
    private static int position(AbsListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if ((item instanceof Cursor ? StorageDbManager.cursorToEntry((Cursor) item) : (FileEntry) item).name.equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    /** Long-presses the item and picks a menu item of the action mode; returns whether it was shown. */
    private static boolean action(AbsListView list, String name, int menuId) {
        // Checking an item in modal multi-choice mode starts the action mode. The mode and its
        // callback are private AbsListView fields, so they are read by reflection.
        list.setItemChecked(position(list, name), true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        // Prepared explicitly so the menu's visibility reflects the item just checked before it is
        // read.
        callback.onPrepareActionMode(mode, mode.getMenu());
        boolean shown = mode.getMenu().findItem(menuId).isVisible();
        // A hidden item is never clicked, e.g. sendLinks on a folder in
        // linksAreNotOfferedButFallBackToTheWebLinks.
        if (shown) {
            callback.onActionItemClicked(mode, mode.getMenu().findItem(menuId));
        }
        return shown;
    }

    /**
     * Confirms the most recent AlertDialog. A null text only presses the positive button, as for
     * the delete confirmation; otherwise the text is typed into the dialog's edit field first.
     */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private StorageInfo account() {
        return StorageDbManager.getInstance().getAccount();
    }

    /**
     * Looks a child up by name among the database children of the parent id. It returns null when
     * there is none, which lets tests wait for an entry to appear or assert that it is gone.
     */
    private FileEntry entry(String parent, String name) {
        for (FileEntry entry : StorageDbManager.getInstance().getChildren(account(), parent, true)) {
            if (entry.name.equals(name)) {
                return entry;
            }
        }
        return null;
    }

    @Test
    public void addsTheAccountThroughTheAccountChooser() throws Exception {
        String name = "dana@example.com";
        file(name, "Docs/a.txt", 5);
        device(name);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WelcomeActivity welcome = firstStart(main);

        ShadowActivity.IntentForResult chooser = shadowOf(welcome).getNextStartedActivityForResult();
        // The welcome screen must ask the Google Play services account chooser, not the browser
        // login.
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.intent.getAction());
        // "authAccount" is the AccountManager key for the chosen account name.
        shadowOf(welcome).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", name));
        waitFor(welcome::isFinishing);

        // Results are not delivered between activities built separately, so the tour's result is
        // handed to MainActivity by hand.
        shadowOf(main.get()).receiveResult(new Intent(main.get(), WelcomeActivity.class), Activity.RESULT_OK, null);
        waitFor(() -> main.get().findViewById(R.id.usedSpaceText) != null);
        assertEquals(name, ((TextView) main.get().findViewById(R.id.accountUserName)).getText().toString());
        assertEquals(name, ((TextView) main.get().findViewById(R.id.accountEmail)).getText().toString());
        // Used space is the 5 bytes of Docs/a.txt; the total of 10.0 GB is the quota the server
        // reports.
        assertEquals("5 Bytes/10.0 GB", ((TextView) main.get().findViewById(R.id.usedSpaceText)).getText().toString());
        assertEquals("Google Drive", ((TextView) main.get().findViewById(R.id.storageCn)).getText().toString());
        ViewGroup services = (ViewGroup) main.get().findViewById(R.id.bsLayout);
        // Three rows in the service list, the first being Drive with the same 5 bytes.
        assertEquals(3, services.getChildCount());
        assertEquals("Google Drive", ((TextView) services.getChildAt(0).findViewById(R.id.bsTitle)).getText().toString());
        assertEquals("5 Bytes", ((TextView) services.getChildAt(0).findViewById(R.id.bsSize)).getText().toString());
    }

    @Test
    public void addsTheAccountInTheBrowser() throws Exception {
        // Chooses the account the browser sign-in comes back with, which the email assertion below
        // relies on.
        System.setProperty("unclouded.standin.account", "erin");
        WelcomeActivity welcome = firstStart(Robolectric.buildActivity(MainActivity.class).setup());
        ShadowActivity.IntentForResult browser = shadowOf(welcome).getNextStartedActivityForResult();
        DriveLoginActivity login = Robolectric.buildActivity(DriveLoginActivity.class, browser.intent).setup().get();
        WebView web = (WebView) login.findViewById(R.id.webview);
        // the sign-in page answers with the redirect that the web view hands to its client
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header can be read and passed to the web
        // view's client.
        page.setInstanceFollowRedirects(false);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
        // The login screen's own result code and intent go back to the tour, as the system would
        // deliver them.
        shadowOf(welcome).receiveResult(browser.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        waitFor(welcome::isFinishing);
        assertEquals("erin@example.com", account().email);
        // The refresh token issued by the server must be kept inside the saved access key JSON.
        assertTrue(account().accessKey, account().accessKey.contains("\"refreshToken\":\"refresh-erin\""));
        // a later start restores the saved token
        assertEquals(account().quotaTotal, new GoogleDriveProvider(account()).fetchAccount().quotaTotal);
    }

    @Test
    public void syncsTheTreeThenTheChanges() throws Exception {
        String name = "sync@example.com";
        // Docs holds a.txt, Pics and Pics/p.bin, so Docs sums to 5 + 80 = 85 bytes and counts 3
        // children. The root holds Docs and b.txt, which is why the grid waits for 2.
        file(name, "Docs/a.txt", 5);
        file(name, "Docs/Pics/p.bin", 80);
        File gone = file(name, "b.txt", 3);
        MainActivity main = signedIn(name);
        main.onScreenSelected(DrawerSection.FOLDERS);
        GridView grid = explorer(main, 2);
        // Sizes and child counts are recursive: p.bin's 80 bytes and the Pics folder itself count
        // toward Docs.
        FileEntry docs = entry("root", "Docs");
        assertEquals(85, docs.size);
        assertEquals(3, docs.childCount);
        assertEquals(80, entry(entry(docs.id, "Pics").id, "p.bin").size);

        // Deleting b.txt and adding a 7-byte c.txt should leave one root item, with Docs at 85 + 7
        // = 92 bytes and 4 children.
        gone.delete();
        file(name, "Docs/c.txt", 7);
        ((ExplorerFragment) main.getFragmentManager().findFragmentByTag("screen")).onRefresh();
        waitFor(() -> grid.getAdapter().getCount() == 1);
        docs = entry("root", "Docs");
        assertEquals(92, docs.size);
        assertEquals(4, docs.childCount);
        assertNull(entry("root", "b.txt"));
    }

    @Test
    public void browsesWithThumbnailsAndShowsThePhoto() throws Exception {
        // Both images are 30 by 20, and the thumbnail check below waits for that width. A browser
        // account is used, so no device account is needed.
        file("browse", "Pics/p.png", 0);
        File gif = file("browse", "Pics/anim.gif", 0);
        browserAccount("browse", "token-browse", "refresh-browse");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onScreenSelected(DrawerSection.FOLDERS);
        GridView grid = explorer(main, 1);
        // Opens Pics, the only item in the root.
        grid.performItemClick(null, 0, 0);
        explorer(main, 2);
        // Building a row starts the thumbnail load for p.png.
        View row = grid.getAdapter().getView(position(grid, "p.png"), null, grid);
        ImageView icon = (ImageView) row.findViewById(R.id.folders_item_icon);
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 30);
        ImageView none = new ImageView(main);
        // Without an entry the thumbnail call ends with CENTER_INSIDE even though CENTER was
        // requested.
        StorageModel.getInstance().loadThumbnail(null, 0, 100, 100, none, true, ImageView.ScaleType.CENTER);
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, none.getScaleType());

        FileEntry animation = (FileEntry) grid.getAdapter().getItem(position(grid, "anim.gif"));
        grid.performItemClick(row, position(grid, "anim.gif"), 0);
        Robolectric.buildActivity(CursorSwipeActivity.class, started(main, CursorSwipeActivity.class)).setup();
        android.util.DisplayMetrics screen = context.getResources().getDisplayMetrics();
        // The id and timestamp are joined with the screen size as text. For example, an id X with
        // timestamp T on a 480 by 800 screen gives "X480800Tgif".
        String key = animation.id + screen.widthPixels + screen.heightPixels + animation.timestamp + "gif";
        waitFor(() -> ImageCache.getInstance().get(key, byte[].class) != null);
        // The GIF is cached as its raw file bytes rather than as a decoded bitmap.
        assertArrayEquals(Files.readAllBytes(gif.toPath()), (byte[]) ImageCache.getInstance().get(key, byte[].class));
    }

    @Test
    public void createsUploadsRenamesMovesDeletesAndRestores() throws Exception {
        String name = "ops@example.com";
        file(name, "Docs/keep.txt", 1);
        File a = file(name, "a.txt", 4);
        File old = file(name, "old.txt", 2);
        FileStore store = server.store("drive");
        // Trashed on the server before sign-in, so old.txt shows only in the trash and the root
        // grid has just Docs and a.txt.
        store.trash(store.find(name, "old.txt").id);
        MainActivity main = signedIn(name);
        main.onScreenSelected(DrawerSection.FOLDERS);
        GridView grid = explorer(main, 2);

        shadowOf(main).clickMenuItem(R.id.actionCreateFolder);
        answer("New");
        // a.getParentFile() is the account's folder on the server, so the new folder must exist
        // both in the database and on disk.
        waitFor(() -> entry("root", "New") != null && new File(a.getParentFile(), "New").isDirectory());

        File local = new File(context.getFilesDir(), "up.txt");
        Files.write(local.toPath(), "uploaded".getBytes());
        shadowOf(main).clickMenuItem(R.id.actionUpload);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The picker's answer is a file URI in the app's files folder; the upload must carry its
        // exact content.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
        waitFor(() -> entry("root", "up.txt") != null);
        assertEquals("uploaded", new String(Files.readAllBytes(new File(a.getParentFile(), "up.txt").toPath())));

        // Docs, a.txt, New and up.txt.
        explorer(main, 4);
        assertTrue(action(grid, "a.txt", R.id.rename));
        answer("b.txt");
        waitFor(() -> new File(a.getParentFile(), "b.txt").exists() && !a.exists());

        explorer(main, 4);
        assertTrue(action(grid, "b.txt", R.id.cut));
        Activity chooser = Robolectric.buildActivity(FolderChooserActivity.class, started(main, FolderChooserActivity.class)).setup().get();
        AbsListView folders = (AbsListView) chooser.findViewById(R.id.chooseFoldersGrid);
        // The chooser lists only folders: the root shows Docs and New, and Docs shows none,
        // although it holds keep.txt.
        waitFor(() -> folders.getAdapter().getCount() == 2);
        folders.performItemClick(null, position(folders, "Docs"), 0);
        waitFor(() -> folders.getAdapter().getCount() == 0);
        chooser.findViewById(R.id.chooseFolderMove).performClick();
        waitFor(() -> new File(a.getParentFile(), "Docs/b.txt").exists());

        // b.txt has left the root, leaving Docs, New and up.txt.
        explorer(main, 3);
        assertTrue(action(grid, "New", R.id.delete));
        answer(null);
        waitFor(() -> !new File(a.getParentFile(), "New").exists());

        main.onScreenSelected(DrawerSection.TRASH);
        waitFor(() -> {
            AbsListView trash = (AbsListView) main.findViewById(android.R.id.list);
            return trash != null && trash.getAdapter() != null && trash.getAdapter().getCount() == 1;
        });
        // Restoring must put old.txt back at its path in the server's folder.
        assertTrue(action((AbsListView) main.findViewById(android.R.id.list), "old.txt", R.id.action_restore));
        waitFor(old::exists);
    }

    @Test
    public void downloadsOpensAndStreams() throws Exception {
        String name = "open@example.com";
        // doc.pdf is downloaded, gone.pdf is deleted later so its link fails, and clip.mp4 holds
        // "moving" for the stream check.
        file(name, "doc.pdf", 12);
        File gone = file(name, "gone.pdf", 5);
        Files.write(file(name, "clip.mp4", 0).toPath(), "moving".getBytes());
        MainActivity main = signedIn(name);
        main.onScreenSelected(DrawerSection.FOLDERS);
        GridView grid = explorer(main, 3);

        grid.performItemClick(null, position(grid, "doc.pdf"), 0);
        Activity downloading = Robolectric.buildActivity(DownloadActivity.class, started(main, DownloadActivity.class)).setup().get();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one DownloadManager request, whose URI serves the file's 12 zero bytes.
        waitFor(() -> shadowOf(manager).getRequestCount() == 1);
        Cursor queued = manager.query(new DownloadManager.Query());
        queued.moveToFirst();
        assertArrayEquals(new byte[12], get(queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI))));
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        // paused while waiting for the network: still downloading
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_PAUSED);
        // Gives the status check time to run, and it must not treat a pause as the end of the
        // download.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(downloading.isFinishing());
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitFor(downloading::isFinishing);
        // The started chooser wraps a view intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_VIEW, ((Intent) shadowOf(downloading).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // once in the download cache, the file opens from there each time; a failed link each time too
        Files.write(new File(ReflectionHelpers.<File>getStaticField(DownloadActivity.class, "cacheDir"), "doc.pdf").toPath(), new byte[12]);
        gone.delete();
        for (String each : new String[] {"doc.pdf", "doc.pdf", "gone.pdf", "gone.pdf"}) {
            grid.performItemClick(null, position(grid, each), 0);
            Activity again = Robolectric.buildActivity(DownloadActivity.class, started(main, DownloadActivity.class)).setup().get();
            waitFor(again::isFinishing);
        }
        // Four more opens, yet still only the first request: neither the cached file nor the
        // failed link queues a download.
        assertEquals(1, shadowOf(manager).getRequestCount());

        grid.performItemClick(null, position(grid, "clip.mp4"), 0);
        // The second dialog item leads to GetLinkAndOpenActivity, as the next line checks.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Activity link = Robolectric.buildActivity(GetLinkAndOpenActivity.class, started(main, GetLinkAndOpenActivity.class)).setup().get();
        waitFor(link::isFinishing);
        Intent view = shadowOf(link).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The view intent's URL streams the file's bytes from the server.
        assertEquals("moving", new String(get(view.getDataString())));
    }

    @Test
    public void linksAreNotOfferedButFallBackToTheWebLinks() throws Exception {
        String name = "links@example.com";
        file(name, "Docs/a.txt", 3);
        MainActivity main = signedIn(name);
        main.onScreenSelected(DrawerSection.FOLDERS);
        GridView grid = explorer(main, 1);
        assertFalse(action(grid, "Docs", R.id.sendLinks));

        StorageModel drive = StorageModel.getInstance();
        FileEntry docs = entry("root", "Docs");
        // Folders get a folderview web link with their id, and files get a uc?id= link.
        assertTrue(drive.getItemUrl(docs).contains("/drive.google.com/folderview?id=" + docs.id));
        String link = drive.getItemUrl(entry(docs.id, "a.txt"));
        assertTrue(link, link.contains("/drive.google.com/uc?id="));
    }

    @Test
    public void aRefusedTokenLeadsBackToTheLogin() throws Exception {
        // The refresh token is refused, so the app cannot get a new access token.
        browserAccount("refused", "stale", "not-a-refresh-token");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login is forced, not a normal start.
        assertTrue(login.hasExtra("EXTRA_FORCE_LOGIN"));
        // the login screen starts the Drive sign-in again
        Activity again = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // Lets the delayed start of the Drive sign-in run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(DriveLoginActivity.class.getName(), shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndSaved() throws Exception {
        file("fresh", "a.txt", 6);
        // A "stale" access token with a working refresh token.
        browserAccount("fresh", "stale", "refresh-fresh");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.usedSpaceText) != null);
        // Used space can only show after the refreshed token is accepted: 6 bytes from a.txt out
        // of 10.0 GB.
        assertEquals("6 Bytes/10.0 GB", ((TextView) main.findViewById(R.id.usedSpaceText)).getText().toString());
        String saved = StorageDbManager.getInstance().getAccountById("0_fresh@example.com").accessKey;
        assertTrue(saved, saved.contains("\"accessToken\":\"token-fresh\""));
        // The new access token is saved, and the refresh token is kept as it was.
        assertTrue(saved, saved.contains("\"refreshToken\":\"refresh-fresh\""));
    }

    @Test
    public void appNotConfiguredShowsTheLoginError() throws Exception {
        // Google's answer to an app whose client is not configured for the Drive API
        HttpServer google = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every path with a 403 whose reason is appNotConfigured.
        google.createContext("/", exchange -> {
            byte[] body = "{\"error\":{\"code\":403,\"errors\":[{\"reason\":\"appNotConfigured\"}]}}".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        google.start();
        String name = "pirate@example.com";
        device(name);
        WelcomeActivity welcome = firstStart(Robolectric.buildActivity(MainActivity.class).setup());
        ShadowActivity.IntentForResult chooser = shadowOf(welcome).getNextStartedActivityForResult();
        // Set after the tour but before the chooser result, so only requests made after the
        // account is chosen reach this server. Port 0 above lets the system pick a free port,
        // which is read back here.
        System.setProperty("unclouded.standin", "http://127.0.0.1:" + google.getAddress().getPort());
        shadowOf(welcome).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", name));
        TextView error = (TextView) welcome.findViewById(R.id.login_error_tv);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        google.stop(0);
        // The app maps this reason to its own login error text and keeps the welcome screen open.
        assertEquals(context.getString(R.string.login_error_pirated_application), error.getText().toString());
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void aFullSyncFollowsTheChangePages() throws Exception {
        // 1001 one-byte files f0 to f1000: one more than a page of 1000, so a sync that reads 1000
        // per page must fetch a second page to see them all.
        for (int i = 0; i < 1001; i++) {
            file("pages", "f" + i, 1);
        }
        browserAccount("pages", "token-pages", "refresh-pages");
        // Syncs through the provider directly, without any screen.
        new GoogleDriveProvider(account()).syncAccount();
        assertEquals(1001, StorageDbManager.getInstance().countColumn(account(), "_id", "1"));
        assertEquals(1001, new GoogleDriveProvider(account()).listFolder("root").size());
        // The saved cursor is one past the server's last change: if the last change is N,
        // nextCursor is the text of N + 1.
        assertEquals(String.valueOf(server.store("drive").lastChange() + 1), account().nextCursor);
    }

    /**
     * Builds a Drive client on a mock transport that answers every request with the given status
     * and a JSON error carrying the reason. The call's IOException goes through
     * CloudException.fromIOException, and the class it returns is the result. An AssertionError is
     * thrown if the call succeeds.
     */
    private static Class<?> mapped(int code, String reason) {
        MockLowLevelHttpResponse answer = new MockLowLevelHttpResponse().setStatusCode(code).setContentType("application/json")
                .setContent("{\"error\":{\"code\":" + code + ",\"errors\":[{\"reason\":\"" + reason + "\"}]}}");
        try {
            new Drive.Builder(new MockHttpTransport.Builder().setLowLevelHttpResponse(answer).build(), new GsonFactory(), null)
                    .build().about().get().execute();
        } catch (IOException e) {
            return CloudException.fromIOException(e).getClass();
        }
        throw new AssertionError();
    }

    @Test
    public void mapsTheGoogleErrors() throws Exception {
        // Each case reads "status reason class". For example, "404 notFound NotFound" expects
        // com.welnelin.unclouded.auth.NotFoundException. The 403 cases show that the reason, not
        // only the status, picks the class.
        for (String answer : new String[] {"401 authError SessionExpired", "403 appBlacklisted AppBlacklisted",
                "403 userAccess SessionExpired", "403 userRateLimitExceeded TooManyRequests",
                "403 insufficientPermissions NotFound", "404 notFound NotFound", "500 backendError Cloud"}) {
            // Split on single spaces into the status, the reason and the short class name.
            String[] part = answer.split(" ");
            assertEquals(answer, "com.welnelin.unclouded.auth." + part[2] + "Exception", mapped(Integer.parseInt(part[0]), part[1]).getName());
        }

        // the chosen device account is gone
        device("other@example.com");
        // The device holds another account, so the lookup fails on the email rather than on an
        // empty account list.
        StorageInfo gone = new StorageInfo();
        gone.email = "gone@example.com";
        try {
            new GoogleDriveProvider(gone).fetchAccount();
            fail();
        } catch (InvalidAccountException expected) {
        }
    }
}
