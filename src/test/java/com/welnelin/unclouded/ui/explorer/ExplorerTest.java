/*
 * Writes a small tree of files, adds a device account and opens the folders screen, then checks
 * the grid's default order, a sort change from the menu, entering a folder with the breadcrumb row
 * growing, and that back goes up to the parent instead of closing the app.
 */
package com.welnelin.unclouded.ui.explorer;

import android.widget.GridView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.drawer.DrawerSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static com.welnelin.unclouded.AppTests.addDeviceAccount;
import static com.welnelin.unclouded.AppTests.waitFor;
import static com.welnelin.unclouded.AppTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {

    /**
     * Joins the entries' names with single spaces so a whole order can be compared as one string.
     */
    private static String names(GridView grid) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.append(((FileEntry) grid.getAdapter().getItem(i)).name).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void syncsThenBrowsesFoldersAndSorts() throws Exception {
        // Music holds 3000 + 1000 bytes, more than a.txt at 700 or notes.txt at 500, which is why
        // it is expected first.
        write("Music/song.mp3", 3000);
        write("Music/live/take.mp3", 1000);
        write("notes.txt", 500);
        write("a.txt", 700);
        addDeviceAccount();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onScreenSelected(DrawerSection.FOLDERS);
        final GridView[] grid = new GridView[1];
        waitFor(() -> (grid[0] = (GridView) main.findViewById(R.id.foldersGrid)) != null
                && grid[0].getAdapter().getCount() == 3);
        // Biggest first: the folder counts its files.
        assertEquals("Music a.txt notes.txt", names(grid[0]));

        ExplorerFragment explorer = null;
        // The last ExplorerFragment among the attached fragments receives the menu item.
        for (android.app.Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof ExplorerFragment) {
                explorer = (ExplorerFragment) fragment;
            }
        }
        explorer.onOptionsItemSelected(new RoboMenuItem(R.id.orderByTitleDesc));
        // This order holds only if case is ignored, since in plain character order 'M' sorts
        // before 'a' and 'n'.
        waitFor(() -> names(grid[0]).equals("notes.txt Music a.txt"));

        // Position 1 in that order is Music.
        grid[0].performItemClick(null, 1, 0);
        // Inside Music the descending title order puts song.mp3 before live.
        waitFor(() -> names(grid[0]).equals("song.mp3 live"));
        TextView home = (TextView) main.findViewById(R.id.foldersTreeHome);
        // The breadcrumb row holds the home item plus one for Music.
        assertEquals(2, ((android.view.ViewGroup) home.getParent()).getChildCount());

        // Back returns to the top folder and must not finish the activity.
        main.onBackPressed();
        waitFor(() -> names(grid[0]).equals("notes.txt Music a.txt"));
        assertTrue(!main.isFinishing());
    }
}
