/*
 * Moves a batch of entries into a target folder in two phases. onAdded() rejects the move on a
 * case-insensitive name clash in the target. Otherwise it resets cached sizes along the old and
 * new paths, reparents the rows locally and tells the user. onRun() then moves each entry remotely
 * and starts a sync. A failure shows a toast, starts a sync on NotFoundException, and lets
 * onCancel() put the remaining rows back; the duplicateFound flag set in onAdded() is what stops
 * onRun() for a rejected batch.
 */
package com.welnelin.unclouded.task;

import android.widget.Toast;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.auth.NotFoundException;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.events.AccountChangedEvent;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.details.DetailsCursorAdapter;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Moves entries to a target folder locally first, then on the remote store; onCancel() undoes
 * the local move.
 */
public final class MoveFilesTask extends Job {

	private static final long serialVersionUID = 6003751690904484139L;
	/**
	 * Shrinks as onRun() moves entries, so onCancel() after a failure only returns the ones never
	 * moved remotely.
	 */
	private List<FileEntry> items;
	private FileEntry target;
	private boolean duplicateFound;
	private StorageInfo account;

	public MoveFilesTask(final List<FileEntry> items, final FileEntry target,
			final StorageInfo account) {
		// Neither persistent nor waiting for a network, so onRun() is attempted straight away.
		super(createParams(3, false, false));
		this.items = items;
		this.target = target;
		this.account = account;
	}

	@Override
	public void onAdded() {
		List<FileEntry> dstItems = StorageDbManager.getInstance()
				.getChildren(account, target.id, false);

		// Refuse the move when the target already holds an entry of the same name
		nextFile: for (FileEntry item : dstItems) {
			for (FileEntry toMove : items) {
				if (item.name.equalsIgnoreCase(toMove.name)) {
					duplicateFound = true;
					final String name = item.name;
					String msg = String.format(
							App.context.getString(R.string.file_exists_dest),
							name);
					Toast.makeText(App.context, msg, Toast.LENGTH_LONG).show();
					// The label lets one clash end both loops, so only the first clashing name is
					// shown.
					break nextFile;
				}
			}
		}

		if (!duplicateFound) {
			StorageModel model = StorageModel.createWithAccount(App.context,
					account);
			// A set, so an id reached from several entries' paths is reset once.
			HashSet<String> entries = new HashSet<String>();
			for (FileEntry item : items) {
				List<String> toClear = model.getPathIds(item);
				Iterator<String> ids = toClear.iterator();
				while (ids.hasNext()) {
					String id = ids.next();
					entries.add(id);
				}
				// The moved entry's cached path is dropped because its location changes.
				DetailsCursorAdapter.pathCache.remove(item.id);
			}
			entries.add(target.id);

			List<String> toEnter = model.getPathIds(target);
			Iterator<String> ids = toEnter.iterator();
			while (ids.hasNext()) {
				String id = ids.next();
				entries.add(id);
			}

			// getPathIds was read above while the items still sat under their old folder, so both
			// the old and the new paths are covered before setParent moves the rows.
			StorageDbManager.getInstance().resetSizes(account, entries);
			StorageDbManager.getInstance().setParent(account, items, target.id);
			notifyFilesChanged();
			showToast(String.format(App.context.getString(R.string.files_moved_to_s), target.name));
		}
	}

	private void showToast(final String message) {
		App.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(App.context, message, Toast.LENGTH_LONG)
						.show();
			}
		});
	}
	
	@Override
	protected void onCancel() {
		StorageModel model = StorageModel.createWithAccount(App.context,
				account);
		HashSet<String> entries = new HashSet<String>();
		for (FileEntry item : items) {
			List<String> toClear = model.getPathIds(item);
			Iterator<String> ids = toClear.iterator();
			while (ids.hasNext()) {
				String id = ids.next();
				entries.add(id);
			}
		}

		// This is the same set of ids that onAdded() builds, so the sizes touched by the move are
		// reset again on undo.
		entries.add(target.id);
		List<String> toEnter = model.getPathIds(target);
		Iterator<String> ids = toEnter.iterator();
		while (ids.hasNext()) {
			String id = ids.next();
			entries.add(id);
		}

		StorageDbManager.getInstance().resetSizes(account, entries);
		// A null parent makes setParent put each item back under the path it still holds, the
		// folder it was moved from.
		StorageDbManager.getInstance().setParent(account, items, null);
		notifyFilesChanged();
	}

	@Override
	public void onRun() throws Throwable {
		if (!duplicateFound) {
			StorageModel model = StorageModel.createWithAccount(App.context,
					account);
			Iterator<FileEntry> itemsIt = items.iterator();
			while (itemsIt.hasNext()) {
				FileEntry item = itemsIt.next();
				model.moveItem(item, target);
				itemsIt.remove();
			}
			// A sync after the last move brings the local rows in line with the remote store.
			SyncTask.startSync(true, true, account);
		}
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		String errorMsg = App.context.getString(R.string.failed_to_move_files);
		if (throwable instanceof CloudException) {
			errorMsg += ". "
					+ CloudException.getErrorMessage(((CloudException) throwable));
		}
		
		showToast(errorMsg);
		
		// NotFoundException starts a sync so the local rows are refreshed from the remote store.
		if (throwable instanceof NotFoundException) {
			SyncTask.startSync(true, true, account);
		}

		return false;
	}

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
