/*
 * Downloads a batch of files into a chosen folder or, when none is given, into a temp folder under
 * the public Downloads directory. The files are then either left there with per-file notifications
 * or, when sendAfter is set, handed to a share chooser. onAdded() rejects any batch holding a
 * folder. onRun() registers onEvent for transfer progress, downloads each file and posts a
 * ProgressEvent per file. shouldReRunOnThrowable() turns a failure into a toast plus retry
 * notifications.
 */
package com.welnelin.unclouded.task;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.receivers.RetryDownloadReceiver;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.FormatUtils;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public final class MultiDownloadTask extends Job {

	private static final long serialVersionUID = -6394802999543248254L;
	private List<FileEntry> items;
	/**
	 * When true, no notifications appear, because updateNotification() returns at once; the
	 * downloaded files go to a share chooser.
	 */
	private boolean sendAfter;
	private String folderPath;
	private boolean foundFolder;
	/**
	 * Set by onRun() and read when building finished notifications and share intents.
	 */
	private File destDir;
	private final StorageInfo account;
	/**
	 * Quiet only drops the download-started ticker; progress and result notifications still show.
	 */
	private final boolean quiet;

	public MultiDownloadTask(final List<FileEntry> items,
			final String folderPath, final boolean sendAfter,
			final StorageInfo account) {
		this(items, folderPath, sendAfter, false, account);
	}

	public MultiDownloadTask(final List<FileEntry> items,
			final String folderPath, final boolean sendAfter,
			final boolean quiet, final StorageInfo account) {
		super(createParams(3, false, false));
		this.items = items;
		this.sendAfter = sendAfter;
		this.folderPath = folderPath;
		this.quiet = quiet;
		this.account = account;
	}

	@Override
	public void onAdded() {
		// Any folder in the batch aborts the whole task before anything is fetched; foundFolder
		// makes onRun() do nothing afterwards.
		for (FileEntry item : items) {
			if (item.isFolder) {
				// items.size() + 1 is the same end value onRun() reaches after the last file, so
				// listeners treat the batch as finished.
				postProgress(item.id, items.size() + 1);
				foundFolder = true;
				App.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(App.context,
								R.string.you_can_not_send_or_download_folders_,
								Toast.LENGTH_LONG).show();
					}
				});

				return;
			}
		}
		if (!foundFolder && !sendAfter) {
			for (FileEntry item : items) {
				updateNotification(item, 0, null);
			}
		}
	}

	@Override
	protected void onCancel() {
		// Unregisters the progress listener only if it is still registered, so a cancel after
		// onRun() finished does not unregister twice.
		if (App.getEventBus().isRegistered(this)) {
			App.getEventBus().unregister(this);
		}
		if (sendAfter) {
			cancelNotifications();
		}
	}

	@Override
	public void onRun() throws Throwable {
		if (!foundFolder) {
			final StorageModel model = StorageModel.createWithAccount(
					App.context, account);
			if (TextUtils.isEmpty(folderPath)) {
				destDir = new File(
						Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
						"Unclouded Temp");
				destDir.mkdirs();
			} else {
				destDir = new File(folderPath);
			}

			// Only the send flow clears its scratch folder once it passes the size limit; a
			// user-chosen folder is never emptied.
			if (sendAfter && TextUtils.isEmpty(folderPath)
					&& FileUtils.sizeOf(destDir) > FormatUtils
							.getHundredMegabytes()) {
				// The clean runs before this batch is fetched, so it only removes files left by
				// earlier sends.
				FileUtils.cleanDirectory(destDir);
			}

			// Registers onEvent for progress events; every exit of this block must unregister it,
			// which happens at the end here or in onCancel().
			App.getEventBus().register(this, "onEvent");
			// Counter for ProgressEvent: with three items onRun() posts 2, 3 and 4, the last being
			// items.size() + 1.
			int value = 1;
			for (FileEntry item : items) {
				// fileInDir throws for a name that resolves outside destDir, which fails the job
				// through shouldReRunOnThrowable().
				File out = fileInDir(destDir, item.name);
				// A local copy of the same size counts as already downloaded
				if (out.exists() && FileUtils.sizeOf(out) == item.size) {
					// Listeners get a complete progress event for a skipped file, just as for a
					// fetched one.
					App.getEventBus().post(
							new TransferProgressEvent(1.0, item.id, item.name,
									item.size, item.size));
					updateNotification(item, 100, null);
				} else {
					updateNotification(item, 0, null);
					String mime = model.downloadFile(item, out);
					if (!sendAfter) {
						updateNotification(item, 100, mime);
					}
				}
				postProgress(item.id, ++value);
			}

			if (sendAfter) {
				// A single file is shared with ACTION_SEND and one stream; several go through
				// shareFiles() with ACTION_SEND_MULTIPLE.
				if (items.size() == 1) {
					File file = new File(destDir, items.get(0).name);
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("*/*");
					// NEW_TASK is required because the activity is started from the application
					// context, not from an activity.
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

					Intent chooser = Intent.createChooser(shareIntent,
							App.context.getString(R.string.send_files_using));
					chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					App.getInstance().inBackground = true;
					App.context.startActivity(chooser);
				} else {
					shareFiles(destDir);
				}
				cancelNotifications();
			}
			App.getEventBus().unregister(this);
		}
	}

	private void cancelNotifications() {
		NotificationManager nmgr = (NotificationManager) App.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (FileEntry item : items) {
			nmgr.cancel(item.id.hashCode());
		}
	}

	public void onEvent(TransferProgressEvent event) {
		// Whole percent, rounded down: 512 of 2048 bytes gives 25. When done equals total the
		// result is 100, which updateNotification() shows as finished. 0 of 0 gives NaN, which the
		// int cast turns into 0.
		int percent = (int) Math.floor(((double) event.done / event.total) * 100);
		// Only id and name are set, because the id picks the notification and the name is its
		// title.
		FileEntry entry = new FileEntry();
		entry.id = event.id;
		entry.name = event.name;
		updateNotification(entry, percent, null);
	}
	
	// progress 0..99 is running, Integer.MIN_VALUE is failed, anything else is finished
	private void updateNotification(FileEntry item, int progress, String mime) {
		if (!sendAfter) {
			NotificationManager nmgr = (NotificationManager) App.context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					App.context).setContentTitle(item.name).setSmallIcon(R.drawable.ic_launcher);
			if (progress < 100 && progress >= 0) {
				// At 0 the bar is indeterminate, as no bytes have been reported yet.
				builder.setProgress(100, progress, progress == 0);
				if (progress == 0 && !quiet) {
					builder.setTicker(item.name + " download started");
				}
				builder.setContentText("Unclouded Download");
			} else if (progress == Integer.MIN_VALUE) {
				builder.setAutoCancel(false).setProgress(0, 0, false)
						.setContentText(App.context.getString(R.string.download_failed))
						.setTicker(item.name + " download failed")
						.setSubText((App.context.getString(R.string.touch_to_retry)));
				// The request code comes from the id plus the current time, so each failure gets
				// its own PendingIntent instead of FLAG_UPDATE_CURRENT overwriting an earlier one
				// with the same code.
				int requestCode = (item.id + System.currentTimeMillis()).hashCode();
				Intent intent = new Intent(
						"com.example.unclouded.action.retry.download")
						.setComponent(new ComponentName(App.context,
								RetryDownloadReceiver.class));
				// The retry broadcast carries the item, the request code, the original folder path
				// and the account.
				intent.putExtra("extra_item", item);
				intent.putExtra("diojdi", requestCode);
				intent.putExtra("extra_path", folderPath);
				intent.putExtra("EXTRA_INFO", account);
				PendingIntent retryIntent = PendingIntent.getBroadcast(
						App.context, requestCode, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(retryIntent);
			} else {
				// mime is null for files skipped as already present and for progress events
				// reaching 100, so it is derived from the entry.
				if (mime == null) {
					mime = FileTypes.getMimeType(item);
				}
				Intent openIntent = new Intent(Intent.ACTION_VIEW);
				openIntent.putExtra("randomCrap",
						(item.id + System.currentTimeMillis()).hashCode());
				openIntent.setDataAndType(
						Uri.fromFile(new File(destDir, item.name)), mime);
				openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent p = PendingIntent.getActivity(App.context,
						(item.id + System.currentTimeMillis()).hashCode(), openIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setAutoCancel(true).setProgress(0, 0, false).setContentText("Download finished")
						.setTicker(item.name + " download finished").setContentIntent(p);
			}
			
			nmgr.notify(item.id.hashCode(), builder.build());
		}
	}

	private static void postProgress(String id, int progress) {
		App.getEventBus().post(new ProgressEvent(id, progress));
	}

	private static File fileInDir(File dir, String name) throws IOException {
		File out = new File(dir, name);
		// The trailing separator stops a sibling folder whose name starts the same, such as Temp2
		// beside Temp, from passing. A name such as ../a.txt canonicalises outside dir and is
		// rejected.
		String base = dir.getCanonicalPath() + File.separator;
		if (!out.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return out;
	}

	private void shareFiles(File dest) {
		ArrayList<Uri> filesToSend = new ArrayList<Uri>();
		for (FileEntry item : items) {
			filesToSend.add(Uri.fromFile(new File(dest, item.name)));
		}
		Intent i = new Intent();
		i.setAction(Intent.ACTION_SEND_MULTIPLE);
		i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesToSend);
		i.setType("*/*");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent chooser = Intent.createChooser(i, "Send files to..");
		chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		App.getInstance().inBackground = true;
		App.context.startActivity(chooser);
	}

	@Override
	protected boolean shouldReRunOnThrowable(final Throwable throwable) {
		throwable.printStackTrace();
		// Posts the end value for the first item so listeners stop waiting on the batch.
		postProgress(items.get(0).id, items.size() + 1);
		App.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				String errorMsg = App.context
						.getString(R.string.download_error);
				if (throwable instanceof CloudException) {
					errorMsg += ". "
							+ CloudException
									.getErrorMessage(((CloudException) throwable));
				}
				Toast.makeText(App.context, errorMsg, Toast.LENGTH_LONG).show();
			}
		});

		// Each item gets a failed notification with a retry action; in send mode
		// updateNotification() ignores this.
		for (FileEntry item : items) {
			updateNotification(item, Integer.MIN_VALUE, null);
		}

		// No retry; the queue then calls onCancel(), which unregisters the progress listener that
		// onRun() left registered.
		return false;
	}

	/**
	 * Positional flags: priority, then persistent and requiresNetwork.
	 */
	private static Params createParams(final int priority,
			final boolean persistent, final boolean requiresNetwork) {
		Params params = new Params(priority);
		params.setPersistent(persistent);
		params.setRequiresNetwork(requiresNetwork);
		return params;
	}
}
