/*
 * Two tests of syncing device storage. The first opens the folders screen before any sync and
 * waits for the "loading" fragment and then for the grid to fill. It checks the summed sizes, then
 * adds a file and pulls to refresh. It ends by capping the SQLite file so a large entry cannot be
 * written, and checks how StorageDbManager reports that failure and recovers. The second calls
 * LocalStorageProvider.syncAccount directly, around deleting one folder.
 */
package com.welnelin.unclouded.ui.sync;

import android.app.Fragment;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.StorageFullException;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.LocalStorageProvider;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.drawer.DrawerSection;
import com.welnelin.unclouded.ui.explorer.ExplorerFragment;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static com.welnelin.unclouded.AppTests.addDeviceAccount;
import static com.welnelin.unclouded.AppTests.waitFor;
import static com.welnelin.unclouded.AppTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void firstSyncShowsProgressThenPullToRefreshSyncsAgain() throws Exception {
        // These sizes add up to the 3000 checked below. At the root, the Photos folder and b.txt
        // make the grid's 2 cells; c.txt later makes 3.
        write("Photos/a.jpg", 2000);
        write("b.txt", 1000);
        StorageInfo account = addDeviceAccount();
        // The account has never been synced, so opening the folders screen meets a first sync.
        assertEquals(0, account.lastSyncTs);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onScreenSelected(DrawerSection.FOLDERS);
        waitFor(() -> main.getFragmentManager().findFragmentByTag("loading") != null);
        Fragment loading = main.getFragmentManager().findFragmentByTag("loading");
        // The percentage view is kept now, because the loading fragment is removed once the sync
        // ends.
        TextView percentage = (TextView) loading.getView().findViewById(R.id.loadingPercentage);

        final GridView[] grid = new GridView[1];
        waitFor(() -> (grid[0] = (GridView) main.findViewById(R.id.foldersGrid)) != null
                && grid[0].getAdapter().getCount() == 2);
        assertTrue(percentage.getText().toString().endsWith("%"));
        assertTrue(StorageDbManager.getInstance().getAccount().lastSyncTs > 0);
        // Folder rows are left out by isFolder = 0, so only the files count: 2000 + 1000 = 3000.
        assertEquals(3000, StorageDbManager.getInstance().sumColumn(account, "size", "isFolder = 0"));
        waitFor(() -> main.getFragmentManager().findFragmentByTag("loading") == null);

        write("c.txt", 500);
        ExplorerFragment explorer = (ExplorerFragment) main.getFragmentManager().findFragmentByTag("screen");
        // onRefresh is the pull-to-refresh entry point; this second sync must pick up c.txt.
        explorer.onRefresh();
        waitFor(() -> grid[0].getAdapter().getCount() == 3);
        // During this later sync the full-screen loading frame stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.foldersLoadingFrame).getVisibility());

        // A write into a full database is reported once; once space is free, writes succeed again.
        StorageDbManager dbManager = StorageDbManager.getInstance();
        SQLiteDatabase db = dbManager.dbHelper.getWritableDatabase();
        DatabaseUtils.longForQuery(db, "PRAGMA max_page_count = " + DatabaseUtils.longForQuery(db, "PRAGMA page_count", null), null);
        FileEntry entry = new FileEntry();
        entry.id = "big";
        // The 20000-character name needs room the capped file lacks, so writing this entry fails.
        entry.name = new String(new char[20000]).replace('\0', 'x');
        List<FileEntry> entries = Collections.singletonList(entry);
        // This call only queues the write on StorageDbManager.executor and returns normally.
        dbManager.writeEntriesAsync(account, null, entries);
        // Blocks on an empty task queued behind the write, so the failed write is over before the
        // cap is lifted.
        StorageDbManager.executor.submit(() -> { }).get();
        // Lifts the cap so that later writes have room.
        DatabaseUtils.longForQuery(db, "PRAGMA max_page_count = 1000000", null);
        // The earlier failure surfaces on the next call, even though space is free again.
        assertThrows(StorageFullException.class, () -> dbManager.writeEntriesAsync(account, null, entries));
        // The failure was reported once, so this call and the direct insert below succeed.
        dbManager.writeEntriesAsync(account, null, entries);
        assertTrue(dbManager.insertEntries(account, null, entry));
    }

    /** A deleted folder takes only its own entries, and each sync lets its worker threads go. */
    @Test
    public void aDeletedFolderTakesOnlyItsOwnEntries() throws Exception {
        write("Album/a.jpg", 10);
        // The absolute path is kept because getEntry looks the entry up by it below.
        String kept = write("Album2/b.jpg", 20).getAbsolutePath();
        StorageInfo account = addDeviceAccount();
        LocalStorageProvider device = new LocalStorageProvider(account);
        device.syncAccount();
        // Snapshot of the live threads after one sync, to compare against once the second sync
        // ends.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        // "Album" is a prefix of "Album2", so deleting it must not remove the entries under
        // "Album2".
        FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "Album"));
        device.syncAccount();
        assertNotNull(StorageDbManager.getInstance().getEntry(account, kept));
        // Waits until no thread exists that was not already in the snapshot.
        waitFor(() -> threads.containsAll(Thread.getAllStackTraces().keySet()));
    }
}
