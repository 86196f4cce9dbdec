/*
 * Base class for Robolectric UI tests that run against a device-storage account, with helpers to
 * write and read files under the external storage directory and to drive screens by taps,
 * selections, menu actions and dialog answers. Every test starts from freshDatabase, which clears
 * the cached database and model instances so nothing carries over between tests. Work queued on
 * the main looper only runs when a helper idles it, so each interaction helper ends by idling, and
 * waitFor alternates looper time with real time until a condition holds.
 */
package com.welnelin.unclouded.ui;

import android.app.*;
import android.content.Intent;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.chrisloading.ChrisImageLoader;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.explorer.ExplorerActivity;
import com.welnelin.unclouded.ui.login.LoginActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Device storage accounts from the service list; clicks on the app's screens. */
public abstract class DeviceStorageBase {

    /**
     * Directory that write, read and the tests resolve relative paths against; set before each
     * test.
     */
    protected File root;

    /**
     * Runs before every test: clearing the static instance fields keeps the next access from
     * reusing the previous test's manager and model.
     */
    @Before
    public void freshDatabase() {
        ReflectionHelpers.setStaticField(StorageDbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(StorageModel.class, "instance", null);
        // Robolectric has no EGL to ask the texture limit; a device answers at least 2048.
        ReflectionHelpers.setStaticField(ChrisImageLoader.class, "maxTextureSize", 2048);
        // Every relative path below resolves against this directory.
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * Runs the main-looper tasks that are due now without moving its clock forward.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * FileUtils creates any missing parent folders, so "docs/a.txt" also makes "docs"; the
     * returned File lets a caller delete the file or change its timestamp.
     */
    protected File write(String path, String text) throws IOException {
        FileUtils.writeStringToFile(new File(root, path), text);
        return new File(root, path);
    }

    protected String read(String path) throws IOException {
        return FileUtils.readFileToString(new File(root, path));
    }

    /** Taps the storage type's row in the service list. */
    protected static void addAccount(int type) {
        // The type number is used as the view id of the row clicked in LoginActivity; the looper
        // clock is then advanced two seconds so posts delayed up to that long also run.
        start(LoginActivity.class, null).findViewById(type).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Polls for up to 15 seconds of wall time, failing with "timed out" after that; each round
     * advances the looper clock 100 ms and parks this thread 20 ms so background threads can make
     * progress; the final idle runs whatever was posted as the condition became true.
     */
    protected static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LockSupport.parkNanos(20_000_000);
        }
        idle();
    }

    /**
     * setup drives the activity through create, start and resume; a null intent lets Robolectric
     * supply its default one.
     */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String string(int id) {
        return App.context.getString(id);
    }

    /**
     * Formats the resource string with args and compares it to the latest toast, so a test fails
     * if no toast was shown or its text differs.
     */
    protected static void assertToast(int id, Object... args) {
        assertEquals(String.format(string(id), args), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each call consumes the intent it returns, so repeated calls walk through the started
     * activities in order; returns null when none is left.
     */
    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns only once the given name appears in the grid, that is, once the listing has loaded.
     */
    protected static ExplorerActivity explorer(String shown) {
        ExplorerActivity activity = start(ExplorerActivity.class, null);
        waitFor(() -> position(grid(activity), shown) >= 0);
        return activity;
    }

    /**
     * Explorer screens use foldersGrid and folder pickers use chooseFoldersGrid, so whichever
     * exists is returned.
     */
    protected static AbsListView grid(Activity activity) {
        View grid = activity.findViewById(R.id.foldersGrid);
        return (AbsListView) (grid != null ? grid : activity.findViewById(R.id.chooseFoldersGrid));
    }

    /**
     * Linear search by name; grid items are FileEntry rows on account screens and File rows on the
     * local picker. Returns -1 when the name is absent.
     */
    protected static int position(AbsListView grid, String name) {
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            if (name.equals(item instanceof FileEntry ? ((FileEntry) item).name : ((File) item).getName())) {
                return i;
            }
        }
        return -1;
    }

    protected static void tap(AbsListView grid, String name) {
        int position = position(grid, name);
        // getChildAt counts only visible rows, so the first visible position is subtracted:
        // position 12 with row 10 first on screen is child 2.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        idle();
    }

    /** Long-presses the rows; returns the action mode. */
    protected static ActionMode select(AbsListView grid, String... names) {
        for (String name : names) {
            // In the grid's modal multi-choice mode, checking a row starts the action mode read
            // below.
            grid.setItemChecked(position(grid, name), true);
        }
        idle();
        // AbsListView keeps its action mode in this private field, which is why it is read by
        // reflection.
        return ReflectionHelpers.getField(grid, "mChoiceActionMode");
    }

    protected static void act(ActionMode mode, int id) {
        // Triggers the menu item with this id as if the user had chosen it.
        mode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    protected static void answer(String text) {
        // A null text only presses the positive button, as with a confirmation; otherwise the text
        // first goes into the dialog's edit field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
