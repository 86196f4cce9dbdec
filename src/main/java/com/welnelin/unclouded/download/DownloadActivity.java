/*
 * Downloads one cloud file through the system DownloadManager and shows its progress in a small
 * screen. onCreate fetches a direct link on a background thread unless one is already pending for
 * the item. startDownload then either reopens a complete cached copy or enqueues a job, and
 * pollProgress watches that job until it ends and offers the file to an app chooser. Two static
 * maps keyed by item id hold the pending-fetch marker and the job id across screen instances, so a
 * recreated screen resumes polling instead of starting again. Cancelling removes the job and both
 * map entries.
 */
package com.welnelin.unclouded.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.model.HttpRequest;
import com.welnelin.unclouded.model.Pair;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.ThemedActivity;
import com.welnelin.unclouded.util.FormatUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class DownloadActivity extends ThemedActivity {

    /**
     * Shared by every instance. Cached files are looked up here by item name, and the whole
     * directory is emptied once it exceeds 50 MiB.
     */
    static final File cacheDir = new File(App.context.getExternalCacheDir(), "dmdownloads/");

    /**
     * Maps item id to DownloadManager job id. It is static so that a screen recreated for the same
     * item finds the running job and polls it instead of enqueuing another.
     */
    static HashMap<String, Long> downloadIds = new HashMap<>();
    /**
     * Only the presence of a key is read. An entry means a link fetch or download for that item id
     * is under way, and the stored value is an empty placeholder HttpRequest.
     */
    static HashMap<String, HttpRequest> linkCache = new HashMap<>();
    FileEntry item;
    StorageModel model;
    DownloadManager downloadManager;
    Long downloadId;
    /**
     * Keeps the polling loop alive and gates UI updates. It is cleared by onDestroy, by the job
     * ending and by a vanished row.
     */
    protected boolean downloading;
    protected HttpRequest link;
    @InjectView(R.id.downloadIcon)
    ImageView mIvIcon;
    @InjectView(R.id.downloadTitle)
    TextView mTvTitle;
    @InjectView(R.id.downloadProgressBar)
    ProgressBar mProgressBar;
    @InjectView(R.id.downloadSize)
    TextView mTvSize;
    @InjectView(R.id.downloadDownloadinStatus)
    TextView mTvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        ButterKnife.inject(this);
        // Without this extra nothing is set up, and the screen shows only the empty layout.
        item = (FileEntry) getIntent().getSerializableExtra("EXTRA_ITEM");
        if (item != null) {
            mTvTitle.setText(item.name);
            mTvSize.setText(FormatUtils.formatBytes(item.size));
            model = StorageModel.getInstance();
            int thumbSize = getResources().getDimensionPixelSize(R.dimen.dp64);
            model.loadThumbnail(item, FileTypes.getTypeIcon(item.fileType), thumbSize, thumbSize, mIvIcon, false, null);
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            downloading = true;
            // Both lookups come first, so a screen recreated mid-download reuses the earlier job
            // instead of starting a second one.
            downloadId = downloadIds.get(item.id);
            link = linkCache.get(item.id);
            if (link == null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The placeholder goes in before the slow getLink call. Another screen
                            // opened for this item in the meantime then sees an entry and polls
                            // instead of fetching again.
                            linkCache.put(item.id, new HttpRequest());
                            link = model.getLink(item);
                            if (link.url != null) {
                                startDownload();
                            } else {
                                linkCache.remove(item.id);
                                // A link with no direct url falls back to opening its webUrl in a
                                // browser. The marker is removed first so that any poller's loop
                                // can end.
                                Intent show = new Intent(Intent.ACTION_VIEW);
                                show.setData(Uri.parse(link.webUrl));
                                App.getInstance().inBackground = true;
                                startActivity(show);
                                finish();
                            }
                        } catch (CloudException e) {
                            // Removing the marker lets a waiting poller leave its loop; showError
                            // then shows a toast and finishes the screen.
                            linkCache.remove(item.id);
                            showError(e);
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                // An entry exists, so a fetch or job is already under way for this item, and this
                // screen only watches it.
                pollProgress();
            }
            setFinishOnTouchOutside(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops only the poller. The DownloadManager job keeps running, and its id stays in
        // downloadIds for a later screen.
        downloading = false;
        super.onDestroy();
    }

    /**
     * Background loop querying DownloadManager every 200 ms until the job ends, the screen closes,
     * or the row vanishes. While the link is still being fetched, by this screen or by one it
     * replaced, it waits for the download id; if the fetch ends without one, the screen closes.
     */
    final void pollProgress() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (downloading && (downloadId != null || linkCache.containsKey(item.id))) {
                    if (downloadId == null) {
                        downloadId = downloadIds.get(item.id);
                        SystemClock.sleep(200);
                        continue;
                    }
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cursor = downloadManager.query(query);
                    // A removed job gives an empty cursor, so reading the status throws and the
                    // loop ends; the screen is not finished on this path.
                    cursor.moveToFirst();
                    int status = -1;
                    try {
                        status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    } catch (CursorIndexOutOfBoundsException e) {
                        downloading = false;
                        return;
                    }
                    // Percent of bytes received. item.size is used as the total when the reported
                    // total is below 0.1, for example -1. Example: 5,242,880 of 10,485,760 bytes
                    // gives 50.0.
                    double progress = (cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        / (double) (cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) < 0.1 ? item.size : cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)))) * 100;
                    // Paused (waiting for the network or a retry) is not finished; polling goes on.
                    final boolean done = status == DownloadManager.STATUS_FAILED
                        || status == DownloadManager.STATUS_SUCCESSFUL;
                    if (downloading) {
                        final double fprogress = progress;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int progress = (int) Math.floor(fprogress);
                                // The floor keeps 99.9 at 99. A value of 0 leaves the bar
                                // indeterminate, so the start shows a spinner rather than 0%.
                                if (progress > 0) {
                                    mProgressBar.setIndeterminate(false);
                                    mProgressBar.setProgress(progress);
                                    mTvStatus.setText(progress + "%");
                                }
                            }
                        });
                    }
                    if (done && downloading) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.setIndeterminate(true);
                                mTvStatus.setText(R.string.download_finishing);
                            }
                        });
                        // Clearing the flag first stops the loop after this pass and skips the
                        // closing finish(). Both entries are removed so a new screen for this item
                        // starts fresh.
                        downloading = false;
                        downloadIds.remove(item.id);
                        linkCache.remove(item.id);
                        // On success the chooser opens the saved file with the media type
                        // DownloadManager recorded; on failure showError cancels the job and
                        // finishes.
                        if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                            String type = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                            String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                            Intent show = new Intent(Intent.ACTION_VIEW);
                            show.setDataAndType(Uri.fromFile(new File(path)), type);
                            show = Intent.createChooser(show, "Open " + item.name);
                            App.getInstance().inBackground = true;
                            startActivity(show);
                            finish();
                        } else {
                            showError(null);
                        }
                        cursor.close();
                    } else {
                        cursor.close();
                    }
                    if (downloading) {
                        SystemClock.sleep(200);
                    }
                }
                if (downloading) {
                    finish();
                }
            }
        }).start();
    }

    private void showError(final Exception e) {
        // Called from background threads, so the toast is posted to the UI thread. Any enqueued
        // job is removed first, and removing the map entries is left to the callers.
        if (downloadManager != null && downloadId != null) {
            downloadManager.remove(downloadId);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = App.context.getString(R.string.download_failed);
                if (e != null && e instanceof CloudException) {
                    // Only a CloudException adds its detailed message; null, as from a failed job,
                    // gives the bare failure text.
                    text += " " + CloudException.getErrorMessage((CloudException) e);
                }
                Toast.makeText(DownloadActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
        finish();
    }

    /**
     * Canonical paths resolve ".." and links, and the trailing separator keeps a sibling such as
     * dmdownloadsX from matching. Example: an item named "../a.txt" resolves outside and returns
     * false. An IOException also counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    @OnClick(R.id.downloadCancel)
    public void onCancelDownload(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Cancels the job and drops both entries, so the next screen for this item fetches a new
        // link and enqueues again.
        if (downloadManager != null && downloadId != null) {
            downloadManager.remove(downloadId);
        }
        if (item != null) {
            linkCache.remove(item.id);
            downloadIds.remove(item.id);
        }
        super.onBackPressed();
    }

    private void startDownload() {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File destination = new File(cacheDir, item.name);
        if (!isInsideDirectory(cacheDir, destination)) {
            linkCache.remove(item.id);
            showError(null);
            return;
        }
        // A cached file of exactly the expected size is reopened without downloading; a file of
        // any other size is downloaded again.
        if (destination.exists() && FileUtils.sizeOf(destination) == item.size) {
            linkCache.remove(item.id);
            String fileName = destination.getName();
            // The extension is the text after the last dot, so "notes.tar.gz" gives "gz". A name
            // with no dot is passed whole to MimeTypeMap.
            int index = fileName.lastIndexOf('.');
            if (index != -1) {
                fileName = fileName.substring(index + 1);
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName);
            Intent show = new Intent(Intent.ACTION_VIEW);
            show.setDataAndType(Uri.fromFile(destination), mimeType);
            show = Intent.createChooser(show, "Open " + destination.getName());
            App.getInstance().inBackground = true;
            startActivity(show);
            finish();
        } else {
            // Above 52,428,800 bytes the whole directory, including other items' files, is emptied
            // before the new job starts. A failed cleanup is only logged.
            if (FileUtils.sizeOfDirectory(cacheDir) > 50l * 1024 * 1024) {
                try {
                    FileUtils.cleanDirectory(cacheDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only spaces are escaped: "my file.pdf" becomes "my%20file.pdf", and all other
            // characters pass unchanged.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link.url.replaceAll(" ", "%20")));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setTitle(item.name);
            request.setVisibleInDownloadsUi(true);
            request.setDescription("Unclouded Download");
            request.setDestinationUri(Uri.fromFile(destination));
            if (link.headers != null) {
                for (Pair header : link.headers) {
                    if (header != null && header.first != null && header.second != null) {
                        request.addRequestHeader(header.first, header.second);
                    }
                }
            }
            downloadId = downloadManager.enqueue(request);
            // Publishing the id lets the polling loops of other screens for this item, which are
            // waiting for it, pick up the job.
            downloadIds.put(item.id, downloadId);
            pollProgress();
        }
    }
}
