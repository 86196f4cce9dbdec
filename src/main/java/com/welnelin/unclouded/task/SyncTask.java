package com.welnelin.unclouded.task;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.events.AccountChangedEvent;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.sync.SyncResult;
import com.welnelin.unclouded.ui.App;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.HashSet;
import java.util.Set;

/**
 * Syncs an account's files into the database, then posts the outcome as an AccountChangedEvent
 * and whether anything changed as a SyncResult.
 */
public final class SyncTask extends Job {

	private static final long serialVersionUID = 5147297216415093527L;

	/** Accounts with a sync waiting or running; a sync that is not forced joins that one. */
	private static final Set<String> pending = new HashSet<>();

	private final StorageInfo account;
	private final boolean notify;

	private SyncTask(final StorageInfo account, final boolean notify) {
		super(new Params(2).setGroupId("sync").setPersistent(false).setRequiresNetwork(false));
		this.account = account;
		this.notify = notify;
	}

	/**
	 * Queues a sync of the account; without force none is queued while one for it is pending.
	 * With notify the outcome is posted as an AccountChangedEvent.
	 */
	public static void startSync(final boolean force, final boolean notify, final StorageInfo account) {
		if (account == null) {
			return;
		}
		synchronized (pending) {
			if (!pending.add(account.getUserIdKey()) && !force) {
				return;
			}
		}
		App.getTaskQueue().addJob(new SyncTask(account, notify));
	}

	/** Syncs the selected account, joining a sync already pending. */
	public static void startSyncAuto() {
		startSync(false, true, StorageDbManager.getInstance().getAccount());
	}

	/** Syncs the selected account; with force even while another sync of it is pending. */
	public static void startSyncWithFlag(final boolean force) {
		startSync(force, true, StorageDbManager.getInstance().getAccount());
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		Exception error = null;
		String before = state();
		try {
			StorageModel.createWithAccount(App.context, account).syncAccount();
		} catch (Exception e) {
			e.printStackTrace();
			error = e;
		} finally {
			synchronized (pending) {
				pending.remove(account.getUserIdKey());
			}
		}
		// The sync stores entries on the database's executor: the end is told once they are written.
		StorageDbManager.executor.submit(new Runnable() {
			@Override
			public void run() {
			}
		}).get();
		if (notify) {
			App.getEventBus().post(new AccountChangedEvent(error == null, error));
		}
		App.getEventBus().post(new SyncResult(error == null && !before.equals(state())));
	}

	/** The number, sizes and times of the stored entries, which any change alters. */
	private String state() {
		StorageDbManager db = StorageDbManager.getInstance();
		return db.countColumn(account, "_id", "1") + "/" + db.sumColumn(account, "size", "1")
				+ "/" + db.sumColumn(account, "lastModified", "1");
	}

	@Override
	protected void onCancel() {
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		return false;
	}
}
