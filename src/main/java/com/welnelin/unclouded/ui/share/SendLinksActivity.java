/*
 * Shows a waiting screen, reusing the file-sending layout, while links are created for shared
 * entries, and closes when a links event arrives on the event bus. The link job is queued only on
 * first creation, and the entries are kept in a static field.
 */
package com.welnelin.unclouded.ui.share;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.task.LinksEvent;
import com.welnelin.unclouded.task.ShareLinksTask;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.ThemedActivity;

import java.util.List;

public class SendLinksActivity extends ThemedActivity {
    private static List<FileEntry> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getEventBus().register(this, "onEvent");

        setContentView(R.layout.activity_send_files);

        if(savedInstanceState == null) {
            items = (List<FileEntry>) getIntent().getSerializableExtra("EXTRA_ITEMS");
            App.getTaskQueue().addJob(new ShareLinksTask(items, StorageModel.getInstance().getAccount()));
        }

        TextView text = (TextView) findViewById(R.id.sendFilesTitle);
        text.setText(R.string.creating_links);
        text = (TextView) findViewById(R.id.sendFilesMessage);
        // The layout's counter line is hidden because there is no per-file count to show here.
        text.setVisibility(View.GONE);
    }

    /**
     * Any LinksEvent closes the screen; nothing checks which job sent it.
     */
    public void onEventMainThread(LinksEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        App.getEventBus().unregister(this);

        super.onDestroy();
    }
}
