/*
 * Drives the app's Box provider end to end under Robolectric, against the local server
 * StandInServer starts, whose FileStore holds each account's files, trash and quota. Each test
 * seeds one account's folder in the store and either stores a signed-in account row or runs the
 * sign-in flow. It then opens MainActivity, works the screens through the static helpers, and
 * checks both the app's database through StorageDbManager and the server's store. reset runs
 * before and after every test, and waitFor runs the main looper until background work has shown
 * its result.
 */
package com.welnelin.unclouded.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.boxlibrary.ui.BoxLoginActivity;
import com.welnelin.boxlibrary.ui.BoxWebViewActivity;
import com.welnelin.boxlibrary.util.Hosts;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.auth.InvalidNameException;
import com.welnelin.unclouded.auth.NameTooLongException;
import com.welnelin.unclouded.auth.NotFoundException;
import com.welnelin.unclouded.auth.QuotaExceededException;
import com.welnelin.unclouded.auth.SessionExpiredException;
import com.welnelin.unclouded.chrisloading.ChrisImageLoader;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.download.DownloadActivity;
import com.welnelin.unclouded.text.TextFileActivity;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.choosefolder.FolderChooserActivity;
import com.welnelin.unclouded.ui.explorer.ExplorerFragment;
import com.welnelin.unclouded.ui.fullscreen.CursorSwipeActivity;
import com.welnelin.unclouded.ui.login.LoginActivity;
import com.welnelin.unclouded.ui.share.SendLinksActivity;
import com.welnelin.unclouded.ui.welcome.WelcomeActivity;

import org.apache.commons.io.IOUtils;
import org.junit.After;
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

import standin.FileStore;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoxProviderTest {

    /**
     * The "box" store of the server; reset replaces it, so each test writes into a store of its
     * own.
     */
    private FileStore store;

    @Before
    @After
    public void reset() throws Exception {
        // Each call passes a newly created temporary directory to StandInServer.start and keeps
        // that server's "box" store.
        store = StandInServer.start(Files.createTempDirectory("box").toFile()).store("box");
        // The app's singletons outlive Robolectric's per-test application.
        ReflectionHelpers.setStaticField(StorageDbManager.class, "instance", null);
        // Cleared so that StorageModel.getInstance() cannot return a provider built for an earlier
        // test's account.
        StorageModel.setInstance(null);
        // Also static; the error test reaches the client that BoxProvider creates through this
        // field, both to call handleError and to change its tokens.
        BoxProvider.client = null;
        // Robolectric has no EGL to ask the texture limit; a device answers at least 2048.
        ReflectionHelpers.setStaticField(ChrisImageLoader.class, "maxTextureSize", 2048);
    }

    /**
     * Encodes a black RGB image of the given size as PNG bytes. The tests rely on its known width
     * and height to check thumbnail proportions and the full image's size.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Reads the whole body of a plain GET as UTF-8. Used to check what an upload, download or
     * share URL actually serves.
     */
    static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(IOUtils.toByteArray(in), "UTF-8");
        }
    }

    /**
     * Runs the tasks that are due on the main looper now, without moving the clock forward.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the adapter position of the item with this title, or -1. Explorer adapters hold
     * FileEntry objects, and any other adapter is read as Cursor rows through their "title"
     * column.
     */
    static int pos(AbsListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // An item that is neither a FileEntry nor a Cursor fails this cast.
            String title = item instanceof FileEntry ? ((FileEntry) item).name
                    : ((Cursor) item).getString(((Cursor) item).getColumnIndex("title"));
            if (name.equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clicks an item the way the list itself would. It first waits for the name to appear, since
     * listings fill in asynchronously, and passes a freshly built view along with the adapter's
     * item id.
     */
    static void tap(AbsListView list, String name) throws Exception {
        waitFor(() -> pos(list, name) >= 0);
        int i = pos(list, name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        // Lets the click's handlers run, so any activity it starts is recorded before the caller
        // looks for it.
        idle();
    }

    /** Long-press selection of one item, then a tap on an action of the selection bar. */
    static void act(AbsListView list, String name, int action) throws Exception {
        // The item may not be listed yet, so this waits for it as tap does.
        waitFor(() -> pos(list, name) >= 0);
        // In a list using the modal multiple-choice mode, checking an item starts the selection
        // action mode, just as a long press does.
        list.setItemChecked(pos(list, name), true);
        idle();
        // AbsListView keeps the running action mode in this private field; reflection is the only
        // way to reach the selection bar's menu.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Runs the menu action as if its item were tapped; the flags are 0.
        mode.getMenu().performIdentifierAction(action, 0);
        idle();
    }

    /** Types the text (if any) into the dialog in front and presses its positive button. */
    static void confirm(String text) {
        // The most recently shown dialog. It must be an AlertDialog, or this cast fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // null stands for a plain yes/no question with no text field, such as the delete
        // confirmation.
        if (text != null) {
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        }
        // Pressing the positive button, then idling, lets the dialog's handler start its work on
        // the main thread.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Polls at most 500 times with 20 ms sleeps, which is about ten seconds of sleeping plus
     * looper time. Each round runs the main looper so results posted from background threads get
     * delivered.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle delivers anything posted during the final sleep. The assert then fails the
        // test if the condition still does not hold.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Runs the Box sign-in that bindFragment started from the given activity. */
    static void signIn(Activity from) throws Exception {
        // The sign-in that bindFragment started is recorded as an activity started for result, and
        // it must be BoxLoginActivity.
        ShadowActivity.IntentForResult box = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(BoxLoginActivity.class.getName(), box.intent.getComponent().getClassName());
        BoxLoginActivity login = Robolectric.buildActivity(BoxLoginActivity.class, box.intent).setup().get();
        // BoxLoginActivity in turn starts BoxWebViewActivity, built here from that intent.
        ShadowActivity.IntentForResult page = shadowOf(login).getNextStartedActivityForResult();
        BoxWebViewActivity web = Robolectric.buildActivity(BoxWebViewActivity.class, page.intent).setup().get();
        WebView view = (WebView) web.findViewById(com.welnelin.boxlibrary.R.id.webview);
        // Requests the URL the WebView was told to load directly over HTTP, with redirects turned
        // off. That way the Location header keeps the redirect the server answers with.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        String redirect = c.getHeaderField("Location");
        // Offers that redirect to the WebView's client as a navigation would. It must return true,
        // meaning the client handles the URL itself rather than loading it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
        // Robolectric does not pass results between activities, so they are handed back by hand.
        // The web activity's result goes to the login activity first, and later the login
        // activity's result goes to the caller.
        shadowOf(login).receiveResult(page.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // Waiting for the login activity to finish ensures its result code and intent are set
        // before they are forwarded.
        waitFor(login::isFinishing);
        shadowOf(from).receiveResult(box.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** Stores a signed-in Box account for the stand-in's account name. */
    static StorageInfo account(String name, String accessToken, String refreshToken) {
        StorageInfo info = new StorageInfo();
        info.type = 2;
        // The id is "2_" followed by the account name, the form addAccountFromServiceList expects
        // after a real sign-in.
        info.userId = "2_" + name;
        info.username = name;
        info.email = name + "@example.com";
        // Built by concatenation, so the tokens must contain no quote or backslash, or the JSON
        // breaks.
        info.accessKey = "{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"" + refreshToken + "\"}";
        StorageDbManager.getInstance().login(info);
        return info;
    }

    /**
     * Launches MainActivity with the package's launcher intent; setup() takes it through create,
     * start, resume and visible.
     */
    static MainActivity openMain() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Opens the Explorer from the drawer and waits for its first listing. */
    static GridView openExplorer(MainActivity main) throws Exception {
        // The click passes drawer position 1 as both position and id.
        ListView menu = (ListView) main.findViewById(R.id.side_panel_list_view);
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        idle();
        GridView grid = (GridView) main.findViewById(R.id.foldersGrid);
        // Waits for a non-empty listing that is visible, so callers can tap items at once. An
        // account whose root is empty would time out here.
        waitFor(() -> grid.getAdapter().getCount() > 0 && grid.isShown());
        return grid;
    }

    /** The Explorer screen, which the pull-to-refresh gesture calls. */
    static ExplorerFragment explorer(MainActivity main) {
        // Searches the activity's platform fragments, and returns null when the Explorer was never
        // opened.
        for (android.app.Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof ExplorerFragment) {
                return (ExplorerFragment) f;
            }
        }
        return null;
    }

    /**
     * The app's stored entry for this server id in the account, or null once a sync has removed
     * it.
     */
    static FileEntry row(StorageInfo account, String id) {
        return StorageDbManager.getInstance().getEntry(account, id);
    }

    @Test
    public void addAccountFromServiceList() throws Exception {
        // The sign-in below is expected to end in this account, as the asserts on userId and token
        // show.
        System.setProperty("unclouded.standin.account", "alice");
        // 2048 bytes, which the drawer later shows as 2 KB of used space.
        Files.write(new File(store.folder("alice"), "notes.txt").toPath(), new byte[2048]);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // At launch MainActivity starts the welcome tour for result, and the tour is built from
        // that intent.
        ShadowActivity.IntentForResult tour = shadowOf(main.get()).getNextStartedActivityForResult();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, tour.intent).setup().get();
        welcome.findViewById(R.id.buttonChooseService).performClick();
        idle();
        // Taps the view with id 2 in the service list. Moving the clock on two seconds then runs
        // tasks posted with a delay before the sign-in is driven.
        welcome.findViewById(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        signIn(welcome);
        // The welcome activity finishes once the account has been stored.
        waitFor(welcome::isFinishing);
        StorageInfo account = StorageDbManager.getInstance().getAccount();
        assertEquals("2_alice", account.userId);
        assertTrue(account.accessKey.contains("token-alice"));

        // Returning RESULT_OK from the tour is what lets MainActivity go on to load and show the
        // account.
        shadowOf(main.get()).receiveResult(tour.intent, Activity.RESULT_OK, null);
        waitFor(() -> main.get().findViewById(R.id.usedSpaceText) != null);
        assertEquals("alice", ((TextView) main.get().findViewById(R.id.accountUserName)).getText().toString());
        assertEquals("alice@example.com", ((TextView) main.get().findViewById(R.id.accountEmail)).getText().toString());
        assertEquals("alice", ((TextView) main.get().findViewById(R.id.accountTitleText)).getText().toString());
        // 2 KB comes from the single 2048-byte file, and 10.0 GB is the quota reported for the
        // account.
        assertEquals("2 KB/10.0 GB", ((TextView) main.get().findViewById(R.id.usedSpaceText)).getText().toString());
    }

    @Test
    public void syncReadsTreeEventsAndTrash() throws Exception {
        File root = store.folder("bob");
        new File(root, "Docs/Sub").mkdirs();
        new File(root, "Empty").mkdirs();
        Files.write(new File(root, "Docs/a.txt").toPath(), new byte[1000]);
        Files.write(new File(root, "Docs/Sub/b.bin").toPath(), new byte[500]);
        Files.write(new File(root, "old.txt").toPath(), new byte[70]);
        // old.txt is trashed before the first sync, so it must appear only in the trashed query,
        // never in the listing.
        store.trash(store.find("bob", "old.txt").id);
        StorageInfo account = account("bob", "token-bob", "refresh-bob");

        MainActivity main = openMain();
        GridView grid = openExplorer(main);
        String docs = store.find("bob", "Docs").id;
        // The root lists Docs and Empty, with Docs first; the trashed file is not among them.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Docs", ((FileEntry) grid.getAdapter().getItem(0)).name);
        // A folder's size counts every nested file: 1000 from a.txt plus 500 from Sub/b.bin gives
        // 1500.
        assertEquals(1500, row(account, docs).size);
        // 3 counts a.txt, the Sub folder and b.bin inside it. So childCount covers nested items
        // and folders, not only the two direct children.
        assertEquals(3, row(account, docs).childCount);
        // An entry's path field holds its parent folder's id, so b.bin points at Sub.
        assertEquals(store.find("bob", "Docs/Sub").id, row(account, store.find("bob", "Docs/Sub/b.bin").id).path);
        Cursor trashed = StorageDbManager.getInstance().getTrashed(account, null);
        assertEquals("old.txt", StorageDbManager.cursorToEntries(trashed).get(0).name);
        trashed.close();

        // Changes come in through the events feed on the next sync.
        Files.write(new File(root, "Docs/c.txt").toPath(), new byte[300]);
        String a = store.find("bob", "Docs/a.txt").id;
        store.trash(a);
        // onRefresh starts the next sync, which reads the changes through the events feed.
        explorer(main).onRefresh();
        // The new size is 1500 - 1000 for the trashed a.txt + 300 for the new c.txt = 800.
        waitFor(() -> row(account, a) == null && row(account, docs).size == 800);
        assertEquals("c.txt", row(account, store.find("bob", "Docs/c.txt").id).name);
    }

    @Test
    public void browseWithThumbnailsAndFullImage() throws Exception {
        File root = store.folder("carol");
        new File(root, "Pics").mkdirs();
        // A 300x200 image, so a thumbnail that keeps the proportions is 3:2.
        Files.write(new File(root, "Pics/pic.png").toPath(), png(300, 200));
        Files.write(new File(root, "Pics/note.txt").toPath(), new byte[10]);
        account("carol", "token-carol", "refresh-carol");
        MainActivity main = openMain();
        GridView grid = openExplorer(main);
        tap(grid, "Pics");
        // Both the adapter and the grid's child views must be ready, because the thumbnail is read
        // from a child view.
        waitFor(() -> grid.getAdapter().getCount() == 2 && grid.getChildCount() == 2);
        ImageView thumb = (ImageView) grid.getChildAt(pos(grid, "pic.png")).findViewById(R.id.folders_item_icon);
        // Compares the exact class, so a drawable of any other class still counts as not loaded.
        waitFor(() -> thumb.getDrawable().getClass() == BitmapDrawable.class);
        Bitmap small = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // Checks the 3:2 proportion without fixing the thumbnail's size: width*2 equals height*3.
        assertEquals(small.getWidth() * 2, small.getHeight() * 3);

        tap(grid, "pic.png");
        // Tapping the image started CursorSwipeActivity, and the viewer is built from that intent.
        Intent viewer = shadowOf(main).getNextStartedActivity();
        Activity photos = Robolectric.buildActivity(CursorSwipeActivity.class, viewer).setup().get();
        ImageView photo = (ImageView) photos.findViewById(R.id.fullscreen_content);
        waitFor(() -> photo.getDrawable() != null && photo.getDrawable().getClass() == BitmapDrawable.class);
        // The full image arrives at its original 200-pixel height.
        assertEquals(200, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void createUploadRenameMoveDeleteRestore() throws Exception {
        File root = store.folder("dave");
        new File(root, "Target").mkdirs();
        Files.write(new File(root, "a.txt").toPath(), new byte[100]);
        Files.write(new File(root, "b.txt").toPath(), new byte[200]);
        Files.write(new File(root, "old.txt").toPath(), new byte[50]);
        store.trash(store.find("dave", "old.txt").id);
        account("dave", "token-dave", "refresh-dave");
        MainActivity main = openMain();
        GridView grid = openExplorer(main);

        // Create folder opens a name dialog; confirm types "New" and presses OK.
        shadowOf(main).clickMenuItem(R.id.actionCreateFolder);
        confirm("New");
        // Checked both in the server's store and in the grid, so the listing must refresh after
        // the folder is created.
        waitFor(() -> store.find("dave", "New") != null && pos(grid, "New") >= 0);

        File upload = new File(Files.createTempDirectory("up").toFile(), "up.txt");
        Files.write(upload.toPath(), "uploaded".getBytes("UTF-8"));
        shadowOf(main).clickMenuItem(R.id.actionUpload);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker's result is a file: URI to the temporary file, which the app uploads into the
        // folder in view, here the root.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(upload)));
        waitFor(() -> store.find("dave", "up.txt") != null);
        // Reads the uploaded file back from the server's content endpoint, with the URL passed
        // through Hosts.url, and compares the text.
        assertEquals("uploaded", fetch(Hosts.url("https://api.box.com/2.0/files/" + store.find("dave", "up.txt").id + "/content?access_token=token-dave")));

        // Rename goes through the selection bar and then a name dialog.
        act(grid, "a.txt", R.id.rename);
        confirm("c.txt");
        waitFor(() -> store.find("dave", "c.txt") != null);

        // Cut starts FolderChooserActivity. Choosing Target and pressing Move then moves b.txt
        // there on the server.
        act(grid, "b.txt", R.id.cut);
        FolderChooserActivity chooser = Robolectric.buildActivity(FolderChooserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        tap((AbsListView) chooser.findViewById(R.id.chooseFoldersGrid), "Target");
        chooser.findViewById(R.id.chooseFolderMove).performClick();
        waitFor(() -> store.find("dave", "Target/b.txt") != null);

        act(grid, "c.txt", R.id.delete);
        // Delete asks a yes/no question with no text field.
        confirm(null);
        waitFor(() -> store.find("dave", "c.txt") == null);

        ListView menu = (ListView) main.findViewById(R.id.side_panel_list_view);
        // Opens drawer position 6, whose list holds the trashed items.
        menu.performItemClick(menu.getAdapter().getView(6, null, menu), 6, 6);
        idle();
        AbsListView trash = (AbsListView) main.findViewById(android.R.id.list);
        // Restoring old.txt must put it back in its folder on the server.
        act(trash, "old.txt", R.id.action_restore);
        waitFor(() -> store.find("dave", "old.txt") != null);
    }

    @Test
    public void openTextFileAndDownload() throws Exception {
        File root = store.folder("erin");
        // Two lines, so the text viewer's list holds two items, the first of them "hello".
        Files.write(new File(root, "readme.txt").toPath(), "hello\nworld".getBytes("UTF-8"));
        Files.write(new File(root, "doc.pdf").toPath(), "%PDF-1.4".getBytes("UTF-8"));
        account("erin", "token-erin", "refresh-erin");
        MainActivity main = openMain();
        GridView grid = openExplorer(main);

        tap(grid, "readme.txt");
        // Tapping the .txt file started TextFileActivity, built here from that intent.
        Activity text = Robolectric.buildActivity(TextFileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView lines = (ListView) text.findViewById(android.R.id.list);
        waitFor(() -> lines.getAdapter().getCount() == 2);
        assertEquals("hello", lines.getAdapter().getItem(0).toString());

        tap(grid, "doc.pdf");
        // Setting up DownloadActivity queues one DownloadManager request for the PDF.
        Robolectric.buildActivity(DownloadActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
        Cursor request = downloads.query(new DownloadManager.Query());
        request.moveToFirst();
        // The request's URI must serve the file's bytes directly.
        assertEquals("%PDF-1.4", fetch(request.getString(request.getColumnIndex(DownloadManager.COLUMN_URI))));
    }

    @Test
    public void shareLinkOfSelectedFile() throws Exception {
        Files.write(new File(store.folder("frank"), "share.txt").toPath(), "shared".getBytes("UTF-8"));
        account("frank", "token-frank", "refresh-frank");
        MainActivity main = openMain();
        GridView grid = openExplorer(main);
        act(grid, "share.txt", R.id.sendLinks);
        Activity links = Robolectric.buildActivity(SendLinksActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // SendLinksActivity finishes once it has started the share chooser.
        waitFor(links::isFinishing);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT. Its text is the link, and fetching
        // the link must return the file's content.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("shared", fetch(send.getStringExtra(Intent.EXTRA_TEXT)));
    }

    @Test
    public void expiredTokenIsRefreshedAndStored() throws Exception {
        store.folder("gina");
        // An access token the server refuses, paired with a valid refresh token.
        account("gina", "expired", "refresh-gina");
        MainActivity main = openMain();
        waitFor(() -> main.findViewById(R.id.accountTitleText) != null);
        assertEquals("gina", ((TextView) main.findViewById(R.id.accountTitleText)).getText().toString());
        // Loading the account must have refreshed the token and stored the new one in the row.
        assertTrue(StorageDbManager.getInstance().getAccountById("2_gina").accessKey.contains("token-gina"));
    }

    @Test
    public void refusedTokenLeadsBackToLogin() throws Exception {
        store.folder("hank");
        // Both tokens are refused here, so the refresh fails and MainActivity starts LoginActivity
        // for result.
        account("hank", "expired", "revoked");
        MainActivity main = openMain();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent relogin = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, relogin).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Set only now, after the login screen is built, for the sign-in that follows.
        System.setProperty("unclouded.standin.account", "hank");
        signIn(login);
        waitFor(login::isFinishing);
        assertTrue(StorageDbManager.getInstance().getAccountById("2_hank").accessKey.contains("token-hank"));
    }

    /**
     * Runs the call and returns the class of the exception it throws, or null when it returns.
     * Errors, AssertionError among them, are not caught.
     */
    static Class<?> error(Callable<?> call) {
        try {
            call.call();
            return null;
        } catch (Exception e) {
            return e.getClass();
        }
    }

    @Test
    public void boxErrorsMapToCloudExceptions() throws Exception {
        Files.write(new File(store.folder("ivan"), "a.txt").toPath(), new byte[10]);
        // 10 bytes are already used against a quota of 20, so the 50-byte upload below exceeds it.
        store.setQuota("ivan", 20);
        account("ivan", "token-ivan", "refresh-ivan");
        BoxProvider box = (BoxProvider) StorageModel.getInstance();
        FileEntry root = new FileEntry();
        root.id = box.getRootId();
        // A slash in the name must map to InvalidNameException.
        assertEquals(InvalidNameException.class, error(() -> box.createFolder(root, "a/b")));
        // 256 'n' characters, built by filling a NUL array and replacing each NUL with 'n', must
        // map to NameTooLongException.
        assertEquals(NameTooLongException.class, error(() -> box.createFolder(root, new String(new char[256]).replace('\0', 'n'))));
        // A name that differs from the existing a.txt only in case must fail with the base
        // CloudException class itself, not with a subclass.
        assertEquals(CloudException.class, error(() -> box.createFolder(root, "A.TXT")));
        FileEntry missing = new FileEntry();
        // An id the store does not hold, so renaming it must give NotFoundException.
        missing.id = "999999";
        assertEquals(NotFoundException.class, error(() -> { box.renameItem(missing, "b.txt"); return null; }));
        File big = Files.createTempFile("big", ".bin").toFile();
        Files.write(big.toPath(), new byte[50]);
        // Uploads the 50-byte file from a file: URI into the root.
        assertEquals(QuotaExceededException.class, error(() -> box.uploadItem("big.bin", 50, null, Uri.fromFile(big), root)));
        // A gateway's HTML error page is no Box error; the request's own error stays.
        String url = Hosts.url("https://api.box.com/2.0/folders/0");
        RetrofitError page = RetrofitError.httpError(url, new Response(url, 502, "Bad Gateway",
                new ArrayList<>(), new TypedString("<html>Bad Gateway</html>")), null, null);
        // A body that is not a Box error makes handleError return the very same RetrofitError
        // rather than a CloudException.
        assertEquals(page, BoxProvider.client.handleError(page));
        // Sets both tokens on the live client to values the server refuses. The refresh inside
        // fetchAccount then fails and surfaces as SessionExpiredException.
        BoxProvider.client.getToken().refreshToken = "revoked";
        BoxProvider.client.getToken().accessToken = "expired";
        assertEquals(SessionExpiredException.class, error(box::fetchAccount));
    }

    @Test
    public void pagingOverListingTrashAndEvents() throws Exception {
        File root = store.folder("jane");
        // 1001 of each, listed and trashed, and both counts must come back whole after one sync.
        for (int i = 0; i < 1001; i++) {
            Files.write(new File(root, "f" + i).toPath(), new byte[1]);
            Files.write(new File(root, "t" + i).toPath(), new byte[1]);
            store.trash(store.find("jane", "t" + i).id);
        }
        StorageInfo account = account("jane", "token-jane", "refresh-jane");
        BoxProvider box = (BoxProvider) StorageModel.getInstance();
        // syncAccount runs on the test thread here, with no activity involved.
        box.syncAccount();
        // Children of the folder with id "0", the root in this store.
        assertEquals(1001, StorageDbManager.getInstance().getChildren(account, "0", false).size());
        Cursor trashed = StorageDbManager.getInstance().getTrashed(account, null);
        assertEquals(1001, trashed.getCount());
        trashed.close();
        // The events feed answers at most 500 changes a page.
        for (int i = 0; i < 600; i++) {
            Files.write(new File(root, "n" + i).toPath(), new byte[1]);
        }
        box.syncAccount();
        // 1001 + 600 = 1601, with the 600 new files arriving over two event pages of at most 500
        // each.
        assertEquals(1601, StorageDbManager.getInstance().getChildren(account, "0", false).size());
    }
}
