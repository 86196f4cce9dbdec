/*
 * Downloads one entry into a shared cache folder and reports the outcome as a DownloadResult on
 * the event bus, with either the file and its MIME type or the throwable. A file of matching size
 * already in the cache is reused without a download. While onRun() is fetching, the task listens
 * for DownloadSource events and cancels the model's download when one names this same item and
 * model.
 */
package com.welnelin.unclouded.task;

import android.webkit.MimeTypeMap;

import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.downloadstate.DownloadResult;
import com.welnelin.unclouded.downloadstate.DownloadSource;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public final class SingleDownloadTask extends Job {

	private final static File cacheDir = new File(App.context
			.getExternalCacheDir(), "dmdownloads/");
	
	private FileEntry item;
	private StorageModel model;

	private SingleDownloadTask(final FileEntry item, final StorageModel model) {
		// Priority 10 is higher than the 3 the other tasks use, so the queue runs this task ahead
		// of them.
		super(createParams(10, false, false));
		this.item = item;
		this.model = model;
	}

	/**
	 * This is the only way to create the task, and it goes straight onto the app's queue.
	 */
	public static void enqueue(final FileEntry item, final StorageModel model) {
		App.getTaskQueue().addJob(new SingleDownloadTask(item, model));
	}
	
	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		App.getEventBus().register(this, "onEvent");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		File out = fileInDir(cacheDir, item.name);
		if (out.exists() && FileUtils.sizeOf(out) == item.size) {
			App.getEventBus().unregister(this);
			App.postBusEvent(new DownloadResult(item, model, out, getMimeType(out)));
		} else {
			// Clear the cache once it grows beyond its limit
			if (FileUtils.sizeOfDirectory(cacheDir) > 52428800L) {
				try {
					FileUtils.cleanDirectory(cacheDir);
				} catch (IOException e) {
					// A failed clean is only logged; the download still goes ahead.
					e.printStackTrace();
				}
			}
			model.downloadFile(item, out);
			App.getEventBus().unregister(this);
			App.postBusEvent(new DownloadResult(item, model, out, getMimeType(out)));
		}
	}

	public void onEvent(final DownloadSource source) {
		// Identity checks: only a source holding these exact instances cancels this task.
		if (source.model == model && source.item == item) {
			model.cancelDownload(item);
		}
	}
	
	private static File fileInDir(File dir, String name) throws IOException {
		File out = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!out.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return out;
	}

	private static String getMimeType(File file) {
	    String extension = file.getName();
	    int dotIndex = extension.lastIndexOf('.');
	    if (dotIndex != -1) {
	        extension = extension.substring(dotIndex + 1);
	    }
	    if (extension != null) {
	        // Locale.US keeps lowercasing independent of the device locale. "Report.PDF" gives
	        // "pdf", and a name with no dot is used whole.
	        extension = extension.toLowerCase(Locale.US);
	    }
	    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
	
	@Override
	protected void onCancel() {

	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		// Unregisters here too, so a failure anywhere after registering leaves no listener behind.
		App.getEventBus().unregister(this);
		App.postBusEvent(new DownloadResult(item, model, throwable));
		return false;
	}
	
	private static Params createParams(final int priority, final boolean persistent,
			final boolean requiresNetwork) {
		Params params = new Params(priority);
		params.setPersistent(persistent);
		params.setRequiresNetwork(requiresNetwork);
		return params;
	}
}
