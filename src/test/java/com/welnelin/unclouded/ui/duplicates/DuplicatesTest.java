/*
 * Robolectric tests that drive the duplicates screen from written files to what the user sees.
 * Each test writes files to device storage and adds a device account, then polls with waitFor
 * until the screen's expandable list holds the expected groups of files that share a name and
 * size. The first test checks grouping, the sort menu, collapse and expand, and that a long press
 * on a group opens a details activity listing its copies. The second test checks that scrolling
 * loads pages past the first hundred groups and that a sort change starts paging from the first
 * page.
 */
package com.welnelin.unclouded.ui.duplicates;

import android.content.Intent;
import android.database.Cursor;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.IssueData;
import com.welnelin.unclouded.loader.PagedFilesLoader;
import com.welnelin.unclouded.task.SyncTask;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.ui.drawer.DrawerSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import static com.welnelin.unclouded.AppTests.addDeviceAccount;
import static com.welnelin.unclouded.AppTests.waitFor;
import static com.welnelin.unclouded.AppTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DuplicatesTest {

    /**
     * Each group in the adapter is an IssueData item, and its title is the shared file name.
     */
    private static String title(ExpandableListView list, int group) {
        return ((IssueData) list.getExpandableListAdapter().getGroup(group)).title;
    }

    @Test
    public void groupsSortsExpandsAndOpensAGroup() throws Exception {
        // Only the two 3000-byte big.bin files and the three 10-byte small.txt files match on both
        // name and size, so two groups are expected.
        write("a/big.bin", 3000);
        write("b/big.bin", 3000);
        write("a/small.txt", 10);
        write("b/small.txt", 10);
        write("c/small.txt", 10);
        write("c/big.bin", 2999);
        addDeviceAccount();
        SyncTask.startSyncAuto();
        // lastSyncTs becomes positive once the sync has ended, so the screen opened next reads
        // finished data.
        waitFor(() -> StorageDbManager.getInstance().getAccount().lastSyncTs > 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onScreenSelected(DrawerSection.DUPLICATES);
        // A one-element array lets the lambda store the view it finds, since lambdas only capture
        // effectively final locals.
        final ExpandableListView[] list = new ExpandableListView[1];
        // The view may not exist yet and the adapter fills off the main thread, so both conditions
        // are polled together.
        waitFor(() -> (list[0] = (ExpandableListView) main.findViewById(android.R.id.list)) != null
                && list[0].getExpandableListAdapter().getGroupCount() == 2);
        // Same name and size only: the 2999 byte copy is not one.
        assertEquals("big.bin", title(list[0], 0));
        // In the default order the 2-copy big.bin group comes first and the 3-copy small.txt group
        // second.
        assertEquals(2, list[0].getExpandableListAdapter().getChildrenCount(0));
        assertEquals(3, list[0].getExpandableListAdapter().getChildrenCount(1));

        DuplicatesFragment duplicates = (DuplicatesFragment) main.getFragmentManager().findFragmentByTag("screen");
        // Ordering by most duplicates should move the 3-copy small.txt group to the top.
        duplicates.onOptionsItemSelected(new RoboMenuItem(com.welnelin.unclouded.R.id.orderByNumDupsMost));
        waitFor(() -> title(list[0], 0).equals("small.txt"));

        duplicates.onOptionsItemSelected(new RoboMenuItem(com.welnelin.unclouded.R.id.collapseAll));
        assertFalse(list[0].isGroupExpanded(0));
        duplicates.onOptionsItemSelected(new RoboMenuItem(com.welnelin.unclouded.R.id.expandAll));
        assertTrue(list[0].isGroupExpanded(0) && list[0].isGroupExpanded(1));

        // getGroupView builds the row for group 0, which is now small.txt, and a long press on it
        // starts the details activity through the main activity.
        list[0].getExpandableListAdapter().getGroupView(0, true, null, list[0]).performLongClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(DuplicateDetailsItemActivity.class.getName(), details.getComponent().getClassName());
        // Robolectric only records started intents, so the details activity is built by hand from
        // the recorded one.
        DuplicateDetailsItemActivity screen = Robolectric.buildActivity(DuplicateDetailsItemActivity.class, details).setup().get();
        waitFor(() -> {
            GridView grid = (GridView) screen.findViewById(android.R.id.list);
            // The three rows are expected to be the three small.txt copies, with the file name in
            // column 1 of the cursor.
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == 3
                    && "small.txt".equals(((Cursor) grid.getAdapter().getItem(0)).getString(1));
        });

        // Coming back to the screen hands the shown groups over again and keeps paging on.
        PagedFilesLoader loader = (PagedFilesLoader) duplicates.getLoaderManager().getLoader(20);
        // The loader registered under id 20 is the fragment's paging loader, and append is set by
        // hand as if paging were under way.
        loader.append = true;
        loader.stopLoading();
        loader.startLoading();
        // A stop followed by a start must leave append as it was.
        assertTrue(loader.append);
    }

    /** Scrolls to the end until a second page shows; a reload from a sync asks again. */
    private static int scrollPastFirstPage(DuplicatesFragment duplicates, ExpandableListView list) throws Exception {
        // The list's scroll listener is a private framework field, so it is read by reflection and
        // the test calls onScroll on it directly.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        waitFor(() -> {
            int shown = list.getExpandableListAdapter().getGroupCount();
            // Passing first=0 and visible=total=shown reports the last row as in view; the call is
            // skipped while swipeRefresh is refreshing, so a new request is only sent between
            // loads.
            if (shown <= 100 && !duplicates.swipeRefresh.isRefreshing()) {
                scroll.onScroll(list, 0, shown, shown);
            }
            return shown > 100;
        });
        // After the wait this is the group count with the second page loaded.
        return list.getExpandableListAdapter().getGroupCount();
    }

    /** Scrolling to the end loads the next page; a sort change starts the paging again. */
    @Test
    public void pagesOnAgainAfterASortChange() throws Exception {
        // Each i gives a pair with the same name and size, and each pair has its own size, so the
        // files make 101 groups, one more than the first page of 100.
        for (int i = 1; i <= 101; i++) {
            write("a/f" + i + ".bin", i);
            write("b/f" + i + ".bin", i);
        }
        addDeviceAccount();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onScreenSelected(DrawerSection.DUPLICATES);
        final ExpandableListView[] list = new ExpandableListView[1];
        waitFor(() -> (list[0] = (ExpandableListView) main.findViewById(android.R.id.list)) != null
                && list[0].getExpandableListAdapter().getGroupCount() == 100);
        DuplicatesFragment duplicates = (DuplicatesFragment) main.getFragmentManager().findFragmentByTag("screen");
        // With 101 groups, all is expected to be 101 once the second page is in.
        int all = scrollPastFirstPage(duplicates, list[0]);
        // The page after the last one brings nothing new, which ends the paging.
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(list[0], "mOnScrollListener")).onScroll(list[0], 0, all, all);
        // loading is a private field of the fragment, and waiting for it to clear ensures the
        // empty page has finished before the sort changes.
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(duplicates, "loading"));

        duplicates.onOptionsItemSelected(new RoboMenuItem(com.welnelin.unclouded.R.id.orderByNumDupsMost));
        // Going back to exactly 100 groups shows the sort change reloaded from the first page.
        waitFor(() -> list[0].getExpandableListAdapter().getGroupCount() == 100);
        // If paging had stayed ended after the empty page, the scroll would load nothing and the
        // count would never pass 100.
        assertEquals(all, scrollPastFirstPage(duplicates, list[0]));
    }
}
