/*
 * Loads MEGA node content by first saving it as a file in the app's external cache and then
 * streaming that file. GIFs are downloaded in full under the node's name. Other nodes get a
 * preview image named after their base64 handle. An existing file is reused, and each file handed
 * out is scheduled for deletion five seconds later on a single shared background thread.
 */
package com.welnelin.unclouded.chrisloading;

import android.widget.ImageView;

import com.welnelin.boxlibrary.util.ProgressListener;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.MegaCloudApi;
import com.welnelin.unclouded.ui.App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nz.mega.sdk.MegaNode;

public final class MegaImageLoader extends ChrisImageLoader {

    private final MegaCloudApi downloader;
    private final MegaNode node;

    public MegaImageLoader(
            MegaCloudApi downloader,
            MegaNode node,
            StorageInfo user,
            FileEntry entry,
            ImageView container,
            int destWidth,
            int destHeight,
            int placeHolderResourceId,
            ImageView.ScaleType scaleType,
            com.squareup.picasso.Callback callback,
            ProgressListener listener)
    {
        super(user, entry, container, destWidth, destHeight, placeHolderResourceId, scaleType, callback, listener);
        this.downloader = downloader;
        this.node = node;
    }

    @Override
    protected final LoadResult openStream() throws Exception {
        LoadResult result;
        if (isGif) {
            final File dir = new File(App.context.getExternalCacheDir(), "mega-downloads");
            // The node name comes from the remote node, so it is checked to resolve inside the
            // cache folder before use.
            final File file = resolveInside(dir, node.getName());
            if (!file.exists()) {
                if (!dir.exists()) dir.mkdirs();
                downloader.downloadFile(node, file.getAbsolutePath(), null, null);
            }

            // Deletion is delayed rather than immediate, so the file is still present when it is
            // opened just below; loads of the same node within the window reuse it.
            deleteExecutor.schedule(new FileDeleteTask(file), 5, TimeUnit.SECONDS);

            final BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
            // The length is read after the download call, from the file as it stands on disk.
            final long length = file.length();
            result = new LoadResult(stream, length, true);
        } else {
            final File dir = new File(App.context.getExternalCacheDir(), "mega-previews");
            final File file = new File(dir, node.getBase64Handle() + ".jpg");

            if (!file.exists()) {
                if (!dir.exists()) dir.mkdirs();
                downloader.getPreviewFor(node, file.getAbsolutePath());
            }

            deleteExecutor.schedule(new FileDeleteTask(file), 5, TimeUnit.SECONDS);

            final BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
            final long length = file.length();
            result = new LoadResult(stream, length, true);
        }
        return result;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. A name
     * like "../x" resolves beside dir and throws. The trailing separator in base also rejects a
     * sibling folder whose name merely starts with dir's name.
     */
    private static File resolveInside(File dir, String name) throws IOException {
        final File file = new File(dir, name);
        final String base = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * One thread, shared by all instances, runs every scheduled delete in turn.
     */
    private final static ScheduledExecutorService deleteExecutor = Executors.newSingleThreadScheduledExecutor();

    private final static class FileDeleteTask implements Runnable {

        private File file;

        public FileDeleteTask(File file) {
            this.file = file;
        }

        @Override
        public final void run() {
            // The boolean result is ignored, so a failed delete leaves the file in the cache.
            file.delete();
        }
    }
}
