/*
 * Formats epoch-millisecond timestamps as text, with a new SimpleDateFormat per call in the
 * default locale and time zone.
 */
package com.pelririx.app.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private static final String TAG = "DateUtils";

    public static String getFormattedTimeIn12Hr(String timeStamp) {
        DateFormat formatter = new SimpleDateFormat("hh:mm a");
        // Null input gives null; a non-numeric string makes Long.parseLong throw
        // NumberFormatException.
        return timeStamp == null ? null : formatter.format(new Date(Long.parseLong(timeStamp)));

    }

    public static String getFormattedTime(long timeStamp) {
        DateFormat formatter = new SimpleDateFormat("MM dd HH:mm");
        return formatter.format(new Date(timeStamp));
    }

}
