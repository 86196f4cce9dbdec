/*
 * Drives search from the action bar to an opened result on Robolectric. Three files are synced
 * first, and the test waits for that sync to finish before it builds the activity. The
 * SearchView's suggestion adapter is then queried for "song", and its first row is bound and
 * clicked. The ACTION_SEARCH intent this starts opens a second MainActivity, whose grid must hold
 * two matches and whose subtitle must echo the query. Clicking the first cell there must start
 * another activity.
 */
package com.welnelin.unclouded.ui.search;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.task.SyncTask;
import com.welnelin.unclouded.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.welnelin.unclouded.AppTests.addDeviceAccount;
import static com.welnelin.unclouded.AppTests.waitFor;
import static com.welnelin.unclouded.AppTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void suggestsWhileTypingThenShowsAndOpensTheResults() throws Exception {
        // Case aside, "Song one.mp3" and "songs.txt" contain "song" and "other.txt" does not. That
        // gives two matches: 1 + 2 = 3 suggestion rows, and 2 cells in the results grid.
        write("Music/Song one.mp3", 3000);
        write("songs.txt", 20);
        write("other.txt", 10);
        addDeviceAccount();
        SyncTask.startSyncAuto();
        // lastSyncTs is 0 on a new account and becomes positive once a sync has recorded its time.
        waitFor(() -> StorageDbManager.getInstance().getAccount().lastSyncTs > 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.search).getActionView();
        CursorAdapter suggestions = search.getSuggestionsAdapter();
        // Runs the suggestion query here on the test thread, so its cursor is ready at once.
        Cursor rows = suggestions.runQueryOnBackgroundThread("song");
        // The "search more" row comes first, then the matches by size.
        assertEquals(3, rows.getCount());
        // Row 1 is the first match, read from column 1. At 3000 bytes against 20 for "songs.txt",
        // "Song one.mp3" comes ahead.
        rows.moveToPosition(1);
        assertEquals("Song one.mp3", rows.getString(1));
        rows.moveToFirst();
        // newView then bindView build the row the way a list would, without needing a list.
        View more = suggestions.newView(main, rows, null);
        suggestions.bindView(more, main, rows);
        assertEquals(main.getString(R.string.search_tip, "song"), ((TextView) more.findViewById(android.R.id.text1)).getText().toString());
        more.performClick();

        // The shadow records each started intent; this takes the one the click started.
        Intent results = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, results.getAction());
        // Building a new MainActivity with that intent stands in for the system opening the
        // results screen.
        MainActivity found = Robolectric.buildActivity(MainActivity.class, results).setup().get();
        // A one-element array lets the lambda store the grid it finds while the variable stays
        // effectively final.
        final GridView[] grid = new GridView[1];
        waitFor(() -> (grid[0] = (GridView) found.findViewById(android.R.id.list)) != null
                && grid[0].getAdapter() != null && grid[0].getAdapter().getCount() == 2);
        assertEquals("song", found.getActionBar().getSubtitle());

        // Clicks position 0 with id 0, using a cell the adapter itself made.
        grid[0].performItemClick(grid[0].getAdapter().getView(0, null, grid[0]), 0, 0);
        Intent open = shadowOf(found).getNextStartedActivity();
        // Checks only that some activity was started, not which one.
        assertTrue(open != null);
    }
}
