/*
 * Adapts a database cursor to a fragment pager, where a subclass builds each page's fragment from
 * the cursor row for that page. instantiateItem moves the cursor to the page's row, records the
 * row's _id string against the returned page object, and destroyItem drops that entry again.
 * getItemPosition maps a page object back through its id, using positionIdMap keyed by the id's
 * hash code, and falls back to POSITION_NONE so the pager rebuilds that page. With a null cursor
 * the adapter reports zero pages.
 */
package com.welnelin.unclouded.ui.fullscreen;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import java.util.HashMap;

public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Maps each live page object to the _id of its row; it is filled in instantiateItem and
     * cleared in destroyItem.
     */
    protected HashMap<Object, String> objectIds = new HashMap<Object, String>();

    protected Context context;
    protected Cursor cursor;
    protected int idColumn;
    protected boolean cursorValid;
    protected SparseIntArray positionIdMap;

    public CursorPagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
        super(fm);

        boolean wasValid = false;
        if (cursor != null) {
            wasValid = true;
        }

        this.cursor = cursor;
        this.cursorValid = wasValid;
        this.context = context;
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no _id column; a
        // null cursor leaves the column at -1.
        this.idColumn = wasValid ? cursor.getColumnIndexOrThrow("_id") : -1;
    }

    public final Cursor getCursor() {
        return cursor;
    }

    public abstract Fragment createFragment(Cursor cursor);

    @Override
    public final int getItemPosition(Object object) {
        String id = objectIds.get(object);
        int position;
        if (id != null && positionIdMap != null) {
            // look up the correct position for this id
            position = positionIdMap.get(id.hashCode(), POSITION_NONE);
        } else {
            // either we have no cached ids, or this item's cached id is
            // missing
            position = POSITION_NONE;
        }
        return position;
    }

    @Override
    public final Fragment getItem(int position) {
        // The position argument is not used: instantiateItem has already moved the cursor to the
        // requested row, so createFragment reads the current row.
        return cursorValid ? createFragment(cursor) : null;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        objectIds.remove(object);
        super.destroyItem(container, position, object);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        if (cursorValid) {
            if (cursor.moveToPosition(position)) {
                String id = cursor.getString(idColumn);
                // The superclass calls getItem while the cursor still sits on the row selected
                // just above.
                Object item = super.instantiateItem(container, position);
                objectIds.put(item, id);
                return item;
            } else {
                throw new IllegalStateException("couldn't move cursor to position "
                        + position);
            }
        } else {
            throw new IllegalStateException(
                    "this should only be called when the cursor is valid");
        }
    }

    @Override
    public final int getCount() {
        return cursorValid ? cursor.getCount() : 0;
    }

}
