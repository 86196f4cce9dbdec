/*
 * Shares content into UploadActivity and follows it through its pickers. A text-only ACTION_SEND
 * must finish at once with a toast. An image share first asks for an account through
 * AccountPickerActivity, then for a folder through ChooseOnlineFolderActivity. There an empty name
 * is refused and "Inbox" is created. Activities are recreated between steps, and each picker's
 * result is handed back by hand with receiveResult. The shared file must then appear under the
 * storage root with the same contents.
 */
package com.welnelin.unclouded.ui.upload;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.*;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.*;
import com.welnelin.unclouded.ui.pickers.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;

import static org.apache.commons.io.FileUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest extends DeviceStorageBase {

    /** Text alone is refused; a file goes to a folder made in the picked account, with turns between. */
    @Test
    public void uploadsASharedFileIntoAFolderMadeInThePickedAccount() throws Exception {
        File shared = write("DCIM/photo.jpg", "jpeg bytes");
        // Two accounts, of types 5 and 6, which is why the picker list must reach 2 items.
        addAccount(5);
        addAccount(6);
        // The expected target is "Inbox/photo.jpg" under the directory named by the model's root
        // id.
        File uploaded = new File(StorageModel.getInstance().getRootId(), "Inbox/photo.jpg");
        assertTrue(start(UploadActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hi")).isFinishing());
        assertToast(R.string.upload_please_choose_a_file);

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        // Checks that the manifest routes an image share to UploadActivity.
        assertEquals(UploadActivity.class.getName(), App.context.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        ActivityController<UploadActivity> turned = Robolectric.buildActivity(UploadActivity.class, share).setup();
        Activity upload = turned.get();
        IntentForResult pickAccount = shadowOf(upload).getNextStartedActivityForResult();
        Activity accounts = start(AccountPickerActivity.class, pickAccount.intent);
        AbsListView list = (AbsListView) accounts.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() == 2);
        // The list order is not fixed, so the position of the type-6 account is worked out: 0 if
        // it comes first, otherwise 1.
        int card6 = ((StorageInfo) list.getItemAtPosition(0)).type == 6 ? 0 : 1;
        list.performItemClick(list.getChildAt(card6), card6, card6);
        // Nothing routes the picker's result on its own, so its code and intent are passed to the
        // upload activity here.
        shadowOf(upload).receiveResult(pickAccount.intent, shadowOf(accounts).getResultCode(), shadowOf(accounts).getResultIntent());

        // Read from the old instance's shadow before recreate, since that instance made the
        // request.
        IntentForResult pickFolder = shadowOf(upload).getNextStartedActivityForResult();
        // The recreated upload activity is the one given the folder result, and it must still
        // finish.
        upload = turned.recreate().get();
        ActivityController<ChooseOnlineFolderActivity> picker = Robolectric.buildActivity(ChooseOnlineFolderActivity.class, pickFolder.intent).setup();
        picker.get().findViewById(R.id.chooseFolderCreate).performClick();
        // An empty name is refused with a toast and no folder is made.
        answer("");
        assertToast(R.string.folder_name_is_empty);
        // With the queue stopped, creating "Inbox" waits until the picker has been recreated, and
        // runs once the queue starts again.
        App.getTaskQueue().stop();
        answer("Inbox");
        Activity folders = picker.recreate().get();
        App.getTaskQueue().start();
        TextView current = (TextView) folders.findViewById(R.id.chooseFolderCurrentDirText);
        // The picker shows "Inbox" as its current directory once the new folder exists and has
        // been entered.
        waitFor(() -> current.getText().toString().endsWith("Inbox"));
        folders.findViewById(R.id.chooseFolderMove).performClick();
        shadowOf(upload).receiveResult(pickFolder.intent, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        assertTrue(upload.isFinishing());
        // The copy happens after the activity finishes, so the test polls for the file.
        waitFor(uploaded::exists);
        assertEquals("jpeg bytes", readFileToString(uploaded));
    }
}
