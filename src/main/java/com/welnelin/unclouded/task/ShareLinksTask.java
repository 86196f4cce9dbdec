/*
 * Runs as a job-queue job at priority 3 in the non-persistent links group and needs network. It
 * asks a StorageModel for each item's URL, joins the non-empty ones with newlines into a
 * text/plain send intent, and opens a chooser from the application context. LinksEvent is posted
 * after a normal run and after a failure alike. A failure also shows a toast and is not retried.
 */
package com.welnelin.unclouded.task;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a shared link for each item and hands them on as text to an app the user picks; posts a
 * LinksEvent when done, whatever the outcome.
 */
public final class ShareLinksTask extends Job {

	private static final long serialVersionUID = 8062453270722437214L;

	private final List<FileEntry> items;
	private final StorageInfo account;

	public ShareLinksTask(final List<FileEntry> items, final StorageInfo account) {
		super(new Params(3).setGroupId("links").setPersistent(false).setRequiresNetwork(true));
		this.items = items;
		this.account = account;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		// A model is built afresh for the account on every run.
		StorageModel model = StorageModel.createWithAccount(App.context, account);
		List<String> links = new ArrayList<>();
		for (FileEntry item : items) {
			String url = model.getItemUrl(item);
			// Items with no link are skipped. If none has one, no chooser opens, but LinksEvent is
			// still posted.
			if (!TextUtils.isEmpty(url)) {
				links.add(url);
			}
		}
		if (!links.isEmpty()) {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", links));
			Intent chooser = Intent.createChooser(send, App.context.getString(R.string.send_files_using));
			// NEW_TASK is required because the chooser starts from the application context rather
			// than an activity.
			chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getInstance().inBackground = true;
			App.context.startActivity(chooser);
		}
		App.getEventBus().post(new LinksEvent());
	}

	@Override
	protected void onCancel() {
	}

	@Override
	protected boolean shouldReRunOnThrowable(final Throwable throwable) {
		throwable.printStackTrace();
		// The toast is posted to the main handler because this callback runs on the job's worker
		// thread.
		App.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				// A CloudException gets its own user-facing message; any other throwable shows its
				// toString.
				String message = throwable instanceof CloudException
						? CloudException.getErrorMessage((CloudException) throwable) : String.valueOf(throwable);
				Toast.makeText(App.context, message, Toast.LENGTH_LONG).show();
			}
		});
		App.getEventBus().post(new LinksEvent());
		// Returning false drops the job after its first failure.
		return false;
	}
}
