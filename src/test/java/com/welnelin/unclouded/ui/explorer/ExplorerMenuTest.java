package com.welnelin.unclouded.ui.explorer;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.DeviceStorageBase;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExplorerMenuTest extends DeviceStorageBase {

    private static String string(int id) {
        return App.context.getString(id);
    }

    /** New folder: an empty name asks again, a new name makes the folder, a taken name fails. */
    @Test
    public void createsAFolderFromTheMenu() throws Exception {
        FileUtils.writeStringToFile(new File(root, "docs/a.txt"), "A");
        addAccount(5);
        ExplorerActivity explorer = explorer("docs");
        AbsListView grid = grid(explorer);
        shadowOf(explorer).clickMenuItem(R.id.actionCreateFolder);
        answer("");
        assertEquals(string(R.string.folder_name_is_empty), ShadowToast.getTextOfLatestToast());
        answer("Music");
        waitFor(() -> position(grid, "Music") >= 0);
        assertTrue(new File(root, "Music").isDirectory());
        assertEquals(string(R.string.folder_created), ShadowToast.getTextOfLatestToast());

        shadowOf(explorer).clickMenuItem(R.id.actionCreateFolder);
        answer("DOCS");
        String failed = string(R.string.folder_creation_failed) + ". " + string(R.string.folder_duplicate);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(root, "DOCS").exists());
    }

    /** Upload: the content picked in another app lands in the folder the explorer shows. */
    @Test
    public void uploadsPickedContentIntoTheOpenFolder() throws Exception {
        new File(root, "docs").mkdir();
        FileUtils.writeStringToFile(new File(root, "a.txt"), "A");
        addAccount(5);
        ExplorerActivity explorer = explorer("docs");
        AbsListView grid = grid(explorer);
        tap(grid, "docs");
        shadowOf(explorer).clickMenuItem(R.id.actionUpload);
        ShadowActivity.IntentForResult pick = shadowOf(explorer).getNextStartedActivityForResult();
        Intent getContent = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertTrue(getContent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri report = Uri.parse("content://com.example.documents/document/report.pdf");
        Uri photo = Uri.parse("content://com.example.documents/document/photo.jpg");
        shadowOf(App.context.getContentResolver()).registerInputStream(report, new ByteArrayInputStream("pdf".getBytes()));
        shadowOf(App.context.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream("jpg".getBytes()));
        ClipData picked = ClipData.newRawUri("", report);
        picked.addItem(new ClipData.Item(photo));
        Intent data = new Intent().setData(report);
        data.setClipData(picked);
        shadowOf(explorer).receiveResult(pick.intent, Activity.RESULT_OK, data);
        waitFor(() -> position(grid, "report.pdf") >= 0 && position(grid, "photo.jpg") >= 0);
        assertEquals("pdf", FileUtils.readFileToString(new File(root, "docs/report.pdf")));
        assertEquals("jpg", FileUtils.readFileToString(new File(root, "docs/photo.jpg")));
        assertEquals(string(R.string.upload_in_progress), ShadowToast.getTextOfLatestToast());
    }
}
