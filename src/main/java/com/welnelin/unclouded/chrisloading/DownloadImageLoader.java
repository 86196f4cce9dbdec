/*
 * Loads the full file contents through the BoxClient download API, capping the decode size at 720
 * on each side, with no placeholder resource and FIT_CENTER scaling.
 */
package com.welnelin.unclouded.chrisloading;

import android.widget.ImageView;

import com.welnelin.boxlibrary.api.BoxClient;
import com.welnelin.boxlibrary.util.ProgressListener;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;

import retrofit.client.Response;

public final class DownloadImageLoader extends ChrisImageLoader {

    private BoxClient boxClient;

	public DownloadImageLoader(StorageInfo source, BoxClient boxClient, FileEntry item,
                               ImageView imageView, int width,
                               int height, com.squareup.picasso.Callback callback, ProgressListener listener) {
        // For example, a 1080x1920 request becomes 720x720, and the image is sampled down toward
        // that size.
        super(source, item, imageView, Math.min(width, 720), Math.min(height, 720), 0, ImageView.ScaleType.FIT_CENTER, callback, listener);
        this.boxClient = boxClient;
	}

    @Override
    protected final LoadResult openStream() throws Exception {
        LoadResult result = new LoadResult();
        // Each call starts a new download, so a still image is downloaded twice, once for bounds
        // and once for the decode. retryAfter and retryable stay unset, so failures retry up to
        // the cap.
        Response response = boxClient.getFilesApi().downloadFile(item.id);
        result.stream = response.getBody().in();
        result.length = response.getBody().length();
        return result;
	}
}
