/*
 * Fetches the download link for one file off the main thread and keeps the outcome. A restarted
 * loader hands back the stored LoadResult instead of asking again, and a CloudException is stored
 * in the result's error field rather than thrown.
 */
package com.welnelin.unclouded.download;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.loader.LoadResult;
import com.welnelin.unclouded.model.HttpRequest;
import com.welnelin.unclouded.model.StorageModel;

public final class DownloadLoader extends AsyncTaskLoader {

    private FileEntry item;
    private LoadResult<HttpRequest> result;

    public DownloadLoader(Context context, FileEntry item) {
        super(context);
        this.item = item;
    }

    @Override
    public final Object loadInBackground() {
        return loadResult();
    }

    private LoadResult<HttpRequest> loadResult() {
        result = new LoadResult<>();
        try {
            result.data = StorageModel.getInstance().getLink(item);
        } catch (CloudException e) {
            e.printStackTrace();
            result.error = e;
        }
        return result;
    }

    @Override
    protected final void onStartLoading() {
        // The first start runs loadInBackground; later starts deliver the stored result again,
        // even when it holds an error.
        if (result == null) {
            forceLoad();
        } else {
            deliverResult(result);
        }
    }
}
