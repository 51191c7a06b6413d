/* Stand-in for the platform's HRDateTimeUtils (the platform is not here); written from how this module calls it. */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class HRDateTimeUtils {
    /** The date at 00:00:00.000 of its day. */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Whether the day of a is on or before the day of b (times of day ignored); false when either is null. */
    public static boolean dayBefore(Date a, Date b) {
        return a != null && b != null && !truncateDate(a).after(truncateDate(b));
    }

    /** "yyyy-MM-dd", or "yyyy-MM-dd HH:mm:ss" when the text is longer. */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("null date", 0);
        }
        return new SimpleDateFormat(text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text.trim());
    }
}
