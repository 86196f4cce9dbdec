/*
 * Walks MainActivity's drawer screens over a synced device account: categories, last modified,
 * duplicates and all files. Files are written with AppTests helpers, a sync is run and awaited,
 * and each screen is then selected and awaited until its list adapter holds the expected rows.
 * Category and time-frame rows open file lists, and the last part checks that a checked row
 * survives a sync adding a new file.
 */
package com.welnelin.unclouded.ui.categories;

import android.database.Cursor;
import android.widget.AbsListView;
import android.widget.Adapter;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.TimedEntry;
import com.welnelin.unclouded.task.SyncTask;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.drawer.DrawerSection;
import com.welnelin.unclouded.ui.lastmodified.LastModifiedItem;
import com.welnelin.unclouded.ui.lastmodified.TimeFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.welnelin.unclouded.AppTests.addDeviceAccount;
import static com.welnelin.unclouded.AppTests.waitFor;
import static com.welnelin.unclouded.AppTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /**
     * Returns null while the current screen has no list with this id.
     */
    private static Adapter list(MainActivity main) {
        AbsListView list = (AbsListView) main.findViewById(android.R.id.list);
        return list == null ? null : list.getAdapter();
    }

    /**
     * Reads column 1 of each cursor row, stopping at the first non-cursor item.
     */
    private static List<String> names(Adapter adapter) {
        List<String> names = new ArrayList<>();
        // Until the new screen's list is found, the old screen's rows are not cursors.
        for (int i = 0; adapter != null && i < adapter.getCount() && adapter.getItem(i) instanceof Cursor; i++) {
            names.add(((Cursor) adapter.getItem(i)).getString(1));
        }
        return names;
    }

    @Test
    public void categoriesLastModifiedAndAllFiles() throws Exception {
        write("Docs/a.txt", 100);
        write("b.jpg", 3000);
        write("Music/c.mp3", 2000);
        // 3L keeps the arithmetic in long: three years is 94,608,000,000 ms, past the int range;
        // the age puts d.txt in the oldest time frame.
        write("d.txt", 50).setLastModified(System.currentTimeMillis() - 3L * 365 * 24 * 3600 * 1000);
        addDeviceAccount();
        SyncTask.startSyncAuto();
        // Waits for the sync to record a timestamp before any screen is opened, so the lists have
        // data.
        waitFor(() -> StorageDbManager.getInstance().getAccount().lastSyncTs > 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.onScreenSelected(DrawerSection.CATEGORIES);
        // Three rows, one each for images, audio and text.
        waitFor(() -> list(main) != null && list(main).getCount() == 3);
        assertEquals(main.getString(R.string.screen_title_categories), main.getActionBar().getTitle());
        // Biggest first: images, audio, then text with its two files.
        TimedEntry text = (TimedEntry) list(main).getItem(2);
        assertEquals(FileTypes.typeText, text.index);
        assertEquals(2, text.version);
        // The text row holds 2 files, and its timestamp field equals 150, the sum of the 100 and
        // 50 passed when a.txt and d.txt were written; 3000 and 2000 put images and audio above
        // it.
        assertEquals(150, text.timestamp);
        // The comparator returns 0 for an entry compared with itself.
        assertEquals(0, new TimedEntry.ByTimestampDescComparator().compare(text, text));
        ((AbsListView) main.findViewById(android.R.id.list)).performItemClick(null, 2, 0);
        // Clicking the text row lists its two files.
        waitFor(() -> names(list(main)).size() == 2 && names(list(main)).contains("a.txt"));
        // Back leads to the categories again.
        main.onBackPressed();
        // Waits until row 2 is a TimedEntry again, that is, until the category list is back.
        waitFor(() -> list(main).getCount() == 3 && list(main).getItem(2) instanceof TimedEntry);
        assertFalse(main.isFinishing());

        main.onScreenSelected(DrawerSection.LAST_MODIFIED);
        // The day frame counts the three files written just now; d.txt alone falls in the last
        // frame.
        waitFor(() -> list(main) != null && list(main).getCount() >= 4);
        LastModifiedItem day = (LastModifiedItem) list(main).getItem(0);
        assertEquals(TimeFrame.DAY, day.timeFrame);
        assertEquals(3, day.fileCount);
        LastModifiedItem older = (LastModifiedItem) list(main).getItem(list(main).getCount() - 1);
        assertEquals(TimeFrame.OLDER, older.timeFrame);
        assertEquals(1, older.fileCount);
        ((AbsListView) main.findViewById(android.R.id.list)).performItemClick(null, list(main).getCount() - 1, 0);
        // Clicking the oldest frame lists only d.txt.
        waitFor(() -> names(list(main)).equals(java.util.Arrays.asList("d.txt")));

        // All files keeps its own order after the duplicates' one.
        main.onScreenSelected(DrawerSection.DUPLICATES);
        // The duplicates screen is awaited by title before all files is selected, so its ordering
        // has been applied first.
        waitFor(() -> main.getString(R.string.screen_title_duplicates).equals(main.getActionBar().getTitle()));
        main.onScreenSelected(DrawerSection.ALL_FILES);
        waitFor(() -> names(list(main)).size() == 4);
        assertEquals(main.getString(R.string.screen_title_all_files), main.getActionBar().getTitle());
        assertTrue(names(list(main)).containsAll(java.util.Arrays.asList("a.txt", "b.jpg", "c.mp3", "d.txt")));

        // A checked file stays checked when a sync adds a bigger one above it.
        AbsListView all = (AbsListView) main.findViewById(android.R.id.list);
        // Checks a.txt, then adds e.bin with the biggest size, 5000, which lands above it after
        // the sync.
        all.setItemChecked(names(list(main)).indexOf("a.txt"), true);
        write("e.bin", 5000);
        SyncTask.startSyncAuto();
        waitFor(() -> names(list(main)).size() == 5);
        // Waits for layout so the checked state is read after the list has rebuilt.
        waitFor(() -> !all.isLayoutRequested());
        assertEquals(1, all.getCheckedItemCount());
        // Looks up a.txt's new index, so the check stayed on that file and not on its old
        // position.
        assertTrue(all.isItemChecked(names(list(main)).indexOf("a.txt")));
    }
}
