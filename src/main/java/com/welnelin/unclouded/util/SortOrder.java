/*
 * Sort choices for file lists, mapped both to menu item ids (fromMenuId and toMenuId are inverses)
 * and to SQL ORDER BY fragments. toSqlOrder reads the "sort_folders_first_explorer" preference
 * through App.context on every call. Only the title orders use that preference, prepending
 * "isFolder desc" to them. DUP_BIGGEST and DUP_SMALLEST order by the aggregate SUM(size), so they
 * only make sense in grouped queries.
 */
package com.welnelin.unclouded.util;

import android.preference.PreferenceManager;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.App;

public enum SortOrder {
    SIZE_BIGGEST,
    SIZE_SMALLEST,
    TITLE_ASC,
    TITLE_DESC,
    DATE_NEWEST,
    DATE_OLDEST,
    DUPS_MOST,
    DUPS_LESS,
    DUP_BIGGEST,
    DUP_SMALLEST;

    /**
     * A null order returns null before the preference is read.
     */
    public static String toSqlOrder(SortOrder order) {
        if (order == null) {
            return null;
        }

        // Fallback if no case matches; every constant has its own case, so it is always
        // overwritten.
        String result = "size desc";
        boolean foldersFirst = PreferenceManager.getDefaultSharedPreferences(App.context)
                .getBoolean("sort_folders_first_explorer", false);
        String orderByTitle;
        switch (order) {
            case DATE_NEWEST:
                result = "lastModified desc";
                break;
            case DATE_OLDEST:
                result = "lastModified asc";
                break;
            case SIZE_BIGGEST:
                result = "size desc";
                break;
            case SIZE_SMALLEST:
                result = "size asc";
                break;
            case TITLE_ASC:
                // COLLATE NOCASE makes SQLite compare titles without ASCII case. With the
                // preference on, the result is "isFolder desc, title COLLATE NOCASE asc", so
                // larger isFolder values sort first.
                orderByTitle = "title COLLATE NOCASE asc";
                result = foldersFirst?"isFolder desc, " + orderByTitle:orderByTitle;
                break;
            case TITLE_DESC:
                orderByTitle = "title COLLATE NOCASE desc";
                result = foldersFirst?"isFolder desc, " + orderByTitle:orderByTitle;
                break;
            case DUPS_LESS:
                result = "amount asc";
                break;
            case DUPS_MOST:
                result = "amount desc";
                break;
            case DUP_BIGGEST:
                result = "SUM(size) DESC";
                break;
            case DUP_SMALLEST:
                result = "SUM(size) ASC";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * An unknown id yields null, which toSqlOrder passes through as null.
     */
    public static SortOrder fromMenuId(int id) {

        switch (id) {
            case R.id.orderBySizeBiggest:
                return SIZE_BIGGEST;
            case R.id.orderBySizeSmallest:
                return SIZE_SMALLEST;
            case R.id.orderByTitleAsc:
                return TITLE_ASC;
            case R.id.orderByTitleDesc:
                return TITLE_DESC;
            case R.id.orderByDateOldest:
                return DATE_OLDEST;
            case R.id.orderByDateNewest:
                return DATE_NEWEST;
            case R.id.orderByDupBiggest:
                return DUP_BIGGEST;
            case R.id.orderByDupSmallest:
                return DUP_SMALLEST;
            case R.id.orderByNumDupsMost:
                return DUPS_MOST;
            case R.id.orderByNumDupsLess:
                return DUPS_LESS;
            default:
                return null;
        }
    }

    /**
     * Switching on a null order throws NullPointerException. No current constant reaches the -1
     * default.
     */
    public static int toMenuId(SortOrder order) {
        switch (order) {
            case SIZE_BIGGEST:
                return R.id.orderBySizeBiggest;
            case SIZE_SMALLEST:
                return R.id.orderBySizeSmallest;
            case TITLE_ASC:
                return R.id.orderByTitleAsc;
            case TITLE_DESC:
                return R.id.orderByTitleDesc;
            case DATE_NEWEST:
                return R.id.orderByDateNewest;
            case DATE_OLDEST:
                return R.id.orderByDateOldest;
            case DUP_BIGGEST:
                return R.id.orderByDupBiggest;
            case DUP_SMALLEST:
                return R.id.orderByDupSmallest;
            case DUPS_MOST:
                return R.id.orderByNumDupsMost;
            case DUPS_LESS:
                return R.id.orderByNumDupsLess;
            default:
                return -1;
        }
    }

}
