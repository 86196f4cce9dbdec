/*
 * Takes one or several shared content URIs and, after the user picks an account and a destination
 * folder, queues a single upload job for them. Picking runs through startActivityForResult:
 * request 1 is the account picker and request 2 the folder picker, and exactly one stored account
 * skips straight to the folder picker. The chosen account is held in a field and saved in the
 * instance state so it survives recreation between the pickers. Cancelling either picker finishes
 * the activity; a folder result queues the upload, shows a toast that depends on network
 * availability, and finishes.
 */
package com.welnelin.unclouded.ui.upload;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.task.UploadTask;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.pickers.AccountPickerActivity;
import com.welnelin.unclouded.ui.pickers.ChooseOnlineFolderActivity;
import com.welnelin.unclouded.util.NetworkUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UploadActivity extends Activity {

    private StorageInfo selectedAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the single-item path can end early; a multiple send is not checked for an empty
        // stream list here.
        if(Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
            ArrayList<Uri> sendItems =
                    getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for(Uri item : sendItems) {
                new StringBuilder().append("Send Item: ").append(item).toString();
            }
        }
        else {
            Uri sendItem = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            String sendText = getIntent().getStringExtra(Intent.EXTRA_TEXT);

            // A share that carries text but no stream is turned away with a toast before any
            // picker opens.
            if(sendItem == null) {
                Toast.makeText(this, getString(R.string.upload_please_choose_a_file),
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }


        // Pickers are started only once; after recreation their results come back through
        // onActivityResult, and the account already picked comes back from the saved state.
        if (savedInstanceState == null) {
            List<StorageInfo> allAccounts = StorageDbManager.getInstance().getAccounts();
            // A null list, no accounts, or more than one account all go to the account picker
            // instead.
            if (allAccounts != null && allAccounts.size() == 1) {
                selectedAccount = allAccounts.get(0);
                Intent folderPickerIntent =
                        new Intent(this, ChooseOnlineFolderActivity.class);
                folderPickerIntent.putExtra("extra_info", selectedAccount);
                startActivityForResult(folderPickerIntent, 2);
            } else {
                Intent intent = new Intent(this, AccountPickerActivity.class);
                startActivityForResult(intent, 1);
            }
        } else {
            selectedAccount = (StorageInfo) savedInstanceState.getSerializable("account");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even while still null, e.g. when the account picker is open and nothing has been
        // chosen yet.
        outState.putSerializable("account", selectedAccount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                finish();
            } else {
                // The account picker returns its choice under the "account" extra, which is then
                // passed on to the folder picker.
                selectedAccount =
                        (StorageInfo) data.getSerializableExtra("account");

                Intent folderPickerIntent =
                        new Intent(this, ChooseOnlineFolderActivity.class);
                folderPickerIntent.putExtra("extra_info", selectedAccount);
                startActivityForResult(folderPickerIntent, 2);
            }
        }
        else if (requestCode == 2) {
            if (resultCode != RESULT_OK) {
                finish();
            }
            else {
                FileEntry folder =
                        (FileEntry) data.getSerializableExtra("extra_result_pick");


                // The upload is queued before finish so the job exists once this screen is gone.
                uploadItems(folder);

                finish();
            }
        }
    }

    private void uploadItems(FileEntry destFolder) {
        // Rebuilds the URI list from the launching intent rather than from a field, so it still
        // works after the activity was recreated.
        List<Uri> sendItems = new LinkedList<Uri>();

        if (getIntent().getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            ArrayList<Uri> streams =
                    getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (Uri item : streams) {
                sendItems.add(item);
            }
        } else {
            Uri sendItem = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            String sendText = getIntent().getStringExtra(Intent.EXTRA_TEXT);

            sendItems.add(sendItem);
        }

        // The job is queued regardless of connectivity; the two toasts only tell the user whether
        // it starts now or once a connection appears.
        App.getTaskQueue().addJob(new UploadTask(sendItems, destFolder, selectedAccount));

        if(NetworkUtils.isNetworkAvailable()) {
            App.showToast(R.string.upload_in_progress,
                    Toast.LENGTH_SHORT);
        }
        else {
            App.showToast(R.string.upload_will_start_once_a_connection_is_available,
                    Toast.LENGTH_LONG);
        }
    }
}
