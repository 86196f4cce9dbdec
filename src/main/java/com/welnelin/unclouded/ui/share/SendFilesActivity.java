/*
 * Shows progress while shared file entries are downloaded, queuing the download jobs on first
 * creation and updating a counter message and a progress bar from event-bus events. The entry list
 * and counters are static so they survive the activity being recreated; they are set only when
 * there is no saved state. Transfer events move the bar for a file, and progress events advance
 * the "n of total" message until it passes the total, which closes the screen.
 */
package com.welnelin.unclouded.ui.share;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.task.MultiDownloadTask;
import com.welnelin.unclouded.task.ProgressEvent;
import com.welnelin.unclouded.task.TransferProgressEvent;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.ThemedActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SendFilesActivity extends ThemedActivity {
    private static List<FileEntry> pendingItems;
    /**
     * currentIndex is 1-based and shown as the file being handled out of totalCount.
     */
    private static int currentIndex, totalCount;
    private static long bytesDone;

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_files);

        App.getEventBus().register(this, "onEvent");

        if (savedInstanceState == null) {
            // The extra must hold a list, since its size is read a few lines below.
            pendingItems = (List<FileEntry>) getIntent().getSerializableExtra("extra_items");
            String path = getIntent().getStringExtra("extra_path");
            int type = getIntent().getIntExtra("extra_type", 0);
            boolean useCache = type == 0;
            currentIndex = 1;
            totalCount = pendingItems.size();
            // Type 1 queues one job per entry without the cache, so each file completes
            // separately; any other type queues a single job for all entries, using the cache only
            // for type 0. Example: three entries with type 1 give three jobs.
            if (type == 1) {
                for (FileEntry entry : pendingItems) {
                    App.getTaskQueue().addJob(new MultiDownloadTask(Arrays.asList(entry),
                            path, false, StorageModel.getInstance().getAccount()));
                }
            } else {
                App.getTaskQueue().addJob(new MultiDownloadTask(pendingItems,
                        path, useCache, StorageModel.getInstance().getAccount()));
            }

            bytesDone = 0;
        }

        setFinishOnTouchOutside(false);

        // Built from the static counters, so a recreated activity shows the same position as
        // before.
        String translated = String.format(Locale.getDefault(), getString(R.string.send_files_progress), currentIndex, totalCount);
        TextView text = (TextView) findViewById(R.id.sendFilesMessage);
        text.setText(translated);

        progressBar = (ProgressBar) findViewById(R.id.sendFilesProgress);

    }

    @Override
    protected void onDestroy() {
        App.getEventBus().unregister(this);

        super.onDestroy();
    }

    public void onEventMainThread(TransferProgressEvent event) {
        for (FileEntry entry : pendingItems) {
            // An entry matches on both name and total size; the bar then shows the bytes done as a
            // whole percent, e.g. 512 of 2048 bytes gives 25.
            if (entry.name.equals(event.name) &&
                    entry.size == event.total) {
                bytesDone = event.done;
                double percentDouble = ((double) bytesDone / (double) entry.size) * 100;
                int percent = (int) percentDouble;
                progressBar.setIndeterminate(false);
                progressBar.setProgress(percent);
                break;
            }
        }
    }

    public void onEventMainThread(ProgressEvent event) {
        for (FileEntry entry : pendingItems) {
            if (entry.id.equals(event.key)) {
                // The index moves at least one step per matching event, or jumps to event.percent
                // when that is larger. Example: index 2 with percent 1 becomes 3; index 2 with
                // percent 5 becomes 5.
                currentIndex = Math.max(currentIndex + 1, event.percent);
                // Once past the total the screen finishes; the loop still runs over the remaining
                // entries.
                if (currentIndex > totalCount) {
                    finish();
                    continue;
                }
                progressBar.setIndeterminate(true);
                String translated = String.format(Locale.getDefault(), getString(R.string.send_files_progress), currentIndex, totalCount);
                TextView text = (TextView) findViewById(R.id.sendFilesMessage);
                text.setText(translated);
            }
        }
    }
}
