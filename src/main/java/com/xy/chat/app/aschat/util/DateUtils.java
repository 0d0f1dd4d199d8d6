/*
 * Formats and parses java.util.Date values with a caller-supplied SimpleDateFormat pattern, and
 * measures the whole-second gap between two dates through Joda-Time; the methods are static, share
 * no state and build a fresh formatter on each call.
 */
package com.xy.chat.app.aschat.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * 时间工具类
 *
 */
public class DateUtils {

    /**
     * 将Date类型转换为指定格式的字符串,如dateFormat=yyyy-MM-dd
     */
    public static String valueOf(Date date, String dateFormat) {
        if (date == null) {
            throw new IllegalArgumentException("date==null");
        }
        return new SimpleDateFormat(dateFormat).format(date);
    }

    /**
     * 将字符串转换为Date类型,srcDateStr例如:2017-04-20 09:06:48
     */
    public static Date parse(String srcDateStr, String dateFormat) {
        Date destDate;
        try {
            destDate = new SimpleDateFormat(dateFormat).parse(srcDateStr);
        } catch (Exception e) {
            // Any parse failure, including text that does not match the pattern, yields null
            // instead of an exception, so callers must check the result.
            destDate = null;
        }
        return destDate;
    }

    /**
     * 计算时间差（秒），参数为null时使用当前时间
     */
    public static int timeDifference(Date beginDate, Date endDate) {
        if (beginDate == null) {
            beginDate = new Date();
        }
        if (endDate == null) {
            endDate = new Date();
        }
        Seconds seconds;
        DateTime start = new DateTime(beginDate);
        DateTime end = new DateTime(endDate);
        // The result is end minus begin and is negative when end is earlier; e.g. 09:00:00 to
        // 09:01:30 gives 90.
        seconds = Seconds.secondsBetween(start, end);
        return seconds.getSeconds();
    }
}
