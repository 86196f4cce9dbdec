/*
 * Turns a Drive file into a URL and fetches it with a bearer token over the shared OkHttp client.
 * GIFs use the file's download link; other images use the thumbnail link, resized to the requested
 * size. The URL cache is read under the shared lock, and the token is fetched once and kept in a
 * static field shared by all instances. When no URL is found the result carries no stream and is
 * retryable only for image-type files.
 */
package com.welnelin.unclouded.chrisloading;

import android.text.TextUtils;
import android.widget.ImageView;

import com.welnelin.boxlibrary.util.ProgressListener;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.StorageInfo;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class DriveImageLoader extends ChrisImageLoader {

    /**
     * Maps item ids to URLs; read under the shared lock.
     */
    private static Map<String, String> downloadUrlCache = new HashMap<>();
    /**
     * Static, so the first fetched token is reused by every loader until the field is empty again.
     */
    private static String accessToken;

    private com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential;
    private com.google.api.services.drive.Drive driveService;
    private com.google.api.client.googleapis.auth.oauth2.GoogleCredential tokenProvider;

    public DriveImageLoader(com.google.api.client.googleapis.auth.oauth2.GoogleCredential tokenProvider, StorageInfo source, com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential, com.google.api.services.drive.Drive driveService, FileEntry item,
                            ImageView imageView, int width, int height,
                            int placeHolder, ImageView.ScaleType scaleType, com.squareup.picasso.Callback callback, ProgressListener listener) {
        super(source, item, imageView, width, height, placeHolder, scaleType, callback, listener);
        this.driveService = driveService;
        this.credential = credential;
        this.tokenProvider = tokenProvider;
    }

    @Override
    protected final LoadResult openStream() throws Exception {
        LoadResult result = new LoadResult();
        String downloadUrl = resolveImageUrl();
        if (TextUtils.isEmpty(downloadUrl)) {
            // With no URL, only image-type files allow retries; other types stop after this
            // attempt.
            boolean retryable = item != null && item.fileType == FileTypes.typeImage;
            result = new LoadResult(null, 0, retryable);
        } else {
            // accessToken was filled by the getAccessToken call inside resolveImageUrl before this
            // point.
            Request request = new Request.Builder().url(downloadUrl).addHeader("Authorization", "Bearer " + accessToken).build();
            Response response = httpClient.newCall(request).execute();
            result.length = response.body().contentLength();
            result.stream = response.body().byteStream();
        }
        return result;
    }

    private String resolveImageUrl() throws IOException {
        String downloadUrl = null;
        synchronized (lock) {
            downloadUrl = downloadUrlCache.get(item.id);
        }
        if (downloadUrl == null) {
            // Requests just the two link fields that the branches below use.
            com.google.api.services.drive.model.File file = driveService.files().get(item.id).setFields("downloadUrl,thumbnailLink").execute();
            if (isGif) {
                downloadUrl = file.getDownloadUrl();
            } else {
                downloadUrl = file.getThumbnailLink();
            }
        }
        // Thumbnail links end in the size, e.g. "s220"; ask for the requested size instead
        if (!isGif && downloadUrl != null && downloadUrl.matches(".*s\\d{3}")) {
            // For example, "...s220" with width 300 and height 200 becomes "...s200". Only links
            // ending in 's' plus exactly three digits are rewritten.
            downloadUrl = downloadUrl.replaceFirst("(.*s)(\\d{3})$", "$1" + Math.min(width, height));
        }
        // Called for its side effect of filling accessToken before openStream builds the request.
        getAccessToken();
        return downloadUrl;
    }

    /**
     * The token of tokenProvider, when set, or else of the account credential, is kept in accessToken.
     * A failed credential fetch fails the load with its cause.
     */
    private String getAccessToken() throws IOException {
        // Only runs a fetch while the cached token is empty; tokenProvider is used first when
        // present.
        if (TextUtils.isEmpty(accessToken)) {
            if (tokenProvider != null) {
                accessToken = tokenProvider.getAccessToken();
            } else {
                try {
                    accessToken = credential.getToken();
                } catch (com.google.android.gms.auth.GoogleAuthException e) {
                    throw new IOException(e);
                }
            }
        }
        return accessToken;
    }
}
