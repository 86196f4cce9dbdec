/*
 * Screen for a download that runs in SingleDownloadTask rather than DownloadManager and reports
 * through the app event bus. onCreate shows the item, enqueues the task only on first creation,
 * and registers for events. onEventMainThread updates the bar from TransferProgressEvent and, on a
 * matching DownloadResult, opens the file in a chooser or shows the error. Back or cancel marks
 * the screen cancelled and asks the model to cancel.
 */
package com.welnelin.unclouded.download;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.downloadstate.DownloadResult;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.task.TransferProgressEvent;
import com.welnelin.unclouded.task.SingleDownloadTask;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.ThemedActivity;
import com.welnelin.unclouded.util.FormatUtils;

import java.io.File;

public class MegaDownloadActivity extends ThemedActivity {

    @InjectView(R.id.downloadIcon)
    protected ImageView mIvIcon;
    @InjectView(R.id.downloadTitle)
    protected TextView mTvTitle;
    @InjectView(R.id.downloadProgressBar)
    protected ProgressBar mProgressBar;
    @InjectView(R.id.downloadSize)
    protected TextView mTvSize;
    @InjectView(R.id.downloadDownloadinStatus)
    protected TextView mTvStatus;

    private FileEntry item;
    private StorageModel model;
    private boolean cancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        ButterKnife.inject(this);

        // The key here is lowercase "extra_item". Without this extra the screen stays empty and
        // never registers for events.
        item = (FileEntry) getIntent().getSerializableExtra("extra_item");
        if (item != null) {
            mTvTitle.setText(item.name);
            mTvSize.setText(FormatUtils.formatBytes(item.size));
            model = StorageModel.getInstance();
            int thumbSize = getResources().getDimensionPixelSize(R.dimen.dp64);
            model.loadThumbnail(item, FileTypes.getTypeIcon(item.fileType), thumbSize, thumbSize, mIvIcon, false, null);

            // After recreation the bundle is non-null, so the same item is not enqueued a second
            // time.
            if (savedInstanceState == null) {
                SingleDownloadTask.enqueue(item, model);
            }

            App.getEventBus().register(this, "onEvent");
        }
    }

    @OnClick(R.id.downloadCancel)
    public void onCancelDownload(View view) {
        onBackPressed();
    }

    public void onEventMainThread(TransferProgressEvent event) {
        // Events for other transfers are ignored by id. progress is a fraction: 0.456 becomes 45,
        // shown as "45%", while 0 leaves the bar spinning.
        if (event.id.equals(item.id)) {
            mProgressBar.setMax(100);
            int progress = (int) Math.floor(event.progress * 100.0);
            if (progress > 0) {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(progress);
                mTvStatus.setText(progress + "%");
            }
        }
    }

    @Override
    public void onBackPressed() {
        cancelled = true;
        // Without the item extra no download was started, and there is none to cancel.
        if (model != null) {
            model.cancelDownload(item);
        }
        super.onBackPressed();
    }

    public void onEventMainThread(DownloadResult result) {
        // Matched by reference, so only results carrying this exact model and FileEntry instance
        // are handled.
        if (result.model == model && result.item == item) {
            if (result.error == null) {
                File file = result.file;
                String mimeType = result.mimeType;

                Intent show = new Intent(Intent.ACTION_VIEW);
                show.setDataAndType(Uri.fromFile(file), mimeType);
                show = Intent.createChooser(show, "Open " + file.getName());
                App.getInstance().inBackground = true;
                startActivity(show);
                finish();
            } else {
                // After a cancel, an error result is dropped silently, because onBackPressed
                // already finishes the screen.
                if (!cancelled) {
                    Toast.makeText(this, result.error.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops event delivery to the destroyed screen.
        App.getEventBus().unregister(this);
        super.onDestroy();
    }
}
