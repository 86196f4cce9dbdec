/*
 * A job that deletes a set of entries from one storage account in phases. onAdded removes the
 * entries and their stored descendants from the local database at once and resets the cached sizes
 * of their ancestors. onRun then deletes each item on the remote service. If the job fails and is
 * cancelled, onCancel writes back the descendant lists still held in childrenByItem. Because onRun
 * drops each item from items and childrenByItem once it is deleted, a cancel after partial
 * progress restores only the items not yet deleted.
 */
package com.welnelin.unclouded.task;

import android.text.TextUtils;
import android.widget.Toast;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.auth.NotFoundException;
import com.welnelin.unclouded.auth.StorageFullException;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.events.AccountChangedEvent;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class DeleteItemsTask extends Job {

    private static final long serialVersionUID = 3208396011308721060L;

    private List<FileEntry> items;
    /**
     * Maps each item to the descendant list taken at construction; it also serves as the undo
     * record for onCancel.
     */
    private Map<FileEntry, List<FileEntry>> childrenByItem;
    private StorageInfo account;

    public DeleteItemsTask(StorageInfo account, List<FileEntry> items) {
        super(createParams());
        this.items = items;
        this.childrenByItem = new HashMap<>();
        this.account = account;
        for (FileEntry item : items) {
            // Descendants are captured at construction, before any rows are removed, so
            // onCancel() can restore them.
            this.childrenByItem.put(item, StorageDbManager.getInstance().getAllDescendants(this.account, Arrays.asList(item)));
        }
    }

    private static Params createParams() {
        // Priority 1, kept across restarts, and run only while the network is up.
        Params params = new Params(1);
        params.setPersistent(true);
        params.setRequiresNetwork(true);
        return params;
    }

    /**
     * Runs before onRun(), so the UI drops the items at once.
     */
    @Override
    public void onAdded() {
        // Delete from db all the items and their descendants.
        List<FileEntry> toDelete = new LinkedList<>();
        for(FileEntry item : items) {
            toDelete.addAll(childrenByItem.get(item));
        }
        StorageDbManager.getInstance().removeEntries(this.account, toDelete);

        StorageModel model = StorageModel.createWithAccount(App.context, this.account);
        // A set, so a parent shared by several items has its size reset only once.
        HashSet<String> allParentIds = new HashSet<>();
        for(FileEntry item : items) {
            List<String> parentIds = model.getPathIds(item);
            allParentIds.addAll(parentIds);
        }
        StorageDbManager.getInstance().resetSizes(this.account, allParentIds);

        notifyChanged();
    }

    private static void notifyChanged() {
        App.getEventBus().post(new AccountChangedEvent());
    }

    @Override
    protected void onCancel() {
        // Restores every descendant list still in childrenByItem; onRun has already removed
        // entries it deleted. A full local store is only logged, so the restore can be partial.
        try {
            List<FileEntry> toReAdd = new LinkedList<>();
            for(FileEntry item : childrenByItem.keySet()) {
                toReAdd.addAll(childrenByItem.get(item));
            }
            StorageDbManager.getInstance().writeEntries(this.account, null, toReAdd);
            notifyChanged();
        } catch (StorageFullException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRun() throws Throwable {
        // count the freed space and files, then delete each item
        long freedSpace = 0;
        int deletedFiles = 0;
        for (FileEntry item : items) {
            freedSpace += item.size;
            deletedFiles++;
            deletedFiles += item.childCount;
        }
        StorageModel model = StorageModel.createWithAccount(App.context, this.account);
        // An explicit iterator lets each item be removed from items while looping.
        Iterator<FileEntry> iterator = items.iterator();
        while(iterator.hasNext()) {
            FileEntry item = iterator.next();

            // A NotFoundException means the item is already gone remotely, which counts as
            // deleted; items with an empty id skip the remote call but are still removed below.
            try {
                if (!TextUtils.isEmpty(item.id))
                    model.deleteItem(item);
            } catch (NotFoundException e) {
                //ignore
            }
            // Removing the item from both collections after its delete keeps onCancel from
            // re-adding it.
            iterator.remove();
            childrenByItem.remove(item);
        }

        App.recordDeletion(deletedFiles, freedSpace);

        if (model.supportsThumbnails())
            SyncTask.startSync(true, false, this.account);
    }

    @Override
    protected boolean shouldReRunOnThrowable(final Throwable error) {
        error.printStackTrace();
        App.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                String message = App.context.getString(R.string.delete_failed);
                String text = error instanceof CloudException
                        ? message + ". " + CloudException.getErrorMessage((CloudException) error) : message;
                Toast.makeText(App.context, text, Toast.LENGTH_LONG).show();
            }
        });
        return false;
    }
}
