/*
 * Builds a Dropbox REST URL for an entry and opens it as an HTTP stream for the base loader to
 * decode. openStream picks one of three endpoints: the full file for GIFs, a rendered preview for
 * entries that are neither image nor video, and a sized thumbnail otherwise. The folder part of
 * the URL comes from buildPath, which climbs parent records in the local storage database. The
 * OAuth2 token from the session is appended as a query parameter.
 */
package com.welnelin.unclouded.chrisloading;

import android.widget.ImageView;

import com.welnelin.boxlibrary.util.ProgressListener;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.StorageInfo;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.Locale;

public final class DropboxImageLoader extends ChrisImageLoader {

    private DropboxAPI<AndroidAuthSession> dropboxApi;

    public DropboxImageLoader(
            StorageInfo user,
            DropboxAPI<AndroidAuthSession> dropboxApi,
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
        this.dropboxApi = dropboxApi;
    }

    @Override
    protected final LoadResult openStream() throws Exception {
        // Thumbnail size codes, ordered from smallest to largest; sizeIndex picks one of them by
        // target area.
        String[] sizes = {"xs", "s", "m", "l", "xl"};
        // The product is taken as long so large target sizes cannot overflow int. For 100 by 100
        // the area is 10000, which exceeds 4096 but not 16384, so "m" is chosen.
        long area = (long) width * height;
        int sizeIndex;

        if (area <= 1024) sizeIndex = 0;
        else if (area <= 1024 * 4) sizeIndex = 1;
        else if (area <= 1024 * 16) sizeIndex = 2;
        else if (area <= 1024 * 300) sizeIndex = 3;
        else sizeIndex = 4;

        String url;

        if (isGif) {
            url = com.welnelin.boxlibrary.util.Hosts.url("https://api-content.dropbox.com/1/files/auto/") + DropboxImageLoader.buildPath(source, item) + item.name + "?access_token="
                    + dropboxApi.getSession().getOAuth2AccessToken();
            // Only spaces are escaped; the path and name are otherwise inserted as stored.
            url = url.replaceAll(" ", "%20");
        } else if (item.fileType != FileTypes.typeImage && item.fileType != FileTypes.typeVideo) {
            url = com.welnelin.boxlibrary.util.Hosts.url("https://api-content.dropbox.com/1/previews/auto") + DropboxImageLoader.buildPath(source, item) + item.name + "?access_token="
                    + dropboxApi.getSession().getOAuth2AccessToken();
            url = url.replaceAll(" ", "%20");
        } else {
            String imgsize = sizes[sizeIndex];
            // The .png suffix check ignores case; any other name asks for a jpeg thumbnail.
            String type = item.name.matches(".*\\.[pP][nN][gG]$") ? "png" : "jpeg";
            String accessToken = dropboxApi.getSession().getOAuth2AccessToken();
            url = com.welnelin.boxlibrary.util.Hosts.url("https://api-content.dropbox.com/1/thumbnails/dropbox") + DropboxImageLoader.buildPath(source, item) + item
                    .name + "?size=" + imgsize + "&format=" + type + "&access_token=" + accessToken;
            url = url.replaceAll(" ", "%20");
        }

        Request request = new Request.Builder().url(url).build();
        Response response = httpClient.newCall(request).execute();
        LoadResult result = new LoadResult();
        // Body length and stream are passed on unread for the caller to consume.
        result.length = response.body().contentLength();
        result.stream = response.body().byteStream();
        return result;
    }

    // Builds the parent folder path of the entry by walking up its ancestors
    private static String buildPath(StorageInfo user, FileEntry entry) {
        // The root is recognised by its id, which equals the lowercased root path's hash code as a
        // string; it has no ancestors, so "/" is returned directly.
        if (entry.id.equals(""+PATH.toLowerCase(Locale.US).hashCode())) return PATH;

        FileEntry parent;
        String fullPath = "";
        // Each pass looks up the record named by the current entry's path and prepends its name,
        // stopping when the lookup returns null. With one parent folder "Photos" the result is
        // "/Photos/", which ends in a slash so callers can append the file name.
        while ((parent = StorageDbManager.getInstance().getEntry(user, entry.path)) != null) {
            fullPath = parent.name + "/" + fullPath;
            entry = parent;
        }

        return PATH + fullPath;
    }

    private static final String PATH = "/";
}
