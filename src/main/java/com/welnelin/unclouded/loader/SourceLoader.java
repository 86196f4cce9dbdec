/*
 * Loads a text source as a list of lines. A URL parameter is fetched over HTTP with OkHttp, while
 * a null parameter reads the bundled asset source.java. Failures are not thrown out of load; they
 * come back in result.error with no data set.
 */
package com.welnelin.unclouded.loader;

import android.content.Context;

import com.welnelin.unclouded.auth.NoConnectionException;
import com.welnelin.unclouded.ui.App;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

public final class SourceLoader extends ParamDataLoader<String, List<String>> {

    public SourceLoader(String source_url, Context context) {
        super(source_url, context);
    }

    @Override
    protected LoadResult<List<String>> load(String param) {
        return fetchSource(param);
    }

    private static LoadResult<List<String>> fetchSource(String source_url) {
        final OkHttpClient client = new OkHttpClient();

        LoadResult<List<String>> result = new LoadResult<List<String>>();

        InputStream in = null;
        try {
            if(source_url != null) {
                // Only spaces are escaped, so a b.txt becomes a%20b.txt; other characters reach
                // the URL parser unchanged.
                Request request = new Request.Builder()
                        .url(source_url.replaceAll(" ", "%20"))
                        .build();
                Response response = client.newCall(request).execute();
                in = new BufferedInputStream(response.body().byteStream());
            } else {
                in = App.context.getAssets().open("source.java");
            }
            result.data = IOUtils.readLines(in);
        } catch (IOException e) {
            result.error = new NoConnectionException(e);
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            result.error = new LoadException(e);
        } finally {
            IOUtils.closeQuietly(in);
        }

        return result;
    }

}
