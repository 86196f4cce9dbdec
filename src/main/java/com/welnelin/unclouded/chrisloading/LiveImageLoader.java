/*
 * Fetches a picture for an entry through the Live Connect client and streams it over HTTP.
 * openStream first maps the larger target dimension to a named picture type and asks the client
 * for that picture's JSON. If the reply holds a location link, that link is downloaded with the
 * shared HTTP client. An invalid-URL error yields an empty result, and any other reply yields
 * null.
 */
package com.welnelin.unclouded.chrisloading;

import android.text.TextUtils;
import android.widget.ImageView;

import com.welnelin.boxlibrary.util.ProgressListener;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.StorageInfo;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.microsoft.live.LiveConnectClient;

import org.json.JSONObject;

public final class LiveImageLoader extends ChrisImageLoader{

    /**
     * Kept in ascending maxSize order, because openStream takes the first entry that fits.
     */
    private static final ThumbnailSize[] sizes = {
            new ThumbnailSize("thumbnail", 96),
            new ThumbnailSize("album", 176),
            new ThumbnailSize("normal", 800)
    };
    private final LiveConnectClient client;

    public LiveImageLoader(
            StorageInfo user,
            LiveConnectClient client,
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
        this.client = client;
    }

    @Override
    protected final LoadResult openStream() throws Exception {
        String type = "normal";
        // For 150 by 120 the larger side is 150, which is over 96 but fits 176, so "album" is
        // requested; anything over 800 keeps the "normal" default.
        final int maxSize = Math.max(width, height);

        for (final ThumbnailSize size : sizes)
            if (maxSize <= size.maxSize) {
                type = size.name;
                break;
            }

        // The entry id is used as the object path of the request.
        final JSONObject result = client.get(item.id + "/picture?type=" + type).getResult();

        // When a location link is returned
        String location = result.optString("location");
        if (!TextUtils.isEmpty(location)) {

            final Request request = new Request.Builder().url(location).build();
            final Response response = httpClient.newCall(request).execute();

            final LoadResult loadResult = new LoadResult();
            loadResult.length = response.body().contentLength();
            loadResult.stream = response.body().byteStream();

            return loadResult;
        }

        // When the service reports the request URL as invalid
        if (result.has("error") && "request_url_invalid".equals(result.optJSONObject("error").optString("code")))
            return new LoadResult(null, 0, false);

        // Other cases
        return null;
    }

    /**
     * Pairs a picture type name with the largest side, in pixels, it is chosen for.
     */
    private static final class ThumbnailSize {
        String name;
        int maxSize;

        private ThumbnailSize(String name, int maxSize) {
            this.name = name;
            this.maxSize = maxSize;
        }
    }
}
