/*
 * Exercises the explorer's multi-selection actions on a device-storage account: downloading into a
 * picked folder with retry, sending files to another app, renaming, deleting and moving, plus
 * copying shared text to the clipboard. Each test writes files under root, adds the account, opens
 * the explorer, selects rows and fires a menu action. Robolectric does not launch the activities
 * the app starts, so each test takes the started intent with next and starts that screen itself,
 * chaining explorer to picker to sending screen.
 */
package com.welnelin.unclouded.ui;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.view.ActionMode;
import android.widget.AbsListView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.task.MultiDownloadTask;
import com.welnelin.unclouded.ui.choosefolder.FolderChooserActivity;
import com.welnelin.unclouded.ui.explorer.ExplorerActivity;
import com.welnelin.unclouded.ui.pickers.ChooseLocalFolderActivity;
import com.welnelin.unclouded.ui.share.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.apache.commons.io.FileUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectionActionTest extends DeviceStorageBase {

    /**
     * Notifications are looked up by the hash of the file's path, so each file's download has its
     * own notification.
     */
    private static Notification notification(File file) {
        return shadowOf((NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(file.getPath().hashCode());
    }

    /**
     * True only once that file's notification reads "Download finished".
     */
    private static boolean downloaded(File file) {
        return notification(file) != null && "Download finished".equals(shadowOf(notification(file)).getContentText());
    }

    /**
     * Sorted through a TreeSet so the comparison does not depend on the order File.list returns.
     */
    private static String names(File folder) {
        return new TreeSet<>(Arrays.asList(folder.list())).toString();
    }

    /** Folders are refused; the picker makes and remembers a folder; a failed download retries. */
    @Test
    public void downloadsIntoAFolderMadeInThePickerAndRetriesAFailure() throws Exception {
        File notes = write("notes.txt", "my notes");
        File song = write("song.mp3", "la la");
        new File(root, "docs").mkdir();
        // 5 is the view id of the row tapped in the service list.
        addAccount(5);
        ExplorerActivity explorer = explorer("notes.txt");
        AbsListView grid = grid(explorer);
        // Selecting a folder alongside a file triggers the refusal toast checked below.
        ActionMode mode = select(grid, "docs", "notes.txt");
        act(mode, R.id.action_download);
        assertToast(R.string.you_can_t_download_folders_);
        // With docs unchecked only notes.txt remains, so the second download goes ahead and starts
        // the picker.
        grid.setItemChecked(position(grid, "docs"), false);
        act(mode, R.id.action_download);
        // Written with commit so the picker, started next, already opens at root.
        App.getPreferences().edit().putString("choose_local_folder_parent", root.getPath()).commit();
        Activity picker = start(ChooseLocalFolderActivity.class, next(explorer));
        picker.findViewById(R.id.chooseFolderCreate).performClick();
        // An empty name is refused with a toast; the next answer reuses the latest dialog.
        answer("");
        assertToast(R.string.folder_name_is_empty);
        answer("Saved");
        waitFor(() -> position(grid(picker), "Saved") >= 0);
        tap(grid(picker), "Saved");
        picker.findViewById(R.id.chooseFolderMove).performClick();
        // The picker's started intent leads to SendFilesActivity, which performs the download and
        // finishes.
        Activity sending = start(SendFilesActivity.class, next(picker));
        waitFor(() -> downloaded(notes));
        assertEquals("my notes", read("Saved/notes.txt"));
        // Touching the finished notification opens the downloaded copy, not the source file.
        assertEquals(Uri.fromFile(new File(root, "Saved/notes.txt")), shadowOf(notification(notes).contentIntent).getSavedIntent().getData());
        assertTrue(sending.isFinishing());

        // Second round: song.mp3 is deleted after selection, so the download finds no source.
        act(select(grid, "song.mp3"), R.id.action_download);
        song.delete();
        Activity again = start(ChooseLocalFolderActivity.class, next(explorer));
        // No folder is tapped here; the later read from Saved/song.mp3 shows the picker remembered
        // the folder made above.
        again.findViewById(R.id.chooseFolderMove).performClick();
        start(SendFilesActivity.class, next(again));
        // A failed download leaves a notification whose subtext invites a retry, and the toast
        // joins the error and its cause with ". ".
        waitFor(() -> notification(song) != null && string(R.string.touch_to_retry)
                .equals(notification(song).extras.getString(Notification.EXTRA_SUB_TEXT)));
        assertEquals(string(R.string.download_error) + ". " + string(
                R.string.upload_failed_file_not_found), ShadowToast.getTextOfLatestToast());
        write("song.mp3", "la la la");
        // Recreating the file with new content before firing the notification's intent shows that
        // the retry reads the source afresh.
        notification(song).contentIntent.send();
        waitFor(() -> downloaded(song));
        assertEquals("la la la", read("Saved/song.mp3"));
    }

    @Test
    public void sendsFilesToAnotherApp() throws Exception {
        write("a.txt", "A");
        write("b.txt", "B");
        addAccount(5);
        ExplorerActivity explorer = explorer("b.txt");
        act(select(grid(explorer), "a.txt", "b.txt"), R.id.sendFiles);
        Intent toSend = next(explorer);
        Activity sending = start(SendFilesActivity.class, toSend);
        // The app context starts a chooser whose EXTRA_INTENT holds the actual
        // ACTION_SEND_MULTIPLE intent.
        waitFor(() -> shadowOf(App.getInstance()).peekNextStartedActivity() != null);
        assertTrue(sending.isFinishing());
        Intent send = shadowOf(App.getInstance()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        TreeSet<String> sent = new TreeSet<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            // Keeps the part after "Unclouded Temp/" and appends the file's content, so a temp
            // copy of a.txt holding "A" becomes "a.txtA".
            sent.add(uri.getPath().replaceAll(".*/Unclouded Temp/", "") + readFileToString(new File(uri.getPath())));
        }
        assertEquals("[a.txtA, b.txtB]", sent.toString());

        // sent through a folder of one's own holding over 100 MB: none of its files is removed
        write("Saved/keep.txt", "K");
        try (RandomAccessFile big = new RandomAccessFile(new File(root, "Saved/big.bin"), "rw")) {
            // 101 << 20 is 105,906,176 bytes (101 MiB), just over 100 MB; setLength makes the file
            // that size without writing data.
            big.setLength(101L << 20);
        }
        // Reuses the items from the send intent and runs the task directly with Saved as its
        // target and true as its flag.
        App.getTaskQueue().addJob(new MultiDownloadTask((List<FileEntry>) toSend.getSerializableExtra("extra_items"),
                new File(root, "Saved").getPath(), true, StorageDbManager.getInstance().getAccount()));
        waitFor(() -> shadowOf(App.getInstance()).peekNextStartedActivity() != null);
        // The two copies join keep.txt and big.bin, and nothing already there is removed.
        assertEquals("[a.txt, b.txt, big.bin, keep.txt]", names(new File(root, "Saved")));
    }

    @Test
    public void renamesAFileButNeverOntoAnother() throws Exception {
        write("a.txt", "A");
        write("b.txt", "B");
        addAccount(5);
        AbsListView grid = grid(explorer("b.txt"));
        act(select(grid, "a.txt"), R.id.rename);
        answer("");
        assertToast(R.string.file_name_is_empty);
        act(select(grid, "a.txt"), R.id.rename);
        // "B.TXT" differs from b.txt only in case and is still refused, so names are compared
        // ignoring case.
        answer("B.TXT");
        assertToast(R.string.file_exists);
        act(select(grid, "a.txt"), R.id.rename);
        answer("c.txt");
        // Waits for both the disk and the grid, since the rename reaches them at different times.
        waitFor(() -> new File(root, "c.txt").exists() && position(grid, "c.txt") >= 0);
        assertEquals("A", read("c.txt"));
        // a.txt is gone, so the rename moved the file rather than copying it.
        assertEquals("[b.txt, c.txt]", names(root));
    }

    /** Device storage has no trash and no links to share. */
    @Test
    public void deletesAfterConfirmation() throws Exception {
        write("docs/a.txt", "A");
        write("b.txt", "B");
        write("c.txt", "C");
        addAccount(5);
        AbsListView grid = grid(explorer("docs"));
        ActionMode mode = select(grid, "docs", "b.txt");
        // Neither restore nor link sharing is offered for these rows.
        assertFalse(mode.getMenu().findItem(R.id.action_restore).isVisible());
        assertFalse(mode.getMenu().findItem(R.id.sendLinks).isVisible());
        act(mode, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling keeps both rows checked, so the action can be fired again.
        assertEquals(2, grid.getCheckedItemCount());
        act(mode, R.id.delete);
        // null text only confirms the deletion.
        answer(null);
        // The folder goes with its content, leaving one row.
        waitFor(() -> grid.getCount() == 1 && names(root).equals("[c.txt]"));
        // Three matches the entries removed: docs, docs/a.txt and b.txt.
        assertEquals(3, App.getPreferences().getInt("deleted_files", 0));
    }

    /** The chooser makes a folder; no move into a folder holding the name. */
    @Test
    public void movesIntoAFolderPickedInTheChooser() throws Exception {
        write("a.txt", "A");
        // A.txt in docs clashes with a.txt only when case is ignored, which the toast below
        // confirms.
        write("docs/A.txt", "old");
        addAccount(5);
        ExplorerActivity explorer = explorer("docs");
        // Cut starts the folder chooser, taken from the explorer's started intents.
        act(select(grid(explorer), "a.txt"), R.id.cut);
        Activity chooser = start(FolderChooserActivity.class, next(explorer));
        chooser.findViewById(R.id.chooseFolderCreate).performClick();
        answer("Archive");
        waitFor(() -> position(grid(chooser), "Archive") >= 0);
        assertToast(R.string.folder_created);
        tap(grid(chooser), "docs");
        chooser.findViewById(R.id.chooseFolderMove).performClick();
        // The move into docs is refused, naming the clashing file as it appears in the
        // destination.
        assertToast(R.string.file_exists_dest, "A.txt");

        act(select(grid(explorer), "a.txt"), R.id.cut);
        // The refused move leaves nothing pending, so the file is cut again and a new chooser is
        // started.
        Activity again = start(FolderChooserActivity.class, next(explorer));
        waitFor(() -> position(grid(again), "Archive") >= 0);
        tap(grid(again), "Archive");
        again.findViewById(R.id.chooseFolderMove).performClick();
        waitFor(() -> new File(root, "Archive/a.txt").exists());
        // a.txt has left root, so only the two folders remain.
        assertEquals("[Archive, docs]", names(root));
        assertToast(R.string.files_moved_to_s, "Archive");

        // Undoing a move puts each item back under its own former folder.
        StorageDbManager db = StorageDbManager.getInstance();
        // The child is listed before its folder and null is passed as the new parent; reading the
        // folder back by id must give the same path it had before the call.
        FileEntry docs = db.getEntry(db.getAccount(), new File(root, "docs").getPath());
        db.setParent(db.getAccount(), Arrays.asList(db.getEntry(db.getAccount(), new File(root, "docs/A.txt").getPath()), docs), null);
        assertEquals(docs.path, db.getEntry(db.getAccount(), docs.id).path);
    }

    @Test
    public void copiesSharedTextToTheClipboard() {
        // The activity copies EXTRA_TEXT and finishes at once, with no screen of its own.
        assertTrue(start(CopytoClipboardActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT,
                "https://example.com/a")).isFinishing());
        ClipData clip = ((ClipboardManager) App.context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("https://example.com/a", clip.getItemAt(0).getText().toString());
        assertToast(R.string.copied_to_clipboard);
    }
}
