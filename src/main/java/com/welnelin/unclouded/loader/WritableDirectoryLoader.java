/*
 * Lists the writable subdirectories of a path on a low-priority background thread, uses the
 * filesystem root when the path is null, and caches the list for later starts.
 */
package com.welnelin.unclouded.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Process;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class WritableDirectoryLoader extends AsyncTaskLoader {

    private List<File> directories;
    private String path;

    public WritableDirectoryLoader(String path, Context context) {
        super(context);
        this.path = path;
    }

    @Override public final Object loadInBackground() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        if (path == null) path = "/";
        File folder = new File(path);
        File[] files = folder.listFiles(new FileFilter() {
            @Override public final boolean accept(File file) {
                return (file != null && file.canWrite() && file.isDirectory());
            }
        });
        // listFiles gives null when the path does not denote a directory or an I/O error occurs.
        // That case and an empty array both yield an empty LinkedList, while a non-empty array
        // becomes a fixed-size Arrays.asList view.
        if (files != null && files.length != 0) {
            directories = Arrays.asList(files);
        } else {
            directories = new LinkedList<File>();
        }
        return directories;
    }

    @Override protected final void onStartLoading() {
        if (directories == null) {
            forceLoad();
        } else {
            deliverResult(directories);
        }
    }

}
