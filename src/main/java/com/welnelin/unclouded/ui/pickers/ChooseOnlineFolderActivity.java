/*
 * Lets the user pick a folder in a cloud storage account and returns it as the activity result,
 * filling in the base class's folder-picker hooks with FileEntry items. The account info comes
 * from the launching intent, and initFromIntent turns it into a StorageModel session. Both
 * onCreate and getCurrentFolder call initFromIntent, so either may run first. Creating a folder is
 * a queued task: a progress dialog stays up until the task's result arrives on the event bus,
 * which then opens the new folder.
 */
package com.welnelin.unclouded.ui.pickers;

import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Process;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.events.AccountChangedEvent;
import com.welnelin.unclouded.loader.ItemLoader;
import com.welnelin.unclouded.loader.LoadResult;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.task.AddItemTask;
import com.welnelin.unclouded.task.SyncTask;
import com.welnelin.unclouded.task.TaskResult;
import com.welnelin.unclouded.ui.App;

import java.util.List;

public class ChooseOnlineFolderActivity extends AbstractChooseFolderActivity {

    private StorageInfo cloudInfo;
    private StorageModel session;
    /**
     * Folder shown now; when it is still null, getCurrentFolder replaces it with an entry named
     * "/" holding the account's root id.
     */
    private FileEntry currentItem;

    /**
     * Name of the folder being created. It is used as the progress dialog's title and saved across
     * a restart while that dialog is up.
     */
    private String pendingFolderName;

    private MaterialDialog progressDialog;

    @Override
    protected final void setCurrentFolder(Object item) {
        currentItem = (FileEntry) item;
    }

    @Override
    protected final void createFolderIn(String folderName, Object parentObject) {
        FileEntry parent = (FileEntry) parentObject;
        pendingFolderName = folderName;
        showProgressDialog();
        FileEntry parentEntry;
        // For the root, a fresh entry is built from the account's root id and the home label. Any
        // other parent is looked up again by id in the local store, so the task receives the
        // stored entry.
        if (isRootItem(parent)) {
            parentEntry = new FileEntry();
            parentEntry.id = session.getRootId();
            parentEntry.name = App.context.getString(R.string.folders_home);
        } else {
            parentEntry = StorageDbManager.getInstance().getEntry(cloudInfo, parent.id);
        }
        App.getTaskQueue().addJob(new AddItemTask(parentEntry, folderName, cloudInfo));
    }

    @Override
    protected final Object getCurrentFolder() {
        initFromIntent();
        if (currentItem == null) {
            currentItem = new FileEntry();
            currentItem.name = "/";
            currentItem.id = session.getRootId();
        }
        return currentItem;
    }

    @Override
    protected final String getDisplayPath(Object object) {
        FileEntry item = (FileEntry) object;
        // Root shows as "/"; any other folder appends its own name to the path the session reports
        // for it.
        return isRootItem(item) ? "/" : session.getFullPath(item) + item.name;
    }

    @Override
    protected final void chooseFolder(Object result) {
        FileEntry item = (FileEntry) result;
        Intent returnIntent = new Intent();
        // The picked FileEntry goes back to the caller under extra_result_pick with RESULT_OK.
        returnIntent.putExtra("extra_result_pick", item);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected final Object getParentFolder(Object object) {
        FileEntry item = (FileEntry) object;
        // The entry's path field is the key for looking up its parent in the local store.
        return StorageDbManager.getInstance().getEntry(cloudInfo, item.path);
    }

    @Override
    protected final boolean isRootFolder(Object object) {
        return isRootItem((FileEntry) object);
    }

    @Override
    protected final String getFolderName(Object object) {
        return ((FileEntry) object).name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFromIntent();
        App.getEventBus().register(this, "onEvent");
        // The account sync starts only on first creation, not after a restart such as rotation,
        // and runs on a thread set to background priority.
        if (savedInstanceState == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    SyncTask.startSync(false, true, cloudInfo);
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered here so the bus no longer delivers task results to this destroyed activity.
        App.getEventBus().unregister(this);
        super.onDestroy();
    }

    private void initFromIntent() {
        // Each part is set only once, so repeated calls keep the same info and session.
        if (cloudInfo == null) {
            cloudInfo = (StorageInfo) getIntent()
                    .getSerializableExtra("extra_info");
        }
        if (session == null) {
            session = StorageModel.createWithAccount(this, cloudInfo);
        }
    }

    @Override
    protected final BaseFolderAdapter<FileEntry> createAdapter() {
        return new OnlineFolderAdapter(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A folder creation still waiting for its result is kept by name.
        if (progressDialog != null) {
            outState.putString("pending_folder_name", pendingFolderName);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A saved name means a creation was still running, so the progress dialog is shown again
        // to wait for the result.
        pendingFolderName = savedInstanceState.getString("pending_folder_name");
        if (pendingFolderName != null) {
            showProgressDialog();
        }
    }

    @Override
    public Loader<LoadResult<List<FileEntry>>> onCreateLoader(int id, Bundle args) {
        // Loads the children of currentItem as it stands when the loader is created.
        return new ItemLoader(this, cloudInfo, currentItem);
    }

    /**
     * Receives the folder creation result; progressDialog is assumed to be set here, as createFolderIn
     * set it before starting the task.
     */
    public void onEventMainThread(TaskResult result) {
        progressDialog.dismiss();
        progressDialog = null;
        if (result.success) {
            Toast.makeText(this, R.string.folder_created, Toast.LENGTH_SHORT).show();
            // AccountChangedEvent tells other bus listeners that the account's contents changed.
            App.getEventBus().post(new AccountChangedEvent());
            openFolder(result.item);
        } else {
            String message = App.context.getString(R.string.folder_creation_failed);
            // A CloudException appends its own message after the generic one, separated by ". ";
            // any other error shows the generic text only.
            if (result.error != null && result.error instanceof CloudException) {
                message += ". " + CloudException.getErrorMessage((CloudException) result.error);
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void showProgressDialog() {
        progressDialog = App
                .createDialogBuilder(this)
                .title(pendingFolderName)
                .progress(true, 0)
                .build();
        progressDialog.show();
    }

    private boolean isRootItem(FileEntry item) {
        // A null entry counts as the root, as does any entry whose id equals the account's root
        // id.
        return item == null || session.getRootId().equals(item.id);
    }

}
