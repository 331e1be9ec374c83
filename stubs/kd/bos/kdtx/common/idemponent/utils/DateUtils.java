// Stand-in for the host platform's class: date formatting.
package kd.bos.kdtx.common.idemponent.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String formatDateToStr(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
