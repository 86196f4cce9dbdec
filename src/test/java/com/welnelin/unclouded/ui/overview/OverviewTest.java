/*
 * Writes three files in two folders, syncs, and checks the overview grid on the main screen. It
 * verifies the four cards, the used-space text, the file and folder counts and the pie chart.
 * Tapping the counts card opens the explorer, and tapping its folders part opens a folder list. A
 * last check covers AccountLoader when a sync result arrives before its first load.
 */
package com.welnelin.unclouded.ui.overview;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.loader.AccountLoader;
import com.welnelin.unclouded.sync.SyncResult;
import com.welnelin.unclouded.task.SyncTask;
import com.welnelin.unclouded.ui.FilesActivity;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.explorer.ExplorerActivity;
import com.welnelin.unclouded.util.FormatUtils;
import com.welnelin.unclouded.view.PieChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.welnelin.unclouded.AppTests.addDeviceAccount;
import static com.welnelin.unclouded.AppTests.waitFor;
import static com.welnelin.unclouded.AppTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

    @Test
    public void showsSpaceCountsAndChartAndItsCardsOpenTheLists() throws Exception {
        // The folders Docs and Docs/old make the folder count 2, and the three files make the file
        // count 3.
        write("Docs/a.pdf", 2000);
        write("Docs/old/b.pdf", 1000);
        write("c.txt", 500);
        addDeviceAccount();
        SyncTask.startSyncAuto();
        waitFor(() -> StorageDbManager.getInstance().getAccount().lastSyncTs > 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView[] grid = new GridView[1];
        // The grid is expected to hold four cards; cards 1 to 3 are inspected.
        waitFor(() -> (grid[0] = (GridView) main.findViewById(R.id.grid_view)) != null
                && grid[0].getAdapter().getCount() == 4);

        View space = grid[0].getAdapter().getView(1, null, grid[0]);
        // The used-space text is only checked for its "/" separator.
        assertTrue(((TextView) space.findViewById(R.id.usedSpaceText)).getText().toString().contains("/"));
        View counts = grid[0].getAdapter().getView(2, null, grid[0]);
        assertEquals(FormatUtils.formatCount(3), ((TextView) counts.findViewById(R.id.overview_files_files_usage)).getText().toString());
        assertEquals(FormatUtils.formatCount(2), ((TextView) counts.findViewById(R.id.overview_files_folders_usage)).getText().toString());
        assertTrue(grid[0].getAdapter().getView(3, null, grid[0]).findViewById(R.id.Pie) instanceof PieChart);

        // The folders part and the card as a whole start different activities, and the folders one
        // passes EXTRA_TYPE 1.
        counts.findViewById(R.id.overview_files_folders_container).performClick();
        Intent folders = shadowOf(main).getNextStartedActivity();
        assertEquals(FilesActivity.class.getName(), folders.getComponent().getClassName());
        assertEquals(1, folders.getIntExtra("EXTRA_TYPE", -1));
        counts.performClick();
        assertEquals(ExplorerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A FilesActivity built from that intent is expected to list the two folders.
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, folders).setup().get();
        waitFor(() -> {
            View list = files.findViewById(android.R.id.list);
            return list instanceof GridView && ((GridView) list).getAdapter() != null
                    && ((GridView) list).getAdapter().getCount() == 2;
        });

        // A sync that ends before a new loader's first load leaves the loading to that load.
        AccountLoader loader = new AccountLoader(main);
        loader.onEventBackgroundThread(new SyncResult(true));
        // takeContentChanged returns the loader's content-changed flag and clears it; false shows
        // the sync result set nothing on a loader that has not loaded yet.
        assertFalse(loader.takeContentChanged());
    }
}
