package com.welnelin.unclouded.model;

import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.DeviceStorageBase;
import com.welnelin.unclouded.ui.explorer.ExplorerActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentTreeStorageTest extends DeviceStorageBase {

    /** The SD card row of the service list adds the card; its files browse and open like the device's. */
    @Test
    public void addsTheCardFromTheServiceListThenBrowsesAndOpensItsFiles() throws Exception {
        addAccount(6);
        assertEquals(6, StorageDbManager.getInstance().getAccount().type);
        assertEquals(App.context.getString(R.string.external_storage), StorageDbManager.getInstance().getAccount().username);
        File card = new File(StorageDbManager.getInstance().getAccount().email);
        File notes = new File(card, "music/notes.txt");
        FileUtils.writeStringToFile(notes, "la");
        FileUtils.writeStringToFile(new File(card, "song.mp3"), "do re mi");

        ExplorerActivity explorer = explorer("music");
        AbsListView grid = grid(explorer);
        tap(grid, "music");
        waitFor(() -> position(grid, "notes.txt") >= 0);
        tap(grid, "notes.txt");
        Intent chooser = shadowOf(explorer).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(notes), view.getData());

        explorer.onBackPressed();
        waitFor(() -> position(grid, "song.mp3") >= 0);
    }
}
