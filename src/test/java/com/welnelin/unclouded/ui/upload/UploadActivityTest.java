package com.welnelin.unclouded.ui.upload;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.DeviceStorageBase;
import com.welnelin.unclouded.ui.pickers.AccountPickerActivity;
import com.welnelin.unclouded.ui.pickers.ChooseOnlineFolderActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest extends DeviceStorageBase {

    /** A file shared from another app: pick the account, make and pick a folder, upload there. */
    @Test
    public void uploadsASharedFileIntoAPickedFolderOfAPickedAccount() throws Exception {
        File shared = new File(root, "DCIM/photo.jpg");
        FileUtils.writeStringToFile(shared, "jpeg bytes");
        addAccount(5);
        addAccount(6);
        File card = new File(StorageModel.createForType(App.context, 6).getRootId());

        Activity refused = start(UploadActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hi"));
        assertEquals(App.context.getString(R.string.upload_please_choose_a_file), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        assertEquals(UploadActivity.class.getName(),
                App.context.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        Activity upload = start(UploadActivity.class, share);
        ShadowActivity.IntentForResult pickAccount = shadowOf(upload).getNextStartedActivityForResult();
        Activity accounts = start(AccountPickerActivity.class, pickAccount.intent);
        AbsListView list = (AbsListView) accounts.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() == 2);
        for (int i = 0; i < list.getCount(); i++) {
            if (((StorageInfo) list.getItemAtPosition(i)).type == 6) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        shadowOf(upload).receiveResult(pickAccount.intent, shadowOf(accounts).getResultCode(), shadowOf(accounts).getResultIntent());

        ShadowActivity.IntentForResult pickFolder = shadowOf(upload).getNextStartedActivityForResult();
        Activity folders = start(ChooseOnlineFolderActivity.class, pickFolder.intent);
        folders.findViewById(R.id.chooseFolderCreate).performClick();
        answer("Inbox");
        waitFor(() -> ((android.widget.TextView) folders.findViewById(R.id.chooseFolderCurrentDirText)).getText().toString().endsWith("Inbox"));
        folders.findViewById(R.id.chooseFolderMove).performClick();
        shadowOf(upload).receiveResult(pickFolder.intent, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        assertTrue(upload.isFinishing());
        waitFor(() -> new File(card, "Inbox/photo.jpg").exists());
        assertEquals("jpeg bytes", FileUtils.readFileToString(new File(card, "Inbox/photo.jpg")));
    }
}
