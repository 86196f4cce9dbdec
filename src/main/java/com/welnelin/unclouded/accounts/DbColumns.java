/*
 * Lists the column names of the three tables in the storage database: the single metadata row, the
 * accounts table and each per-account file table. AccountColumns and FileColumns both start with
 * BaseColumns._ID.
 */
package com.welnelin.unclouded.accounts;

import android.provider.BaseColumns;

public final class DbColumns {

    public static abstract class MetaColumns {
        public static final String[] columns = new String[] {
                "firstOpen",
                "isPremium",
                "lastSync",
                "failures",
                "userHash",
                "device_type"
        };
    }


    public static abstract class AccountColumns implements BaseColumns {
        /**
         * StorageDatabaseHelper.readAccounts uses this list as its projection. Every name here
         * must exist in storageinfo, so a name added here also needs its column added in onCreate
         * and onUpgrade.
         */
        public static final String[] columns = new String[] {
                _ID,
                "selected",
                "email",
                "type",
                "user",
                "quotaTotal",
                "quotaUsed",
                "changeId",
                "lastSync",
                "accessKey",
                "accessSecret",
                "bytesService"
        };
    }

    public static abstract class FileColumns implements BaseColumns {
        public static final String[] columns = new String[] {
                _ID,
                "title",
                "size",
                "mimeType",
                "parent",
                "lastModified",
                "numChildren",
                "isFolder",
                "storageType",
                "trashed"
        };
    }
}
