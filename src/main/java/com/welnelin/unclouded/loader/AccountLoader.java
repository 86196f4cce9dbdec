/*
 * Delivers the current account's info in the background and keeps it fresh from event-bus
 * messages. The first load takes the account from StorageDbManager and queues a LoadAccountTask.
 * After that, SyncResult and LoadResult events stage either a pending result or a pending error
 * and call onContentChanged. The next loadInBackground hands that staged value out once and clears
 * it, and isSameAccount stops equal data from triggering a reload.
 */
package com.welnelin.unclouded.loader;

import android.content.Context;
import android.os.Process;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.sync.SyncResult;
import com.welnelin.unclouded.task.LoadAccountTask;
import com.welnelin.unclouded.ui.App;

public final class AccountLoader extends BusLoader<StorageInfo> {

    /**
     * Set by the event handlers and consumed by loadInBackground. When both are staged,
     * pendingError is delivered first and the result waits for the following load.
     */
    private LoadResult<StorageInfo> pendingResult;
    private CloudException pendingError;

    private StorageInfo account;

    public AccountLoader(Context context) {
        super(context);
    }

    @Override
    public LoadResult<StorageInfo> loadInBackground() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        LoadResult<StorageInfo> result;
        if(pendingError != null) {
            result = new LoadResult<StorageInfo>();
            result.error = pendingError;
            pendingError = null;
        } else {
            // account stays set after the first load, so the task is queued only while account is
            // null.
            if(account == null) {
                StorageDbManager dbManager = StorageDbManager.getInstance();
                account = dbManager.getAccount();
                App.getTaskQueue().addJob(new LoadAccountTask(account));
            }

            if(pendingResult != null) {
                result = pendingResult;
                pendingResult = null;
            } else {
                result = new LoadResult<StorageInfo>();
            }

            // A result staged from a LoadResult event may already carry data; only an empty result
            // is filled from the database.
            if(result.data == null) {
                result.data = fetchAccount();
            }
        }

        return result;
    }

    public void onEventBackgroundThread(SyncResult syncResult) {

        // Syncs that changed nothing are ignored, so no database read happens for them.
        if(!syncResult.changed) {
            return;
        }

        final StorageInfo newAccountInfo = fetchAccount();
        final StorageInfo oldInfo;

        if(result != null) {
            oldInfo = result.data;
        } else {
            oldInfo = null;
        }

        // Compared against the data in the inherited result. A reload is requested only when the
        // two differ, for example the same userId with quotaUsed moved from 10 to 12.
        if(!isSameAccount(oldInfo, newAccountInfo)) {
            pendingResult = new LoadResult<StorageInfo>();
            pendingResult.data = newAccountInfo;

            onContentChanged();
        }
    }

    public void onEventBackgroundThread(LoadResult<StorageInfo> newResult) {
        if(newResult.error != null) {
            pendingError = newResult.error;
            onContentChanged();
        } else {

            final StorageInfo oldInfo;

            if(result != null) {
                oldInfo = result.data;
            } else {
                oldInfo = null;
            }

            if(!isSameAccount(oldInfo, newResult.data)) {
                pendingResult = newResult;
                onContentChanged();
            }
        }
    }

    /**
     * Compares fields with null handling. Two nulls match and a single null does not, and userId
     * and quotaByService count as equal when both are null. Quotas, the hasNumFiles flag and the
     * file and folder counts must match exactly; all other fields are ignored.
     */
    private static boolean isSameAccount(StorageInfo storageInfo1, StorageInfo storageInfo2) {
        if(storageInfo1 == null && storageInfo2 == null) {
            return true;
        }

        if(storageInfo2 == null) {
            return false;
        }

        if(storageInfo1 == null) {
            return false;
        }

        if(storageInfo1.userId != null && !storageInfo1.userId.equals(storageInfo2.userId)) {
            return false;
        }

        if(storageInfo2.userId != null && !storageInfo2.userId.equals(storageInfo1.userId)) {
            return false;
        }

        if(storageInfo1.quotaTotal != storageInfo2.quotaTotal) {
            return false;
        }

        if(storageInfo1.quotaUsed != storageInfo2.quotaUsed) {
            return false;
        }

        if(storageInfo1.hasNumFiles != storageInfo2.hasNumFiles) {
            return false;
        }

        if(storageInfo1.numFiles != storageInfo2.numFiles) {
            return false;
        }

        if(storageInfo1.numFolders != storageInfo2.numFolders) {
            return false;
        }

        if(storageInfo1.quotaByService != null && !storageInfo1.quotaByService.equals(storageInfo2.quotaByService)) {
            return false;
        }

        if(storageInfo2.quotaByService != null && !storageInfo2.quotaByService.equals(storageInfo1.quotaByService)) {
            return false;
        }

        return true;
    }

    @Override
    protected boolean isBusRegistered() {
        return App.getEventBus().isRegistered(this);
    }

    @Override
    protected void subscribeBus() {
        App.getEventBus().register(this, "onEvent");
    }

    @Override
    protected void unsubscribeBus() {
        App.getEventBus().unregister(this);
    }

    private StorageInfo fetchAccount() {
        // Before the first load sets account there is nothing to fetch, and null is returned.
        StorageInfo info = account == null ? null : StorageDbManager.getInstance().getAccountById(account.userId);

        StorageDbManager dbManager = StorageDbManager.getInstance();
        // Counts are filled only when needsSync reports that the account needs no sync; otherwise
        // the info is returned without hasNumFiles or the counts being set here.
        if(!StorageDbManager.needsSync(account) && info != null) {
            info.hasNumFiles = true;
            info.numFiles = dbManager.countColumn(info, "_id", "isFolder = " + 0);
            info.numFolders = dbManager.countColumn(info, "_id", "isFolder = " + 1);
        }

        return info;
    }
}
