/*
 * Re-queues one failed download when this broadcast arrives. It reads the file entry, destination
 * path and storage info from the intent extras, wraps the entry in a one-element list and hands a
 * new MultiDownloadTask to the app's task queue.
 */
package com.welnelin.unclouded.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.task.MultiDownloadTask;
import com.welnelin.unclouded.ui.App;

import java.util.Arrays;
import java.util.List;

public class RetryDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FileEntry item = (FileEntry) intent.getSerializableExtra("extra_item");
        String path = intent.getStringExtra("extra_path");
        // The sender must use these exact keys; the storage info key is upper case while the other
        // two are lower case.
        StorageInfo info = (StorageInfo) intent.getSerializableExtra("EXTRA_INFO");
        List<FileEntry> files = Arrays.asList(item);
        App.getTaskQueue().addJob(new MultiDownloadTask(files, path, false, true, info));
    }
}
