/*
 * Builds one size and file-count summary per TimeFrame for the current account, drops frames with
 * no files, and caches the list for later starts. Each frame runs its own aggregate query over
 * non-folder rows, excluding trashed rows for special account types. The list keeps TimeFrame
 * declaration order.
 */
package com.welnelin.unclouded.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.lastmodified.LastModifiedItem;
import com.welnelin.unclouded.ui.lastmodified.TimeFrame;
import com.welnelin.unclouded.ui.lastmodified.TimeFrameRange;

import java.util.LinkedList;
import java.util.List;

public final class LastModifiedSummaryLoader extends AsyncTaskLoader {
    private final StorageInfo account;
    private List<LastModifiedItem> summaries;
    private boolean showTrashed = false;

    public LastModifiedSummaryLoader(Context context) {
        super(context);
        account = StorageDbManager.getInstance().getAccount();
    }

    @Override public final Object loadInBackground() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        List<LastModifiedItem> modifiedItems = new LinkedList<LastModifiedItem>();
        for (final TimeFrame frame : TimeFrame.values()) {
            TimeFrameRange range = new TimeFrameRange(frame);
            StorageDbManager dbManager = StorageDbManager.getInstance();
            SQLiteDatabase readableDatabase = dbManager.dbHelper.getReadableDatabase();
            // An aggregate without GROUP BY returns a single row, so moveToFirst succeeds even
            // when no rows match, and the count is then 0.
            String[] columns = {"sum(size) as SIZE", "count(_id) as NUM_FILES"};
            String selection = "lastModified < ? AND lastModified > ? AND isFolder = 0";
            if (!showTrashed && StorageModel.isSpecialType(account.type)) {
                selection = "lastModified < ? AND lastModified > ? AND isFolder = 0" + " AND trashed = 0";
            }
            // The bounds are strict: end is bound to "lastModified <" and start to "lastModified
            // >".
            String[] selectionArgs = {"" + range.end, "" + range.start};
            Cursor cursor = readableDatabase.query(account.getUserIdKey(), columns, selection, selectionArgs, null, null, null, null);
            LastModifiedItem item = null;
            if (cursor.moveToFirst()) {
                item = new LastModifiedItem();
                item.timeFrame = frame;
                item.size = cursor.getLong(cursor.getColumnIndex("SIZE"));
                item.fileCount = cursor.getInt(cursor.getColumnIndex("NUM_FILES"));
            }
            // Each frame's cursor is closed before the next frame opens its own.
            cursor.close();
            // Frames with a zero count are skipped; for example, three frames where only one has
            // files yield a one-element list.
            if (item != null && item.fileCount > 0) {
                modifiedItems.add(item);
            }
        }
        summaries = modifiedItems;
        return summaries;
    }

    @Override protected final void onStartLoading() {
        if (summaries == null) {
            forceLoad();
        } else {
            deliverResult(summaries);
        }
    }
}
