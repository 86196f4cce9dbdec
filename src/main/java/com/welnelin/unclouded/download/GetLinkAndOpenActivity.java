/*
 * Shows the download layout for one file, fetches its link with DownloadLoader and passes the URL
 * to the app the user picks, without downloading anything itself. onCreate fills in name, size and
 * thumbnail and starts loader 16. onLoadFinished either shows a failure toast or opens a chooser,
 * and finishes the screen in both cases.
 */
package com.welnelin.unclouded.download;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.loader.LoadResult;
import com.welnelin.unclouded.model.HttpRequest;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.FormatUtils;

public class GetLinkAndOpenActivity extends Activity implements LoaderManager.LoaderCallbacks {

    private FileEntry item;

    @Override
    public Loader<LoadResult<HttpRequest>> onCreateLoader(int id, Bundle args) {
        return new DownloadLoader(this, item);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        LoadResult<HttpRequest> result = ((LoadResult<HttpRequest>) data);
        // A fetch error shows only the generic failure text; the CloudException's own message is
        // not added.
        if (result.error != null) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
        } else {
            Intent show = new Intent(Intent.ACTION_VIEW, Uri.parse(result.data.url));
            show = Intent.createChooser(show, "Open " + item.name);
            App.getInstance().inBackground = true;
            startActivity(show);
        }
        finish();
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window is built with it.
        App.applyThemeDefault(this, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        setFinishOnTouchOutside(false);
        ImageView mIvIcon = ((ImageView) findViewById(R.id.downloadIcon));
        TextView mTvTitle = ((TextView) findViewById(R.id.downloadTitle));
        TextView mTvSize = ((TextView) findViewById(R.id.downloadSize));
        TextView mTvStatus = ((TextView) findViewById(R.id.downloadDownloadinStatus));
        mTvStatus.setText(R.string.preparing_);
        item = (FileEntry) getIntent().getSerializableExtra("EXTRA_ITEM");
        mTvTitle.setText(item.name);
        mTvSize.setText(FormatUtils.formatBytes(item.size));
        StorageModel model = StorageModel.getInstance();
        int thumbSize = getResources().getDimensionPixelSize(R.dimen.dp64);
        model.loadThumbnail(item, FileTypes.getTypeIcon(item.fileType), thumbSize, thumbSize, mIvIcon, false, null);
        // After recreation, initLoader reuses the existing loader with id 16, so its stored result
        // is delivered again rather than fetched anew.
        getLoaderManager().initLoader(16, null, this);
    }
}
