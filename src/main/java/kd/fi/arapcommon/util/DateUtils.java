/*
 * Subtracts a number of days from a date through a Calendar in the default time zone; a negative
 * count moves the date forward, so -2 gives a date two days later.
 */
package kd.fi.arapcommon.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * @return 日期往前推若干天
     */
    public static Date getLastDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }
}
