package com.welnelin.unclouded.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.widget.AbsListView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.choosefolder.FolderChooserActivity;
import com.welnelin.unclouded.ui.explorer.ExplorerActivity;
import com.welnelin.unclouded.ui.pickers.ChooseLocalFolderActivity;
import com.welnelin.unclouded.ui.share.CopytoClipboardActivity;
import com.welnelin.unclouded.ui.share.SendFilesActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectionActionTest extends DeviceStorageBase {

    private static String text(File file) throws IOException {
        return FileUtils.readFileToString(file);
    }

    private static Notification notification(File file) {
        NotificationManager manager = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(file.getPath().hashCode());
    }

    private static boolean finished(File file) {
        Notification notification = notification(file);
        return notification != null && "Download finished".equals(shadowOf(notification).getContentText());
    }

    /** Download with the action mode into a folder made and picked in the device folder picker. */
    @Test
    public void downloadsSelectedFilesIntoAPickedDeviceFolder() throws Exception {
        File notes = new File(root, "notes.txt");
        FileUtils.writeStringToFile(notes, "my notes");
        new File(root, "docs").mkdir();
        addAccount(5);
        ExplorerActivity explorer = explorer("notes.txt");
        AbsListView grid = grid(explorer);
        ActionMode mode = select(grid, "docs", "notes.txt");
        act(mode, R.id.action_download);
        assertEquals(App.context.getString(R.string.you_can_t_download_folders_), ShadowToast.getTextOfLatestToast());

        grid.setItemChecked(position(grid, "docs"), false);
        App.getPreferences().edit().putString("choose_local_folder_parent", root.getPath()).commit();
        act(mode, R.id.action_download);
        Activity picker = start(ChooseLocalFolderActivity.class, shadowOf(explorer).getNextStartedActivity());
        picker.findViewById(R.id.chooseFolderCreate).performClick();
        answer("");
        assertEquals(App.context.getString(R.string.folder_name_is_empty), ShadowToast.getTextOfLatestToast());
        answer("Saved");
        AbsListView folders = grid(picker);
        waitFor(() -> position(folders, "Saved") >= 0);
        tap(folders, "Saved");
        picker.findViewById(R.id.chooseFolderMove).performClick();

        Activity sending = start(SendFilesActivity.class, shadowOf(picker).getNextStartedActivity());
        File saved = new File(root, "Saved/notes.txt");
        waitFor(() -> finished(notes));
        assertEquals("my notes", text(saved));
        Intent open = shadowOf(notification(notes).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(saved), open.getData());
        assertTrue(sending.isFinishing());
    }

    /** A download that fails leaves a "touch to retry" notification; touching it downloads again. */
    @Test
    public void aFailedDownloadIsRetriedFromItsNotification() throws Exception {
        File song = new File(root, "song.mp3");
        FileUtils.writeStringToFile(song, "la la");
        File saved = new File(root, "Saved");
        saved.mkdir();
        addAccount(5);
        ExplorerActivity explorer = explorer("song.mp3");
        App.getPreferences().edit().putString("choose_local_folder_parent", saved.getPath()).commit();
        act(select(grid(explorer), "song.mp3"), R.id.action_download);
        Activity picker = start(ChooseLocalFolderActivity.class, shadowOf(explorer).getNextStartedActivity());
        song.delete();
        picker.findViewById(R.id.chooseFolderMove).performClick();
        start(SendFilesActivity.class, shadowOf(picker).getNextStartedActivity());

        waitFor(() -> notification(song) != null && App.context.getString(R.string.touch_to_retry)
                .equals(notification(song).extras.getString(Notification.EXTRA_SUB_TEXT)));
        assertEquals(App.context.getString(R.string.download_error) + ". "
                + App.context.getString(R.string.upload_failed_file_not_found), ShadowToast.getTextOfLatestToast());
        FileUtils.writeStringToFile(song, "la la la");
        notification(song).contentIntent.send();
        waitFor(() -> finished(song));
        assertEquals("la la la", text(new File(saved, "song.mp3")));
    }

    /** Send files: downloaded to the temp folder, then offered to other apps in one send. */
    @Test
    public void sendsSelectedFilesToAnotherApp() throws Exception {
        FileUtils.writeStringToFile(new File(root, "a.txt"), "A");
        FileUtils.writeStringToFile(new File(root, "b.txt"), "B");
        addAccount(5);
        ExplorerActivity explorer = explorer("b.txt");
        act(select(grid(explorer), "a.txt", "b.txt"), R.id.sendFiles);
        Activity sending = start(SendFilesActivity.class, shadowOf(explorer).getNextStartedActivity());
        waitFor(() -> shadowOf(App.getInstance()).peekNextStartedActivity() != null);
        assertTrue(sending.isFinishing());
        Intent send = shadowOf(App.getInstance()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList("A", "B"), Arrays.asList(text(new File(streams.get(0).getPath())),
                text(new File(streams.get(1).getPath()))).stream().sorted().collect(Collectors.toList()));
        assertTrue(streams.get(0).getPath().contains("Unclouded Temp"));
    }

    /** Rename refuses an empty name and a name already taken in the folder. */
    @Test
    public void renamesAFileButNeverOntoAnotherOne() throws Exception {
        FileUtils.writeStringToFile(new File(root, "a.txt"), "A");
        FileUtils.writeStringToFile(new File(root, "b.txt"), "B");
        addAccount(5);
        AbsListView grid = grid(explorer("b.txt"));
        act(select(grid, "a.txt"), R.id.rename);
        answer("");
        assertEquals(App.context.getString(R.string.file_name_is_empty), ShadowToast.getTextOfLatestToast());
        act(select(grid, "a.txt"), R.id.rename);
        answer("B.TXT");
        assertEquals(App.context.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
        act(select(grid, "a.txt"), R.id.rename);
        answer("c.txt");
        waitFor(() -> new File(root, "c.txt").exists() && position(grid, "c.txt") >= 0);
        assertEquals("A", text(new File(root, "c.txt")));
        assertEquals("B", text(new File(root, "b.txt")));
        assertFalse(new File(root, "a.txt").exists());
    }

    /** Delete asks first; device storage has no trash to restore from and no links to share. */
    @Test
    public void deletesSelectedItemsAfterConfirmation() throws Exception {
        FileUtils.writeStringToFile(new File(root, "docs/a.txt"), "A");
        FileUtils.writeStringToFile(new File(root, "b.txt"), "B");
        FileUtils.writeStringToFile(new File(root, "c.txt"), "C");
        addAccount(5);
        AbsListView grid = grid(explorer("docs"));
        ActionMode mode = select(grid, "docs", "b.txt");
        assertFalse(mode.getMenu().findItem(R.id.action_restore).isVisible());
        assertFalse(mode.getMenu().findItem(R.id.sendLinks).isVisible());
        act(mode, R.id.delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, grid.getCheckedItemCount());
        assertTrue(new File(root, "b.txt").exists());
        act(mode, R.id.delete);
        answer(null);
        waitFor(() -> !new File(root, "docs").exists() && !new File(root, "b.txt").exists());
        waitFor(() -> grid.getCount() == 1);
        assertTrue(new File(root, "c.txt").exists());
        assertEquals(3, App.getPreferences().getInt("deleted_files", 0));
    }

    /** Cut: the chooser refuses a folder holding the same name, makes a new folder and moves there. */
    @Test
    public void movesFilesIntoAFolderPickedInTheChooser() throws Exception {
        FileUtils.writeStringToFile(new File(root, "a.txt"), "A");
        FileUtils.writeStringToFile(new File(root, "docs/A.txt"), "old");
        addAccount(5);
        ExplorerActivity explorer = explorer("docs");
        AbsListView grid = grid(explorer);
        act(select(grid, "a.txt"), R.id.cut);
        ActivityController<FolderChooserActivity> first = Robolectric.buildActivity(FolderChooserActivity.class,
                shadowOf(explorer).getNextStartedActivity()).setup();
        Activity chooser = first.get();
        waitFor(() -> position(grid(chooser), "docs") >= 0);
        tap(grid(chooser), "docs");
        chooser.findViewById(R.id.chooseFolderMove).performClick();
        first.pause().stop().destroy();
        assertEquals(String.format(App.context.getString(R.string.file_exists_dest), "A.txt"), ShadowToast.getTextOfLatestToast());
        assertEquals("A", text(new File(root, "a.txt")));

        act(select(grid, "a.txt"), R.id.cut);
        Activity second = start(FolderChooserActivity.class, shadowOf(explorer).getNextStartedActivity());
        second.findViewById(R.id.chooseFolderCreate).performClick();
        answer("Archive");
        waitFor(() -> position(grid(second), "Archive") >= 0);
        assertEquals(App.context.getString(R.string.folder_created), ShadowToast.getTextOfLatestToast());
        tap(grid(second), "Archive");
        second.findViewById(R.id.chooseFolderMove).performClick();
        waitFor(() -> new File(root, "Archive/a.txt").exists());
        assertFalse(new File(root, "a.txt").exists());
        assertEquals(String.format(App.context.getString(R.string.files_moved_to_s), "Archive"), ShadowToast.getTextOfLatestToast());
        assertTrue(second.isFinishing());
    }

    /** "Copy to clipboard" as a share target for text, such as shared links. */
    @Test
    public void copiesSharedTextToTheClipboard() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/a");
        assertTrue(App.context.getPackageManager().queryIntentActivities(share, 0).stream()
                .anyMatch(info -> info.activityInfo.name.equals(CopytoClipboardActivity.class.getName())));
        Activity copy = start(CopytoClipboardActivity.class, share);
        ClipboardManager clipboard = (ClipboardManager) App.context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(App.context.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
        assertTrue(copy.isFinishing());
    }
}
