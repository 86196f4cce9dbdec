/*
 * Keeps a local SQLite copy of each cloud storage account. The shared "storageinfo" table holds
 * one row per account with quota, sync cursor and credentials, and each account's files sit in
 * their own table named by getUserIdKey(). A lazily created singleton loads the account flagged
 * selected, makes sure its file table and trashed column exist, and caches it. login,
 * switchAccount and removeAccount move the selected flag and announce the change by local
 * broadcast. File entries are written in transactions, optionally on one background executor, and
 * read back as FileEntry lists or cursors for browsing, search, trash and duplicate grouping.
 */
package com.welnelin.unclouded.accounts;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.welnelin.unclouded.auth.StorageFullException;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.data.IssueData;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.FormatUtils;
import com.welnelin.unclouded.util.SortOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton wrapper over the database helper. The cached account is refreshed by setAccount
 * whenever the selected account is loaded, selected or updated.
 */
public final class StorageDbManager {

    /**
     * Has a single thread, so writes queued by writeEntriesAsync run one at a time in the order
     * they were submitted, and a later sync batch never interleaves with an earlier one.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Opens the readable and writable databases that every method below queries.
     */
    public StorageDatabaseHelper dbHelper;
    /**
     * Only setAccount assigns the cached account, and it ignores null. removeAccount is the only
     * place that clears it, once no accounts remain.
     */
    private StorageInfo account;
    /**
     * Set when a write fails with SQLiteFullException; the next writeEntriesAsync call throws it
     * once and clears it.
     */
    private StorageFullException writeException;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static StorageDbManager instance;

    /**
     * Loading the selected account runs setAccount, so building the singleton may create that
     * account's file table or add its trashed column before any caller touches it.
     */
    private StorageDbManager() {
        dbHelper = new StorageDatabaseHelper();

        setAccount(loadSelectedAccount());
    }

    /**
     * Looks the name up in sqlite_master with a bound argument and closes the cursor before
     * returning. No matching row gives false.
     */
    private boolean tableExists(final String table) {
        final SQLiteDatabase mDatabase = dbHelper.getReadableDatabase();
        final Cursor mCursor = mDatabase.rawQuery("SELECT name FROM sqlite_master " +
                "WHERE type='table' AND name = ?", new String[] { table });
        boolean exists = mCursor != null && mCursor.getCount() > 0;
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        return exists;
    }

    private boolean columnExists(final String table, final String column) {
        final SQLiteDatabase mDatabase = dbHelper.getReadableDatabase();
        final Cursor mCursor = mDatabase.rawQuery("pragma table_info(" + table + ")", null);
        boolean exists = false;
        if (mCursor != null && !mCursor.isClosed() && mCursor.getCount() > 0) {
            for (int i = 0; i < mCursor.getCount() && !exists; i++) {
                mCursor.moveToPosition(i);
                int nameIndex = mCursor.getColumnIndex("name");
                if (nameIndex >= 0 && column.equals(mCursor.getString(nameIndex))) {
                    exists = true;
                }
            }
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        return exists;
    }

    /**
     * Caches the account, copies its details into Crashlytics keys so crash reports carry them,
     * then brings the account's file table up to date. Null input changes nothing.
     */
    private void setAccount(final StorageInfo storageInfo) {
        if (storageInfo == null) return;

        account = storageInfo;

        Crashlytics.setString("Storage type", StorageModel.getTypeKey(storageInfo.type));
        Crashlytics.setUserName(storageInfo.username);
        Crashlytics.setUserIdentifier(storageInfo.userId);
        Crashlytics.setUserEmail(storageInfo.email);

        // Free space is total minus used. For example, a quotaTotal of 15000 and a quotaUsed of
        // 4000 logs 11000 bytes, formatted.
        Crashlytics.setString("Free space", FormatUtils.formatBytes(storageInfo.quotaTotal - storageInfo.quotaUsed));
        Crashlytics.setString("Used Space", FormatUtils.formatBytes(storageInfo.quotaUsed));
        Crashlytics.setString("Total space", FormatUtils.formatBytes(storageInfo.quotaTotal));

        Crashlytics.setString("Last sync", FormatUtils.timeAgo(storageInfo.lastSyncTs));
        Crashlytics.setString("Last change ID", storageInfo.nextCursor);

        // A new file table holds no local entries, so lastSync is reset to 0 and changeId to null,
        // and needsSync then reports true. updateAccount reloads the selected account, which
        // re-enters this method; the table exists by then, so this branch is not taken a second
        // time.
        if (!tableExists(account.getUserIdKey())) {
            dbHelper.createFileTable(storageInfo.getUserIdKey());
            final ContentValues mValues = new ContentValues();
            mValues.put("lastSync", 0L);
            mValues.put("changeId", (String) null);
            updateAccount(storageInfo, mValues);
        }

        // older tables lack the trashed column
        if (!columnExists(account.getUserIdKey(), "trashed")) {
            // Rows already present get no value for the new column. The index is named after the
            // account's table so that each file table gets its own index on trashed.
            final SQLiteDatabase mDatabase = dbHelper.getWritableDatabase();
            mDatabase.execSQL("ALTER TABLE " + account.getUserIdKey() + " ADD COLUMN trashed INTEGER");
            mDatabase.execSQL(String.format(Locale.US, "create index if not exists trashed_index_%s on %s (trashed)", account.getUserIdKey(), account.getUserIdKey()));
        }

    }

    /**
     * Synchronized so that two threads making the first call concurrently still end up with one
     * manager.
     */
    public static synchronized StorageDbManager getInstance() {
        if (instance == null) {
            instance = new StorageDbManager();
        }
        return instance;
    }

    /**
     * Returns the cached account, or queries for the selected row when nothing is cached. A row
     * found this way is also cached through setAccount. With no selected row, the result is null.
     */
    public synchronized StorageInfo getAccount() {
        if (account != null)
            return account;
        return loadSelectedAccount();
    }

    /**
     * Reads every account row through the helper, whether or not it is selected.
     */
    public List<StorageInfo> getAccounts() {
        return StorageDatabaseHelper.readAccounts(dbHelper.getReadableDatabase());
    }

    /**
     * Drops the file table and the account row first, so the re-read list no longer contains the
     * removed account. If the removed account was selected and others remain, the first remaining
     * one is switched to. If none remain, the cache is cleared and the empty broadcast is sent.
     * Otherwise only the changed broadcast is sent.
     */
    public void removeAccount(final StorageInfo account) {
        final SQLiteDatabase mDatabase = dbHelper.getWritableDatabase();
        mDatabase.execSQL("drop table if exists " + account.getUserIdKey());
        mDatabase.delete("storageinfo", "_id = ?", new String[] { account.userId });

        final List<StorageInfo> accounts = getAccounts();

        if (account.selected && accounts != null && accounts.size() > 0) {
            switchAccount(accounts.get(0));
        } else {
            if (accounts == null || accounts.size() == 0) {
                this.account = null;
                LocalBroadcastManager.getInstance(App.context).sendBroadcast(new Intent("com.example.unclouded.accounts.empty"));
            } else {
                LocalBroadcastManager.getInstance(App.context).sendBroadcast(new Intent("com.example.unclouded.account.changed"));
            }
        }
    }

    public StorageInfo getAccountById(final String id) {
        return queryAccount("_id = ?", new String[] { id });
    }

    /**
     * Builds a StorageInfo from the first matching row only and returns null when no row matches.
     * The selected flag is stored as 1 or 0, and only 1 maps to true.
     */
    private StorageInfo queryAccount(final String selection, final String[] selectionArgs) {
        final SQLiteDatabase mDatabase = dbHelper.getReadableDatabase();
        final Cursor mCursor = mDatabase.query("storageinfo",
                DbColumns.AccountColumns.columns, selection, selectionArgs, null, null, null);
        StorageInfo account = null;

        if (mCursor.moveToFirst()) {
            account = new StorageInfo();
            account.email = mCursor.getString(mCursor.getColumnIndex("email"));
            account.nextCursor = mCursor.getString(mCursor.getColumnIndex("changeId"));
            account.lastSyncTs = mCursor.getLong(mCursor.getColumnIndex("lastSync"));
            account.quotaTotal = mCursor.getLong(mCursor.getColumnIndex("quotaTotal"));
            account.quotaUsed = mCursor.getLong(mCursor.getColumnIndex("quotaUsed"));
            account.selected = mCursor.getInt(mCursor.getColumnIndex("selected")) == 1;
            account.type = mCursor.getInt(mCursor.getColumnIndex("type"));
            account.userId = mCursor.getString(mCursor.getColumnIndex("_id"));
            account.username = mCursor.getString(mCursor.getColumnIndex("user"));
            account.accessKey = mCursor.getString(mCursor.getColumnIndex("accessKey"));
            account.accessSecret = mCursor.getString(mCursor.getColumnIndex("accessSecret"));
            account.quotaByService = mCursor.getString(mCursor.getColumnIndex("bytesService"));
        }

        mCursor.close();

        return account;
    }

    /**
     * Picks the first row with selected = 1 and caches it via setAccount. A null result leaves the
     * existing cache as it was.
     */
    private synchronized StorageInfo loadSelectedAccount() {
        StorageInfo storageInfo = queryAccount("selected = 1", null);

        setAccount(storageInfo);
        return storageInfo;
    }

    /**
     * Writes every account field. It accepts an already open database so it can join the caller's
     * transaction, as insertEntries does when saving the sync cursor. Passing null uses the
     * helper's writable database.
     */
    public void saveAccount(final StorageInfo storageInfo, final SQLiteDatabase db) {
        final ContentValues mValues = new ContentValues();
        mValues.put("accessKey", storageInfo.accessKey);
        mValues.put("accessSecret", storageInfo.accessSecret);
        mValues.put("email", storageInfo.email);
        mValues.put("bytesService", storageInfo.quotaByService);
        mValues.put("changeId", storageInfo.nextCursor);
        mValues.put("lastSync", storageInfo.lastSyncTs);
        mValues.put("quotaTotal", storageInfo.quotaTotal);
        mValues.put("quotaUsed", storageInfo.quotaUsed);
        mValues.put("user", storageInfo.username);
        mValues.put("selected", storageInfo.selected ? 1 : 0);
        mValues.put("type", storageInfo.type);
        mValues.put("_id", storageInfo.userId);

        final SQLiteDatabase dB;
        if (db == null) {
            dB = dbHelper.getWritableDatabase();
        } else {
            dB = db;
        }

        // Updates the row keyed by userId first and falls back to insert only when no row matched.
        // CONFLICT_REPLACE overwrites any row the insert collides with.
        boolean success = dB.update("storageinfo", mValues,
                "_id = ?", new String[] { storageInfo.userId }) > 0;
        if (!success) {
            dB.insertWithOnConflict("storageinfo", null, mValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Applies only the given columns. A null userId skips the update and goes straight to insert.
     * Afterwards it reloads the selected account so the cache reflects the write. Returns true if
     * the update touched a row or the insert did not return -1.
     */
    public boolean updateAccount(final StorageInfo storageInfo, final ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean success;
        success = storageInfo.userId != null && db.update("storageinfo", values,
                "_id = ?", new String[] { storageInfo.userId }) > 0;
        if (!success) {
            success = db.insertWithOnConflict("storageinfo", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) != -1;
        }
        loadSelectedAccount();
        return success;
    }

    /**
     * Marks the account selected, inserts it only if its id is new, and ensures its file table
     * exists. selectAccount then clears the flag on every other row before the login-finished
     * broadcast is sent.
     */
    public void login(final StorageInfo account) {
        account.selected = true;
        if (!accountExists(account)) {
            insertAccount(account);
        }
        if (!tableExists(account.getUserIdKey())) {
            dbHelper.createFileTable(account.getUserIdKey());
        }
        selectAccount(account);

        LocalBroadcastManager.getInstance(App.context).sendBroadcast(new Intent("StorageDbManager.ACTION_LOGIN_FINISHED"));
    }

    /**
     * Replaces the StorageModel instance before broadcasting, so listeners reacting to the change
     * already see a model built for the new account.
     */
    public void switchAccount(final StorageInfo account) {
        account.selected = true;
        selectAccount(account);

        StorageModel.setInstance(StorageModel.createWithAccount(App.context, account));

        LocalBroadcastManager.getInstance(App.context).sendBroadcast(new Intent("com.example.unclouded.account.changed"));
    }

    /**
     * Runs two updates in order. The first clears selected on every row, and the second sets it on
     * this id, which leaves at most one selected row. Reversing the order would clear the new
     * selection too.
     */
    private void selectAccount(final StorageInfo account) {
        final ContentValues values = new ContentValues();
        values.put("selected", 0);

        dbHelper.getWritableDatabase().update("storageinfo", values, null, null);

        final ContentValues values2 = new ContentValues();
        values2.put("selected", 1);

        final String selection = "_id = ?";
        dbHelper.getWritableDatabase().update("storageinfo", values2, selection, new String[] { account.userId });

        setAccount(account);
    }

    /**
     * Only the id is bound; the table and column names are fixed strings formatted into the SQL.
     */
    public boolean accountExists(final StorageInfo account) {
        final Cursor mCursor = dbHelper.getReadableDatabase().rawQuery(String.format(Locale.US, "select * from %s where %s = ?", "storageinfo", "_id"), new String[] { account.userId });
        final boolean exists = mCursor.getCount() > 0;
        mCursor.close();
        return exists;
    }

    /**
     * Always stores selected = 1, whatever account.selected says, and does not clear other rows.
     * login follows it with selectAccount to restore a single selected row. Returns false only if
     * the insert returns -1.
     */
    public boolean insertAccount(final StorageInfo account) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        final ContentValues values = new ContentValues();
        values.put("email", account.email);
        values.put("selected", 1);
        values.put("type", account.type);
        values.put("_id", account.userId);
        values.put("quotaTotal", account.quotaTotal);
        values.put("quotaUsed", account.quotaUsed);
        values.put("user", account.username);
        values.put("changeId", account.nextCursor);
        values.put("lastSync", account.lastSyncTs);
        values.put("accessKey", account.accessKey);
        values.put("accessSecret", account.accessSecret);
        values.put("bytesService", account.quotaByService);

        return db.insertWithOnConflict("storageinfo", null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * Throws a full-storage error recorded by an earlier background write, clearing it first so it
     * is thrown once. A failure in the batch queued now only surfaces on a later call. For
     * example, if batch A fills the disk, the call for batch B throws and B is never queued, while
     * the call for batch C proceeds.
     */
    public void writeEntriesAsync(final StorageInfo account, final String nextCursor, final List<FileEntry> list) throws StorageFullException {
        if (writeException != null) {
            final StorageFullException e = writeException;
            writeException = null;
            throw e;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writeEntries(account, nextCursor, list);
                } catch (final StorageFullException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * With a null database it opens the writable one and owns the transaction. Recursive calls
     * pass that database down, so a folder's whole subtree is deleted inside the same transaction
     * and only the outermost call commits. Children are looked up including trashed ones, and they
     * are removed before the folder's own row.
     */
    public void deleteEntries(final StorageInfo account, final List<FileEntry> entries, SQLiteDatabase dB) {
        boolean transaction = false;
        if (dB == null) {
            transaction = true;
            dB = dbHelper.getWritableDatabase();
            dB.beginTransaction();
        }
        for (final FileEntry fileEntry : entries) {
            if (fileEntry.isFolder) {
                final List<FileEntry> entriesToDelete = getChildren(account, fileEntry.id, true);
                deleteEntries(account, entriesToDelete, dB);
            }
            final String id = fileEntry.id;

            final SQLiteDatabase db = dB == null ? dbHelper.getWritableDatabase() : dB;
            db.delete(account.getUserIdKey(), "_id = ?", new String[] { id });
        }
        if (transaction) {
            dB.setTransactionSuccessful();
            dB.endTransaction();
        }
    }

    /**
     * Skips null ids. If any delete throws, the exception is printed and the transaction ends
     * without being marked successful, so all deletions in the list roll back.
     */
    public void deleteEntriesById(final StorageInfo account, final List<String> ids) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (final String id : ids) {
                if (id != null) {
                    db.delete(account.getUserIdKey(), "_id = ?", new String[] { id });
                }
            }

            db.setTransactionSuccessful();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes only the rows with these ids. Unlike deleteEntries, it does not descend into
     * folders.
     */
    public void removeEntries(final StorageInfo account, final List<FileEntry> entries) {
        final List<String> ids = new LinkedList<String>();
        for (final FileEntry entry : entries) {
            ids.add(entry.id);
        }
        deleteEntriesById(account, ids);
    }

    /**
     * Removes every file row but keeps the table, so later writes still have somewhere to go.
     */
    public void deleteAllEntries(final StorageInfo account) {
        dbHelper.getWritableDatabase().delete(account.getUserIdKey(), null, null);
    }

    /**
     * Removes rows whose trashed value is positive; rows holding 0 or no value stay.
     */
    public void emptyTrash(final StorageInfo account) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(account.getUserIdKey(), "trashed > 0", null);
    }

    /**
     * Synchronous path: the list is converted to an array to fit insertEntries' varargs, and any
     * failure is reported through its return value and writeException.
     */
    public void writeEntries(final StorageInfo account, final String nextCursor, final List<FileEntry> entries) throws StorageFullException {
        insertEntries(account, nextCursor, entries.toArray(new FileEntry[entries.size()]));
    }

    /**
     * Updates only the parent column, and all updates share one transaction, so an exception rolls
     * back every entry.
     */
    public void setParent(final StorageInfo account, final List<FileEntry> entries, final String parent) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        String newParent = parent;
        try {
            for (final FileEntry entry : entries) {
                // When parent is null, each entry goes back under its own path.
                if (parent == null) {
                    newParent = entry.path;
                }
                final ContentValues values = new ContentValues();
                values.put("parent", newParent);
                db.update(account.getUserIdKey(), values, "_id = ?", new String[]{entry.id});
            }
            db.setTransactionSuccessful();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets size to 0 for every id within one transaction; an exception rolls all of them back.
     */
    public void resetSizes(final StorageInfo account, final Collection<String> ids) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (final String id : ids) {
                final ContentValues values = new ContentValues();
                values.put("size", 0);
                db.update(account.getUserIdKey(), values, "_id = ?", new String[]{ id});
            }
            db.setTransactionSuccessful();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies each entry's size and child count into the size and numChildren columns. All updates
     * commit together or not at all.
     */
    public void updateSizes(final StorageInfo account, final List<FileEntry> span) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (final FileEntry entry : span) {
                final ContentValues values = new ContentValues();
                values.put("size", entry.size);
                values.put("numChildren", entry.childCount);

                db.update(account.getUserIdKey(), values, "_id = ?", new String[]{entry.id});
            }

            db.setTransactionSuccessful();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes the entries and the new sync cursor in one transaction, so the stored cursor advances
     * only if the entries commit. Null entries are skipped, and a row with an existing _id is
     * replaced. An insert returning -1 makes the result false, but the rest still commit.
     * SQLiteFullException rolls everything back, records writeException and returns false instead
     * of throwing.
     */
    public boolean insertEntries(final StorageInfo account, final String nextCursor, final FileEntry... list) throws StorageFullException {
        final long start = System.currentTimeMillis();

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        boolean success = true;
        try {
            for (final FileEntry fileEntry : list) {
                if (fileEntry != null) {
                    final ContentValues mValues = new ContentValues();
                    mValues.put("_id", fileEntry.id);
                    mValues.put("title", fileEntry.name);
                    mValues.put("mimeType", fileEntry.fileType);
                    mValues.put("parent", fileEntry.path);
                    mValues.put("size", fileEntry.size);
                    mValues.put("lastModified", fileEntry.timestamp);
                    // Stored as a folder when either the type says folder or the entry's own flag
                    // is set. cursorToEntry applies the same either-or rule when reading.
                    mValues.put("isFolder", fileEntry.fileType == FileTypes.typeFolder || fileEntry.isFolder ? 1 : 0);
                    mValues.put("storageType", account.type);
                    // The trashed column takes the entry's sortOrder, and cursorToEntry reads
                    // trashed back into sortOrder, so the two round-trip.
                    mValues.put("trashed", fileEntry.sortOrder);

                    if (db.insertWithOnConflict(account.getUserIdKey(), null, mValues, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                        success = false;
                    }
                }
            }
            // A null cursor leaves both the stored cursor and the account object unchanged.
            if (nextCursor != null) {
                account.nextCursor = nextCursor;
                saveAccount(account, db);
            }
            db.setTransactionSuccessful();
        } catch (final SQLiteFullException e) {
            e.printStackTrace();
            success = false;
            this.writeException = new StorageFullException(e);
        } finally {
            db.endTransaction();
        }
        final long end = System.currentTimeMillis();
        // Elapsed milliseconds divided by 1000.0; for example, 1250 ms prints 1.25 seconds.
        System.out.println("Time to write to DB: " + (end - start) / 1000.0 + " seconds");
        return success;
    }

    /**
     * The column and the where clause are pasted into the SQL, and the WHERE keyword is always
     * present, so where must be a non-empty expression. The sum stays 0 if the cursor returns no
     * row.
     */
    public long sumColumn(final StorageInfo account, final String column, final String where) {
        final SQLiteDatabase mDatabase = dbHelper.getReadableDatabase();
        final Cursor cursor = mDatabase.rawQuery(String.format(Locale.US, "select sum(%s) from %s where %s", column, account.getUserIdKey(), where), null);
        long sum = 0;
        if (cursor.moveToFirst()) {
            sum = cursor.getLong(0);
        }
        cursor.close();
        return sum;
    }

    /**
     * count(column) counts only rows where that column is non-null. The same formatting rule as
     * sumColumn applies to where.
     */
    public int countColumn(final StorageInfo account, final String column, final String where) {
        final SQLiteDatabase mDatabase = dbHelper.getReadableDatabase();
        final Cursor cursor = mDatabase.rawQuery(String.format(Locale.US, "select count(%s) from %s where %s", column, account.getUserIdKey(), where), null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Unsorted variant; lookTrash decides whether trashed rows are included.
     */
    public List<FileEntry> getChildren(final StorageInfo account, final String path, final boolean lookTrash) {
        return getChildren(account, path, null, lookTrash);
    }

    public List<FileEntry> getChildren(final StorageInfo account, final String path,
                                       final String sortOrder, final boolean lookTrash) {
        return queryChildren(account, path, sortOrder, false, lookTrash);
    }

    /**
     * The path is matched against the parent column, so the result lists the direct children of
     * that folder. justFolders adds a mimeType test. The trashed = 0 filter applies only to
     * accounts whose type isSpecialType reports true, and only when lookTrash is false.
     */
    public List<FileEntry> queryChildren(final StorageInfo account, final String path,
                                         final String currentSortOrder, final boolean justFolders, final boolean lookTrash) {
        String where;

        String[] args = new String[]{ path };
        if (justFolders) {
            where = "parent = ? AND " +
                    "mimeType = " + FileTypes.typeFolder;
        } else {
            where = "parent = ?";
        }
        if (!lookTrash && StorageModel.isSpecialType(account.type)) {
            where += " AND trashed = 0";
        }

        return queryEntryList(account, where, args, currentSortOrder);
    }

    /**
     * Row values must follow the order of DbColumns.FileColumns.columns. The cursor is moved to
     * its first row before being returned, so callers can read it without moving it themselves.
     */
    public static Cursor toCursor(final List<FileEntry> entries) {
        final MatrixCursor cursor = new MatrixCursor(DbColumns.FileColumns.columns);
        for (final FileEntry entry : entries) {
            cursor.addRow(new Object[] { entry.id, entry.name, entry.size, entry.fileType, entry.path, entry.timestamp, entry.childCount, entry.isFolder ? 1 : 0, entry.depth, entry.sortOrder });
        }
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Also true after a new file table resets lastSync to 0, because any value below 1 counts as
     * never synced.
     */
    public static boolean needsSync(final StorageInfo account) {
        return account == null || account.lastSyncTs < 1;
    }

    /**
     * Reads the row the cursor is already on, so the caller must position it first. A null or
     * closed cursor yields null. depth is taken from storageType and sortOrder from trashed.
     */
    public static FileEntry cursorToEntry(final Cursor cursor) {
        FileEntry fileEntry = null;
        if (cursor != null && !cursor.isClosed()) {
            fileEntry = new FileEntry();
            fileEntry.id = cursor.getString(cursor.getColumnIndex("_id"));
            fileEntry.fileType = cursor.getInt(cursor.getColumnIndex("mimeType"));
            fileEntry.path = cursor.getString(cursor.getColumnIndex("parent"));
            fileEntry.size = cursor.getLong(cursor.getColumnIndex("size"));
            fileEntry.name = cursor.getString(cursor.getColumnIndex("title"));
            fileEntry.timestamp = cursor.getLong(cursor.getColumnIndex("lastModified"));
            fileEntry.childCount = cursor.getInt(cursor.getColumnIndex("numChildren"));
            fileEntry.isFolder = fileEntry.fileType == FileTypes.typeFolder || cursor.getInt(cursor.getColumnIndex("isFolder")) != 0;
            fileEntry.depth = cursor.getInt(cursor.getColumnIndex("storageType"));
            fileEntry.sortOrder = cursor.getInt(cursor.getColumnIndex("trashed"));
        }
        return fileEntry;
    }

    /**
     * Visits each row by position. A null or closed cursor gives an empty list, never null.
     */
    public static List<FileEntry> cursorToEntries(final Cursor cursor) {
        final List<FileEntry> list = new ArrayList<FileEntry>();
        for (int i = 0; cursor != null && !cursor.isClosed() && i < cursor.getCount(); ++i) {
            cursor.moveToPosition(i);
            final FileEntry fileEntry = cursorToEntry(cursor);
            list.add(fileEntry);
        }
        return list;
    }

    /**
     * Empty or null text returns null without querying. Text starting with a dot becomes a suffix
     * pattern, so ".pdf" becomes "%.pdf"; other text is wrapped, so "report" becomes "%report%".
     * The cursor comes back on its first row, and the caller must close it.
     */
    public Cursor searchEntries(final StorageInfo account, final String text, final String limit, final String sortOrderString, final boolean displayTrash) {
        Cursor cursor = null;
        if (!TextUtils.isEmpty(text)) {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            String selection = "title" + " LIKE ?";
            String searchString = text.trim();
            if (searchString.matches("\\..*")) {
                searchString = "%" + searchString;
            } else {
                searchString = "%" + searchString + "%";
            }

            if (!displayTrash && StorageModel.isSpecialType(account.type)) {
                selection += " AND trashed = 0";
            }
            final String[] selectionArgs = { searchString };

            cursor = db.query(account.getUserIdKey(), DbColumns.FileColumns.columns, selection, selectionArgs, null, null, sortOrderString, limit);

            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }

    /**
     * Returns null when the account is null. A non-null cursor belongs to the caller, who must
     * close it.
     */
    private Cursor queryEntries(final StorageInfo account, final String where, final String[] args, final String sortOrder) {

        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = null;

        if (account != null) {
            cursor = db.query(account.getUserIdKey(), DbColumns.FileColumns.columns, where, args, null, null, sortOrder);
        }
        return cursor;
    }

    /**
     * Collects every row and always closes the cursor. With no cursor or no rows, the list is
     * empty.
     */
    private List<FileEntry> queryEntryList(final StorageInfo account, final String where, final String[] args, final String sortOrder) {
        final Cursor cursor = queryEntries(account, where, args, sortOrder);
        final List<FileEntry> entries = new ArrayList<FileEntry>();

        boolean success = cursor != null && !cursor.isClosed() && cursor.moveToFirst();
        while (success) {
            entries.add(cursorToEntry(cursor));
            success = cursor.moveToNext();
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return entries;
    }

    private List<FileEntry> findEntries(final StorageInfo account, final String where, final String[] args) {
        return queryEntryList(account, where, args, null);
    }

    /**
     * The title is bound but the size is inlined as a number. Only the two date orders are
     * applied; any other order passes null, which leaves the order unset. The caller must close
     * the returned cursor.
     */
    public Cursor findDuplicates(final StorageInfo account, final String title, final long size, final boolean displayTrash, final SortOrder sortOrder) {
        String where = "title = ?" + " AND " + "size = " + size;

        if (!displayTrash && StorageModel.isSpecialType(account.type)) {
            where += " AND trashed = 0";
        }

        String sortOrderString = null;
        if (sortOrder != null && (sortOrder == SortOrder.DATE_NEWEST || sortOrder == SortOrder.DATE_OLDEST)) {
            sortOrderString = SortOrder.toSqlOrder(sortOrder);
        }

        return queryEntries(account, where, new String[]{ title }, sortOrderString);
    }

    /**
     * Returns the entry only when exactly one row matches; no match gives null.
     */
    public FileEntry getEntry(final StorageInfo account, final String id) {
        final List<FileEntry> entries = findEntries(account, "_id = ?", new String[]{ id });
        if (entries != null && entries.size() == 1) {
            return entries.get(0);
        }
        return null;
    }

    /**
     * COLLATE NOCASE makes the title compare ignore case, so "Photos" matches an existing "photos"
     * in the same parent.
     */
    public boolean hasChild(final StorageInfo account, final String parent, final String title) {
        final List<FileEntry> entries = findEntries(account, "parent = ? AND "
                + "title = ? COLLATE NOCASE", new String[]{ parent, title });
        return entries != null && entries.size() > 0;
    }

    /**
     * Changes only the title column; parent and the other fields keep their values.
     */
    public void renameEntry(final StorageInfo account, final FileEntry entry, final String name) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final ContentValues vals = new ContentValues();
        vals.put("title", name);
        db.update(account.getUserIdKey(), vals, "_id = ?", new String[]{ entry.id });
    }

    /**
     * Matches rows whose trashed value is exactly 1.
     */
    public Cursor getTrashed(final StorageInfo account, final String sortOrderString) {
        return queryEntries(account, "trashed = 1", null, sortOrderString);
    }

    /**
     * One ContentValues object is reused, and each put replaces the previous trashed value before
     * that entry's update. For example, trashed 1 marks every entry, while -1 writes each entry's
     * own sortOrder back. Null entries are skipped.
     */
    public void setTrashed(final StorageInfo account, final List<FileEntry> entries, final int trashed) {
        final ContentValues vals = new ContentValues();

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (final FileEntry entry : entries) {
                if (entry != null) {
                    // -1 keeps each entry's own trashed state
                    vals.put("trashed", trashed == -1 ? entry.sortOrder : trashed);
                    db.update(account.getUserIdKey(), vals, "_id = ?", new String[]{ entry.id });
                }
            }
            db.setTransactionSuccessful();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        db.endTransaction();
    }

    /**
     * Depth-first and pre-order: each folder is added before its contents, and trashed children
     * are included. For example, [A], where folder A holds b and c, gives [A, b, c].
     */
    public List<FileEntry> getAllDescendants(final StorageInfo account, final List<FileEntry> folders) {
        final List<FileEntry> descendants = new LinkedList<FileEntry>();

        for (final FileEntry folder : folders) {
            descendants.add(folder);
            if (folder.isFolder) {
                descendants.addAll(getAllDescendants(account, getChildren(account, folder.id, true)));
            }
        }

        return descendants;
    }

    /**
     * Reads firstOpen from the first storagemeta row. With no row, the hash of "off" is returned.
     */
    public int getLockType() {
        // default when there is no meta row yet
        int lockType = "off".hashCode();
        final Cursor metaCursor = dbHelper.getReadableDatabase().query("storagemeta", DbColumns.MetaColumns.columns, null, null, null, null, null);

        if (metaCursor == null || metaCursor.isClosed() || metaCursor.getCount() == 0) {
            if (metaCursor != null && !metaCursor.isClosed()) {
                metaCursor.close();
            }
        } else {
            metaCursor.moveToFirst();
            lockType = metaCursor.getInt(metaCursor.getColumnIndex("firstOpen"));
            metaCursor.close();
        }

        return lockType;
    }

    /**
     * False when there is no meta row; otherwise the stored value is compared against the hash of
     * "off".
     */
    public boolean isLockSet() {
        boolean lockSet = false;
        final Cursor metaCursor = dbHelper.getReadableDatabase().query("storagemeta", DbColumns.MetaColumns.columns, null, null, null, null, null);

        if (metaCursor == null || metaCursor.isClosed() || metaCursor.getCount() == 0) {
            if (metaCursor != null && !metaCursor.isClosed()) {
                metaCursor.close();
            }
        } else {
            metaCursor.moveToFirst();
            final int lockType = metaCursor.getInt(metaCursor.getColumnIndex("firstOpen"));
            metaCursor.close();

            // Any stored value other than the "off" hash counts as a lock being set.
            lockSet = "off".hashCode() != lockType;
        }

        return lockSet;
    }

    /**
     * Update only, with no insert, so nothing is stored when storagemeta has no row. lockType goes
     * to firstOpen and lockHash to isPremium.
     */
    public void saveMeta(final int lockType, final int lockHash) {
        final ContentValues values = new ContentValues();
        values.put("firstOpen", lockType);
        values.put("isPremium", lockHash);
        dbHelper.getWritableDatabase().update("storagemeta", values, null, null);
    }

    /**
     * Compares against the isPremium column of the first meta row; with no row, the result is
     * false.
     */
    public boolean matchesLockHash(final int lockHash) {
        boolean matches = false;
        final Cursor metaCursor = dbHelper.getReadableDatabase().query("storagemeta", DbColumns.MetaColumns.columns, null, null, null, null, null);

        if (metaCursor == null || metaCursor.isClosed() || metaCursor.getCount() == 0) {
            if (metaCursor != null && !metaCursor.isClosed()) {
                metaCursor.close();
            }
        } else {
            metaCursor.moveToFirst();
            final int storedHash = metaCursor.getInt(metaCursor.getColumnIndex("isPremium"));
            metaCursor.close();

            matches = storedHash == lockHash;
        }

        return matches;
    }

    /**
     * Groups non-folder rows of positive size by title and size, and keeps groups with more than
     * one row. The limit string is offset then count, so start 20 and end 40 give "20,20": skip 20
     * groups and return the next 20. The _id, parent and mimeType values come from one row of each
     * group. Each group's files are then fetched with findDuplicates.
     */
    public List<IssueData> getDuplicateGroups(final StorageInfo account, final SortOrder sortOrder, final int start, final int end) {
        final String orderBy = SortOrder.toSqlOrder(sortOrder);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = new String[] { "_id", "parent", "title", "mimeType", "COUNT(*) AS amount", "SUM(size) AS totalSize" };
        String where = "isFolder = 0 AND size > 0";

        if (StorageModel.isSpecialType(account.type)) {
            where += " AND trashed = 0";
        }

        String groupBy = "title, size";
        String having = "COUNT(*) > 1";
        String limit = start + "," + (end - start);

        Cursor cursor = db.query(account.getUserIdKey(), columns, where, null, groupBy, having, orderBy, limit);
        final List<IssueData> groups = new ArrayList<IssueData>();

        if (cursor != null && !cursor.isClosed()) {
            final int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                if (cursor.moveToPosition(i)) {
                    IssueData group = new IssueData();
                    group.fileCount = cursor.getInt(cursor.getColumnIndex("amount"));
                    group.title = cursor.getString(cursor.getColumnIndex("title"));
                    group.totalSize = cursor.getLong(cursor.getColumnIndex("totalSize"));
                    group.fileType = cursor.getInt(cursor.getColumnIndex("mimeType"));
                    group.id = cursor.getString(cursor.getColumnIndex("_id"));
                    group.parent = cursor.getString(cursor.getColumnIndex("parent"));
                    // Every row in a group shares one size, so the total divided by the count
                    // recovers it. For example, 3 files totalling 3000 give 1000. HAVING ensures
                    // the count is at least 2, so there is never a division by zero.
                    long singleSize = group.totalSize / group.fileCount;
                    // Passing false for displayTrash excludes trashed rows on special-type
                    // accounts, matching the filter used for the grouping itself.
                    Cursor groupCursor = findDuplicates(account, group.title, singleSize, false, sortOrder);
                    List<FileEntry> duplicates = cursorToEntries(groupCursor);
                    if (groupCursor != null && !groupCursor.isClosed()) {
                        groupCursor.close();
                    }
                    group.files = duplicates;
                    groups.add(group);
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return groups;
    }

}
