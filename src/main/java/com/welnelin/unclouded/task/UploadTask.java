package com.welnelin.unclouded.task;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.auth.LocalFileNotFoundException;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.events.AccountChangedEvent;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.util.List;

/**
 * Uploads content Uris into a folder of an account, once a connection is available, and stores
 * each uploaded file.
 */
public final class UploadTask extends Job {

	private static final long serialVersionUID = -3350880497407325114L;

	private final List<Uri> uris;
	private final FileEntry folder;
	private final StorageInfo account;

	public UploadTask(final List<Uri> uris, final FileEntry folder, final StorageInfo account) {
		super(new Params(3).setGroupId("upload").setPersistent(false).setRequiresNetwork(true));
		this.uris = uris;
		this.folder = folder;
		this.account = account;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		StorageModel model = StorageModel.createWithAccount(App.context, account);
		ContentResolver resolver = App.context.getContentResolver();
		// Uploaded Uris are dropped from the list, so a rerun only sends what is left.
		while (!uris.isEmpty()) {
			Uri uri = uris.get(0);
			String name = uri.getLastPathSegment();
			long size = -1;
			Cursor cursor = resolver.query(uri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
				}
				cursor.close();
			} else if ("file".equals(uri.getScheme())) {
				size = new File(uri.getPath()).length();
			}
			String mimeType = resolver.getType(uri);
			if (mimeType == null) {
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						MimeTypeMap.getFileExtensionFromUrl(name));
			}
			FileEntry entry = model.uploadItem(name, size, mimeType, uri, folder);
			if (entry != null) {
				StorageDbManager.getInstance().insertEntries(account, null, entry);
			}
			uris.remove(0);
			App.getEventBus().post(new AccountChangedEvent());
		}
	}

	@Override
	protected void onCancel() {
	}

	@Override
	protected boolean shouldReRunOnThrowable(final Throwable throwable) {
		throwable.printStackTrace();
		App.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				String message = throwable instanceof LocalFileNotFoundException
						? App.context.getString(R.string.upload_failed_file_not_found)
						: throwable instanceof CloudException
						? CloudException.getErrorMessage((CloudException) throwable) : String.valueOf(throwable);
				Toast.makeText(App.context, message, Toast.LENGTH_LONG).show();
			}
		});
		return false;
	}
}
