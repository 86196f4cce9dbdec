// Stand-in for the Live SDK for Android (never published to Maven): an upload into a folder.
package com.microsoft.live;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONObject;

/**
 * Uploads a stream as a file of a folder: reads the folder's upload_location, then PUTs the bytes
 * to upload_location + file name with the overwrite option.
 */
public class UploadRequest extends ApiRequest {

    private final String filename;
    private final InputStream file;
    private final long length;
    private final OverwriteOption overwrite;

    /** A length below 0 sends the stream chunked. */
    public UploadRequest(LiveConnectSession session, OkHttpClient httpClient, String path, String filename,
                         InputStream file, long length, OverwriteOption overwrite) {
        super(session, httpClient, path);
        LiveConnectUtils.assertNotNullOrEmpty(filename, "filename");
        LiveConnectUtils.assertNotNull(file, "file");
        LiveConnectUtils.assertNotNull(overwrite, "overwrite");
        this.filename = filename;
        this.file = file;
        this.length = length;
        this.overwrite = overwrite;
    }

    @Override
    public String getMethod() {
        return "PUT";
    }

    @Override
    JSONObject execute() throws LiveOperationException {
        JSONObject folder = send("GET", path, null);
        if (folder.has("error")) {
            return folder;
        }
        String location = folder.optString("upload_location");
        if (location.isEmpty()) {
            throw new LiveOperationException("The item at '" + path + "' has no upload_location.");
        }
        String url;
        try {
            url = location + (location.endsWith("/") ? "" : "/")
                    + URLEncoder.encode(filename, "UTF-8").replace("+", "%20")
                    + "?overwrite=" + overwrite.queryValue;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return send("PUT", url, new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public long contentLength() {
                return length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeAll(Okio.source(file));
            }
        });
    }
}
