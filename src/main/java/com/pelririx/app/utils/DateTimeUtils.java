package com.pelririx.app.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {

    /**
     * "Today", "Yesterday" or the date such as "12 Mar 2019", in the default time zone.
     */
    public static String toTodayOrDate(Date date) {
        Date now = new Date();
        if (isDateEqualIgnoreTime(date, now)) {
            return "Today";
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTime(now);
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (isDateEqualIgnoreTime(date, yesterday.getTime())) {
            return "Yesterday";
        }
        return new SimpleDateFormat("dd MMM yyyy").format(date);
    }

    /**
     * True when both fall on the same calendar day.
     */
    public static boolean isDateEqualIgnoreTime(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
