/*
 * Supplies search suggestions for a SearchView from the local storage database. The filter query
 * provider searches entries for the typed text and puts a marker row in front of the results, or
 * returns a lone marker row when nothing matches. bindView tells marker rows from file rows by
 * name: one entry starts a full search, one reports no results, and a file row highlights the
 * matched text and opens the file on click.
 */
package com.welnelin.unclouded.ui.search;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.widget.SearchView;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.DbColumns;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.data.FileTypes;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.MainActivity;
import com.welnelin.unclouded.util.FormatUtils;

import java.util.Locale;

public final class SearchSuggestionsAdapter extends android.widget.CursorAdapter {
    /**
     * Last non-empty constraint seen by runQuery; bindView lowercases it, so a filter run has to
     * set it before any row is bound.
     */
    protected String query;
    private FilterQueryProvider queryProvider = new FilterQueryProvider() {
        @Override
        public final Cursor runQuery(final CharSequence constraint) {
            Cursor cursor = null;
            // A null or empty constraint returns a null cursor, which leaves the suggestion list
            // with no rows.
            if (constraint != null && constraint.length() > 0) {
                query = constraint.toString();
                // Asks for the current account's entries matching the query, passing the range
                // "0,10" and the order "size DESC".
                Cursor entryCursor = StorageDbManager
                        .getInstance().searchEntries(StorageDbManager.getInstance().getAccount(),
                                query, "0,10", "size DESC", false);

                // Placeholder rows are recognised by their name when the row is bound
                if (entryCursor != null && entryCursor.getCount() != 0) {
                    // The marker row must match DbColumns.FileColumns.columns in count and order,
                    // because bindView turns it into a FileEntry with cursorToEntry like any file
                    // row; its id is the marker string's hash code.
                    MatrixCursor firstRow = new MatrixCursor(DbColumns.FileColumns.columns);
                    final int ID = "searchmorepesquisamais".hashCode();
                    firstRow.addRow(new Object[]{ID, "searchmorepesquisamais", 0L, 0, null, 0L, 0, 0, 0, 0});
                    // The marker cursor comes first, so the search-more entry heads the list above
                    // the file rows.
                    cursor = new MergeCursor(new Cursor[]{firstRow, entryCursor});
                } else {
                    if (entryCursor != null) {
                        // Closed here because this branch returns only the marker cursor.
                        entryCursor.close();
                    }
                    MatrixCursor nothingFound = new MatrixCursor(DbColumns.FileColumns.columns);
                    final int ID = "nothingfoundsuggestion".hashCode();
                    nothingFound.addRow(new Object[]{ID, "nothingfoundsuggestion", 0L, 0, null, 0L, 0, 0, 0, 0});
                    cursor = nothingFound;
                }
            }
            return cursor;
        }
    };

    private SearchView searchView;

    public SearchSuggestionsAdapter(final Context context, final SearchView searchView) {
        // Starts with no cursor and no auto-requery, so rows appear only after the filter provider
        // returns a cursor.
        super(context, null, false);
        this.searchView = searchView;
        setFilterQueryProvider(queryProvider);
    }

    @Override
    public final View newView(final Context context, final Cursor cursor,
            final ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public final void bindView(final View view, final Context context,
            final Cursor cursor) {
        final FileEntry entry = StorageDbManager.cursorToEntry(cursor);
        TextView text1 = (TextView)view.findViewById(android.R.id.text1);
        TextView text2 = (TextView)view.findViewById(android.R.id.text2);
        ImageView icon = (ImageView)view.findViewById(android.R.id.icon);
        SpannableString spanStr = new SpannableString(entry.name);

        // Both strings are lowercased with Locale.US, so matching ignores case without
        // locale-specific rules.
        String nameLower = entry.name.toLowerCase(Locale.US);
        String queryLower = query.toLowerCase(Locale.US);
        icon.setColorFilter(text2.getTextColors().getDefaultColor());
        if("searchsuggestionsearching".equals(entry.name)) {
            text1.setText(R.string.search_progress);
            com.squareup.picasso.Picasso.with(context).load(R.drawable.ic_search_searchview).into(icon, null);
            text2.setVisibility(View.GONE);
        } else if("nothingfoundsuggestion".equals(entry.name)) {
            text1.setText(R.string.search_no_results);
            com.squareup.picasso.Picasso.with(context).load(R.drawable.ic_search_searchview).into(icon, null);
            text2.setVisibility(View.GONE);
            // A recycled row must not keep the listener of the file it showed before.
            view.setOnClickListener(null);
        } else if("searchmorepesquisamais".equals(entry.name)) {
            text1.setText(String.format(App.context.getString(R.string.search_tip), query));
            com.squareup.picasso.Picasso.with(context).load(R.drawable.ic_search_searchview).into(icon, null);
            text2.setVisibility(View.GONE);
            // Starts MainActivity with ACTION_SEARCH and the current query to show the full
            // results.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.clearFocus();
                    Intent i = new Intent(context, MainActivity.class);
                    i.setAction(Intent.ACTION_SEARCH);
                    i.putExtra("query", query);
                    context.startActivity(i);
                }
            });
        } else {
            // Made visible again because a recycled view may come from a marker row that hid it.
            text2.setVisibility(View.VISIBLE);
            // For example name "Report.pdf" with query "port" gives start 2 and stop 6, which
            // highlights "port"; no match gives -1 and no span is set.
            final int start = nameLower.indexOf(queryLower);
            final int stop = start + queryLower.length();
            if (start != -1) {
                spanStr.setSpan(new TextAppearanceSpan(context,
                        R.style.SearchSpanStyle), start, stop, 0);
            }

            text1.setText(spanStr);
            text2.setText(FormatUtils.formatBytes(entry.size));
            com.squareup.picasso.Picasso.with(context).load(FileTypes.getTypeIcon(entry.fileType)).into(icon,
                    null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.clearFocus();
                    StorageModel.obtainInstance(context).openItem(null, entry, -1, null, null);
                }
            });
        }
    }
}
