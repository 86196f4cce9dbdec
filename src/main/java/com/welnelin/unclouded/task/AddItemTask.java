package com.welnelin.unclouded.task;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.FolderDuplicateException;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.e.a.a.b_2;
import com.e.a.a.f_2;

/**
 * Background job that creates a child under an item and posts a TaskResult.
 */
public final class AddItemTask extends b_2 {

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

    private static f_2 createParams() {
        // Job parameters: the group name "addStuff" and flags set below.
        f_2 params = new f_2(3);
        params.b = "addStuff";
        params.c = false;
        params.a = false;
        return params;
    }

    @Override
    public void a() {
    }

    @Override
    protected void b() {
    }

    @Override
    public void c() throws Throwable {
        // already exists, send error
        if (StorageDbManager.getInstance().hasChild(account, item.id, path)) {
            final TaskResult toSend = new TaskResult(new FolderDuplicateException(), false, null, true);
            App.getBilling().c(toSend);
        } else {
            // create the folder, and notify
            final FileEntry entry = StorageModel.createWithAccount(App.context, account).findChild(item, path);
            // Inserted locally so the new entry is visible without a full sync.
            StorageDbManager.getInstance().insertEntries(account, null, new FileEntry[]{entry});
            final TaskResult toSend = new TaskResult(null, true, entry, false);
            App.getBilling().c(toSend);
        }
    }

    /**
     * Reports the failure as a TaskResult; returning false means no retry.
     */
    @Override
    protected boolean a(Throwable throwable) {
        throwable.printStackTrace();
        final TaskResult toSend = new TaskResult(throwable, false, null, false);
        App.getBilling().c(toSend);
        return false;
    }
}
