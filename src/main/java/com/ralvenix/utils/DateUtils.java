package com.ralvenix.utils;

import java.util.Calendar;

/**
 * Dates as numbers in local time: yyyyMMdd for a day, yyyyMMdd.HHmmss for a moment.
 */
public class DateUtils {

    /**
     * Epoch seconds to yyyyMMdd.HHmmss, e.g. 20240115.093000 for 15 January 2024 at 9:30.
     */
    public static double dateTimeInDoubleFormat(double secondsSince1970) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long) (secondsSince1970 * 1000));
        long day = calendar.get(Calendar.YEAR) * 10000L
                + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
        long time = calendar.get(Calendar.HOUR_OF_DAY) * 10000L
                + calendar.get(Calendar.MINUTE) * 100
                + calendar.get(Calendar.SECOND);
        return day + time / 1000000.0;
    }

    /**
     * Today as yyyyMMdd.
     */
    public static long getTodayDate() {
        return (long) Math.floor(dateTimeInDoubleFormat(System.currentTimeMillis() / 1000.0));
    }
}
