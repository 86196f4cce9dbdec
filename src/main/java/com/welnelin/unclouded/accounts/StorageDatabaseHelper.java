/*
 * Keeps the on-device SQLite schema for cloud accounts: storageinfo holds one row per account,
 * storagemeta holds one metadata row, and createFileTable builds one file table per account on
 * demand. onCreate builds the two fixed tables. onUpgrade walks version thresholds in order,
 * rebuilding metadata, adding columns, emptying type 0 accounts for a full resync, and finally
 * re-keying accounts and their file tables. The migration helpers re-read rows through
 * readAccounts after each change, so each step sees what the previous one left.
 */
package com.welnelin.unclouded.accounts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.ui.App;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public final class StorageDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade. Each step there is guarded by oldVersion
     * being below a threshold, so a step runs only on upgrades that cross its threshold.
     */
    private static final int DATABASE_VERSION = 65;

    /**
     * App.context must be set before construction, as it is passed straight to SQLiteOpenHelper.
     */
    public StorageDatabaseHelper() {
        super(App.context, "Storage.db", null, DATABASE_VERSION);

    }

    /**
     * Builds one account's file table with the DbColumns.FileColumns columns, plus an index on
     * every column except _id and title. IF NOT EXISTS means repeat calls leave existing tables
     * and indexes as they are. The name is formatted straight into the SQL, so it must be a valid
     * unquoted SQLite identifier.
     */
    public void createFileTable(String table) {
        SQLiteDatabase db = getWritableDatabase();
            db.execSQL(String.format(Locale.US,
                    "CREATE TABLE IF NOT EXISTS %s (_id TEXT PRIMARY KEY,title TEXT,mimeType INTEGER,parent TEXT,size INTEGER,lastModified INTEGER,numChildren INTEGER,isFolder INTEGER,storageType INTEGER,trashed INTEGER )",
                    table));

            db.execSQL(String.format(Locale.US,
                    "create index if not exists parent_index_%s on %s (parent)",
                    table, table));

            db.execSQL(String.format(Locale.US,
                    "create index if not exists category_index_%s on %s (mimeType)",
                    table, table));

            db.execSQL(String.format(Locale.US,
                    "create index if not exists size_index_%s on %s (size)",
                    table, table));

            db.execSQL(String.format(Locale.US,
                    "create index if not exists last_modified_index_%s on %s (lastModified)",
                    table, table));

            db.execSQL(String.format(Locale.US,
                    "create index if not exists num_children_index_%s on %s (numChildren)",
                    table, table));

            db.execSQL(String.format(Locale.US,
                    "create index if not exists isFolder_index_%s on %s (isFolder)",
                    table, table));

            db.execSQL(String.format(Locale.US,
                    "create index if not exists storage_type_index_%s on %s (storageType)",
                    table, table));

            db.execSQL(String.format(Locale.US,
                    "create index if not exists trashed_index_%s on %s (trashed)",
                    table, table));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS storageinfo (_id TEXT PRIMARY KEY,selected INTEGER,type INTEGER,email TEXT,user TEXT,quotaTotal INTEGER,quotaUsed INTEGER,changeId TEXT,lastSync INTEGER,accessKey TEXT,accessSecret TEXT,bytesService TEXT )");
        db.execSQL("CREATE TABLE IF NOT EXISTS storagemeta (firstOpen INTEGER PRIMARY KEY,isPremium INTEGER,lastSync INTEGER,device_type INTEGER,userHash INTEGER,failures INTEGER)");

        // defaultMetaValues gives firstOpen, the primary key, the same fixed value every time, so
        // storagemeta can hold only one row of these defaults.
        db.insert("storagemeta", null, defaultMetaValues());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // A database older than 55 gets the table and row here. Because 55 is also below 58, the
        // next step then drops and rebuilds the table anyway.
        if(oldVersion < 55) {
            db.execSQL("CREATE TABLE IF NOT EXISTS storagemeta (firstOpen INTEGER PRIMARY KEY,isPremium INTEGER,lastSync INTEGER,device_type INTEGER,userHash INTEGER,failures INTEGER)");
            db.insert("storagemeta", null, defaultMetaValues());
        }

        if(oldVersion < 58) {
            db.execSQL("drop table if exists storagemeta");
            db.execSQL("CREATE TABLE IF NOT EXISTS storagemeta (firstOpen INTEGER PRIMARY KEY,isPremium INTEGER,lastSync INTEGER,device_type INTEGER,userHash INTEGER,failures INTEGER)");
            db.insert("storagemeta", null, defaultMetaValues());
        }

        // This must stay ahead of the readAccounts calls below, which select bytesService. On a
        // database older than 45, their query would fail without this column.
        if(oldVersion < 45) {
            db.execSQL("ALTER TABLE storageinfo ADD COLUMN bytesService TEXT");
        }

        // Adds the trashed column to each account's file table, still named by the username key
        // until the step below 65; type 0 accounts are also emptied and their sync cursor reset so
        // they resync in full. An account without a file table is skipped; its table is created
        // with the column when the account is next selected.
        if(oldVersion < 51) {
            List<StorageInfo> infos = StorageDatabaseHelper.readAccounts(db);

            for(StorageInfo info : infos) {
                try {
                    // An ALTER on a table that already has a trashed column also throws, so that
                    // account is skipped the same way, including its reset.
                    db.execSQL("ALTER TABLE " + info.getUsernameKey() + " ADD COLUMN trashed INTEGER");
                    db.execSQL(String.format(Locale.US,
                            "create index if not exists trashed_index_%s on %s (trashed)",
                            info.getUsernameKey(), info.getUsernameKey()));

                    if(info.type == 0) {
                        db.delete(info.getUsernameKey(), null, null);

                        ContentValues values = new ContentValues();
                        values.put("changeId", (String) null);
                        values.put("lastSync", 0l);

                        db.update("storageinfo", values, "_id = ?", new String[] { info.userId });
                    }
                } catch(SQLException ignored) {}
            }
        }

        // Repeats the type 0 emptying and sync reset for databases older than 54, so a database
        // older than 51 goes through it twice. An account whose table is missing throws at the
        // delete and keeps its sync state.
        if(oldVersion < 54) {
            List<StorageInfo> infos = StorageDatabaseHelper.readAccounts(db);

            for(StorageInfo info : infos) {
                try {
                    if(info.type == 0) {
                        db.delete(info.getUsernameKey(), null, null);

                        ContentValues values = new ContentValues();
                        values.put("changeId", (String) null);
                        values.put("lastSync", 0l);

                        db.update("storageinfo", values, "_id = ?", new String[] { info.userId });
                    }
                } catch(SQLException ignored) {}
            }
        }

        // Ids are prefixed first, so the rows that resolveDuplicateTables reads and renames
        // already carry the new ids. keepOneSelected runs last because the drops may remove the
        // selected account.
        if(oldVersion < 65) {
            prefixIdsWithType(db);
            resolveDuplicateTables(db);
            keepOneSelected(db);
        }
    }

    /**
     * Once a username key repeats, the inner loop collects every account with that key, including
     * the first holder, and all of them are dropped. With three accounts sharing a key, both the
     * second and the third collect all three, so the list holds repeats. Dropping again does
     * nothing, because the table drop uses IF EXISTS and the row delete matches no row. The
     * surviving accounts then get their file tables renamed to the user-id key.
     */
    private static void resolveDuplicateTables(SQLiteDatabase db) {
        final List<StorageInfo> duplicates = new LinkedList<StorageInfo>();
        final Set<String> seen = new HashSet<String>();

        final List<StorageInfo> infos = readAccounts(db);
        for (StorageInfo info : infos) {
            if (!seen.add(info.getUsernameKey())) {
                for(StorageInfo duplicate : infos) {
                    if (duplicate.getUsernameKey().equals(info.getUsernameKey())) {
                        duplicates.add(duplicate);
                    }
                }
            }
        }

        for(StorageInfo duplicate : duplicates) {
            dropAccount(duplicate, db);
        }

        final List<StorageInfo> renamedInfos = readAccounts(db);
        for(StorageInfo info : renamedInfos) {
            try {
                // A failed rename, for instance when the account never had a file table, is
                // ignored.
                db.execSQL(String.format(Locale.US, "ALTER TABLE %s RENAME TO %s", info.getUsernameKey(), info.getUserIdKey()));
            } catch(SQLiteException ignored) {}
        }
    }

    /**
     * When no row is selected, marks the first account in readAccounts order (type, then user).
     * Between a type 1 and a type 0 account, the type 0 one is chosen. An empty table or an
     * existing selection leaves everything unchanged.
     */
    private static void keepOneSelected(SQLiteDatabase db) {
        final List<StorageInfo> infos = readAccounts(db);
        boolean selected = false;
        for(StorageInfo info : infos) {
            selected = info.selected || selected;
        }

        if(!selected && infos.size() > 0) {
            StorageInfo info = infos.get(0);

            ContentValues values = new ContentValues();
            values.put("selected", 1);

            db.update("storageinfo", values, "_id = ?", new String[] { info.userId });
        }
    }

    /**
     * Rewrites each _id as the type, an underscore and the old id, so type 2 with id abc becomes
     * 2_abc; the update matches rows on the old id. Any id found on more than one row is removed
     * first, and every row holding it loses both its row and its file table.
     */
    private static void prefixIdsWithType(SQLiteDatabase db) {
        final List<StorageInfo> infos = readAccounts(db);
        final List<StorageInfo> newInfos = new LinkedList<StorageInfo>();

        final Set<String> seen = new HashSet<String>();
        final Set<String> duplicates = new HashSet<String>();
        for(StorageInfo info : infos) {
            if(!seen.add(info.userId)) {
                duplicates.add(info.userId);
            }
        }

        for(StorageInfo info : infos) {
            if(duplicates.contains(info.userId)) {
                dropAccount(info, db);
            } else {
                newInfos.add(info);
            }
        }

        for(StorageInfo info : newInfos) {
            ContentValues values = new ContentValues();
            values.put("_id", info.type + "_" + info.userId);

            db.update("storageinfo", values, "_id = ?", new String[] { info.userId });
        }
    }

    private static void dropAccount(StorageInfo info, SQLiteDatabase db) {
        db.execSQL("drop table if exists " + info.getUsernameKey());
        db.delete("storageinfo", "_id = ?", new String[] { info.userId });
    }

    /**
     * firstOpen gets the same fixed value every time. isPremium, lastSync and userHash are random
     * ints from a new Random, and device_type and failures start at 0.
     */
    private static ContentValues defaultMetaValues() {
        final Random random = new Random();

        ContentValues values = new ContentValues();
        values.put("firstOpen", "off".hashCode());
        values.put("isPremium", random.nextInt());
        values.put("lastSync", random.nextInt());
        values.put("device_type", 0);
        values.put("userHash", random.nextInt());
        values.put("failures", 0);
        return values;
    }

    /**
     * Replaces the default throw on a downgrade. The stored version is then above every threshold
     * in onUpgrade, so no step runs and the data is kept as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Reads every account row, ordered by type then user, into new StorageInfo objects; an empty
     * table gives an empty list. It takes the database as an argument, so upgrade steps can read
     * the database being migrated. selected is true only when the stored value is 1.
     */
    public static List<StorageInfo> readAccounts(SQLiteDatabase db) {
        List<StorageInfo> result = new LinkedList<StorageInfo>();
        Cursor cursor = db.query(
                "storageinfo",
                DbColumns.AccountColumns.columns,
                null,
                null,
                null,
                null,
                "type, user"
        );

        for(boolean haveNext = cursor.moveToFirst(); haveNext; haveNext = cursor.moveToNext()) {
            StorageInfo info = new StorageInfo();
            info.userId = cursor.getString(cursor.getColumnIndex("_id"));
            info.selected = cursor.getInt(cursor.getColumnIndex("selected")) == 1;
            info.email = cursor.getString(cursor.getColumnIndex("email"));
            info.type = cursor.getInt(cursor.getColumnIndex("type"));
            info.username = cursor.getString(cursor.getColumnIndex("user"));
            info.quotaTotal = cursor.getLong(cursor.getColumnIndex("quotaTotal"));
            info.quotaUsed = cursor.getLong(cursor.getColumnIndex("quotaUsed"));
            info.nextCursor = cursor.getString(cursor.getColumnIndex("changeId"));
            info.lastSyncTs = cursor.getLong(cursor.getColumnIndex("lastSync"));
            info.accessKey = cursor.getString(cursor.getColumnIndex("accessKey"));
            info.accessSecret = cursor.getString(cursor.getColumnIndex("accessSecret"));
            info.quotaByService = cursor.getString(cursor.getColumnIndex("bytesService"));
            result.add(info);
        }

        cursor.close();

        return result;
    }
}
