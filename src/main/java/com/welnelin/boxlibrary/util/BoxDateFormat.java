/*
 * Turns Box's offset-bearing timestamps into Date objects; bad input surfaces as ParseException.
 */
package com.welnelin.boxlibrary.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads Box's ISO 8601 dates, such as 2012-12-12T10:53:43-08:00.
 */
public final class BoxDateFormat {

    private BoxDateFormat() {
    }

    public static Date parse(String date) throws ParseException {
        // A new formatter per call, since SimpleDateFormat instances can't be shared across
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(date);
    }
}
