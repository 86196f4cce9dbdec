/*
 * Runs MEGA jobs end to end through the app's screens: sync, browsing, file operations, opening
 * files, sharing links and restoring a session. Each test builds a MegaApp on its own temporary
 * folder and email, fills the account with put(), signs in and opens the explorer. It then checks
 * three views of the result: the stored tree in the database, the rows shown in the grid, and the
 * files on the server's disk. Dialogs, pickers and started activities are driven by hand through
 * Robolectric shadows.
 */
package com.welnelin.unclouded.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.chrisloading.ChrisImageLoader;
import com.welnelin.unclouded.chrisloading.MegaImageLoader;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.download.MegaDownloadActivity;
import com.welnelin.unclouded.events.AccountChangedEvent;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.choosefolder.FolderChooserActivity;
import com.welnelin.unclouded.ui.fullscreen.CursorSwipeActivity;
import com.welnelin.unclouded.ui.share.SendLinksActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static com.welnelin.unclouded.model.MegaApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The MEGA jobs on the stand-in, from the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class MegaCloudTest {

    /**
     * The rule makes a new folder for each test, so servers and accounts never mix between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The stored tree under a folder: name:size(:children) of each entry, by name. */
    private static String tree(StorageInfo account, String parent) {
        // The TreeMap orders entries by name so the string is stable. Folders recurse by id and
        // add childCount, and the counts include nested folders: docs holding a.txt and deep/b.txt
        // shows 3.
        TreeMap<String, String> rows = new TreeMap<>();
        for (FileEntry e : StorageDbManager.getInstance().getChildren(account, parent, true)) {
            rows.put(e.name, e.name + ":" + e.size + (e.isFolder ? ":" + e.childCount + tree(account, e.id) : ""));
        }
        return rows.values().toString();
    }

    private static String size(AbsListView grid, String name) {
        return ((TextView) row(grid, name).findViewById(R.id.folders_item_size)).getText().toString();
    }

    private static int imageWidth(ImageView view) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
                ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    /**
     * Uses the most recently shown dialog. A null text leaves the edit field alone, as for a plain
     * confirmation, before the positive button is pressed.
     */
    private static AlertDialog dialogWithText(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void syncStoresTheTreeAndARefreshBringsItsChanges() throws Exception {
        MegaApp app = new MegaApp(tmp.getRoot(), "sync@example.com");
        app.put("docs/a.txt", new byte[1000]);
        app.put("docs/deep/b.txt", new byte[500]);
        app.put("c.txt", new byte[20]);
        MainActivity main = app.signIn();
        StorageInfo account = StorageDbManager.getInstance().getAccount();
        String root = account.accessSecret;
        assertEquals(MegaCloud.getMegaApi().getRootNode().getBase64Handle(), root);
        // 1000 + 500 + 20 bytes across the three files.
        assertEquals(1520, account.quotaUsed);
        // Right after the first sync, folders are stored with size 0 and count 0. Their totals
        // appear only once the explorer has listed them, as the next assertion shows.
        assertEquals("[c.txt:20, docs:0:0[a.txt:1000, deep:0:0[b.txt:500]]]", tree(account, root));

        AbsListView grid = explorer(main, "docs");
        assertEquals("[c.txt:20, docs:1500:3[a.txt:1000, deep:500:1[b.txt:500]]]", tree(account, root));

        new File(app.home, "c.txt").delete();
        app.put("docs/deep/new.txt", new byte[5]);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_folders);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        waitUntil(() -> row(grid, "c.txt") == null);
        // The refresh drops c.txt and adds new.txt: deep becomes 500 + 5 = 505 with 2 entries, and
        // docs becomes 1000 + 505 = 1505 with 4.
        assertEquals("[docs:1505:4[a.txt:1000, deep:505:2[b.txt:500, new.txt:5]]]", tree(account, root));
    }

    @Test
    public void explorerBrowsesFoldersWithPreviews() throws Exception {
        MegaApp app = new MegaApp(tmp.getRoot(), "browse@example.com");
        app.put("docs/a.txt", new byte[1000]);
        app.put("docs/deep/b.txt", new byte[500]);
        app.put("pic.png", MegaApp.png());
        AbsListView grid = explorer(app.signIn(), "docs");

        // The docs total of 1500 bytes shows as "1 KB", and its count covers a.txt, deep and
        // b.txt.
        assertEquals("1 KB - 3 files", size(grid, "docs"));
        ImageView preview = (ImageView) row(grid, "pic.png").findViewById(R.id.folders_item_icon);
        // Previews load off the main thread, so the test waits for the bitmap width to match the
        // 40 pixel image.
        waitUntil(() -> imageWidth(preview) == 40);
        // a loader without an item is a failed load and leaves the view as it is
        ChrisImageLoader.enqueue(new MegaImageLoader(MegaCloud.getMegaApi(), null, null, null, preview, 40, 40, 0, null, null, null));
        assertEquals(40, imageWidth(preview));

        // Clicking a folder opens it, so the grid's rows change to that folder's entries.
        click(grid, "docs");
        waitUntil(() -> row(grid, "deep") != null);
        assertEquals("500 Bytes - 1 file", size(grid, "deep"));
        // 1000 bytes stays below the KB unit and is shown in bytes.
        assertEquals("1000 Bytes", size(grid, "a.txt"));
    }

    @Test
    public void createUploadRenameMoveAndDelete() throws Exception {
        MegaApp app = new MegaApp(tmp.getRoot(), "ops@example.com");
        app.put("docs/a.txt", new byte[1000]);
        app.put("b.txt", new byte[10]);
        app.put("old.txt", new byte[20]);
        MainActivity main = app.signIn();
        AbsListView grid = explorer(main, "docs");

        // The folder name is typed into the dialog, and the server must then hold a real
        // directory.
        shadowOf(main).clickMenuItem(R.id.actionCreateFolder);
        dialogWithText("made");
        waitUntil(() -> row(grid, "made") != null);
        assertTrue(new File(app.home, "made").isDirectory());

        File local = tmp.newFile("up.txt");
        Files.write(local.toPath(), new byte[77]);
        shadowOf(main).clickMenuItem(R.id.actionUpload);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The file picker is answered with a file Uri to a 77-byte temporary file, and the upload
        // must reach the account's home with that length.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
        waitUntil(() -> row(grid, "up.txt") != null);
        assertEquals(77, new File(app.home, "up.txt").length());

        action(grid, R.id.rename, "old.txt");
        dialogWithText("new.txt");
        waitUntil(() -> new File(app.home, "new.txt").exists() && row(grid, "new.txt") != null);
        assertFalse(new File(app.home, "old.txt").exists());

        action(grid, R.id.cut, "b.txt");
        // Cut starts the folder chooser as a plain activity, so it is built from the recorded
        // intent.
        FolderChooserActivity chooser = Robolectric.buildActivity(FolderChooserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AbsListView folders = (AbsListView) chooser.findViewById(R.id.chooseFoldersGrid);
        waitUntil(() -> row(folders, "docs") != null);
        click(folders, "docs");
        // Clicking docs enters it, so its own row disappears once the chooser is showing its
        // contents; Move then targets docs.
        waitUntil(() -> row(folders, "docs") == null);
        chooser.findViewById(R.id.chooseFolderMove).performClick();
        waitUntil(() -> new File(app.home, "docs/b.txt").exists() && row(grid, "b.txt") == null);
        assertFalse(new File(app.home, "b.txt").exists());

        action(grid, R.id.delete, "docs");
        dialogWithText(null);
        // Deleting a folder removes the whole directory on the server.
        waitUntil(() -> !new File(app.home, "docs").exists() && row(grid, "docs") == null);
        // each job made its own MegaCloud; the shared API keeps only one of them as listener
        assertEquals(1, ReflectionHelpers.<List<?>>getField(MegaCloud.getMegaApi(), "globalListeners").size());
    }

    @Test
    public void openDownloadsFilesAndShowsImages() throws Exception {
        MegaApp app = new MegaApp(tmp.getRoot(), "open@example.com");
        app.put("a.txt", "hello mega".getBytes());
        app.put("pic.png", MegaApp.png());
        MainActivity main = app.signIn();
        AbsListView grid = explorer(main, "a.txt");

        click(grid, "a.txt");
        // Clicking a file starts the download screen, which finishes on its own once the file is
        // fetched.
        MegaDownloadActivity download = Robolectric.buildActivity(MegaDownloadActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitUntil(download::isFinishing);
        assertEquals("100%", ((TextView) download.findViewById(R.id.downloadDownloadinStatus)).getText().toString());
        // opened without its item: cancelling just closes it
        MegaDownloadActivity empty = Robolectric.buildActivity(MegaDownloadActivity.class).setup().get();
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
        // The started intent carries the view intent in EXTRA_INTENT. Its type comes from the .txt
        // name, and its data points to the downloaded local copy.
        Intent view = shadowOf(download).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("hello mega", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));

        click(grid, "pic.png");
        CursorSwipeActivity viewer = Robolectric.buildActivity(CursorSwipeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("pic.png", viewer.getTitle().toString());
        // The full-size image view is looked up by its tag; the wait ends when it holds the 40
        // pixel bitmap.
        waitUntil(() -> imageWidth((ImageView) viewer.getWindow().getDecorView().findViewWithTag("0full")) == 40);
    }

    @Test
    public void sendLinksSharesExportedLinks() throws Exception {
        MegaApp app = new MegaApp(tmp.getRoot(), "links@example.com");
        app.put("docs/a.txt", new byte[100]);
        app.put("b.txt", new byte[10]);
        MainActivity main = app.signIn();
        AbsListView grid = explorer(main, "docs");
        // The ids are read from the rows' FileEntry items, since the expected links are built from
        // them.
        String docs = ((FileEntry) grid.getItemAtPosition(grid.getPositionForView(row(grid, "docs")))).id;
        String file = ((FileEntry) grid.getItemAtPosition(grid.getPositionForView(row(grid, "b.txt")))).id;

        action(grid, R.id.sendLinks, "docs", "b.txt");
        SendLinksActivity links = Robolectric.buildActivity(SendLinksActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitUntil(links::isFinishing);
        // The share is started through the application context, so it is read from the
        // application's shadow, not the activity's.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        // Folder and file links use different forms and are joined by a newline in selection
        // order.
        assertEquals("https://mega.nz/#F!" + docs + "\nhttps://mega.nz/#!" + file, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Receives the sync's outcome. */
    public static final class SyncEvents {
        /**
         * Each AccountChangedEvent posted on the bus is appended here, so the first entry is the
         * first sync outcome.
         */
        public final List<AccountChangedEvent> seen = new ArrayList<>();

        public void onEvent(AccountChangedEvent event) {
            seen.add(event);
        }
    }

    /**
     * Unlike the MegaApp constructor, this keeps the StorageDbManager instance, so the account
     * saved by the earlier sign-in survives the restart.
     */
    private static ActivityController<MainActivity> restart() {
        // a new process: no MEGA session in memory, only the stored account
        ReflectionHelpers.setStaticField(MegaCloud.class, "megaApi", null);
        ReflectionHelpers.setStaticField(StorageModel.class, "instance", null);
        Context context = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
    }

    @Test
    public void storedSessionIsRestoredByFastLoginAndRefusedOnceExpired() throws Exception {
        MegaApp app = new MegaApp(tmp.getRoot(), "kim@example.com");
        app.put("a.txt", new byte[100]);
        app.signIn();
        // The first screen is destroyed before the restart, and b.txt is added afterwards, so
        // seeing b.txt proves the restored session synced again.
        app.main.pause().stop().destroy();
        app.put("b.txt", new byte[50]);

        ActivityController<MainActivity> again = restart();
        explorer(again.get(), "b.txt");
        // The restored session answers with the account's email without any password being typed.
        assertEquals(app.email, MegaCloud.getMegaApi().getMyEmail());
        again.pause().stop().destroy();

        // With the password changed, the server refuses the stored session when the app logs in
        // again.
        app.setPassword("changed");
        SyncEvents events = new SyncEvents();
        App.getEventBus().register(events);
        MainActivity main = restart().get();
        ((ListView) main.findViewById(R.id.side_panel_list_view)).performItemClick(null, 1, 1);
        waitUntil(() -> !events.seen.isEmpty());
        assertFalse(events.seen.get(0).success);
        assertEquals("Access denied", events.seen.get(0).error.getMessage());
        // After the refusal, the API reports that no one is logged in.
        assertEquals(0, MegaCloud.getMegaApi().isLoggedIn());
    }
}
