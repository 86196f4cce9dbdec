package com.welnelin.unclouded.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.EditText;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.chrisloading.ChrisImageLoader;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.explorer.ExplorerActivity;
import com.welnelin.unclouded.ui.login.LoginActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device storage accounts added from the service list, and the screens' clicks. */
public abstract class DeviceStorageBase {

    protected File root;

    @Before
    public void freshDatabase() {
        ReflectionHelpers.setStaticField(StorageDbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(StorageModel.class, "instance", null);
        root = Environment.getExternalStorageDirectory();
        // Robolectric has no EGL to ask the texture limit; a device answers at least 2048.
        ReflectionHelpers.setStaticField(ChrisImageLoader.class, "maxTextureSize", 2048);
    }

    /** Taps the service row of the given storage type in the login screen. */
    protected static void addAccount(int type) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(type).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The explorer on the account's root, once its list shows the given name. */
    protected static ExplorerActivity explorer(String shown) {
        ExplorerActivity activity = start(ExplorerActivity.class, null);
        AbsListView grid = grid(activity);
        waitFor(() -> position(grid, shown) >= 0);
        return activity;
    }

    protected static AbsListView grid(Activity activity) {
        AbsListView grid = (AbsListView) activity.findViewById(R.id.foldersGrid);
        return grid != null ? grid : (AbsListView) activity.findViewById(R.id.chooseFoldersGrid);
    }

    protected static int position(AbsListView grid, String name) {
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            String title = item instanceof FileEntry ? ((FileEntry) item).name : ((File) item).getName();
            if (name.equals(title)) {
                return i;
            }
        }
        return -1;
    }

    protected static void tap(AbsListView grid, String name) {
        int position = position(grid, name);
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-press selection of the named rows; returns the action mode it starts. */
    protected static ActionMode select(AbsListView grid, String... names) {
        for (String name : names) {
            grid.setItemChecked(position(grid, name), true);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ReflectionHelpers.getField(grid, "mChoiceActionMode");
    }

    protected static void act(ActionMode mode, int id) {
        mode.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the dialog in front and presses its positive button. */
    protected static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
