/*
 * Tests the explorer's options menu against real files under root. The first test creates folders,
 * covering the empty-name prompt, a name already taken in another case, and a result that arrives
 * on the event bus. The second test uploads content picked in another app into the folder on
 * screen. Helpers from DeviceStorageBase write the files, add the account, open the explorer on a
 * folder and poll its grid. The picker never runs; its result is handed back through the
 * Robolectric shadow.
 */
package com.welnelin.unclouded.ui.explorer;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.widget.AbsListView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.task.TaskResult;
import com.welnelin.unclouded.ui.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import static org.apache.commons.io.FileUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExplorerMenuTest extends DeviceStorageBase {

    /** An empty name asks again; a name taken in any case fails. */
    @Test
    public void createsAFolder() throws Exception {
        write("docs/a.txt", "A");
        addAccount(5);
        ExplorerActivity explorer = explorer("docs");
        shadowOf(explorer).clickMenuItem(R.id.actionCreateFolder);
        answer("");
        assertToast(R.string.folder_name_is_empty);
        answer("Music");
        // The new folder has to appear in the grid and exist as a directory on disk.
        waitFor(() -> position(grid(explorer), "Music") >= 0);
        assertTrue(new File(root, "Music").isDirectory());
        assertToast(R.string.folder_created);

        shadowOf(explorer).clickMenuItem(R.id.actionCreateFolder);
        // "DOCS" differs from the existing docs folder only in case.
        answer("DOCS");
        // The expected toast joins the general failure string and its reason with ". ".
        String failed = string(R.string.folder_creation_failed) + ". " + string(R.string.folder_duplicate);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(root, "DOCS").exists());

        // A screen recreated while a folder was made shows no progress dialog, yet gets the result.
        App.getEventBus().post(new TaskResult(null, true, null, false));
        // idle runs the main looper so the event is delivered before the toast is checked.
        idle();
        assertToast(R.string.folder_created);
    }

    /** What another app picks lands in the folder shown. */
    @Test
    public void uploadsPickedContentIntoTheOpenFolder() throws Exception {
        write("docs/a.txt", "A");
        addAccount(5);
        ExplorerActivity explorer = explorer("docs");
        AbsListView grid = grid(explorer);
        // Tapping docs opens that folder, so the upload targets it.
        tap(grid, "docs");
        shadowOf(explorer).clickMenuItem(R.id.actionUpload);
        // The upload item starts a chooser, and the actual GET_CONTENT request is carried in its
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult pick = shadowOf(explorer).getNextStartedActivityForResult();
        Intent getContent = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());

        // Two content URIs in one ClipData make a multiple pick; each is registered with a stream
        // whose bytes are its last path segment, so each uploaded file's text equals its name.
        ClipData picked = ClipData.newRawUri("", Uri.parse("content://com.example.docs/document/report.pdf"));
        picked.addItem(new ClipData.Item(Uri.parse("content://com.example.docs/document/photo.jpg")));
        for (int i = 0; i < 2; i++) {
            Uri uri = picked.getItemAt(i).getUri();
            shadowOf(App.context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(uri.getLastPathSegment().getBytes()));
        }
        // The result carries the first URI as data and both URIs in the clip data.
        Intent data = new Intent().setData(picked.getItemAt(0).getUri());
        data.setClipData(picked);
        shadowOf(explorer).receiveResult(pick.intent, Activity.RESULT_OK, data);
        waitFor(() -> position(grid, "report.pdf") >= 0 && position(grid, "photo.jpg") >= 0);
        // Each file's content matches its name, which shows the picked streams were copied into
        // docs.
        assertEquals("report.pdf", read("docs/report.pdf"));
        assertEquals("photo.jpg", read("docs/photo.jpg"));
        assertToast(R.string.upload_in_progress);

        // A file gone before its upload is reported as such.
        shadowOf(explorer).clickMenuItem(R.id.actionUpload);
        ShadowActivity.IntentForResult again = shadowOf(explorer).getNextStartedActivityForResult();
        // The file URI points at a file that was never written.
        shadowOf(explorer).receiveResult(again.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(root, "gone.txt"))));
        waitFor(() -> string(R.string.upload_failed_file_not_found).equals(ShadowToast.getTextOfLatestToast()));
    }
}
