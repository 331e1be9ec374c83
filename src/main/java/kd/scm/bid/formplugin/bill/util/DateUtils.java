package kd.scm.bid.formplugin.bill.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * The caller's format is used as given; a SimpleDateFormat shared between threads is not
     * thread-safe.
     */
    public static String date2String(Date date, SimpleDateFormat format) {
        return date == null ? "" : format.format(date);
    }

    /** The date with its time, "yyyy-MM-dd HH:mm:ss"; "" for none. */
    public static String date2String(Date date) {
        return date2StringSimpleOrDetail(date, true);
    }

    /** The date with its time when detail is asked for, otherwise "yyyy-MM-dd"; "" for none. */
    public static String date2StringSimpleOrDetail(Date date, boolean detail) {
        // A new format on every call, so nothing is shared between threads.
        return date2String(date, new SimpleDateFormat(detail ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd"));
    }
}
