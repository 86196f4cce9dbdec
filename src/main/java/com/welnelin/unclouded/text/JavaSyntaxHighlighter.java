/*
 * Finds character ranges of keywords and double-quoted strings in one line of Java source and
 * styles those ranges of a Spannable with text appearances. Matching is plain substring search, so
 * a keyword inside a longer word, such as "int" in "print", is marked as well.
 */
package com.welnelin.unclouded.text;

import android.app.Activity;
import android.text.Spannable;
import android.text.style.TextAppearanceSpan;

import com.welnelin.unclouded.R;

import java.util.LinkedList;
import java.util.List;

/** Provides syntax highlighting for java sources */
public final class JavaSyntaxHighlighter {

    /**
     * Each keyword is searched separately, so findKeywords returns ranges grouped by keyword
     * rather than sorted by position.
     */
    protected static final String[] KEYWORDS = new String[] {"import", "package",
            "public", "protected", "private", "class", "final", "static", "new", "void",
            "boolean", "short", "char", "int", "long", "float", "double", "if", "while", "for",
            "goto"};
    private Activity activity;

    protected TextAppearanceSpan keywordSpan;
    protected TextAppearanceSpan commentSpan;

    public JavaSyntaxHighlighter(Activity activity) {
        this.activity = activity;
        keywordSpan = new TextAppearanceSpan(activity, R.style.java_keyword);
        commentSpan = new TextAppearanceSpan(activity, R.style.java_line_comment);
    }

    /**
     * A new span is made for each range because one span object can sit on a Spannable only once;
     * setting it again would move it to the last range. span is a style resource id.
     */
    final void applySpan(final List<Range> ranges, final int span, final Spannable spannable) {
        for (final Range r : ranges) {
            spannable.setSpan(new TextAppearanceSpan(activity, span), r.start, r.end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    static List<Range> findKeywords(final String line) {
        final List<Range> occurrences = new LinkedList<>();
        for (final String keyword : KEYWORDS) {
            occurrences.addAll(findOccurrences(keyword, line));
        }
        return occurrences;
    }

    /**
     * Searches for keyword inside line. The next search starts one past the match end, so an occurrence
     * beginning right after a previous one is missed; for example "intint" yields only [0,3).
     */
    private static List<Range> findOccurrences(final String keyword, final String line) {
        final List<Range> ranges = new LinkedList<>();
        int last = line.indexOf(keyword);
        while (last != -1) {
            Range e = new Range();
            e.start = last;
            e.end = last + keyword.length();
            ranges.add(e);
            last = line.indexOf(keyword, e.end + 1);
        }
        return ranges;
    }

    /**
     * Pairs quotes from left to right, giving an end-exclusive range that includes both quotes;
     * escaped quotes get no special handling. The next search starts two past a closing quote, so
     * for "a""b" only [0,3) is found and the quote at 5 is then treated as unterminated.
     */
    static List<Range> findStrings(final String line) {
        List<Range> ranges = new LinkedList<>();
        int start = line.indexOf("\"");
        while (start != -1) {
            int end = line.indexOf("\"", start + 1);
            if (end == -1) {
                // unterminated quote
                break;
            }
            Range r = new Range();
            r.start = start;
            r.end = end + 1;
            ranges.add(r);

            start = line.indexOf("\"", end + 2);
        }
        return ranges;
    }

    /**
     * A half-open range [start, end) of character offsets, the form setSpan expects.
     */
    static final class Range {
        int start;
        int end;

        Range(final int start, final int end) {
            this.start = start;
            this.end = end;
        }

        Range() {}
    }
}
