/*
 * Renames one entry. onAdded() checks the entries under item.path for a case-insensitive clash
 * with newName; if there is none, it renames the row locally and posts AccountChangedEvent.
 * onRun() repeats the rename on the remote store only when no clash was found. A failure shows a
 * toast and leads to onCancel(), which renames the row back to item.name.
 */
package com.welnelin.unclouded.task;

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

import java.util.List;

/**
 * Renames locally at once, then remotely; onCancel() restores the stored name.
 */
public final class RenameFileTask extends Job {

	private static final long serialVersionUID = -9060308089729139251L;
	private FileEntry item;
	private String newName;
	private final StorageInfo account;
	private boolean nameTaken;

	public RenameFileTask(final FileEntry item, final String newName,
			final StorageInfo account) {
		// Not persistent, but waits for a network before onRun().
		super(createParams(3, false, true));
		this.item = item;
		this.newName = newName;
		this.account = account;
	}

	@Override
	public void onAdded() {
		nameTaken = false;
		List<FileEntry> entries = StorageDbManager.getInstance().getChildren(
				account, item.path, false);
		for (FileEntry entry : entries) {
			// The loop keeps going after a match; this does not change the outcome, since only the
			// flag matters.
			if (entry.name.equalsIgnoreCase(newName)) {
				nameTaken = true;
			}
		}

		if (nameTaken) {
			final String errorMsg = App.context.getString(R.string.file_exists);
			// On a clash nothing changes locally, and onRun() later does nothing.
			Toast.makeText(App.context, errorMsg, Toast.LENGTH_LONG).show();
		} else {
			StorageDbManager.getInstance().renameEntry(account, item, newName);
			App.getEventBus().post(new AccountChangedEvent());
		}
	}

	@Override
	protected void onCancel() {
		StorageDbManager.getInstance().renameEntry(account, item, item.name);
		App.getEventBus().post(new AccountChangedEvent());
	}

	@Override
	public void onRun() throws Throwable {
		if (!nameTaken) {
			StorageModel model = StorageModel.createWithAccount(App.context,
					account);
			model.renameItem(item, newName);
		}
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		// The message is the rename_error text and a period, followed by a space and the cloud
		// error when there is one.
		String errorMsg = App.context.getString(R.string.rename_error) + ".";
		if (throwable instanceof CloudException) {
			errorMsg += " "
					+ CloudException.getErrorMessage(((CloudException) throwable));
		}
		final String text = errorMsg;
		// The toast is posted to the main handler because this runs on the job's thread.
		App.getMainHandler().post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(App.context, text, Toast.LENGTH_LONG).show();
			}
		});
		return false;
	}

	private static Params createParams(final int priority,
			final boolean persistent, final boolean requiresNetwork) {
		Params params = new Params(priority);
		params.setPersistent(persistent);
		params.setRequiresNetwork(requiresNetwork);
		return params;
	}
}
