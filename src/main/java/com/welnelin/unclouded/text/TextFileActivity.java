/*
 * Shows a remote text file line by line in a list, loading it through a SourceLoader for the URL
 * in the intent and highlighting each line when the file name ends in .java. The loader's result
 * either fills the adapter or, on an error or a null line list, shows a toast and closes the
 * activity. The adapter holds only the current line list, which the loader callbacks set and
 * clear.
 */
package com.welnelin.unclouded.text;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.loader.LoadException;
import com.welnelin.unclouded.loader.LoadResult;
import com.welnelin.unclouded.loader.SourceLoader;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.FormatUtils;

import java.util.LinkedList;
import java.util.List;

public class TextFileActivity extends Activity implements LoaderManager.LoaderCallbacks {

    private String url;
    private TextFileAdapter adapter;

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        // A LoadException is reported as a file too large to read; any other error or a null line
        // list gets the generic download message.
        LoadResult<List<String>> result = (LoadResult<List<String>>) data;
        List<String> lines = result.data;
        CloudException ex = result.error;
        if (ex != null || lines == null) {
            if (ex instanceof LoadException) {
                Toast.makeText(this, "File is too big to read.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Couldn't download text file.", Toast.LENGTH_SHORT).show();
            }
            finish();
            return;
        }
        adapter.setLines(lines);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in effect before any view is
        // created.
        App.applyThemeDefault(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_file);
        url = getIntent().getStringExtra("EXTRA_URL");
        FileEntry file = (FileEntry) getIntent().getSerializableExtra("EXTRA_ITEM");
        // url must be read before this call because onCreateLoader builds the loader from it;
        // initLoader reuses an existing loader with id 6 instead of starting a new one.
        getLoaderManager().initLoader(6, null, this);
        adapter = new TextFileAdapter(this, file);
        getListView().setAdapter(adapter);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter already received a null file here, so without an EXTRA_ITEM the lines show
        // unhighlighted even though the title says source.java.
        if (file == null) {
            file = new FileEntry();
            file.name = "source.java";
            file.size = 2923;
        }
        setTitle(file.name);
        getActionBar().setSubtitle(FormatUtils.formatBytes(file.size));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Dividers are removed so the rows read as continuous text; this repeats on every resume.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }

    private ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }

    @Override
    public Loader<LoadResult<List<String>>> onCreateLoader(final int id, final Bundle args) {
        return new SourceLoader(url, this);
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        // On reset the loader's lines are dropped and getCount reports 0.
        adapter.setLines(null);
    }

    /**
     * Rows for .java files come from the text_file_line layout and get highlighting; other files
     * get a plain TextView per row.
     */
    static final class TextFileAdapter extends BaseAdapter {

        private Activity activity;
        private List<String> lines;
        private FileEntry file;
        private JavaSyntaxHighlighter highlighter;

        public final void setLines(final List<String> lines) {
            this.lines = lines;
            notifyDataSetChanged();
        }

        public TextFileAdapter(final Activity activity, final FileEntry file) {
            this.activity = activity;
            this.file = file;
            this.highlighter = new JavaSyntaxHighlighter(activity);
        }

        @Override
        public final int getCount() {
            return this.lines != null ? this.lines.size() : 0;
        }

        @Override
        public final Object getItem(final int position) {
            // Only called for positions below getCount, so lines is non-null here.
            return this.lines.get(position);
        }

        @Override
        public final long getItemId(final int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent) {
            // The row type depends only on the file, which is fixed for the adapter's lifetime, so
            // a recycled view always matches the branch below.
            if (convertView == null) {
                if (file != null && file.name.endsWith(".java")) {
                    convertView = LayoutInflater.from(this.activity)
                        .inflate(R.layout.text_file_line, parent, false);
                } else {
                    convertView = new TextView(activity);
                }
            }
            final String line = (String) this.getItem(position);

            TextView textView = (TextView) convertView;
            if (file != null && file.name.endsWith(".java")) {
                // Tabs become four spaces before searching, so the span offsets match the text
                // that is displayed.
                String expanded = line.replaceAll("\\t", "    ");
                SpannableString newLine = new SpannableString(expanded);
                // Keywords, then the comment, then strings are added to the same SpannableString,
                // so a keyword inside a comment or string carries more than one style.
                highlighter.applySpan(JavaSyntaxHighlighter.findKeywords(expanded), R.style.java_keyword, newLine);
                // a line comment runs from "//" to the end of the line
                List<JavaSyntaxHighlighter.Range> comments = new LinkedList<>();
                // The first "//" counts even inside a string literal, so a quoted URL starts a
                // comment range.
                int commentStart = expanded.indexOf("//");
                if (commentStart != -1) {
                    comments.add(new JavaSyntaxHighlighter.Range(commentStart, expanded.length()));
                }
                highlighter.applySpan(comments, R.style.java_line_comment, newLine);
                highlighter.applySpan(JavaSyntaxHighlighter.findStrings(expanded), R.style.java_string, newLine);
                textView.setText(newLine, TextView.BufferType.SPANNABLE);
            } else {
                textView.setText(line);
            }

            return convertView;
        }
    }
}
