/*
 * Fetches fresh account details from the remote store, writes them into the local account table,
 * and posts a LoadResult on the event bus for whoever asked for the load. The job keeps no state
 * besides the account. It is not persistent, needs a network, and has nothing to prepare on add or
 * to undo on cancel.
 */
package com.welnelin.unclouded.task;

import android.content.ContentValues;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.loader.LoadResult;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.NetworkUtils;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

public final class LoadAccountTask extends Job {

	private final StorageInfo account;

	public LoadAccountTask(final StorageInfo account) {
		super(createParams(3, false, true));
		this.account = account;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		// The result is always posted, even on failure; a CloudException is carried in
		// result.error, other errors leave data empty.
		LoadResult<StorageInfo> result = new LoadResult<StorageInfo>();
		try {
			StorageModel model = StorageModel.createWithAccount(App.context,
					account);
			result.data = model.fetchAccount();
			if (result.data != null) {
				StorageDbManager db = StorageDbManager.getInstance();
				// Upsert: a new account is inserted whole, while an existing one only gets these
				// five columns rewritten, keyed by the ContentValues names.
				if (!db.accountExists(result.data)) {
					db.insertAccount(result.data);
				} else {
					ContentValues values = new ContentValues();
					values.put("email", result.data.email);
					values.put("quotaTotal",
							result.data.quotaTotal);
					values.put("quotaUsed",
							result.data.quotaUsed);
					values.put("user",
							result.data.username);
					values.put("bytesService",
							result.data.quotaByService);
					db.updateAccount(result.data, values);
				}
				// File and folder counts are only filled in when no sync is needed
				if (!StorageDbManager.needsSync(this.account)) {
					// hasNumFiles tells readers of the result that numFiles and numFolders are
					// valid; the sync check uses the task's own account, not the fetched one.
					result.data.hasNumFiles = true;
					result.data.numFiles = StorageDbManager
							.getInstance()
							.countColumn(result.data, "_id",
									"isFolder = 0");
					result.data.numFolders = StorageDbManager
							.getInstance()
							.countColumn(result.data, "_id",
									"isFolder = 1");
				}
			}
		} catch (CloudException e) {
			e.printStackTrace();
			result.error = e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		App.getEventBus().post(result);
	}

	@Override
	protected void onCancel() {

	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		// Only throwables that escape onRun()'s catches reach this; the job is rerun while the
		// device reports no network and dropped otherwise.
		return !NetworkUtils.isNetworkAvailable();
	}

	private static Params createParams(final int priority,
			final boolean persistent, final boolean requiresNetwork) {
		Params params = new Params(priority);
		params.setPersistent(persistent);
		params.setRequiresNetwork(requiresNetwork);
		return params;
	}
}
