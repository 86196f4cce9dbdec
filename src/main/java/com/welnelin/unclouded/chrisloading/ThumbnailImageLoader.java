/*
 * Requests server-rendered Box thumbnails capped at 256 on each side, with no callback or progress
 * listener. A 202 reply with a Retry-After header yields a result with no stream and a delay in
 * seconds, which display turns into a delayed retry.
 */
package com.welnelin.unclouded.chrisloading;

import android.widget.ImageView;

import com.welnelin.boxlibrary.api.BoxClient;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;

import java.net.HttpURLConnection;

import retrofit.client.Header;
import retrofit.client.Response;

public final class ThumbnailImageLoader extends ChrisImageLoader {

    private BoxClient boxClient;

	public ThumbnailImageLoader(StorageInfo source, BoxClient boxClient, FileEntry item, ImageView imageView,
                                int width, int height, int placeHolder, ImageView.ScaleType scaleType) {
        // For example, a 400x300 request becomes 256x256.
        super(source, item, imageView, Math.min(256, width), Math.min(256, height), placeHolder, scaleType, null, null);
        this.boxClient = boxClient;
	}

    @Override
    protected final LoadResult openStream() throws Exception {
        // These match the fields, which the constructor has already capped.
        int reqWidth = Math.min(256, width);
        int reqHeight = Math.min(256, height);

        LoadResult result = new LoadResult();
        Response response = boxClient.getFilesApi().getThumbnail(item.id, reqWidth, reqHeight, null, null);
        // 202: thumbnail not ready yet, the server may say when to retry
        if (response.getStatus() == HttpURLConnection.HTTP_ACCEPTED) {
            for (Header header : response.getHeaders()) {
                if ("Retry-After".equals(header.getName())) {
                    // The value is parsed as whole seconds; a non-numeric value throws, and
                    // loadBitmap treats that as a failed load. A 202 without the header falls
                    // through to read the body.
                    result.retryAfter = Integer.parseInt(header.getValue());
                    return result;
                }
            }
        }
        result.stream = response.getBody().in();
        result.length = response.getBody().length();
        return result;
	}

}
