/*
 * A job that creates a folder entry under a path for one storage account. It first checks the
 * local database for an existing child, then reports either a duplicate or the created entry as a
 * TaskResult on the app event bus.
 */
package com.welnelin.unclouded.task;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.FolderDuplicateException;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

public final class AddItemTask extends Job {

    private static final long serialVersionUID = 2232336928793364864L;

    private final FileEntry item;
    private final String path;
    private final StorageInfo account;

    public AddItemTask(FileEntry item, String path, StorageInfo account) {
        super(createParams());
        this.item = item;
        this.path = path;
        this.account = account;
    }

    private static Params createParams() {
        // Priority 3 in group addStuff, so these jobs run one at a time; they are not persisted
        // and do not wait for the network.
        Params params = new Params(3);
        params.setGroupId("addStuff");
        params.setPersistent(false);
        params.setRequiresNetwork(false);
        return params;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel() {
    }

    @Override
    public void onRun() throws Throwable {
        // already exists, send error
        if (StorageDbManager.getInstance().hasChild(account, item.id, path)) {
            App.getEventBus().post(new TaskResult(new FolderDuplicateException(), false, null, true));
        } else {
            // create the folder, and notify
            final FileEntry entry = StorageModel.createWithAccount(App.context, account).createFolder(item, path);
            // The new entry is written to the local database before the success event, so
            // listeners that read the database find the folder.
            StorageDbManager.getInstance().insertEntries(account, null, new FileEntry[]{entry});
            App.getEventBus().post(new TaskResult(null, true, entry, false));
        }
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Any failure is posted as an unsuccessful TaskResult, and returning false stops the queue
        // from retrying.
        throwable.printStackTrace();
        App.getEventBus().post(new TaskResult(throwable, false, null, false));
        return false;
    }
}
