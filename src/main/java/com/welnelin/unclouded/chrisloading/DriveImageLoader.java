package com.welnelin.unclouded.chrisloading;

import android.text.TextUtils;
import android.widget.ImageView;

import com.welnelin.boxlibrary.util.ProgressListener;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.StorageInfo;
import com.f.b.v;
import com.f.b.x;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images from Drive through a download or thumbnail link, with a bearer token shared by all
 * instances.
 */
public final class DriveImageLoader extends ChrisImageLoader {

    private static Map<String, String> downloadUrlCache = new HashMap<>();
    private static String accessToken;

    private com.google.a.a.c.b.a.b.a.a_2 credential;
    private com.google.a.b.a.a_2 driveService;
    private com.google.a.a.c.a.a.e tokenProvider;

    public DriveImageLoader(com.google.a.a.c.a.a.e tokenProvider, StorageInfo source, com.google.a.a.c.b.a.b.a.a_2 credential, com.google.a.b.a.a_2 driveService, FileEntry item,
                            ImageView imageView, int width, int height,
                            int placeHolder, ImageView.ScaleType scaleType, com.f.c.e callback, ProgressListener listener) {
        super(source, item, imageView, width, height, placeHolder, scaleType, callback, listener);
        this.driveService = driveService;
        this.credential = credential;
        this.tokenProvider = tokenProvider;
    }

    @Override
    protected final LoadResult openStream() throws Exception {
        LoadResult result = new LoadResult();
        String downloadUrl = resolveImageUrl();
        // Without a URL there is no stream. Only image-type entries stay retryable; the value
        // reaches shouldRetry in loadBitmap.
        if (TextUtils.isEmpty(downloadUrl)) {
            boolean cacheable = item != null && item.fileType == FileTypes.typeImage;
            result = new LoadResult(null, 0, cacheable);
        } else {
            // Uses the static accessToken, which getAccessToken fills in before this runs.
            v request = new v.a_2().a(downloadUrl).b("Authorization", "Bearer " + accessToken).a();
            x response = helper.a(request).a();
            result.length = response.g.b();
            result.stream = response.g.d();
        }
        return result;
    }

    /**
     * GIFs need the original bytes for animation; everything else uses the smaller thumbnail link.
     */
    private String resolveImageUrl() throws IOException {
        String downloadUrl = null;
        synchronized (lock) {
            downloadUrl = downloadUrlCache.get(item.id);
        }
        if (downloadUrl == null) {
            com.google.a.b.a.a.d_2 file = driveService.d().b(item.id).b("downloadUrl,thumbnailLink").b();
            if (isGif) {
                downloadUrl = file.downloadUrl;
            } else {
                downloadUrl = file.thumbnailLink;
            }
        }
        // Thumbnail links end in the size, e.g. "s220"; ask for the requested size instead
        if (!isGif && downloadUrl != null && downloadUrl.matches(".*s\\d{3}")) {
            // For a 512x300 request, "...s220" becomes "...s300". Only a trailing three-digit size
            // is rewritten.
            downloadUrl = downloadUrl.replaceFirst("(.*s)(\\d{3})$", "$1" + Math.min(width, height));
        }
        getAccessToken();
        return downloadUrl;
    }

    /**
     * When tokenProvider is set, its token is returned but never stored in accessToken.
     */
    private String getAccessToken() {
        if (TextUtils.isEmpty(accessToken)) {
            if (tokenProvider != null) {
                return tokenProvider.a();
            } else {
                try {
                    accessToken = credential.b();
                } catch (IOException | com.google.android.gms.auth.a_2 e) {
                    e.printStackTrace();
                }
            }
        }
        return accessToken;
    }
}
