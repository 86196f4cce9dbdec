/*
 * Queues a delete for a batch of entries, given as a list or read from a cursor. onAdded() passes
 * the entries plus what getAllDescendants returns to setTrashed with 0, then posts
 * AccountChangedEvent so views refresh. onRun() walks the list against the remote store. A failure
 * shows a toast and ends in onCancel(), which sets the same rows with -1. The job is persistent
 * and waits for a network.
 */
package com.welnelin.unclouded.task;

import android.database.Cursor;
import android.widget.Toast;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.events.AccountChangedEvent;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.Iterator;
import java.util.List;

/**
 * Marks entries and all their descendants trashed locally, then deletes remotely; onCancel()
 * clears the mark.
 */
public final class DeleteFilesTask extends Job {

	private static final long serialVersionUID = -5771877082475062957L;
	/**
	 * Not final because onRun() removes entries as it goes, so after a failure onCancel() sees
	 * only the entries not yet handled and resets only their rows.
	 */
	private List<FileEntry> items;
	private final StorageInfo account;

	public DeleteFilesTask(final List<FileEntry> items,
			final StorageInfo account) {
		super(createParams(3, true, true));
		this.items = items;
		this.account = account;
	}

	public DeleteFilesTask(final Cursor cursor, final StorageInfo account) {
		super(createParams(3, true, true));
		items = StorageDbManager.cursorToEntries(cursor);
		this.account = account;
	}

	@Override
	public void onAdded() {
		StorageDbManager.getInstance().setTrashed(account,
				StorageDbManager.getInstance().getAllDescendants(account, items), 0);
		notifyFilesChanged();
	}

	@Override
	protected void onCancel() {
		StorageDbManager.getInstance().setTrashed(account,
				StorageDbManager.getInstance().getAllDescendants(account, items), -1);
		notifyFilesChanged();
	}

	@Override
	public void onRun() throws Throwable {
		StorageModel model = StorageModel.createWithAccount(App.context,
				account);
		Iterator<FileEntry> itemsIt = items.iterator();
		while (itemsIt.hasNext()) {
			FileEntry item = itemsIt.next();
			model.restoreItem(item);
			itemsIt.remove();
		}
	}

	@Override
	protected boolean shouldReRunOnThrowable(final Throwable throwable) {
		throwable.printStackTrace();
		// This runs on the job's worker thread, so the toast is posted to the main handler.
		// Returning false means no retry, and the queue then calls onCancel().
		App.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				String errorMsg = App.context
						.getString(R.string.delete_failed);
				if (throwable instanceof CloudException) {
					errorMsg += ". "
							+ CloudException
									.getErrorMessage(((CloudException) throwable));
				}
				Toast.makeText(App.context, errorMsg, Toast.LENGTH_LONG).show();
			}
		});

		return false;
	}

	/**
	 * AccountChangedEvent tells bus listeners to reload the account's listing after the local rows
	 * change.
	 */
	private static void notifyFilesChanged() {
		App.getEventBus().post(new AccountChangedEvent());
	}

	private static Params createParams(final int priority,
			final boolean persistent, final boolean requiresNetwork) {
		Params params = new Params(priority);
		params.setPersistent(persistent);
		params.setRequiresNetwork(requiresNetwork);
		return params;
	}
}
